/*
 * The home screen of the app lock lists locked apps from the DAO and routes every navigation tap
 * through showAds, with the destination stored in mIntent. openNextScreen later launches that
 * intent through resultLauncher. The screen also drives a bottom-sheet walk through four system
 * permissions (usage access, overlay, battery optimization and background start). Each request
 * opens a settings screen and a guide screen, and main-thread Runnables on mHandler poll every 100
 * ms, calling backToMyApp to restart the home task once a grant appears. Intruder and warning
 * dialogs depend on AppSettings flags, and native ads reload on a fresh create and on every third
 * resume after that.
 */
package com.cyrivia.applock.screen.home

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.LockedAppAdapter
import com.cyrivia.applock.ads.MyApplication
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.extension.getAllFile
import com.cyrivia.applock.extension.getAppDao
import com.cyrivia.applock.extension.onCreateBottomSheetDialog
import com.cyrivia.applock.extension.requestNotificationPermission
import com.cyrivia.applock.extension.showSuccess
import com.cyrivia.applock.extension.toDate
import com.cyrivia.applock.extension.toDateTime
import com.cyrivia.applock.extension.toTime
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.applock.AppLockActivity
import com.cyrivia.applock.screen.intruder.IntruderSelfieActivity
import com.cyrivia.applock.screen.permission.GuidePermissionActivity
import com.cyrivia.applock.screen.settings.IconCamouflageActivity
import com.cyrivia.applock.screen.settings.SettingActivity
import com.cyrivia.applock.screen.theme.ThemeActivity
import com.cyrivia.applock.screen.vault.VaultActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.RemoteConfig
import com.cyrivia.applock.utils.Settings as AppSettings
import com.cyrivia.applock.utils.Utils
import com.cyrivia.applock.widget.view.PremiumButton

import java.io.File

import kotlinx.coroutines.cancel

import me.samlss.lighter.Lighter
import me.samlss.lighter.interfaces.OnLighterListener
import me.samlss.lighter.parameter.LighterParameter
import me.samlss.lighter.shape.RectShape

class HomeActivity : BaseActivity() {
    /**
     * Holds the destination most recently chosen by a tap or dialog button. Each tap overwrites
     * it, and openNextScreen launches whatever it holds at that moment.
     */
    private var mIntent: Intent? = null
    /**
     * Set to true when the battery-optimization request is launched, and it stays true for this
     * instance. On isXiaomi devices it turns the battery switch on, and it is passed to the
     * two-argument permission checks in updatePermissionView.
     */
    private var mIsRequestOptimizerBattery = false

    private var mPermissionDialog: Dialog? = null
    private lateinit var mLockedApps: ArrayList<App>
    /**
     * Records that the user came back from a successful lock while permissions were still missing.
     * updatePermissionView can then show the rating prompt once everything is granted.
     */
    private var isBackFromAppLockActivity = false
    /**
     * Registered as a property initializer, so it exists before the activity starts, which the
     * Activity Result API requires. RESULT_OK only refreshes the locked-app list. The lock-success
     * code either reopens the permission sheet or goes to the rating check.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    loadData()
                }

                Constants.BACK_FROM_LOCK_SUCCESS_SCREEN -> {
                    if (!MyApplication.isAllRequestPermission(this)) {
                        isBackFromAppLockActivity = true
                        showPermissionDialog()
                    } else {
                        showRating()
                    }

                }
            }

        }

    companion object {
        /**
         * Lives in the companion object, so the count survives across HomeActivity instances in
         * the same process. onResume and backToMyApp use it to pace ad reloads.
         */
        var homeCount = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Ads load when there is no saved state, or when the counter is zero (backToMyApp sets it
        // to zero before relaunching). A recreation with saved state and a nonzero count skips the
        // load.
        if (homeCount == 0 || savedInstanceState == null) {
            loadNativeAds()
        }
        // initData must run before initView, because initView calls loadData, which uses the
        // lateinit mLockedApps created in initData.
        initData()
        initView()
        handleEvent()
    }

