/*
 * Lets the user pick images or videos from the device's MediaStore, mark them in a three-column
 * grid and hand the selection to HidingWorker, showing the worker's progress in a dialog. onCreate
 * runs initData, initView and handleEvents in that order, since the adapter needs mFiles and mType
 * and the click handlers need the adapter. Files load only once storage access is held: either at
 * once in initView, or after the permission dialog, the grant request and the result callbacks (or
 * the settings poller) end in loadData. mFiles is shared with FileAdapter, which keeps the
 * selection in mSelectedFiles and, for videos, the durations in mDurationList.
 */
package com.cyrivia.applock.screen.filepicker

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo

import com.google.android.material.progressindicator.LinearProgressIndicator
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.FileAdapter
import com.cyrivia.applock.callback.OnItemFileListener
import com.cyrivia.applock.extension.convertTwoDigit
import com.cyrivia.applock.extension.executeAsyncTask
import com.cyrivia.applock.extension.hasR
import com.cyrivia.applock.extension.setOnSingleClickListener
import com.cyrivia.applock.extension.showSuccess
import com.cyrivia.applock.extension.showWarning
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.preview.PreviewActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Utils
import com.cyrivia.applock.utils.hider.HidingWorker

import java.io.File

import kotlin.math.roundToInt

import kotlinx.coroutines.cancel

class FilePickerActivity : BaseActivity(), OnItemFileListener {

