/*
 * Drives the app's non-lock jobs end to end under Robolectric: push and alarm notifications, the
 * language and intro onboarding, the manage-space clear-data screen, the safety keyboard,
 * remote-config values and the splash update dialog. Each test builds a fresh AppHost, sometimes
 * seeded with remote-config key and value strings. It then starts or opens a screen, taps views by
 * id and lets the main looper run before checking the resulting activity, notification, preference
 * or dialog. Remote-config values end up in static fields shared by all tests, so the @After hook
 * reloads the defaults after every test. Tests that begin at first launch reach the intro pager
 * through toIntro.
 */
package com.cyrivia.applock

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.notification.MyFirebaseMessageService
import com.cyrivia.applock.receiver.BroadcastAlarmManger
import com.cyrivia.applock.screen.cleardata.ClearDataActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.intro.IntroActivity
import com.cyrivia.applock.screen.language.LanguageActivity
import com.cyrivia.applock.screen.locktype.LockTypeActivity
import com.cyrivia.applock.screen.premium.PremiumActivity
import com.cyrivia.applock.screen.safetykeyboard.SafetyKeyboardActivity
import com.cyrivia.applock.screen.settings.SettingActivity
import com.cyrivia.applock.screen.splash.SplashActivity
import com.cyrivia.applock.service.LockScreenService
import com.cyrivia.applock.utils.AlarmUtils
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.RemoteConfig
import com.cyrivia.applock.utils.Utils
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Notifications, language, intro, clear data, safety keyboard, remote config and update gate. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * Runs after every test, because a map given to AppHost would otherwise leave its values in
     * RemoteConfig, AdsManager and Constants for the next test; remoteConfigValuesReachTheApp
     * reads exactly those fields.
     */
    @After
    fun defaults() = JobSetup.defaultRemoteConfig()

    /**
     * Shadow of the system NotificationManager, used to look up posted notifications by id: 0 for
     * the push message and 666 for the reminder.
     */
    private fun notifications(host: AppHost) =
        shadowOf(host.app.getSystemService(NotificationManager::class.java))

    /**
     * First-run path shared by several tests: a fresh start must land on the language list, a tap
     * on row [languageRow] and Next move on, and the intro must be the screen waiting for input;
     * the row index decides which language later asserts expect.
     */
    private fun toIntro(host: AppHost, languageRow: Int = 0) {
        assertEquals(LanguageActivity::class.java, host.start().javaClass)
        // tapRow lays the list out at 1080x1920 first, so a view holder exists for the row before
        // it is clicked.
        JobSetup.tapRow(host, host.current.findViewById(R.id.rvLanguage), languageRow)
        host.click(R.id.tvNext)
        assertEquals(IntroActivity::class.java, host.waitForUser().javaClass)
    }

    @Test
    fun aPushWithANotificationIsShownAndOpensTheApp() {
        val host = AppHost()
        // Checks the manifest first: single() fails unless exactly one service in this package
        // answers the messaging event action, and that service must be MyFirebaseMessageService.
        val declared = host.app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(host.app.packageName), 0)
        assertEquals(MyFirebaseMessageService::class.java.name, declared.single().serviceInfo.name)
        // Built directly with Robolectric, so onMessageReceived is called by hand with
        // RemoteMessage objects made from plain bundles.
        val service = Robolectric.buildService(MyFirebaseMessageService::class.java).create().get()

        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("score", "1") }))
        assertNull(notifications(host).getNotification(0))     // data only: nothing shown

        // The gcm.n.e flag together with title and body keys gives the message a notification
        // part. The asserts below show that the posted notification carries the app name and a
        // fixed string, not the "Hi" and "News" that were sent.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Hi"); putString("gcm.n.body", "News")
        }))
        val shown = notifications(host).getNotification(0)
        assertEquals(host.app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(host.app.getString(R.string.txt_protect_phone_privacy),
            shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Fires the notification's content intent through the host; it opens the splash, which
        // hands over to the language list on this fresh install.
        host.open(shadowOf(shown.contentIntent).savedIntent)
        assertEquals(SplashActivity::class.java, host.current.javaClass)
        assertEquals(LanguageActivity::class.java, host.waitForUser().javaClass)
    }

    @Test
    fun theReminderAlarmPostsItsNotificationAndRestartStartsTheLockService() {
        val host = AppHost()
        // AlarmUtils.create must schedule exactly one repeating alarm; single() also fails if a
        // second alarm was set.
        AlarmUtils.create(host.app)
        val alarms = shadowOf(host.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(30 * 60 * 1000L, alarms.single().interval)   // every half hour
        // Sends the alarm's PendingIntent as AlarmManager would; settle(200) gives the receiver
        // time to post the reminder under id 666.
        alarms.single().operation!!.send()
        host.settle(200)
        val reminder = notifications(host).getNotification(666)
        assertEquals(host.app.getString(R.string.txt_protect_your_new_app),
            reminder.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the reminder must lead straight to HomeActivity, without going through the
        // splash.
        assertEquals(HomeActivity::class.java.name,
            shadowOf(reminder.contentIntent).savedIntent.component!!.className)

        // Drains the queue of started services, so the nextStartedService read below can only see
        // the service started by the restart broadcast, not one started earlier.
        while (shadowOf(host.app).nextStartedService != null) Unit
        // Explicit intent with action RESTART_SERVICE to the receiver; idling the main looper
        // delivers it before the started service is read.
        host.app.sendBroadcast(Intent(host.app, BroadcastAlarmManger::class.java).setAction("RESTART_SERVICE"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(LockScreenService::class.java.name,
            shadowOf(host.app).nextStartedService.component!!.className)
    }

    @Test
    fun theChosenLanguageIsSavedAndApplied() {
        val host = AppHost()
        toIntro(host, languageRow = 4)                         // Vietnamese
        // The choice is checked in two places: the code stored through Utils and the app-wide
        // locale list AppCompat applies; both must read vi.
        assertEquals("vi", Utils.getLanguageCode(host.app))
        assertEquals("vi", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun theSettingsLanguageRowChangesTheLanguageAndReturnsHome() {
        val host = AppHost()
        // Seeds the state after onboarding (English, intro seen, PIN 1234), so the start shows the
        // lock screen and unlockToHome can type 1234.
        JobSetup.pinAndLanguageSet()
        JobSetup.unlockToHome(host)
        host.click(R.id.btnSetting)
        assertEquals(SettingActivity::class.java, host.waitForUser().javaClass)
        // Opened from settings, the language list's Next returns to Home instead of going on to
        // the intro as it does on first run.
        host.click(R.id.btnLanguage)
        assertEquals(LanguageActivity::class.java, host.waitForUser().javaClass)
        JobSetup.tapRow(host, host.current.findViewById(R.id.rvLanguage), 2)   // French
        host.click(R.id.tvNext)
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun theIntroPassesTheAdPageAndGoesToPremiumThenLockType() {
        val host = AppHost()
        toIntro(host)
        // Page 1 of this pager is the ad page; with no ad loaded under test, it is skipped in both
        // directions.
        val pager = host.current.findViewById<ViewPager2>(R.id.vpImageIntro)
        assertEquals(0, pager.currentItem)
        host.click(R.id.btnNextPage)
        assertEquals(2, pager.currentItem)                     // the ad page got no ad and moved on
        // Jumping from page 2 to page 1 by hand checks the backward skip; settle lets the screen
        // react before the page is read.
        pager.currentItem = 1
        host.settle()
        assertEquals(0, pager.currentItem)                     // and going back it moves back
        host.click(R.id.btnNext)
        assertEquals(2, pager.currentItem)
        host.click(R.id.btnNext)
        // With the default config the last Next opens the premium screen, flagged
        // FROM_SCREEN=true, and Back from there lands on the lock-type screen.
        val premium = host.waitForUser()
        assertEquals(PremiumActivity::class.java, premium.javaClass)
        assertTrue(premium.intent.getBooleanExtra("FROM_SCREEN", false))
        host.back()
        assertEquals(LockTypeActivity::class.java, host.waitForUser().javaClass)
    }

    @Test
    fun withoutPremiumBeforeSetupTheIntroGoesToLockType() {
        // Remote config delivers values as strings; "false" here skips the premium screen that the
        // previous test passes through.
        val host = AppHost(mapOf("is_show_premium_before_setup_lock" to "false"))
        toIntro(host)
        host.click(R.id.btnNextPage)
        host.click(R.id.btnNext)
        assertEquals(LockTypeActivity::class.java, host.waitForUser().javaClass)
    }

    @Test
    fun theFirstPageShowsItsNextButtonAfterTheRemoteDelay() {
        // With a 3000 ms delay the button must still be hidden at 2000 ms and shown by 3500 ms,
        // which brackets the delay on both sides.
        val host = AppHost(mapOf("delay_time_to_show_native_ads" to "3000"))
        toIntro(host)
        // waitForUser ran 7 s already: open a fresh intro to watch the delay
        host.open(Intent(host.app, IntroActivity::class.java))
        // The pager's first fragment is the first intro page; requireView fails if that page has
        // not created its view yet.
        val page = (host.current as IntroActivity).supportFragmentManager.fragments.first().requireView()
        host.settle(2000)
        assertFalse(page.findViewById<View>(R.id.btnNext).isShown)
        host.settle(1500)
        assertTrue(page.findViewById<View>(R.id.btnNext).isShown)
    }

    @Test
    fun manageSpaceClearsTheCachesAndAllData() {
        val host = AppHost()
        // A real file under the cache dir gives the clear-caches button something to delete, and
        // its absence proves the clearing ran.
        val cached = File(host.app.cacheDir, "images/a.png").apply { parentFile!!.mkdirs(); writeText("x") }
        // The manifest's manageSpaceActivity must name ClearDataActivity, the screen the system
        // storage settings open; the test opens it only by that name.
        val screen = host.app.applicationInfo.manageSpaceActivityName
        assertEquals(ClearDataActivity::class.java.name, screen)
        host.open(Intent().setClassName(host.app.packageName, screen))
        host.settle()
        host.click(R.id.btnClearCaches)
        assertFalse(cached.exists())
        // After clearing, the cache label is the txt_cache format filled with 0.0f, and the button
        // is disabled because nothing is left.
        assertEquals(String.format(host.app.getString(R.string.txt_cache), 0.0f),
            host.current.findViewById<TextView>(R.id.tvCacheInfo).text.toString())
        assertFalse(host.current.findViewById<View>(R.id.btnClearCaches).isEnabled)

        // Clearing all data asks first: btnClear in the dialog confirms, and settle lets the
        // clearing finish before the data label is read.
        host.click(R.id.btnClearAllData)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnClear).performClick()
        host.settle()
        assertFalse(dialog.isShowing)
        assertEquals(String.format(host.app.getString(R.string.txt_data), 0.0f),
            host.current.findViewById<TextView>(R.id.tvDataInfo).text.toString())
        assertFalse(host.current.findViewById<View>(R.id.btnClearAllData).isEnabled)
        // Back finishes the screen; it was opened on its own, so the host's stack is left empty.
        host.click(R.id.btnBack)
        assertTrue(host.stack.isEmpty())
    }

    @Test
    fun theSafetyKeyboardShufflesItsKeysAndSavesItsSwitch() {
        val host = AppHost()
        // Opened directly with no SAFETY_KEYBOARD preference saved, so the status text starts as
        // txt_status_off.
        host.open(Intent(host.app, SafetyKeyboardActivity::class.java))
        val screen = host.current
        assertEquals(host.app.getString(R.string.txt_status_off),
            screen.findViewById<TextView>(R.id.tvForgotPass).text.toString())
        host.settle(2100)                                      // the shuffle runs for 2 s
        val keys = screen.findViewById<RecyclerView>(R.id.rvNumber)
        // Lays the keypad list out by hand so that view holders exist for all ten positions.
        keys.measure(0, 0); keys.layout(0, 0, 1080, 1920)
        val digits = (0 until 10).map {
            (keys.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvNumber)).text.toString()
        }
        // Sorting removes the shuffled order: the ten labels must still be the digits 0 to 9, each
        // exactly once, so a shuffle can neither lose nor repeat a digit.
        assertEquals((0..9).map { "$it" }, digits.sorted())

        // One tap both stores SAFETY_KEYBOARD=true in SharePref and switches the status text to
        // txt_status_on.
        host.click(R.id.btnSwitch)
        assertTrue(SharePref(host.app).getValueBoolean("SAFETY_KEYBOARD"))
        assertEquals(host.app.getString(R.string.txt_status_on),
            screen.findViewById<TextView>(R.id.tvForgotPass).text.toString())
    }

    @Test
    fun remoteConfigValuesReachTheApp() {
        // Each value is a string keyed by its remote-config name; the asserts below read each one
        // back, typed as Int, Long, String or Boolean, from the app-side field it must reach.
        val host = AppHost(mapOf("language_mode" to "1", "privacy_policy_link" to "http://127.0.0.1:1/privacy",
            "number_of_applock_times_to_show_rating" to "5", "is_show_native_language" to "false",
            "distance_time_show_other_ads" to "45", "is_show_premium_before_setup_lock" to "false"))
        assertEquals(LanguageActivity::class.java, host.start().javaClass)
        assertEquals(1, RemoteConfig.languageMode)
        assertEquals("http://127.0.0.1:1/privacy", Constants.LINK_PRIVACY)
        assertEquals(5, RemoteConfig.numberOfAppLockTimesToShowRating)
        assertFalse(RemoteConfig.isShowPremiumBeforeSetupLock)
        assertFalse(AdsManager.isShowNativeLanguageAds)
        // adsType is set to 0 first; with that value the call must return the 45 given as
        // distance_time_show_other_ads.
        AdsManager.adsType = 0
        assertEquals(45L, AdsManager.getDistanceTimeShowAds(true))
        // No current_version or minimum_version was given, so these two hold what the default
        // config yields; the two update tests below raise them.
        assertEquals(10L, com.cyrivia.ads.utils.Constants.CURERENT_VERSION_CODE)
        assertEquals(9L, com.cyrivia.ads.utils.Constants.MINIMUM_VERSION_CODE)
    }

    @Test
    fun anOptionalUpdateMayBeLeftForLater() {
        // current_version 11 with minimum_version 9 gives an optional update: the dialog shows Do
        // later, and tapping it lets the splash continue to the language list.
        val host = AppHost(mapOf("current_version" to "11", "minimum_version" to "9"))
        assertEquals(SplashActivity::class.java, host.start().javaClass)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().findViewById<View>(com.cyrivia.ads.R.id.btnDoLater).performClick()
        assertEquals(LanguageActivity::class.java, host.waitForUser().javaClass)
    }

    @Test
    fun aForcedUpdateOffersOnlyTheStore() {
        // Raising minimum_version to 11 forces the update: Do later is hidden, the store button
        // sends an external intent for the app's store page, and the splash stays in front.
        val host = AppHost(mapOf("current_version" to "12", "minimum_version" to "11"))
        assertEquals(SplashActivity::class.java, host.start().javaClass)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(dialog.findViewById<View>(com.cyrivia.ads.R.id.btnDoLater).isShown)
        dialog.findViewById<View>(com.cyrivia.ads.R.id.btnGotoStore).performClick()
        host.settle()
        assertEquals("https://play.google.com/store/apps/details?id=com.cyrivia.applock",
            host.external.single().data.toString())
        assertEquals(SplashActivity::class.java, host.current.javaClass)
    }
}
