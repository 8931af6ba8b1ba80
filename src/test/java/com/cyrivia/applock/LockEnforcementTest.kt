/*
 * Tests how locks are enforced: LockScreenService watches the foreground app and draws a lock
 * overlay over apps marked locked, while LockScreenActivity guards this app and, with
 * IS_NOT_MY_APP, another app. LockKit helpers install packages, grant permissions, set the
 * foreground app, find the overlay and type or draw on it. The core flow is: lock an app, bring it
 * to the front, see the overlay, enter the code, then check that the package is recorded as last
 * unlocked and its isLocking flag cleared. Other tests cover wrong-code lockouts, intruder
 * pictures, relock types, patterns, restart alarms, a shuffled keypad and fingerprint unlock.
 */
package com.cyrivia.applock

import android.app.Activity
import android.app.AlarmManager
import android.os.Looper
import java.time.Duration
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.cyrivia.applock.LockKit.drawOn
import com.cyrivia.applock.LockKit.foreground
import com.cyrivia.applock.LockKit.grantBattery
import com.cyrivia.applock.LockKit.grantNotifications
import com.cyrivia.applock.LockKit.grantOverlay
import com.cyrivia.applock.LockKit.grantUsageAccess
import com.cyrivia.applock.LockKit.installApp
import com.cyrivia.applock.LockKit.lockApp
import com.cyrivia.applock.LockKit.lockService
import com.cyrivia.applock.LockKit.overlay
import com.cyrivia.applock.LockKit.presetLock
import com.cyrivia.applock.AppHost.Companion.shownDialog
import com.cyrivia.applock.LockKit.typeOn
import com.cyrivia.applock.LockKit.typeShown
import com.cyrivia.applock.LockKit.keypadDigits
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.database.db.AppDatabase
import com.cyrivia.applock.receiver.BroadcastAlarmManger
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.lockscreen.BiometricPromptActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.service.LockScreenService
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The service guards the apps marked locked; the lock screen guards this app and others. */
@RunWith(RobolectricTestRunner::class)
class LockEnforcementTest {
    /**
     * Package names for these tests: chat is the app being locked, and launcher is brought to the
     * front to leave it.
     */
    private val chat = "com.example.chat"
    private val launcher = "com.example.launcher"

    /**
     * The package recorded as last unlocked; it reads "" once the relock time has passed.
     */
    private fun AppHost.unlockedPackage() = SharePref(app).getValueString(Constants.LAST_PACKAGE_LOCKED)
    /**
     * The isLocking flag of the app's row: true while its lock is showing, false after the right
     * code.
     */
    private fun AppHost.isLocking(pkg: String) = AppDatabase.getInstance(app).appDao().getAppByPackageName(pkg).isLocking

    @Test
    fun aLockedAppIsCoveredUntilTheRightCode() {
        val host = AppHost()
        host.presetLock()
        host.installApp(chat, "Chat")
        // grantUsageAccess(false) leaves usage access off while the other three permissions are
        // granted, so only the usage-access step remains.
        host.grantUsageAccess(false); host.grantOverlay(); host.grantBattery(); host.grantNotifications()
        assertEquals(LockScreenActivity::class.java, host.start().javaClass)
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
        // Locking an app from Home checks permissions and, with usage access missing, shows the
        // dialog tapped below.
        host.lockApp(chat)
        // Usage access is the one missing: granted on its system screen, the service starts.
        shownDialog()!!.findViewById<View>(R.id.btnUsageAccess).performClick()
        // settle gives the settings screen time to open; after usage access is granted, another
        // second lets the service start and check the foreground.
        host.settle(500)
        host.grantUsageAccess()
        host.settle(1000)
        // No overlay yet, because no locked app is in front.
        assertNull(host.overlay)

        host.foreground(chat)
        val lock = host.overlay!!
        // While the overlay is up, the service stores the package in front as CURRENT_PACKAGE and
        // marks it locking.
        assertEquals(chat, SharePref(host.app).getValueString(Constants.CURRENT_PACKAGE))
        assertTrue(host.isLocking(chat))
        // A wrong code keeps the overlay; the right code removes it at once.
        host.typeOn(lock, "9999")
        assertNotNull(host.overlay)
        host.typeOn(lock, "1234")
        assertNull(host.overlay)
        // After a second the package is recorded as unlocked, so bringing it forward again shows
        // no overlay.
        host.settle(1000)
        assertEquals(chat, host.unlockedPackage())
        assertFalse(host.isLocking(chat))
        host.foreground(chat)
        assertNull(host.overlay)

        // Relock after exit (the default): the launcher comes up, then the app again.
        host.foreground(launcher)
        host.foreground(chat)
        val again = host.overlay!!
        // On the overlay the fingerprint button goes through BiometricPromptActivity; a match
        // there also removes the overlay and records chat as unlocked.
        again.findViewById<View>(R.id.btnFingerPrintLock).performClick()
        host.settle(500)
        assertEquals(BiometricPromptActivity::class.java, host.current.javaClass)
        succeedBiometric(host.current)
        host.settle(1000)
        assertNull(host.overlay)
        assertEquals(chat, host.unlockedPackage())
    }

