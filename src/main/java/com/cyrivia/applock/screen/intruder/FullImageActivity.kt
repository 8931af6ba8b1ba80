/*
 * Shows one captured image at full size from the file path passed under the intent extra "PATH",
 * along with the file's last-modified time and a native ad. onCreate loads the ad, then runs
 * initData, initView and handleEvent in that order, so mPath is set before anything reads it.
 * Deleting goes through a confirmation dialog. A successful delete finishes with RESULT_OK so the
 * calling screen can reload, while a failed delete keeps the screen open and shows a warning.
 */
package com.cyrivia.applock.screen.intruder

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.github.chrisbanes.photoview.PhotoView
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.extension.showWarning
import com.cyrivia.applock.extension.toDateTime
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.utils.Utils
import java.io.File

class FullImageActivity : BaseActivity() {

    /**
     * Path of the image that is shown and deleted; it stays empty until initData reads it from the
     * intent.
     */
    private var mPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_image)
        val myTemplate: TemplateView = findViewById(R.id.myTemplate)
        AdsManager.loadNativeAds(
            this,
            myTemplate,
            R.string.applock_native_intruder_full_image_id
        )
        initData()
        initView()
        handleEvent()
    }

    private fun initData() {
        // The key "PATH" matches the extra that IntruderSelfieActivity.onItemNumberClick puts on
        // the intent.
        mPath = intent.getStringExtra("PATH").toString()
        Log.d("4444444", mPath)
    }

    private fun initView() {
        // Glide loads the file into the zoomable PhotoView, showing the same loading drawable
        // while loading and on error, with corners rounded by 40 pixels.
        Glide.with(this).load(mPath)
            .placeholder(R.drawable.loading_theme)
            .error(R.drawable.loading_theme)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(40)))
            .into(findViewById<PhotoView>(R.id.imgPreview))
        val mFile = File(mPath)
        // The label shows the file's last-modified time in epoch milliseconds, passed through
        // toDateTime.
        findViewById<TextView>(R.id.tvDateTime).text = mFile.lastModified().toDateTime()
    }

    private fun handleEvent() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }
        findViewById<LinearLayout>(R.id.btnDelete).setOnClickListener {
            showDeleteDialog()
        }
    }

    private fun showDeleteDialog() {
        val dialog = Utils.onCreateDialog(this, R.layout.layout_dialog_delete)
        dialog.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<LinearLayout>(R.id.btnDelete).setOnClickListener {
            val file = File(mPath)
            // File.delete reports failure by returning false rather than throwing, so its result
            // alone chooses the branch.
            val deleted = file.delete()
            if (deleted) {
                dialog.cancel()
                // RESULT_OK makes IntruderSelfieActivity's result launcher show a success message
                // and rescan the images.
                setResult(RESULT_OK)
                finish()
            } else {
                showWarning(R.string.txt_something_went_wrong)
            }
        }
        dialog.show()
    }
}
