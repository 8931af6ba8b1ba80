/*
 * Runs the vault screen: two MyVaultFragment pages, images first and videos second, in a
 * ViewPager2 tied to a DslTabLayout. Files picked on the current page collect in mSelectedFiles,
 * and handleSelectFile shows the unhide button only while that list has items. Unhiding hands the
 * list to UnhidingWorker and follows its WorkInfo in a progress dialog, then clears the selection
 * and reloads the current page. Every move to another screen stores its intent in mIntent and goes
 * through showAds, and onAdDismissed then starts it. Storage access is asked for through a bottom
 * sheet and, once granted, leads to gotoFilePicker.
 */
package com.cyrivia.applock.screen.vault

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import androidx.work.WorkInfo
import com.angcyo.tablayout.DslTabLayout
import com.angcyo.tablayout.delegate2.ViewPager2Delegate
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.R
import com.cyrivia.applock.extension.hasR
import com.cyrivia.applock.extension.loadAnimationShow
import com.cyrivia.applock.extension.setOnSingleClickListener
import com.cyrivia.applock.extension.showSuccess
import com.cyrivia.applock.extension.showWarning
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.filepicker.FilePickerActivity
import com.cyrivia.applock.screen.preview.InfoActivity
import com.cyrivia.applock.screen.vault.fragment.MyVaultFragment
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.RemoteConfig
import com.cyrivia.applock.utils.Utils
import com.cyrivia.applock.utils.hider.Backup
import com.cyrivia.applock.utils.hider.UnhidingWorker
import kotlinx.coroutines.cancel
import kotlin.math.roundToInt
import com.cyrivia.applock.utils.Settings as AppSettings

class VaultActivity : BaseActivity() {

