package com.cyrivia.applock

import android.Manifest
import android.app.AppOpsManager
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
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.database.db.AppDatabase
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Settings
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Test-side set-up and touches for the lock setup and app list tests. */
object SetupKit {
    /** Language chosen (so the splash goes on to the lock), no first-run Home highlight, no ad state left. */
    fun fresh(host: AppHost) {
        // Same marker as the language screen sets. Without it the splash stops at language
        // selection.
        host.app.getSharedPreferences("AppLock", Context.MODE_PRIVATE).edit().putBoolean("IS_SET_LANG", true).commit()
        Settings.isFirstLaunchHome = false
        // Left true by an earlier test, it would send the flow into a password change.
        Constants.IS_CHANGE_PASSWORD = false
        AdsManager.isUserOutApp = false
        // Ad state is process-wide and would otherwise carry over between tests.
        AdsManager.lastTimeShowAds = 0
    }

    /** As after a first run that saved [pin]: start() then asks for it. */
    fun presetPin(host: AppHost, pin: String = "1234") {
        fresh(host)
        Settings.lockType = Constants.PIN_CODE
        Settings.password = pin
    }

    /**
     * On the setup screen: picks PIN, sets [pin] twice, then checks that the next start refuses
     * [wrong] and opens Home on [pin].
     */
    fun setPinAndUnlockNextStart(host: AppHost, pin: String, wrong: String) {
        host.click(R.id.btnSwitchType)   // the setup opens on the pattern
        host.typePin(R.id.rvNumber, pin)
        // The second entry confirms the first. Both must match for the PIN to save.
        host.typePin(R.id.rvNumber, pin)
        host.waitForUser()
        // The restart must ask for the new PIN.
        assertEquals(LockScreenActivity::class.java, host.restart().javaClass)
        host.typePin(R.id.rvNumber, wrong)
        // A wrong PIN keeps the lock screen.
        assertEquals(LockScreenActivity::class.java, host.current.javaClass)
        host.typePin(R.id.rvNumber, pin)
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
    }

    /** Another installed app with a launcher entry, as the splash lists them. */
    fun install(host: AppHost, pkg: String, label: String, system: Boolean = false) {
        val pm = shadowOf(host.app.packageManager)
        val info = ApplicationInfo().apply {
            packageName = pkg; nonLocalizedLabel = label
            // Marks the app as a system app, for the tests that treat those apart.
            if (system) flags = ApplicationInfo.FLAG_SYSTEM
        }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        val main = ComponentName(pkg, "$pkg.Main")
        // The MAIN/LAUNCHER filter is what makes launcher queries return the app.
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    val apps = listOf(
        "com.facebook.katana" to "Facebook", "com.whatsapp" to "WhatsApp", "com.spotify.music" to "Spotify",
        "com.paypal.android.p2pmobile" to "PayPal"
    )

    fun installAll(host: AppHost) {
        apps.forEach { install(host, it.first, it.second) }
        // One system app alongside the user apps.
        install(host, "com.android.camera2", "Camera", system = true)
    }

    /** Usage access, overlay, battery and notifications granted, so Home asks for nothing. */
    fun grantAll(host: AppHost) {
        // Usage access is an app op keyed by uid and package, not a runtime permission.
        shadowOf(host.app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(host.app.packageName, true)
        // Granted whatever the SDK level, so Home asks for nothing on newer levels either.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun dao(host: AppHost) = AppDatabase.getInstance(host.app).appDao()

    /**
     * A set, so the order of locked apps never matters.
     */
    fun locked(host: AppHost) = dao(host).getLockedApp().map { it.packageName }.toSet()

    /** Draws through [cells] (0-8, row by row) on the shown pattern view, as a finger does. */
    /** The page fragment ViewPager2 shows at [position] (FragmentStateAdapter tags them "f" + id). */
    fun page(host: AppHost, position: Int): Fragment =
        (host.current as AppCompatActivity).supportFragmentManager.findFragmentByTag("f$position")!!

    fun selectTab(host: AppHost, position: Int) {
        host.current.findViewById<TabLayout>(R.id.tabLayout).getTabAt(position)!!.select()
        // Settles so the selected page's fragment is attached before it is looked up.
        host.settle()
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)?.text?.toString()

    /** The app names the list shows, in order. */
    fun labels(rv: RecyclerView, id: Int = R.id.tvAppName) = AppHost.rows(rv).mapNotNull { text(it, id) }

    /** Taps the row showing [label]. */
    fun tap(host: AppHost, rv: RecyclerView, label: String, id: Int = R.id.tvAppName): android.app.Activity? {
        // first() throws if no row shows [label].
        AppHost.rows(rv).first { text(it, id) == label }.performClick()
        return host.settle()
    }
}