    /** The service and a locked app, with the splash run once (it lists the apps and seeds the themes). */
    private fun guardedChat(pattern: String? = null): AppHost {
        val host = AppHost()
        host.presetLock(pattern = pattern)
        host.installApp(chat, "Chat")
        assertEquals(LockScreenActivity::class.java, host.start().javaClass)
        host.lockApp(chat)
        // Starts LockScreenService directly, without the permission dialog used in the first test.
        host.runService(Intent(host.app, LockScreenService::class.java))
        return host
    }

    @Test
    fun anAppInstalledLaterIsListedAtTheNextStartAndTheLockedOneStaysLocked() {
        val host = guardedChat()
        // Maps is installed after the first start; restart runs the splash again, which must add
        // Maps to the app table without clearing chat's isLocked flag.
        host.installApp("com.example.maps", "Maps")
        host.restart()
        val dao = AppDatabase.getInstance(host.app).appDao()
        assertNotNull(dao.getAppByPackageName("com.example.maps"))
        assertTrue(dao.getAppByPackageName(chat).isLocked)
    }

    @Test
    fun sixWrongCodesLockTheOverlayKeypadForThirtySeconds() {
        val host = guardedChat()
        host.foreground(chat)
        val lock = host.overlay!!
        // Five wrong codes keep the keypad; the sixth hides lnMain and shows the too-many-attempts
        // text, and after 30 s the keypad and the normal prompt return.
        repeat(5) { host.typeOn(lock, "9999") }
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.lnMain).visibility)
        host.typeOn(lock, "9999")
        assertEquals(View.GONE, lock.findViewById<View>(R.id.lnMain).visibility)
        assertTrue(lock.findViewById<TextView>(R.id.tvDescription).text.startsWith("Too many wrong attempts"))
        host.settle(30000)
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.lnMain).visibility)
        assertEquals("Enter your PIN", lock.findViewById<TextView>(R.id.tvDescription).text.toString())
        host.typeOn(lock, "1234")
        assertNull(host.overlay)
    }

    @Test
    fun aTapWhileAWrongCodeShowsIsNoNewAttempt() {
        val host = guardedChat()
        // Five digits against a four-digit PIN, so the fifth tap lands while the wrong-code state
        // shows. If that tap counted as an attempt, three rounds would make six attempts and hide
        // lnMain.
        repeat(3) { host.typePin(R.id.rvNumber, "99999") }
        assertEquals(View.VISIBLE, host.current.findViewById<View>(R.id.lnMain).visibility)
        host.foreground(chat)
        val lock = host.overlay!!
        repeat(3) { host.typeOn(lock, "99999") }
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.lnMain).visibility)
    }

    @Test
    fun theOverlayTakesAnIntruderPictureAtTheWrongCodeLimit() {
        val host = guardedChat()
        // The overlay can take a picture only with the camera granted and the feature on; with
        // maxWrongTimes 2, the second wrong code takes it.
        org.robolectric.Shadows.shadowOf(host.app).grantPermissions(android.Manifest.permission.CAMERA)
        Settings.isIntruderSelfie = true
        Settings.maxWrongTimes = 2
        host.foreground(chat)
        val lock = host.overlay!!
        host.typeOn(lock, "9999")
        assertFalse(Settings.isTakenIntruderSelfie)
        host.typeOn(lock, "9999")
        assertTrue(Settings.isTakenIntruderSelfie)
    }

    @Test
    fun sixWrongCodesOnTheLockScreenFreezeItAndRecordTheAttempt() {
        val host = AppHost()
        host.presetLock()
        // maxWrongTimes 2 only counts toward pictures, which are off here; the lockout still comes
        // at the sixth wrong code, not the second.
        Settings.maxWrongTimes = 2
        assertEquals(LockScreenActivity::class.java, host.start().javaClass)
        repeat(5) { host.typePin(R.id.rvNumber, "9999") }
        assertEquals(View.VISIBLE, host.current.findViewById<View>(R.id.lnMain).visibility)
        assertEquals(0L, Settings.timeWarning)
        host.typePin(R.id.rvNumber, "9999")
        assertEquals(View.GONE, host.current.findViewById<View>(R.id.lnMain).visibility)
        // Intruder selfie is off, so the attempt is only recorded for Home's warning.
        assertTrue(Settings.timeWarning > 0)
        assertFalse(Settings.isTakenIntruderSelfie)
        host.settle(30000)
        assertEquals(View.VISIBLE, host.current.findViewById<View>(R.id.lnMain).visibility)
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
    }

    @Test
    fun relockFollowsTheChosenType() {
        val host = guardedChat()
        // Fingerprint lock is off, so the lock screen's button opens the relock choice.
        host.click(R.id.btnFingerPrintLock)
        // After screen off: leaving chat without the code removes the overlay but keeps chat
        // locked, while after the right code chat stays open across a launcher switch until the
        // screen goes off.
        shownDialog()!!.findViewById<View>(R.id.btnAfterScreenOff).performClick()
        assertEquals(Constants.AFTER_SCREEN_OFF, Settings.getRelockType())
        host.foreground(chat)
        assertNotNull(host.overlay)
        host.foreground(launcher)        // left without the code: the overlay goes, the lock stays
        assertNull(host.overlay)
        host.foreground(chat)
        host.typeOn(host.overlay!!, "1234")
        host.foreground(launcher)
        host.foreground(chat)
        assertNull(host.overlay)
        // The screen-off broadcast reaches the service; a second later chat asks for the code
        // again.
        host.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        host.settle(1000)
        host.foreground(chat)
        host.typeOn(host.overlay!!, "1234")

        host.click(R.id.btnFingerPrintLock)
        // Custom time: leaving and coming back within the time shows no overlay.
        shownDialog()!!.findViewById<View>(R.id.btnCustomTime).performClick()
        assertEquals(Constants.CUSTOM_TIME, Settings.getRelockType())
        host.foreground(launcher)
        host.foreground(chat)
        assertNull(host.overlay)
        // The service counts the minute on the wall clock, which the looper does not move: the minute passes here.
        LockScreenService::class.java.getDeclaredField("mUnlockTime").apply { isAccessible = true }
            .let { it.setLong(host.lockService, it.getLong(host.lockService) - 60001) }
        // mUnlockTime was moved 60001 ms into the past, one millisecond over a minute, so the
        // service's next check resets the unlocked package to "" and chat locks again.
        host.settle(1000)
        assertEquals("", host.unlockedPackage())
        host.foreground(chat)
        assertNotNull(host.overlay)
    }

    @Test
    fun aPatternUnlocksTheLockScreenForThisAppAnotherAppAndTheOverlay() {
        // Pattern 0124 replaces the PIN, so the number pad is hidden; the partial 012 is rejected,
        // and the full pattern opens Home.
        val host = guardedChat(pattern = "0124")
        assertEquals(View.GONE, host.current.findViewById<View>(R.id.rvNumber).visibility)
        host.drawOn(host.current.window.decorView, "012")
        assertEquals(LockScreenActivity::class.java, host.current.javaClass)
        host.drawOn(host.current.window.decorView, "0124")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)

        // Standing in front of another app, it unlocks that app and closes itself.
        AppDatabase.getInstance(host.app).appDao().updateLockingApp(chat, true)
        // IS_NOT_MY_APP with PACKAGE_NAME puts the lock screen in front of chat; chat's isLocking
        // flag was set first, so the unlock can be seen clearing it.
        host.open(Intent(host.app, LockScreenActivity::class.java)
            .putExtra("IS_NOT_MY_APP", true).putExtra("PACKAGE_NAME", chat))
        val lockScreen = host.current
        assertEquals(View.VISIBLE, lockScreen.findViewById<View>(R.id.btnOpenTheme).visibility)
        host.back()                      // Back leads to the launcher, not past the lock
        assertTrue(host.external.last().hasCategory(Intent.CATEGORY_HOME))
        assertEquals(lockScreen, host.current)
        host.drawOn(lockScreen.window.decorView, "0124")
        // Unlocking another app finishes the lock screen instead of opening Home.
        assertTrue(lockScreen.isFinishing)
        assertEquals(chat, host.unlockedPackage())
        assertFalse(host.isLocking(chat))
        host.foreground(chat)
        assertNull(host.overlay)

        host.foreground(launcher)
        host.foreground(chat)
        val lock = host.overlay!!
        // The overlay follows the lock type too and shows the pattern view, not the keypad.
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.patternLockView).visibility)
        host.drawOn(lock, "0124")
        assertNull(host.overlay)
    }

    @Test
    fun aCodeEnteredWhileTheServiceAsksForTheForegroundAppStaysAccepted() {
        val host = guardedChat()
        host.foreground(chat)
        val lock = host.overlay!!
        host.typeOn(lock, "123")
        // Run until a check of the service has its answer (the foreground app) waiting on the main thread.
        val main = shadowOf(Looper.getMainLooper())
        // Thread.sleep gives the service's background check real time to post its answer; the loop
        // stops once the main looper holds a message, or after 500 rounds of 10 ms.
        var waited = 0
        while (main.isIdle && waited < 5000) {
            main.idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
            waited += 10
        }
        assertFalse(main.isIdle)
        // The last digit is typed while the service's answer is still queued; the overlay must
        // still close and chat be recorded as unlocked.
        host.typeOn(lock, "4")
        assertNull(host.overlay)
        assertEquals(chat, host.unlockedPackage())
    }

    @Test
    fun theServiceIsRestartedByItsAlarmAndAfterTheTaskIsSwipedAway() {
        val host = AppHost()
        host.presetLock()
        host.runService(Intent(host.app, LockScreenService::class.java))
        val alarms = shadowOf(host.app.getSystemService(AlarmManager::class.java))
        // Starting the service schedules one repeating alarm with an interval of 60 × 60000 ms,
        // one hour.
        val hourly = alarms.scheduledAlarms.single()
        assertEquals(60 * 60000L, hourly.interval)
        // Sends the alarm as AlarmManager would, runs the receiver on the main looper, and expects
        // LockScreenService among the started services.
        fun firesAndRestartsTheService(alarm: ShadowAlarmManager.ScheduledAlarm) {
            alarm.operation!!.send()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(LockScreenService::class.java.name, shadowOf(host.app).nextStartedService.component!!.className)
        }
        firesAndRestartsTheService(hourly)
        // onTaskRemoved schedules an extra ELAPSED_REALTIME alarm; filtering by type picks it out
        // from beside the hourly one.
        host.lockService.onTaskRemoved(null)
        val soon = alarms.scheduledAlarms.single { it.type == AlarmManager.ELAPSED_REALTIME }
        firesAndRestartsTheService(soon)
        // Woken in the background, a plain start is refused; the service starts in the foreground.
        val background = object : ContextWrapper(host.app) {
            // Throws IllegalStateException from startService, as the platform does for a
            // background start; ContextWrapper passes every other call, including a foreground
            // start, to host.app, whose shadow records it.
            override fun startService(service: Intent?): ComponentName = throw IllegalStateException("background")
        }
        // Clears earlier starts so the assert below can only see the start made by the fallback.
        shadowOf(host.app).clearStartedServices()
        BroadcastAlarmManger().onReceive(background, Intent("RESTART_SERVICE"))
        assertEquals(LockScreenService::class.java.name, shadowOf(host.app).nextStartedService.component!!.className)
    }

    @Test
    fun aShuffledKeypadTakesTheDigitsItShows() {
        val host = AppHost()
        host.presetLock()
        // isRandomKeyboard shuffles the lock screen's keypad; typeShown taps keys by their labels,
        // so 1234 still unlocks in any order.
        Settings.isRandomKeyboard = true
        assertEquals(LockScreenActivity::class.java, host.start().javaClass)
        val root = host.current.window.decorView
        assertNotEquals(listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"), keypadDigits(root))
        host.typeShown(root, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
    }

    @Test
    fun withFingerprintLockTheLockScreenTakesAFingerprintInPlace() {
        val host = AppHost()
        host.presetLock()
        // With fingerLock on and a fingerprint enrolled, the lock screen's button shows the prompt
        // on the lock screen itself; the overlay instead goes through BiometricPromptActivity.
        Settings.fingerLock = true
        host.enrollFingerprint()
        assertEquals(LockScreenActivity::class.java, host.start().javaClass)
        host.click(R.id.btnFingerPrintLock)
        succeedBiometric(host.current)
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
    }

    /** The fingerprint sensor's part: the prompt on [activity] reports a match. */
    private fun succeedBiometric(activity: Activity) {
        // The prompt is up (asked for by the screen), then the sensor matches.
        assertNotNull((activity as FragmentActivity).supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))
        // A provider scoped to the activity returns the same BiometricViewModel the prompt uses;
        // its private mClientCallback is read by reflection.
        val model = ViewModelProvider(activity).get(BiometricViewModel::class.java)
        val callback = BiometricViewModel::class.java.getDeclaredField("mClientCallback")
            .apply { isAccessible = true }.get(model) as BiometricPrompt.AuthenticationCallback
        // The result is built by reflection with no CryptoObject and the biometric result type,
        // then passed to onAuthenticationSucceeded as a sensor match would be.
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        callback.onAuthenticationSucceeded(result)
    }
}
