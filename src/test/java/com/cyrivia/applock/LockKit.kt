package com.cyrivia.applock

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.PowerManager
import android.os.Process
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.database.db.AppDatabase
import com.cyrivia.applock.service.LockScreenService
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Settings
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Test-side set-up and the phone's own parts (permission grants, foreground apps, touches) for the lock tests. */
object LockKit {

    /** A PIN (or pattern) saved and the language chosen, as after the first run, so start() asks for the lock. */
    fun AppHost.presetLock(pin: String = "1234", pattern: String? = null) {
        // IS_SET_LANG marks the language as chosen, so the splash skips the language screen.
        app.getSharedPreferences("AppLock", Context.MODE_PRIVATE).edit().putBoolean("IS_SET_LANG", true).commit()
        Settings.lockType = if (pattern == null) Constants.PIN_CODE else Constants.PATTERN
        Settings.password = pin
        if (pattern != null) Settings.patternCode = pattern
        Settings.isFirstLaunchHome = false
        // Process-wide ad state left by an earlier test.
        AdsManager.isUserOutApp = false
        AdsManager.lastTimeShowAds = 0
    }

    /**
     * The manifest's androidx.startup provider, which the phone creates with the process (Robolectric
     * creates no providers): it starts ProcessLifecycleOwner (the app learns when the user has left it)
     * and WorkManager, whose statics an earlier test may have left.
     */
    fun AppHost.startupProvider() {
        // These statics are cleared so that WorkManager and AppInitializer bind to this test's
        // application, not a stale one.
        for ((type, name) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // The authority must be the package name plus ".androidx-startup", as androidx.startup
        // declares it in the manifest.
        Robolectric.buildContentProvider(InitializationProvider::class.java).create("${app.packageName}.androidx-startup")
    }

    /** Installs another app with a launcher entry, so the splash lists it. */
    fun AppHost.installApp(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        // The activity name is arbitrary; the MAIN/LAUNCHER filter is what gets the app listed.
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun AppHost.lockApp(pkg: String) {
        val dao = AppDatabase.getInstance(app).appDao()
        // The app's row must already exist, so the splash has to have run.
        dao.update(dao.getAppByPackageName(pkg).apply { isLocked = true })
    }

    /** Robolectric allows every app-op by default; a test that needs usage access missing denies it first. */
    fun AppHost.grantUsageAccess(granted: Boolean = true) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)

    fun AppHost.grantOverlay() = ShadowSettings.setCanDrawOverlays(true)

    fun AppHost.grantBattery() = shadowOf(app.getSystemService(PowerManager::class.java))
        .setIgnoringBatteryOptimizations(app.packageName, true)

    fun AppHost.grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** The user brings [pkg] to the front (what UsageStatsManager reports), then the app runs [millis]. */
    fun AppHost.foreground(pkg: String, millis: Long = 1500) {
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        settle(millis)
    }

    val AppHost.lockService: LockScreenService
        get() = services.map { it.get() }.filterIsInstance<LockScreenService>().single()

    /** The lock overlay the service has put on the window manager, or null. */
    val AppHost.overlay: View?
        get() = lockService.mLockScreenView?.view?.takeIf { it.isAttachedToWindow }

    /** Taps the digits of [pin] on the keypad under [root] (1-9, reset, 0, delete). */
    fun AppHost.typeOn(root: View, pin: String) {
        val rv = root.findViewById<RecyclerView>(R.id.rvNumber)
        for (digit in pin) {
            // Cells 0-8 hold 1-9, 9 is reset, 10 is 0 and 11 is delete: '5' - '1' = 4, and '0'
            // goes to 10.
            val position = if (digit == '0') 10 else digit - '1'
            // Without a measure and layout the RecyclerView binds no holders and the lookup
            // returns null; 1080x1920 fits all 12 cells.
            rv.measure(0, 0)
            rv.layout(0, 0, 1080, 1920)
            AppHost.clickable(rv.findViewHolderForAdapterPosition(position)!!.itemView)!!.performClick()
            settle(100)
        }
        // Gives the keypad time to check the code after the last digit.
        settle(1000)
    }

    /** The digits the keypad under [root] shows, in order (reset and delete left out). */
    fun keypadDigits(root: View): List<String> {
        val rv = root.findViewById<RecyclerView>(R.id.rvNumber)
        rv.measure(0, 0)
        rv.layout(0, 0, 1080, 1920)
        // Leaves out cells 9 (reset) and 11 (delete), so ten digits remain.
        return (0 until 12).filter { it != 9 && it != 11 }
            .map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvNumber).text.toString() }
    }

    /** Taps the cells that show the digits of [pin], wherever the keypad has put them. */
    fun AppHost.typeShown(root: View, pin: String) {
        for (digit in pin) {
            // The index counts only the ten digits. From 9 on it moves one cell past the reset
            // cell: index 9 maps to cell 10.
            val position = keypadDigits(root).indexOf(digit.toString()).let { if (it >= 9) it + 1 else it }
            val rv = root.findViewById<RecyclerView>(R.id.rvNumber)
            AppHost.clickable(rv.findViewHolderForAdapterPosition(position)!!.itemView)!!.performClick()
            settle(100)
        }
        settle(1000)
    }

    /** Draws a pattern through the cells [cells] (0-8, row by row) on the pattern view under [root]. */
    fun AppHost.drawOn(root: View, cells: String) {
        drawPattern(cells, root)
    }


}
