/*
 * Lists captured intruder photos, the ".jpg" files under the app's external Pictures directory, in
 * a three-column grid, and lets the user switch intruder selfies on or off and change the
 * wrong-attempt count. The switch only takes effect once camera permission is held: without it the
 * switch is reset to off and permission is requested, and onRequestPermissionsResult flips the
 * switch and saves the setting on grant. Tapping a photo builds an intent for FullImageActivity
 * and passes it to showAds, and onAdDismissed launches it. A RESULT_OK return, meaning the file
 * was deleted, rescans the folder through loadData.
 */
package com.cyrivia.applock.screen.intruder

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hanks.htextview.typer.TyperTextView
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.ImageIntruderAdapter
import com.cyrivia.applock.ads.MyApplication
import com.cyrivia.applock.callback.OnItemNumberListener
import com.cyrivia.applock.extension.applyDim
import com.cyrivia.applock.extension.clearDim
import com.cyrivia.applock.extension.executeAsyncTask
import com.cyrivia.applock.extension.getAllFile
import com.cyrivia.applock.extension.showSuccess
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.utils.Settings
import java.io.File
import kotlinx.coroutines.cancel

class IntruderSelfieActivity : BaseActivity(), OnItemNumberListener {

    /**
     * The same list object is handed to mImageIntruderAdapter, so it is cleared and refilled in
     * place rather than reassigned. initData creates it before initView builds the adapter.
     */
    lateinit var mListImages: ArrayList<File>
    private lateinit var mImageIntruderAdapter: ImageIntruderAdapter
    /**
     * Holds the intent built in onItemNumberClick until onAdDismissed launches it, because the ad
     * flow runs between the two calls.
     */
    private lateinit var mIntent: Intent
    /**
     * Registered while the activity is constructed, since the activity result API requires
     * registration before the activity starts.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                showSuccess(R.string.txt_delete_success)
                loadData()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intruder_selfie)
        val myTemplate: TemplateView = findViewById(R.id.myTemplate)
        AdsManager.loadNativeAds(
            this,
            myTemplate,
            R.string.applock_native_intruder_selfie_id
        )
        initData()
        initView()
        handleEvent()
    }

    private fun initData() {
        mListImages = arrayListOf()
    }

    private fun loadData() {
        // The folder scan runs in doInBackground and returns a fresh list. onPostExecute alone
        // touches the views and the shared list.
        executeAsyncTask(
            lifecycleScope,
            onPreExecute = {
            },
            doInBackground = {
                val images = arrayListOf<File>()
                val directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                if (directory != null) {
                    // getAllFile calls the lambda for each file it finds. Only names ending
                    // exactly in ".jpg" are kept, so ".JPG" or ".jpeg" files are skipped, and the
                    // contains check drops a File equal by path to one already added.
                    directory.getAllFile { file ->
                        if (file.name.endsWith(".jpg")) {
                            if (!images.contains(file)) {
                                images.add(file)
                            }
                        }
                    }
                }
                images
            },
            onPostExecute = { images ->
                // The shown list changes on the main thread only, together with its notify.
                mListImages.clear()
                mListImages.addAll(images)
                Log.d("555555", mListImages.size.toString())
                mImageIntruderAdapter.notifyDataSetChanged()
                showNoImageLayout()
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleScope.cancel()
    }

    private fun initView() {
        setWrongText()
        findViewById<TextView>(R.id.tvCount).text = Settings.maxWrongTimes.toString()
        // The switch shows on only when the stored setting is on and camera permission is held, so
        // a revoked permission displays as off without changing the stored setting.
        val isIntruderSelfie =
            Settings.isIntruderSelfie && MyApplication.isCameraPermissionGranted(this)
        Log.d(
            "4444444444444",
            "${Settings.isIntruderSelfie}  ${MyApplication.isCameraPermissionGranted(this)}"
        )
        findViewById<SwitchCompat>(R.id.btnSwitchIntruder).isChecked =
            isIntruderSelfie
        // The guide button and the count panel are opposites: the guide shows while the switch is
        // off, the count panel while it is on.
        findViewById<ImageView>(R.id.btnGuide).visibility =
            if (findViewById<SwitchCompat>(R.id.btnSwitchIntruder).isChecked) View.GONE else View.VISIBLE
        findViewById<ConstraintLayout>(R.id.csIntruderCount).visibility =
            if (findViewById<SwitchCompat>(R.id.btnSwitchIntruder).isChecked) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.rvImage).layoutManager =
            GridLayoutManager(this, 3)
        // The activity is passed twice, once as the context and once as the OnItemNumberListener
        // that receives taps on grid items.
        mImageIntruderAdapter = ImageIntruderAdapter(this, mListImages, this)
        findViewById<RecyclerView>(R.id.rvImage).adapter = mImageIntruderAdapter
        // The first load runs only after the adapter is attached, because onPostExecute notifies
        // it.
        loadData()
    }

    private fun setWrongText() {
        // txt_capture_photo is used as a format string that takes the count as text. The result is
        // parsed as HTML so its markup renders.
        findViewById<TextView>(R.id.tvWrongAttemp).text = HtmlCompat.fromHtml(
            String.format(
                getString(R.string.txt_capture_photo),
                Settings.maxWrongTimes.toString()
            ),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
    }

    private fun handleEvent() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.btnGuide).setOnClickListener {
            showTipIntruderSelfie()
        }
        findViewById<SwitchCompat>(R.id.btnSwitchIntruder).setOnClickListener {
            Log.d("44444", MyApplication.isCameraPermissionGranted(this).toString())
            // Without permission, the toggle caused by this click is undone. Request code 1 is the
            // one onRequestPermissionsResult checks.
            if (!MyApplication.isCameraPermissionGranted(this)) {
                findViewById<SwitchCompat>(R.id.btnSwitchIntruder).isChecked = false
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
            } else {
                updateViewAndData()
            }
        }
        findViewById<ImageView>(R.id.btnPlus).setOnClickListener {
            // Each tap raises the stored count by one and redraws both the number and the
            // sentence.
            Settings.maxWrongTimes = Settings.maxWrongTimes + 1
            findViewById<TextView>(R.id.tvCount).text = Settings.maxWrongTimes.toString()
            setWrongText()
        }
        findViewById<ImageView>(R.id.btnMinus).setOnClickListener {
            // The count stops at one wrong attempt.
            Settings.maxWrongTimes = maxOf(1, Settings.maxWrongTimes - 1)
            findViewById<TextView>(R.id.tvCount).text = Settings.maxWrongTimes.toString()
            setWrongText()
        }
    }

    private fun showTipIntruderSelfie() {
        val popupView: View = layoutInflater.inflate(R.layout.layout_tip_intruder_selfie, null)
        val width = LinearLayout.LayoutParams.MATCH_PARENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT
        val focusable = true
        // Passing focusable as true lets a tap outside the popup dismiss it, which fires the
        // dismiss listener below.
        val popupWindow = PopupWindow(popupView, width, height, focusable)
        popupWindow.showAsDropDown(
            findViewById(R.id.guideTop)
        )
        // The window's root view is dimmed while the tip shows. Both the OK button and the dismiss
        // listener clear the dim, so every way of closing the popup restores it.
        val container = (window.decorView.rootView) as ViewGroup
        // The tip's own layout text serves as the format, with the app name filled in.
        popupView.findViewById<TextView>(R.id.tvIntruderGuideTip).text =
            String.format(
                popupView.findViewById<TextView>(R.id.tvIntruderGuideTip).text.toString(),
                getString(R.string.app_name)
            )
        popupView.findViewById<TyperTextView>(R.id.btnOke).setOnClickListener {
            popupWindow.dismiss()
            container.clearDim()
        }
        container.applyDim(0.7f)
        popupWindow.setOnDismissListener {
            container.clearDim()
        }
    }

    private fun showNoImageLayout() {
        // An empty list hides the grid and shows the no-image layout instead.
        if (mListImages.size == 0) {
            findViewById<ConstraintLayout>(R.id.lnNoImage).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvImage).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.lnNoImage).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvImage).visibility = View.VISIBLE
        }
    }

    private fun updateViewAndData() {
        findViewById<ImageView>(R.id.btnGuide).visibility =
            if (findViewById<SwitchCompat>(R.id.btnSwitchIntruder).isChecked) View.GONE else View.VISIBLE
        // The stored setting follows the switch's current checked state, so this must run after
        // any programmatic change to the switch.
        Settings.isIntruderSelfie = findViewById<SwitchCompat>(R.id.btnSwitchIntruder).isChecked
        findViewById<ConstraintLayout>(R.id.csIntruderCount).visibility =
            if (findViewById<SwitchCompat>(R.id.btnSwitchIntruder).isChecked) View.VISIBLE else View.GONE
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // The click handler set the switch to off before asking, so flipping it here turns it
            // on, and updateViewAndData saves true. A denial, or empty results from a cancelled
            // request, leaves it off.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("44444", MyApplication.isCameraPermissionGranted(this).toString())
                findViewById<SwitchCompat>(R.id.btnSwitchIntruder).isChecked =
                    !findViewById<SwitchCompat>(R.id.btnSwitchIntruder).isChecked
                updateViewAndData()
            } else {
                findViewById<SwitchCompat>(R.id.btnSwitchIntruder).isChecked = false
            }
        }
    }

    override fun onItemNumberClick(position: Int) {
        mIntent = Intent(this, FullImageActivity::class.java)
        // The file path is read back by FullImageActivity.initData under the same "PATH" key.
        mIntent.putExtra("PATH", mListImages[position].path)
        // The intent is not launched here; onAdDismissed launches it once the ad flow ends.
        showAds(mIntent)
    }

    override fun onAdDismissed() {
        // Hides the loading overlay that onWaitAds showed, then starts the viewer so its result
        // reaches resultLauncher.
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.GONE
        resultLauncher.launch(mIntent)
    }

    override fun onWaitAds() {
        // Covers the screen with the loading overlay while the ad is pending.
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.VISIBLE
    }
}