    /**
     * Holds the target of the last navigation call; onAdDismissed reads it later, so each caller
     * must assign it before calling showAds.
     */
    private lateinit var mIntent: Intent
    /**
     * Set only on the uninstall protection path, so onAdDismissed uses a plain startActivity and
     * no reload follows; onAdDismissed resets it to false.
     */
    private var mIsNotUpdateData = false
    private lateinit var mPermissionDialog: Dialog
    /**
     * Bound to the main looper so the polling runnable can post itself and touch the activity;
     * onDestroy removes it by the same instance.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())

    var mProgressDialog: Dialog? = null
    // A recreated activity takes back the pages the system restored under the adapter's tags.
    val mImageVaultFragment by lazy { supportFragmentManager.findFragmentByTag("f0") as? MyVaultFragment ?: MyVaultFragment.newInstance(Constants.IMAGE) }
    val mVideoVaultFragment by lazy { supportFragmentManager.findFragmentByTag("f1") as? MyVaultFragment ?: MyVaultFragment.newInstance(Constants.VIDEO) }

    /**
     * Tracks the selected page, IMAGE for page 0 and VIDEO otherwise; it picks which fragment
     * reloadData refreshes and which type gotoFilePicker sends.
     */
    private var mTypeFragmentRequest = Constants.IMAGE
    /**
     * Public so code outside this class can add to it; after any change, handleSelectFile must run
     * so the unhide button matches the list.
     */
    var mSelectedFiles = arrayListOf<Backup>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vault)

        AdsManager.loadCollapseBannerAds(
            this,
            findViewById<FrameLayout>(R.id.frAdContainer),
            getString(R.string.applock_collapsible_banner_vault_id),
            RemoteConfig.getIsShowBannerVaultAds()
        )

        initData()
        initView()
        handleEvents()
    }

    private fun handleEvents() {

        findViewById<ImageView>(R.id.btnTrash).setOnClickListener {
            mIntent = Intent(this@VaultActivity, TrashActivity::class.java)
            showAds(mIntent)
        }

        findViewById<ImageView>(R.id.btnUnHide).setOnSingleClickListener {
            if (mSelectedFiles.isNotEmpty()) {
                // The dialog stays open until the observer below sees a finished state.
                mProgressDialog?.show()

                UnhidingWorker.setFiles(mSelectedFiles)
                // The work is observed with this activity as lifecycle owner, so updates stop when
                // the screen is destroyed.
                UnhidingWorker.run(this@VaultActivity).observe(this@VaultActivity) { workInfo ->
                    workInfo?.let {
                        // A finished state covers success, failure and cancellation. Each of them
                        // closes the dialog and reloads the list; only success says so.
                        if (it.state.isFinished) {
                            Log.d("116666699999996", "Running=${it.state.isFinished} doneeee")
                            mProgressDialog?.dismiss()
                            reloadData()
                            if (it.state == WorkInfo.State.SUCCEEDED) showSuccess(R.string.txt_unhidden_successfully)
                            else showWarning(R.string.txt_something_went_wrong)
                        } else {
                            // Progress is a count of files done, read with a default of 0 until
                            // the worker reports one.
                            val progress = it.progress.getInt(UnhidingWorker.PARAM_PROGRESS, 0)

                            // Converts the count to a percentage of the selection, e.g. 3 of 8
                            // files gives 3 / 8 * 100 = 37.5, which roundToInt makes 38.
                            mProgressDialog?.findViewById<LinearProgressIndicator>(R.id.lpiHidding)
                                ?.setProgress(
                                    (progress.toFloat() / mSelectedFiles.size * 100).roundToInt()
                                )
                            mProgressDialog?.findViewById<TextView>(R.id.tvProgress)
                                ?.let { tvProgressQuantity ->
                                    tvProgressQuantity.text =
                                        String.format(getString(R.string.txt_unhidding_format),
                                            progress.toString(),
                                            mSelectedFiles.size.toString())
                                }
                            Log.d("116666699999996", "Progress=$progress/${mSelectedFiles.size}")
                        }

                    }
                }
            }
        }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.layoutGuide).setOnClickListener {
            isVisibleLayoutGuideVault(false)
        }

        findViewById<TextView>(R.id.tvUninstallProtecttion).setOnClickListener {
            mIsNotUpdateData = true
            mIntent = Intent(this@VaultActivity, UninstallProtectionActivity::class.java)
            showAds(mIntent)
        }
    }

    internal fun reloadData() {
        // The unhidden files are gone from the vault, so the selection is emptied and the unhide
        // button hidden before the list reloads.
        mSelectedFiles.clear()
        handleSelectFile()

        // Only the page in view is reloaded; the other keeps its loaded list until its own reload.
        when (mTypeFragmentRequest) {
            Constants.VIDEO -> {
                mVideoVaultFragment.loadData()
            }

            else -> {
                mImageVaultFragment.loadData()
            }
        }
    }

    private fun initData() {

    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleScope.cancel()
        // The all-files access poller ends with the screen that waits for it.
        mHandler.removeCallbacks(checkManageStorageSetting)
    }

    private fun initView() {
        // The guide appears on the first visit only, because the stored flag is turned off right
        // after it is shown.
        if (AppSettings.isShowLayoutGuideVault) {
            isVisibleLayoutGuideVault(true)
            AppSettings.isShowLayoutGuideVault = false
        }

        // The unhide click handler reads and updates this dialog, so it is built once here.
        mProgressDialog = Utils.onCreateDialog(this, R.layout.dialog_hiding, false)

        findViewById<TextView>(R.id.tvUninstallProtecttion).paintFlags =
            Paint.UNDERLINE_TEXT_FLAG

        // With two pages, a limit of 2 keeps the page not in view alive as well, so reloadData can
        // call loadData on either fragment.
        findViewById<ViewPager2>(R.id.viewPagerVault).offscreenPageLimit = 2
        findViewById<ViewPager2>(R.id.viewPagerVault).adapter =
            object : FragmentStateAdapter(this) {

                override fun getItemCount(): Int {
                    return 2
                }

                override fun createFragment(position: Int): Fragment {
                    // The adapter hands back the same two fragment instances every time instead of
                    // creating new ones. The activity calls loadData() on exactly these
                    // references, which after a recreation are the restored pages.
                    return if (position == 0) mImageVaultFragment else mVideoVaultFragment
                }
            }

        // Links the tab layout to the pager so a tab click turns the page and a swipe moves the
        // tab indicator.
        ViewPager2Delegate.install(
            findViewById<ViewPager2>(R.id.viewPagerVault),
            findViewById<DslTabLayout>(R.id.vaultTabLayout)
        )
        findViewById<ViewPager2>(R.id.viewPagerVault).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                mTypeFragmentRequest =
                    if (position == 0) Constants.IMAGE else Constants.VIDEO
                // A selection belongs to one media type, so switching pages drops it and hides the
                // unhide button.
                if (mSelectedFiles.isNotEmpty()) {
                    mSelectedFiles.clear()
                    handleSelectFile()
                }
            }
        })
    }

    private fun isVisibleLayoutGuideVault(isVisible: Boolean) {
        if (isVisible) {
            findViewById<View>(R.id.viewAlpha).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutGuide).visibility = View.VISIBLE
            // The description starts its fade-in 100 ms after the guide becomes visible.
            Handler(Looper.getMainLooper()).postDelayed({
                findViewById<TextView>(R.id.tvDesGuide).loadAnimationShow(
                    R.anim.animation_fade_to_right,
                    true
                )
            }, 100)
        } else {
            // Any animation still running is stopped before the views are hidden.
            findViewById<TextView>(R.id.tvDesGuide).clearAnimation()
            findViewById<View>(R.id.viewAlpha).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutGuide).visibility = View.GONE
        }
    }

    fun handleSelectFile() {
        findViewById<ImageView>(R.id.btnUnHide).visibility =
            if (mSelectedFiles.isEmpty()) View.GONE else View.VISIBLE
    }

    fun showDialogPermission() {
        // A new bottom sheet is built on each call, and the field points to the newest one, which
        // the permission result handlers check with isShowing.
        mPermissionDialog = Utils.onCreateBottomSheetDialog(
            this,
            R.layout.layout_dialog_require_storage_permission
        )
        mPermissionDialog.findViewById<TextView>(R.id.btnGrant).setOnClickListener {
            mPermissionDialog.dismiss()
            requestPermission()
        }
        mPermissionDialog.show()
    }

    fun isAllFilePermissionRequired(): Boolean {
        // Returns true while storage access is missing: from Android R on, that means no all-files
        // access; below it, either the read or the write permission not granted.
        return if (hasR()) {
            !Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        }
    }

    // Polls until all-files access is granted, then closes the settings screen
    private val checkManageStorageSetting: Runnable by lazy {
        // An object rather than a lambda, so that this inside run() is the runnable itself and it
        // can post itself again.
        object : Runnable {
            override fun run() {
                Log.d(
                    "44444444444", "isOverlay: " + Settings.canDrawOverlays(applicationContext)
                )
                if (!isAllFilePermissionRequired()) {
                    // Closes the settings screen started with this request code, which sends the
                    // result to onActivityResult.
                    finishActivity(Constants.REQUEST_MANAGE_STORAGE_CODE)
                    return
                }
                // Checks again every 100 ms until access is granted or onDestroy removes the
                // callback.
                mHandler.postDelayed(this, 100)
            }
        }
    }

    private fun requestPermission() {
        if (hasR()) {
            try {
                // Tries the settings page for this app's package first; if starting it throws, the
                // catch opens the general all-files access page.
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.setData(Uri.parse(java.lang.String.format("package:%s", packageName)))
                startActivityForResult(intent, Constants.REQUEST_MANAGE_STORAGE_CODE)
            } catch (e: Exception) {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                startActivityForResult(intent, Constants.REQUEST_MANAGE_STORAGE_CODE)
            }
            // Polling starts 100 ms after the settings screen is launched, on either path.
            mHandler.postDelayed(checkManageStorageSetting, 100)
        } else {
            // Request code 111 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), 111
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 111) {
            AdsManager.setUserOutApp(false)
            // Only the first result, the write permission, decides whether to open the file
            // picker.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoFilePicker(mTypeFragmentRequest)
            } else {
                // mPermissionDialog is lateinit and is assigned in showDialogPermission(); a
                // recreated activity has none yet, so a new one is built and shown.
                if (!this::mPermissionDialog.isInitialized || !mPermissionDialog.isShowing) {
                    showDialogPermission()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.REQUEST_MANAGE_STORAGE_CODE) {
            AdsManager.setUserOutApp(false)
            // Without all-files access the sheet is offered again; once granted, and below Android
            // R, the picker opens for the current page's type.
            if (hasR() && !Environment.isExternalStorageManager()) {
                if (!this::mPermissionDialog.isInitialized || !mPermissionDialog.isShowing) {
                    showDialogPermission()
                }
            } else {
                gotoFilePicker(mTypeFragmentRequest)
            }
        }
    }

    fun gotoPreview(mFile: Backup) {
        // The file is identified to the preview screen only by its name under the NAME extra.
        mIntent =
            Intent(this@VaultActivity, InfoActivity::class.java).putExtra("NAME", mFile.name)
        showAds(mIntent)
    }

    fun gotoFilePicker(mType: Int) {
        mIntent = Intent(this@VaultActivity, FilePickerActivity::class.java).putExtra("TYPE", mType)
        showAds(mIntent)
    }

    /**
     * Hides the loading overlay that onWaitAds showed and starts the intent saved in mIntent.
     */
    override fun onAdDismissed() {
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.GONE
        if (mIsNotUpdateData) {
            mIsNotUpdateData = false
            startActivity(mIntent)
        } else {
            // Goes through the result launcher so that returning with RESULT_OK reloads the
            // current page.
            startResult.launch(mIntent)
        }
    }

    override fun onWaitAds() {
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.VISIBLE
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private val startResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                reloadData()
            }
        }
}