    /**
     * Fills two native templates, each with its own ad unit string and its own remote-config
     * switch.
     */
    private fun loadNativeAds() {
        val myTemplate = findViewById<TemplateView>(R.id.myTemplate)
        AdsManager.loadNativeAds(
            this,
            myTemplate,
            R.string.applock_native_home_screen_id,
            RemoteConfig.isShowNativeHome
        )
        val myCollapsibleTemplate = findViewById<TemplateView>(R.id.myCollapsibleTemplate)
        AdsManager.loadNativeAds(
            this,
            myCollapsibleTemplate,
            R.string.applock_collapsible_native_home_id,
            RemoteConfig.isShowCollapsibleNativeHome
        )
    }

    private fun initData() {
        // The RELOAD_DATA extra is read with a false default, so only launchers that set it
        // trigger reloadSplashData.
        val isFromSplash = intent.getBooleanExtra("RELOAD_DATA", false)
        if (isFromSplash) reloadSplashData()
        mLockedApps = ArrayList()
        // The sheet opens at creation whenever any required permission is missing.
        // showPermissionDialog may ask for notification permission first instead.
        if (!MyApplication.isAllRequestPermission(this)) {
            showPermissionDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleScope.cancel()
        // The permission pollers end with the screen that waits for them.
        mHandler.removeCallbacksAndMessages(null)
    }

    private fun initView() {
        loadData()
        findViewById<PremiumButton>(R.id.btnPremium).apply {
            startAnimation()
        }

        // The hacker warning shows only while intruder selfies are off and a positive warning time
        // has been recorded. The set-up-later button clears both flags.
        if (!AppSettings.isIntruderSelfie)if (AppSettings.timeWarning > 0L)
                showWarningDialog()
        // isTakenIntruderSelfie stays set until the Check button clears it, so closing the dialog
        // lets it appear again on the next creation.
        if (AppSettings.isTakenIntruderSelfie) showIntruderDialog()

        // The highlight on the locked-app list runs once. Dismissing it clears isFirstLaunchHome
        // and then routes to AppLockActivity through showAds.
        if (AppSettings.isFirstLaunchHome) {
            Lighter.with(this@HomeActivity)
                .setBackgroundColor(-0x4D000000)
                .setOnLighterListener(object : OnLighterListener {
                    override fun onShow(index: Int) {}
                    override fun onDismiss() {
                        AppSettings.isFirstLaunchHome = false
                        mIntent = Intent(this@HomeActivity, AppLockActivity::class.java)
                        showAds(mIntent)
                    }
                })
                .addHighlight(
                    LighterParameter.Builder()
                        .setHighlightedViewId(R.id.rvLockedApp)
                        .setLighterShape(RectShape(70f, 70f, 30f))
                        .build()
                )
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded on every resume, so locks changed on other screens show up on
        // return.
        loadData()
        // Pre-increment paces the reload. Starting from 0 after a fresh create, resumes give 1, 2,
        // 3, then 4 resets to 1 and reloads, so ads refresh on every third resume after the first.
        if (++homeCount == 4) {
            homeCount = 1
            loadNativeAds()
        }
    }


    /**
     * A new sheet is built on each call and stored in mPermissionDialog, so updatePermissionView
     * refreshes the latest one. Notification permission comes first: without it the method only
     * requests it, and onRequestPermissionsResult calls back here on a grant.
     */
    private fun showPermissionDialog() {
        if (!MyApplication.isNotificationPermissionGranted(this)) return requestNotificationPermission()
        mPermissionDialog = onCreateBottomSheetDialog(R.layout.layout_dialog_permission, false)
        mPermissionDialog?.findViewById<SwitchCompat>(R.id.btnSwitchDisplayOverApp)?.apply {
            isChecked = Settings.canDrawOverlays(this@HomeActivity)
        }
        mPermissionDialog?.findViewById<SwitchCompat>(R.id.btnSwitchUsageAccess)?.apply {
            isChecked = MyApplication.isRequestUsageStatsPermission(this@HomeActivity)
        }
        // On isXiaomi devices the switch also shows as on once the battery request has been
        // launched, whatever the system check reports.
        mPermissionDialog?.findViewById<SwitchCompat>(R.id.btnSwitchOptimize)?.apply {
            isChecked = MyApplication.isBatteryOptimization(this@HomeActivity)
                    || (isXiaomi() && mIsRequestOptimizerBattery)
        }

        mPermissionDialog?.findViewById<SwitchCompat>(R.id.btnSwitchStartInBG)?.apply {
            isChecked = MyApplication.isStartInBackgroundMIPermissionGranted(this@HomeActivity)
        }
        // Start-in-background button is only shown on Xiaomi
        mPermissionDialog?.findViewById<RelativeLayout>(R.id.btnStartInBg)?.isVisible = isXiaomi()
        // The remote flag picks exactly one of the two: the go-to-settings button or the native ad
        // template.
        mPermissionDialog?.findViewById<LinearLayout>(R.id.btnGotoSet)?.apply {
            isVisible = !RemoteConfig.isShowNativePermissionDialog
        }
        mPermissionDialog?.findViewById<TemplateView>(R.id.myTemplatePermission)?.apply {
            isVisible = RemoteConfig.isShowNativePermissionDialog
        }
        mPermissionDialog?.let {
            val myTemplate = it.findViewById<TemplateView>(R.id.myTemplatePermission)
            AdsManager.loadNativeAds(
                this,
                myTemplate,
                R.string.applock_native_request_permission_screen_id
            )
        }

        mPermissionDialog?.findViewById<RelativeLayout>(R.id.btnUsageAccess)?.setOnClickListener {
            if (!MyApplication.isRequestUsageStatsPermission(this)) requestUsageDataPermission()
        }

        mPermissionDialog?.findViewById<RelativeLayout>(R.id.btnDisplayOverApp)?.setOnClickListener {
            if (!Settings.canDrawOverlays(this)) requestDisplayOverApp()
        }
        mPermissionDialog?.findViewById<RelativeLayout>(R.id.btnOptimize)?.setOnClickListener {
            if (!MyApplication.isBatteryOptimization(this)) requestIgnoreOptimizeBattery()
        }
        mPermissionDialog?.findViewById<RelativeLayout>(R.id.btnStartInBg)?.setOnClickListener {
            if (!MyApplication.isStartInBackgroundMIPermissionGranted(this)) {
                requestStartInBg()
            }
        }
        // Requests only the first missing permission, in a fixed order: usage access, overlay,
        // battery optimization, background start. Each later tap moves on to the next missing one.
        mPermissionDialog?.findViewById<LinearLayout>(R.id.btnGotoSet)?.setOnClickListener {
            when {
                !MyApplication.isRequestUsageStatsPermission(this) -> requestUsageDataPermission()
                !Settings.canDrawOverlays(this) -> requestDisplayOverApp()
                !MyApplication.isBatteryOptimization(this) -> requestIgnoreOptimizeBattery()
                !MyApplication.isStartInBackgroundMIPermissionGranted(this) -> requestStartInBg()
            }
        }
        when {
            // The sheet is shown only while at least one of the four checks fails.
            MyApplication.isRequestUsageStatsPermission(this)
                    && MyApplication.isBatteryOptimization(this)
                    && Settings.canDrawOverlays(this)
                    && MyApplication.isStartInBackgroundMIPermissionGranted(this) -> {
                mPermissionDialog?.dismiss()
            }
            else -> {
                mPermissionDialog?.show()
            }
        }
    }

    private fun showRating() {
        // With numberOfAppLockTimesToShowRating at 3, the rating dialog appears at lock counts 3,
        // 6, 9 and so on.
        if (AppSettings.numberOfAppLockTimes % RemoteConfig.numberOfAppLockTimesToShowRating == 0)
            Utils.showDialogRating(this)
    }

    private fun loadData() {
        // Reads the locked apps synchronously from the DAO and rebuilds the count text from the
        // result.
        val applications = this.getAppDao().getLockedApp()
        findViewById<TextView>(R.id.tvNumberAppLock).apply {
            text = "${applications.size} ${getString(R.string.txt_app_being_protected)}"
        }
        // On an empty result only the list is hidden. The finger pointer and the previous contents
        // of mLockedApps are left as they are.
        if (applications.isEmpty()) {
            findViewById<RecyclerView>(R.id.rvLockedApp).apply {
                visibility = View.GONE
            }
        } else {
            findViewById<ImageView>(R.id.ivFingerPointer).apply {
                isVisible = false
            }
            findViewById<RecyclerView>(R.id.rvLockedApp).apply {
                visibility = View.VISIBLE
            }
            // mLockedApps is refilled in place, and each call attaches a new adapter and layout
            // manager to show it.
            mLockedApps.clear()
            mLockedApps.addAll(applications)
            findViewById<RecyclerView>(R.id.rvLockedApp).apply {
                layoutManager =
                    LinearLayoutManager(this@HomeActivity, LinearLayoutManager.HORIZONTAL, false)
                adapter = LockedAppAdapter(mLockedApps)
            }
        }
    }

    override fun handleOnBackPressed() {
        // Back closes every activity in this task instead of returning to a previous screen.
        finishAffinity()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun handleEvent() {
        findViewById<RecyclerView>(R.id.rvLockedApp).apply {
            // Any ACTION_DOWN on the list opens AppLockActivity and returns true to consume the
            // gesture, so the list acts as one button and does not scroll or pass the touch to its
            // items.
            setOnTouchListener { _, motionEvent ->
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        mIntent = Intent(this@HomeActivity, AppLockActivity::class.java)
                        showAds(mIntent)
                        return@setOnTouchListener true
                    }
                }
                return@setOnTouchListener false
            }
        }
        // Each button stores its target in mIntent before calling showAds, and openNextScreen then
        // launches that stored intent.
        findViewById<ConstraintLayout>(R.id.btnVault).setOnClickListener {
            mIntent = Intent(this, VaultActivity::class.java)
            showAds(mIntent)
        }
        findViewById<ConstraintLayout>(R.id.btnTheme).setOnClickListener {
            mIntent = Intent(this, ThemeActivity::class.java)
            showAds(mIntent)
        }
        findViewById<ConstraintLayout>(R.id.btnIconCamouflag).setOnClickListener {
            mIntent = Intent(this, IconCamouflageActivity::class.java)
            showAds(mIntent)
        }
        findViewById<ImageView>(R.id.btnSetting).setOnClickListener {
            mIntent = Intent(this, SettingActivity::class.java)
            showAds(mIntent)
        }
        findViewById<CardView>(R.id.btnAppLock).setOnClickListener {
            mIntent = Intent(this, AppLockActivity::class.java)
            showAds(mIntent)
        }
        findViewById<ImageView>(R.id.btnIntruderSelfie).setOnClickListener {
            // Only the intruder-selfie button logs a tracking event before navigating.
            Utils.setTrackEvent(this, "event_click_intruder_selfie_at_home")
            mIntent = Intent(this, IntruderSelfieActivity::class.java)
            showAds(mIntent)
        }
    }

    /**
     * Walks every file that getAllFile reports under the app-specific Pictures directory and keeps
     * the one with the greatest lastModified. For times 100, 300 and 200 it returns the 300 file,
     * and on a tie the earlier file stays. It returns null when the directory is unavailable or
     * holds no files.
     */
    private fun getLatestFile(): File? {
        var latestFile: File? = null
        val directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        directory?.let {
            it.getAllFile { file ->
                if (latestFile == null) latestFile = file
                if (file.lastModified() - latestFile!!.lastModified() > 0) {
                    latestFile = file
                }
            }
        }
        return latestFile

    }

    private fun showIntruderDialog() {
        val dialog = Utils.onCreateDialog(this, R.layout.layout_dialog_intruder)
        dialog.findViewById<TextView>(R.id.tvDateTime).apply {
            // getLatestFile is called here and again for Glide, so the directory is scanned twice
            // per dialog.
            val latestFile = getLatestFile()
            text = latestFile?.lastModified()?.toDateTime()
        }
        // Glide shows the loading placeholder while decoding and the app logo on failure.
        Glide.with(this).load(getLatestFile()?.path).placeholder(R.drawable.loading)
            .error(R.drawable.ic_logo_app_lock).into(dialog.findViewById<ImageView>(R.id.ivIntruder))
        dialog.findViewById<TextView>(R.id.tvDescriptionIntruder)
            .setText(HtmlCompat.fromHtml(getString(R.string.txt_attention), HtmlCompat.FROM_HTML_MODE_LEGACY))
        // Checking clears isTakenIntruderSelfie before navigating, so the dialog does not return
        // on the next creation.
        dialog.findViewById<LinearLayout>(R.id.btnCheck).setOnClickListener {
            dialog.dismiss()
            AppSettings.isTakenIntruderSelfie = false
            mIntent = Intent(this, IntruderSelfieActivity::class.java)
            showAds(mIntent)
        }
        dialog.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showWarningDialog() {
        // The string resource is formatted with three arguments in order: app name, date, time.
        // All three come from timeWarning.
        val dialog = Utils.onCreateDialog(this, R.layout.layout_dialog_warning_hacker , false)
        val date = AppSettings.timeWarning.toDate()
        val time = AppSettings.timeWarning.toTime()
        dialog.findViewById<TextView>(R.id.tvWarning)
            .setText(HtmlCompat.fromHtml(String.format(getString(R.string.txt_some_one_tried), getString(R.string.app_name), date, time), HtmlCompat.FROM_HTML_MODE_LEGACY))
        dialog.findViewById<LinearLayout>(R.id.btnEnable).setOnClickListener {
            dialog.dismiss()
            mIntent = Intent(this, IntruderSelfieActivity::class.java)
            showAds(mIntent)
        }
        dialog.findViewById<LinearLayout>(R.id.btnSetUpLater).setOnClickListener {
            // Only "set up later" clears the recorded attempt. Closing via enable keeps the
            // warning eligible to reappear.
            AppSettings.isIntruderSelfie = false
            AppSettings.timeWarning = 0L
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Runs after a settings screen returns and resyncs every switch with the live state. Unlike
     * showPermissionDialog, the battery switch here comes from the two-argument check that takes
     * mIsRequestOptimizerBattery.
     */
    private fun updatePermissionView() {
        mPermissionDialog?.findViewById<SwitchCompat>(R.id.btnSwitchDisplayOverApp)?.apply {
            isChecked = Settings.canDrawOverlays(this@HomeActivity)
        }
        mPermissionDialog?.findViewById<SwitchCompat>(R.id.btnSwitchUsageAccess)?.apply {
            isChecked = MyApplication.isRequestUsageStatsPermission(this@HomeActivity)
        }
        Log.d(
            "5555555222222222",
            "isBatteryOptimization  ${
                MyApplication.isBatteryOptimization(this, mIsRequestOptimizerBattery)
            }  ${mIsRequestOptimizerBattery}",
        )
        mPermissionDialog?.findViewById<SwitchCompat>(R.id.btnSwitchOptimize)?.apply {
            isChecked = MyApplication.isBatteryOptimization(this@HomeActivity, mIsRequestOptimizerBattery)
        }
        mPermissionDialog?.findViewById<SwitchCompat>(R.id.btnSwitchStartInBG)?.apply {
            isChecked = MyApplication.isStartInBackgroundMIPermissionGranted(this@HomeActivity)
        }
        // The sheet closes only when all four checks pass, and it stays open while any one is
        // missing.
        if (MyApplication.isRequestUsageStatsPermission(this)
            && MyApplication.isBatteryOptimization(this, mIsRequestOptimizerBattery)
            && Settings.canDrawOverlays(this)
            && MyApplication.isStartInBackgroundMIPermissionGranted(this)) {
            mPermissionDialog?.dismiss()
        }
        // On full authorization the user gets a success message and the service starts. The rating
        // prompt follows only when the sheet was reopened after a lock success.
        if (MyApplication.isAllRequestPermission(
                applicationContext,
                mIsRequestOptimizerBattery
            )
        ) {
            showSuccess(R.string.txt_authorized)
            MyApplication.startMyService(this)
            if (isBackFromAppLockActivity) showRating()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            Constants.NOTIFICATION_REQUEST_CODE -> {
                // A denied or empty result does nothing, so the permission sheet is not shown
                // until the next trigger.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted. Next, check other permissions if needed.
                    showPermissionDialog()
                }
            }
        }
    }
    private fun requestIgnoreOptimizeBattery() {
        // The flag is set before launching, so updatePermissionView and showPermissionDialog treat
        // the request as made even if the system screen is dismissed.
        mIsRequestOptimizerBattery = true
        Intent().apply {
            action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            data = Uri.parse("package:$packageName")
        }.also {
            startActivityForResult(it, Constants.REQUEST_OPTIMIZE_BATTERY_CODE)
            // On isXiaomi devices a guide screen with the IS_OPTIMIZE_BATTERY extra is started on
            // top of the system dialog.
            if (isXiaomi()) {
                Intent(this, GuidePermissionActivity::class.java).also {
                    it.putExtra("IS_OPTIMIZE_BATTERY", true)
                    startActivity(it)
                }
            }
        }
    }

    /**
     * Compares the manufacturer string with "xiaomi", ignoring case.
     */
    private fun isXiaomi() = "xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)

    /**
     * Targets an explicit permission-editor component and passes this package name as the extra it
     * reads.
     */
    private fun requestStartInBg() {
        Intent("miui.intent.action.APP_PERM_EDITOR").apply {
            setClassName(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity"
            )
            putExtra("extra_pkgname", packageName)
        }.run {
            // The poller is posted before the launch attempt, so it starts polling 100 ms later
            // even if the launch throws and is only logged.
            mHandler.postDelayed(checkStartInBGSetting, 100)
            try {
                startActivityForResult(this, Constants.REQUEST_START_IN_BG_CODE)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        // The guide opens with the IS_DISPLAY_OVER_APP extra in this flow as well.
        Intent(applicationContext, GuidePermissionActivity::class.java).let { guideIntent ->
            guideIntent.putExtra("IS_DISPLAY_OVER_APP", true)
            startActivity(guideIntent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any returning result clears userOutApp before the code is routed.
        AdsManager.userOutApp = false
        // Only usage, overlay and battery codes refresh the sheet. The background-start result is
        // handled by its poller instead.
        when (requestCode) {
            Constants.REQUEST_USAGE_ACCESS_CODE -> updatePermissionView()
            Constants.REQUEST_MANAGE_OVERLAY_CODE -> updatePermissionView()
            Constants.REQUEST_OPTIMIZE_BATTERY_CODE -> updatePermissionView()
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun requestUsageDataPermission() {
        try {
            // The first attempt targets this package's entry. If launching throws, the fallback
            // opens the general usage-access list.
            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
                data = Uri.fromParts("package", packageName, null)
            }.also {
                startActivityForResult(it, Constants.REQUEST_USAGE_ACCESS_CODE)
            }
        } catch (e: Exception) {
            startActivityForResult(
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                Constants.REQUEST_USAGE_ACCESS_CODE
            )
        }

        // The guide starts after the settings screen, so it sits on top of it.
        Intent(applicationContext, GuidePermissionActivity::class.java).let { guideIntent ->
            startActivity(guideIntent)
        }
        // The poller checks every 100 ms until usage access is granted, then relaunches home. It
        // has no timeout; onDestroy removes it.
        mHandler.post(checkUsageAccessSetting)
    }

    private fun requestDisplayOverApp() {
        try {
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            ).also { intent ->
                startActivityForResult(intent, Constants.REQUEST_MANAGE_OVERLAY_CODE)
            }
        } catch (e: Exception) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            startActivityForResult(intent, Constants.REQUEST_MANAGE_OVERLAY_CODE)
        }
        // Posting to the main looper defers the guide until the settings launch has been handled,
        // so the guide opens above it.
        Handler(Looper.getMainLooper()).post {
            Intent(applicationContext, GuidePermissionActivity::class.java).let { guideIntent ->
                startActivity(guideIntent)
            }
        }
        // Removing before posting keeps a single overlay poller pending even if the request is
        // repeated.
        mHandler.removeCallbacks(checkOverlaySetting)
        mHandler.post(checkOverlaySetting)
    }

    override fun openNextScreen() {
        // With no stored destination nothing happens. Launching through resultLauncher is what
        // lets the destination's result code reach the callback above.
        mIntent?.let { resultLauncher.launch(it) }
    }

    /**
     * This one main-looper handler carries all three pollers, and onDestroy clears its queue.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Each poller rechecks its permission every 100 ms and calls backToMyApp on the first check
     * that passes. Otherwise it reposts itself.
     */
    private val checkStartInBGSetting: Runnable = object : Runnable {
        override fun run() {
            if (MyApplication.isStartInBackgroundMIPermissionGranted(this@HomeActivity)) {
                Log.d(
                    "5555555222255",
                    "checkStartInBGSetting  ${
                        MyApplication.isStartInBackgroundMIPermissionGranted(
                            this@HomeActivity
                        )
                    }"
                )
                backToMyApp()
            } else {
                Log.d(
                    "44444444444",
                    " usager: ${
                        MyApplication.isStartInBackgroundMIPermissionGranted(
                            this@HomeActivity
                        )
                    }"
                )
                mHandler.postDelayed(this, 100)
            }
        }
    }

    /**
     * Started immediately by requestUsageDataPermission, so the first check runs before the user
     * reaches the settings screen.
     */
    private val checkUsageAccessSetting: Runnable = object : Runnable {
        override fun run() {
            if (MyApplication.isRequestUsageStatsPermission(this@HomeActivity)) {
                Log.d(
                    "5555555222255",
                    "isRequestUsageStatsPermission  ${MyApplication.isRequestUsageStatsPermission(this@HomeActivity)}"
                )
                backToMyApp()
            } else {
                Log.d(
                    "44444444444",
                    " usager: ${MyApplication.isRequestUsageStatsPermission(this@HomeActivity)}"
                )
                mHandler.postDelayed(this, 100)
            }
        }
    }

    /**
     * Checks with the application context and, once the overlay is allowed, returns to the app.
     */
    private val checkOverlaySetting: Runnable = object : Runnable {
        override fun run() {
            Log.d(
                "44444444444",
                "isOverlay: ${Settings.canDrawOverlays(this@HomeActivity.applicationContext)}"
            )
            if (Settings.canDrawOverlays(this@HomeActivity.applicationContext)) {
                Log.d(
                    "5555555222255",
                    "canDrawOverlays  ${Settings.canDrawOverlays(this@HomeActivity.applicationContext)}"
                )
                backToMyApp()
            } else mHandler.postDelayed(this, 100)
        }
    }

    /**
     * Resetting homeCount to 0 makes the new HomeActivity load ads in onCreate. The service starts
     * only when every permission is granted.
     */
    private fun backToMyApp() {
        homeCount = 0
        AdsManager.userOutApp = false
        if (MyApplication.isAllRequestPermission(this)) MyApplication.startMyService(this)
        val intent = Intent(this, HomeActivity::class.java)
        intent.putExtra("FROM_SETTING", true)
        // NEW_TASK with CLEAR_TASK brings the app back to the front from the settings screen as a
        // fresh task holding only the new home screen. finishAffinity then finishes this instance.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
        finishAffinity()
    }
}