    /**
     * Built in initView over the same mFiles list, so loadData fills the list in place and only
     * has to notify the adapter.
     */
    private lateinit var mFileAdapter: FileAdapter
    /**
     * Assigned only in showDialogPermission, when initData finds access missing; the permission
     * callbacks that use it are reached only through dialogs built after that.
     */
    private lateinit var mPermissionDialog: Dialog
    /**
     * Filled newest first by queryFilesFromDevice; positions match the grid, so onShowPreview can
     * index it directly.
     */
    private lateinit var mFiles: ArrayList<File>
    private var mProgressDialog: Dialog? = null
    /**
     * Holds the preview intent while an ad is shown, so onAdDismissed can launch it afterwards.
     */
    private var mIntent: Intent? = null
    /**
     * Receives the preview screen's result: when it returns data, its PATH extra is added to the
     * selection, and the grid and the hide count are refreshed.
     */
    private val startResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            if (result == null) return@registerForActivityResult
            if (result.data != null) {
                val path = result.data?.getStringExtra("PATH").toString()
                mFileAdapter.mSelectedFiles.add(File(path))
                mFileAdapter.notifyDataSetChanged()
                findViewById<TextView>(R.id.tvCountItemHide).text =
                    getString(R.string.txt_hide, mFileAdapter.mSelectedFiles.size)
            }
        }
    private var mType = Constants.IMAGE
    /**
     * Main-looper handler that drives the checkManageStorageSetting poll.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_picker)
        val myTemplate = findViewById<TemplateView>(R.id.myTemplate)
        AdsManager.loadNativeAds(this, myTemplate, R.string.applock_native_list_file_id)
        initData()
        initView()
        handleEvents()
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Cancels any load still running, and removes the poll so it does not keep rescheduling
        // itself after the screen is gone.
        this.lifecycleScope.cancel()
        mHandler.removeCallbacks(checkManageStorageSetting)
    }

    /**
     * Three blocks passed in this order: clear the old list, query the store, then switch between
     * grid and empty view and refresh the adapter.
     */
    private fun loadData() {
        lifecycleScope.executeAsyncTask(
            {
                // Clear file when reload data
                mFiles.clear()
            },
            {
                // Images are queried by default; video switches both the content URI and the
                // projection, adding DURATION as column 1.
                var uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                var projection: Array<String> = arrayOf(MediaStore.MediaColumns.DATA)
                if (mType == Constants.VIDEO) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.Video.Media.DURATION)
                }
                queryFilesFromDevice(uri, projection)
            },
            {
                findViewById<RecyclerView>(R.id.rvAlbum).visibility =
                    if (mFiles.isNotEmpty()) View.VISIBLE else View.GONE
                findViewById<LinearLayout>(R.id.layoutEmpty).visibility =
                    if (mFiles.isNotEmpty()) View.GONE else View.VISIBLE
                mFileAdapter.notifyDataSetChanged()
            }
        )
    }

    private fun initData() {
        mFiles = ArrayList()
        // Any TYPE other than the video constant is handled the same way as images throughout this
        // screen.
        mType = intent.getIntExtra("TYPE", Constants.IMAGE)
        if (isAllFilePermissionRequired()) {
            showDialogPermission()
        }
    }

    // Check read and write permission
    private fun isAllFilePermissionRequired(): Boolean {
        // From Android R, all-files access decides the answer; below it, true if either the write
        // or the read permission is missing.
        return if (hasR()) {
            return !Environment.isExternalStorageManager()
        } else ContextCompat.checkSelfPermission(
            applicationContext,
            WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            applicationContext,
            READ_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED
    }

    private fun initView() {
        // Default count item been selected
        findViewById<TextView>(R.id.tvCountItemHide).text = getString(R.string.txt_hide, 0)
        // Created once here and reused by hideFiles; the final argument is passed as false to the
        // shared dialog helper.
        mProgressDialog = Utils.onCreateDialog(this, R.layout.dialog_hiding, false)
        if (mType == Constants.VIDEO) {
            findViewById<TextView>(R.id.tvTitlePage).text = getString(R.string.txt_video)
        }
        findViewById<RecyclerView>(R.id.rvAlbum).layoutManager = GridLayoutManager(this, 3)
        mFileAdapter = FileAdapter(this, mFiles, this, mType == Constants.VIDEO)
        findViewById<RecyclerView>(R.id.rvAlbum).adapter = mFileAdapter
        // When access is missing, loading waits for a permission callback instead of running now.
        if (!isAllFilePermissionRequired()) {
            loadData()
        }
    }

    private fun handleEvents() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.btnHide).setOnSingleClickListener {
            // Returning on an empty selection also keeps the progress maths in hideFiles from
            // dividing by zero.
            if (mFileAdapter.mSelectedFiles.isEmpty()) {
                return@setOnSingleClickListener
            }

            hideFiles()
        }

        findViewById<ImageView>(R.id.btnSelectAll).setOnClickListener {
            // Compares only sizes: with 5 files and 3 selected, everything gets selected; with 5
            // of 5, the selection is cleared.
            val isSelectedAll = !(mFileAdapter.mSelectedFiles.size < mFiles.size)
            if (mFileAdapter.mSelectedFiles.size < mFiles.size) {
                mFileAdapter.mSelectedFiles.clear()
                mFileAdapter.mSelectedFiles.addAll(mFiles)
            } else {
                mFileAdapter.mSelectedFiles.clear()
            }
            // The flag is taken before the change, so selecting all passes false and shows the
            // unselect-all icon, matching onItemClick.
            setIconSelect(isSelectedAll)
            findViewById<TextView>(R.id.tvCountItemHide).text =
                getString(R.string.txt_hide, mFileAdapter.mSelectedFiles.size.toString())
            mFileAdapter.notifyDataSetChanged()
        }

        mFileAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
            }
        })
    }

    /**
     * true shows the select-all icon, false the unselect-all icon.
     */
    private fun setIconSelect(showSelectAll: Boolean) {
        val icon = if (!showSelectAll) R.drawable.ic_picker_unselect_all else
            R.drawable.ic_picker_select_all
        findViewById<ImageView>(R.id.btnSelectAll).setImageResource(icon)
    }

    // Hide the selected files in a background worker and show its progress
    private fun hideFiles() {
        mProgressDialog?.show()
        // The selection is handed to the worker before run starts it; the same list is read again
        // below for the totals and the success count.
        HidingWorker.setFiles(mFileAdapter.mSelectedFiles)
        HidingWorker.run(this).observe(this) { workInfo ->
            if (workInfo == null) {
                return@observe
            }
            workInfo.state?.let {
                // A finished state includes failed and cancelled as well as succeeded; only
                // success goes on to the success screen and RESULT_OK.
                if (it.isFinished) {
                    Log.d(
                        "116666699999996",
                        "Running=${workInfo.state.isFinished} " +
                                "doneeee"
                    )
                    mProgressDialog?.dismiss()
                    // A finished state covers failed and cancelled as well as succeeded; only
                    // success goes on to the success screen and RESULT_OK.
                    if (it != WorkInfo.State.SUCCEEDED) {
                        showWarning(R.string.txt_something_went_wrong)
                        return@observe
                    }
                    showSuccess(R.string.txt_hidden_successfully)
                    startActivity(
                        Intent(
                            this,
                            HiddenFileSuccessActivity::class.java
                        ).putExtra("HIDE_FILE_SUCCESS", mFileAdapter.mSelectedFiles.size)
                    )
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // Progress is a count of hidden files: with 3 of 4 done, 3 / 4 * 100 rounds to
                    // 75 on the indicator and the text shows 3 and 4.
                    val progress = workInfo.progress
                    val value = progress.getInt(HidingWorker.PARAM_PROGRESS, 0)
                    Log.d("116666699999996", "Progress=$value/${mFileAdapter.mSelectedFiles.size}")
                    mProgressDialog?.findViewById<LinearProgressIndicator>(R.id.lpiHidding)?.setProgress(
                        (value.toFloat() / mFileAdapter.mSelectedFiles.size * 100).roundToInt()
                    )
                    mProgressDialog?.findViewById<TextView>(R.id.tvProgress)?.text =
                        String.format(
                            getString(R.string.txt_hidding_format),
                            value.toString(),
                            mFileAdapter.mSelectedFiles.size.toString()
                        )
                }
            }
        }
    }

    private fun queryFilesFromDevice(uri: Uri, projection: Array<String>, selection: String? = null) {
        // DATE_ADDED descending puts the newest files first; a null cursor leaves the list
        // unchanged.
        val cursor = contentResolver.query(uri, projection, selection, null,
            MediaStore.Files.FileColumns.DATE_ADDED + " DESC")
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is always DATA (the file path), because both projections built in
                // loadData start with it.
                val file = File(cursor.getString(0))
                if (mType == Constants.VIDEO) {
                    val durationMillis = cursor.getLong(1)
                    // Duration is split from milliseconds: 125000 gives 2 minutes and 5 seconds.
                    // Minutes are not capped at 60, so 3700000 gives 61 and 40.
                    val durationSeconds = durationMillis / 1000 % 60
                    val minutes = durationMillis / (1000 * 60)
                    val durationFormatted =
                        "${minutes.convertTwoDigit()}:${durationSeconds.convertTwoDigit()}"
                    Log.d("222233", "${cursor.getString(0)}  $durationFormatted")
                    // One entry is added per video, in the same order as mFiles, so index i of
                    // both lists refers to the same file.
                    mFileAdapter.mDurationList.add(durationFormatted)
                }
                mFiles.add(file)
            }
            // Closed only after the loop has run, and only when the query returned a cursor.
            cursor.close()
        }
    }

    private fun requestPermission() {
        if (hasR()) {
            // Opens this app's own all-files access page; if that intent cannot be started, it
            // falls back to the general all-files settings list under the same request code.
            try {
                val intent = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                )
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.data = Uri.parse(String.format("package:%s", packageName))
                startActivityForResult(intent, Constants.REQUEST_MANAGE_STORAGE_CODE)
            } catch (e: Exception) {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                startActivityForResult(intent, Constants.REQUEST_MANAGE_STORAGE_CODE)
            }
            // Starts polling, because the settings screen gives no callback at the moment access
            // is granted.
            mHandler.postDelayed(checkManageStorageSetting, 100)
        } else {
            // Below R, asks for both storage permissions at runtime; 111 is the code that
            // onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
                111
            )
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reached when the settings screen closes, either by the user or through finishActivity
        // from the poller.
        if (requestCode == Constants.REQUEST_MANAGE_STORAGE_CODE) {
            AdsManager.setUserOutApp(false)
            if (hasR() && !Environment.isExternalStorageManager()) {
                // Guards against showing the same dialog twice if it is already on screen.
                if (mPermissionDialog.isShowing) return
                mPermissionDialog.show()
            } else {
                loadData()
            }
        }
    }

    /**
     * Builds the permission bottom sheet, assigning mPermissionDialog; closing it leaves the
     * screen, since there is nothing to show without access.
     */
    private fun showDialogPermission() {
        mPermissionDialog =
            Utils.onCreateBottomSheetDialog(this, R.layout.layout_dialog_request_all_file_permission, false)
        mPermissionDialog.findViewById<TextView>(R.id.tvDescription).text =
            HtmlCompat.fromHtml(
                String.format(
                    getString(R.string.txt_to_ensure), getString(R.string.app_name)
                ), HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        mPermissionDialog.findViewById<TextView>(R.id.tvWhyNeed).text =
            String.format(
                getString(R.string.txt_why_need), getString(R.string.app_name)
            )
        (mPermissionDialog.findViewById<TextView>(R.id.tvWhyNeed)).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        mPermissionDialog.findViewById<LinearLayout>(R.id.btnGrant).setOnClickListener {
            mPermissionDialog.dismiss()
            // The sheet is dismissed first, so the result callbacks can show it again if access is
            // still denied.
            requestPermission()
        }
        mPermissionDialog.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            mPermissionDialog.dismiss()
            finish()
        }
        mPermissionDialog.findViewById<TextView>(R.id.tvWhyNeed).setOnClickListener {
            showWhyNeededDialog()
        }
        mPermissionDialog.show()
    }

    private fun showWhyNeededDialog() {
        val dialog = Utils.onCreateBottomSheetDialog(this, R.layout.layout_dialog_why_needed, false)

        dialog.findViewById<TextView>(R.id.tvTitlePermission).text =
            String.format(
                getString(R.string.txt_why_needed), getString(R.string.app_name)
            )
        dialog.findViewById<TextView>(R.id.tvCauseNeeded).text =
            HtmlCompat.fromHtml(
                String.format(
                    getString(R.string.txt_cause_needed), getString(R.string.app_name)
                ), HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        dialog.findViewById<LinearLayout>(R.id.btnGrant).setOnClickListener {
            // Requests access straight from the explanation sheet, without going back through the
            // permission dialog.
            requestPermission()
            dialog.dismiss()
        }
        dialog.findViewById<ImageView>(R.id.btnCloseDialog).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 111) {
            AdsManager.setUserOutApp(false)
            // Only the first result, WRITE_EXTERNAL_STORAGE in the order requested, decides
            // whether files are loaded.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadData()
            } else {
                if (mPermissionDialog.isShowing) return
                mPermissionDialog.show()
            }
        }
    }

    /**
     * Called by the adapter with the current selection; updates the count and shows the select-all
     * icon while any file is unselected.
     */
    override fun onItemClick(selectFile: List<File>) {
        val showSelectAll = selectFile.size < mFiles.size
        findViewById<TextView>(R.id.tvCountItemHide).text =
            getString(R.string.txt_hide, selectFile.size)
        setIconSelect(showSelectAll)
    }

    override fun onShowPreview(position: Int) {
        mIntent = Intent(this, PreviewActivity::class.java)
        // The position indexes mFiles, so it must come from the current grid data.
        mIntent?.putExtra("PATH", mFiles[position].path)
        mIntent?.putExtra("TYPE", mType)
        showAds(mIntent)
    }

    override fun onAdDismissed() {
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.GONE
        // Launching through startResult lets a PATH returned by the preview be added to the
        // selection.
        startResult.launch(mIntent)
    }

    override fun onWaitAds() {
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.VISIBLE
    }

    /**
     * Runs every 100 ms after the settings page opens, until access is granted or onDestroy
     * removes it.
     */
    private val checkManageStorageSetting: Runnable = object : Runnable {
        override fun run() {
            // On API levels below M, it returns without rescheduling, which ends the poll.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
            Log.d(
                "44444444444",
                "isOverlay: ${Settings.canDrawOverlays(this@FilePickerActivity.applicationContext)}"
            )

            if (!isAllFilePermissionRequired()) {
                // Closes the settings page started under this request code, which brings the user
                // back and leads onActivityResult to load the files.
                finishActivity(Constants.REQUEST_MANAGE_STORAGE_CODE)
                return
            }

            mHandler.postDelayed(this, 100)
        }
    }

}
