/*
 * Each test presets a PIN with presetLock, unlocks with 1234 and then drives one return or
 * permission path. These paths are leaving and reopening Home, the Home sheet's buttons that open
 * system settings screens, and a maker-specific battery case. Grants are flipped through LockKit's
 * shadow helpers partway through a flow, after the sheet has sent its settings intent. The test
 * then observes how the app reacts to the grant. Intents sent outside the app are read from
 * host.external, and the sheet is found with shownDialog.
 */
package com.cyrivia.applock

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.LockKit.grantBattery
import com.cyrivia.applock.LockKit.grantNotifications
import com.cyrivia.applock.LockKit.grantOverlay
import com.cyrivia.applock.LockKit.grantUsageAccess
import com.cyrivia.applock.LockKit.presetLock
import com.cyrivia.applock.AppHost.Companion.shownDialog
import com.cyrivia.applock.LockKit.startupProvider
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.permission.GuidePermissionActivity
import com.cyrivia.applock.screen.welcomeback.WelcomeBackActivity
import com.cyrivia.applock.service.LockScreenService
import com.cyrivia.applock.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PermissionAndReturnTest {

    /** Leaving the app and coming back asks for the lock again (no app-open ad is ever ready). */
    @Test
    fun comingBackToTheAppAsksForTheLock() {
        val host = AppHost()
        // The startup provider must come first, since it starts the lifecycle tracking that lets
        // the app notice the user leaving. Without it, isUserOutApp would not be set.
        host.startupProvider()
        host.presetLock()
        assertEquals(LockScreenActivity::class.java, host.start().javaClass)
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
        val home = host.stack.last()
        // Pausing and stopping Home stands for the user leaving, and 2000 ms gives the app time to
        // record it.
        home.pause().stop()
        host.settle(2000)
        assertTrue(AdsManager.isUserOutApp)
        home.restart().resume()
        assertEquals(LockScreenActivity::class.java, host.settle(1000)!!.javaClass)
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
        // The whole stack is searched, so a WelcomeBackActivity hidden under the lock screen also
        // fails.
        assertFalse(host.stack.any { it.get() is WelcomeBackActivity })
    }

    /** Home's sheet asks for each permission on its system screen; with all held, the service runs. */
    @Test
    fun eachPermissionOpensItsSystemScreenAndTheServiceStartsOnceAllAreHeld() {
        val host = AppHost()
        host.presetLock()
        // Usage access is denied because Robolectric allows every app-op by default.
        host.grantUsageAccess(false)
        host.start()
        host.typePin(R.id.rvNumber, "1234")
        var home: Activity = host.waitForUser()
        assertEquals(HomeActivity::class.java, home.javaClass)
        // Notifications come first, through the runtime request.
        assertEquals(Constants.NOTIFICATION_REQUEST_CODE, shadowOf(home).lastRequestedPermission.requestCode)
        host.grantNotifications()
        // Robolectric records the request but leaves delivering the answer to the test, so the
        // callback is called by hand.
        home.onRequestPermissionsResult(Constants.NOTIFICATION_REQUEST_CODE, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))

        // Before each step the battery switch must still be off. The helper clicks the button and
        // checks the action of the last outside intent. It then grants while the guide screen is
        // up.
        fun request(button: Int, action: String, grant: () -> Unit) {
            val sheet = shownDialog()!!
            assertFalse(sheet.findViewById<SwitchCompat>(R.id.btnSwitchOptimize).isChecked)
            sheet.findViewById<View>(button).performClick()
            host.settle(500)
            assertEquals(action, host.external.last().action)
            grant()
        }
        request(R.id.btnUsageAccess, Settings.ACTION_USAGE_ACCESS_SETTINGS) {
            assertEquals(GuidePermissionActivity::class.java, host.current.javaClass)
            assertEquals("Find AppLock in the list and turn it on", host.current.findViewById<TextView>(R.id.tvDesGuide).text.toString())
            host.grantUsageAccess()
        }
        // Seen by the poller: Home comes back over the settings screen, the sheet with it.
        home = host.settle(1000)!!
        assertEquals(HomeActivity::class.java, home.javaClass)
        // The Home that comes back carries FROM_SETTING, and its sheet now shows usage access as
        // on.
        assertTrue(home.intent.getBooleanExtra("FROM_SETTING", false))
        assertTrue(shownDialog()!!.findViewById<SwitchCompat>(R.id.btnSwitchUsageAccess).isChecked)

        request(R.id.btnDisplayOverApp, Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
            assertEquals(GuidePermissionActivity::class.java, host.current.javaClass)
            host.grantOverlay()
        }
        home = host.settle(1000)!!
        assertEquals(HomeActivity::class.java, home.javaClass)
        // With usage access, overlay and notifications held but battery still missing, no service
        // runs.
        assertTrue(host.services.isEmpty())

        request(R.id.btnOptimize, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) { host.grantBattery() }
        // The battery screen answers with a result.
        shadowOf(home).receiveResult(host.external.last(), Activity.RESULT_OK, null)
        host.settle(1000)
        assertFalse(shownDialog()?.isShowing == true)
        // Exactly one service runs, and it is the lock service.
        assertTrue(host.services.single().get() is LockScreenService)
    }

    /** Leaving the app while a permission screen is open: nothing waits for the grant to reopen Home. */
    @Test
    fun homeLeftWhileAPermissionScreenIsOpenIsNotReopenedByALaterGrant() {
        val host = AppHost()
        host.presetLock()
        host.grantUsageAccess(false)
        host.grantNotifications()
        host.start()
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
        shownDialog()!!.findViewById<View>(R.id.btnUsageAccess).performClick()
        host.settle(500)
        // Finishing every activity stands for the user leaving. The grant comes only afterwards,
        // so any poll still running would have to relaunch Home into an empty stack.
        host.stack.forEach { it.get().finish() }
        host.settle(500)
        host.grantUsageAccess()
        host.settle(1000)
        assertTrue(host.stack.isEmpty())
    }

    /** On Xiaomi the battery screen cannot report back: having asked counts, and the guide shows where to tap. */
    @Test
    fun onXiaomiAskingForTheBatteryExemptionIsEnough() {
        // The manufacturer is set before AppHost is built, so the app reads it from the start.
        ShadowBuild.setManufacturer("Xiaomi")
        val host = AppHost()
        host.presetLock()
        host.grantOverlay(); host.grantNotifications()
        host.start()
        host.typePin(R.id.rvNumber, "1234")
        val home = host.waitForUser()
        val sheet = shownDialog()!!
        // The sheet shows the start-in-background entry here.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.btnStartInBg).visibility)
        sheet.findViewById<View>(R.id.btnOptimize).performClick()
        host.settle(500)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, host.external.last().action)
        assertEquals(GuidePermissionActivity::class.java, host.current.javaClass)
        assertEquals(View.VISIBLE, host.current.findViewById<View>(R.id.ivTip).visibility)
        host.click(R.id.layoutRoot)
        // The result is CANCELED and grantBattery is never called. Even so, the service starts on
        // the strength of the request alone.
        shadowOf(home).receiveResult(host.external.last(), Activity.RESULT_CANCELED, null)
        host.settle(1000)
        assertTrue(host.services.single().get() is LockScreenService)
    }
}
