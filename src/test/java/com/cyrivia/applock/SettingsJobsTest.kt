/*
 * Tests the settings screen and the places that read what it stores: the lock screen, the lock
 * service, the launcher aliases and recovery. Every test runs unpaid through one AppHost, whose
 * remote config supplies the policy link and the feedback address. Most tests preset a PIN with
 * SettingsKit, unlock to Home and reach Settings with openSettings. Switch tests click rows, then
 * read the static Settings values, restart the app and check the lock screen. The camouflage tests
 * read each launcher alias's enabled state from the package manager. The recovery tests save an
 * answer, then check it through the forgot-passcode path.
 */
package com.cyrivia.applock

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.database.db.AppDatabase
import com.cyrivia.applock.service.LockScreenService
import com.cyrivia.applock.screen.forgotpass.RecoveryPasscodeActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.language.LanguageActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.locktype.LockTypeActivity
import com.cyrivia.applock.screen.locktype.SetupPasswordActivity
import com.cyrivia.applock.screen.settings.IconCamouflageActivity
import com.cyrivia.applock.screen.settings.SettingActivity
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.widget.dialog.ClaimItDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings rows, icon camouflage, recovery passcode. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own host. The policy and
     * feedback rows are checked against these remote config values.
     */
    private val host = AppHost(mapOf("privacy_policy_link" to "https://policy.example/p", "destination_email_feedback" to "help@mail.example"))

    /**
     * Clears purchases so saving an icon always goes through the reward dialog that chooseIcon
     * expects.
     */
    @Before
    fun unpaid() = SettingsKit.unpaid()

    private fun string(id: Int) = host.app.getString(id)
    private fun text(id: Int) = host.current.findViewById<TextView>(id).text.toString()
    private fun checked(id: Int) = host.current.findViewById<SwitchCompat>(id).isChecked

    /**
     * Home must be current, because its setting button opens the screen; the assert stops the test
     * at once if it is not.
     */
    private fun openSettings() {
        host.click(R.id.btnSetting)
        assertEquals(SettingActivity::class.java, host.current.javaClass)
    }

    @Test
    fun settingSwitchesAreStoredAndTheLockScreenReadsThem() {
        // The fingerprint is enrolled before the app starts, so the lock screen can offer the
        // fingerprint button.
        host.enrollFingerprint()
        SettingsKit.presetPin(host)
        host.start()
        val buttons = intArrayOf(R.id.btnRelockSetting, R.id.btnFingerPrintLock)
        // Before anything is changed, the lock screen shows the fingerprint button but not the
        // relock setting.
        assertEquals(listOf(R.id.btnFingerPrintLock), SettingsKit.shownIds(host.current.window.decorView, *buttons))
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
        openSettings()
        // With a PIN lock the random keyboard row shows, while the hide track row, which belongs
        // to the pattern, stays hidden.
        assertEquals(listOf(R.id.btnRandomKeyboard), SettingsKit.shownIds(host.current.window.decorView, R.id.btnRandomKeyboard, R.id.btnHideTrack))
        assertEquals(string(R.string.txt_after_exit), text(R.id.tvRelockType))
        assertTrue(checked(R.id.btnSwitchAppLock))
        // Each click toggles one row. The relock row opens a choice, and rbAfterScreenOff picks
        // after screen off.
        host.click(R.id.btnRandomKeyboard)
        host.click(R.id.btnFingerPrintLock)
        host.click(R.id.btnAppLock)
        host.click(R.id.btnVibration)
        host.click(R.id.btnLockNewApp)
        host.click(R.id.btnRelockSetting)
        host.click(R.id.rbAfterScreenOff)
        assertEquals(string(R.string.txt_after_screen_off), text(R.id.tvRelockType))
        // App lock starts on (the check above), so its click turns it off, while the other four go
        // from off to on. Relock type 2 is after screen off.
        assertEquals(listOf(true, true, false, true, true, 2),
            listOf(Settings.isRandomKeyboard, Settings.isFingerLock, Settings.isAppLock, Settings.isVibration, Settings.isLockNewApp, Settings.getRelockType()))

        // The lock screen: shuffled keypad, the fingerprint button, the relock dialog on after screen off.
        val lock = host.restart()
        // The restart lands on the lock screen, which now shows both the relock and fingerprint
        // buttons.
        assertEquals(LockScreenActivity::class.java, lock.javaClass)
        assertEquals(buttons.toList(), SettingsKit.shownIds(lock.window.decorView, *buttons))
        // Read in display order, the digits differ from the fixed 1234567890 layout, which shows
        // the keypad is shuffled.
        assertNotEquals("1234567890", SettingsKit.keys(lock.findViewById(R.id.rvNumber)))
        host.click(R.id.btnRelockSetting)
        // The relock dialog on the lock screen ticks only the second option, the stored after
        // screen off.
        assertEquals(listOf(R.id.btnTick2), SettingsKit.shownIds(AppHost.shownDialog()!!.window!!.decorView, R.id.btnTick1, R.id.btnTick2, R.id.btnTick3))
        AppHost.shownDialog()!!.dismiss()
        // Keys are found by their shown digit, because the shuffled keypad moved them.
        SettingsKit.typeShown(host, R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)

        // The settings screen shows the stored values again.
        openSettings()
        // A fresh settings screen reads the same five values back into its switches.
        assertEquals(listOf(true, true, false, true, true),
            listOf(R.id.btnSwitchRandomKeyboard, R.id.btnSwitchFinger, R.id.btnSwitchAppLock, R.id.btnSwitchVibration, R.id.btnSwitchLockNewApp).map(::checked))
    }

    // The lock type rows; a pattern not yet set is set up first.
    @Test
    fun switchingToAPatternSetsItUpAndHideTrackHidesItsTrail() {
        SettingsKit.unlockedHome(host)
        openSettings()
        host.click(R.id.btnPasswordType)
        // No pattern exists yet, so choosing one opens setup instead of applying it.
        host.click(R.id.rbPattern)
        assertEquals(SetupPasswordActivity::class.java, host.current.javaClass)
        // Cells are numbered 0 to 8 row by row, so "0124" runs along the top row and then to the
        // centre. The second draw confirms the first.
        host.drawPattern("0124")
        host.drawPattern("0124")
        assertEquals(SettingActivity::class.java, host.current.javaClass)
        assertEquals(string(R.string.txt_pattern), text(R.id.tvPasswordType))
        // With a pattern lock the rows swap: hide track shows and random keyboard hides.
        assertEquals(listOf(R.id.btnHideTrack), SettingsKit.shownIds(host.current.window.decorView, R.id.btnRandomKeyboard, R.id.btnHideTrack))
        host.click(R.id.btnHideTrack)
        assertTrue(Settings.isHideTrack)

        assertEquals(LockScreenActivity::class.java, host.restart().javaClass)
        assertEquals(listOf(R.id.patternLockView), SettingsKit.shownIds(host.current.window.decorView, R.id.patternLockView, R.id.rvNumber))
        // Drawing "012" with the finger still down is when a trail would be drawn.
        val view = host.drawPattern("012", lift = false)
        var trails = 0
        // The canvas counts every drawPath call during one draw of the view; with hide track on,
        // none is expected.
        view.draw(object : Canvas() {
            override fun drawPath(path: Path, paint: Paint) { trails++ }
        })
        assertEquals(0, trails)
        host.drawPattern("0124")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)

        // Back to the PIN, which exists: it applies at once.
        openSettings()
        host.click(R.id.btnPasswordType)
        // A PIN is already stored, so choosing it skips setup and stays on Settings.
        host.click(R.id.rbPin)
        assertEquals(SettingActivity::class.java, host.current.javaClass)
        assertEquals("PIN_CODE", Settings.lockType)
        assertEquals(string(R.string.txt_pin), text(R.id.tvPasswordType))
    }

    // The app lock switch is read by the lock service.
    @Test
    fun appLockSwitchDecidesWhetherTheServiceLocksApps() {
        val chat = "com.example.chat"
        val pm = shadowOf(host.app.packageManager)
        // Installs a launchable package so the app's list holds a row for it that can be marked
        // locked.
        pm.installPackage(PackageInfo().apply { packageName = chat; applicationInfo = ApplicationInfo().apply { packageName = chat; nonLocalizedLabel = "Chat" } })
        val main = ComponentName(chat, "$chat.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        SettingsKit.unlockedHome(host)
        val dao = AppDatabase.getInstance(host.app).appDao()
        // Locks the package directly in the database instead of through the list screen.
        dao.update(dao.getAppByPackageName(chat).apply { isLocked = true })
        // get() returns the running service, so its lock view can be inspected.
        val service = host.runService(Intent(host.app, LockScreenService::class.java)).get() as LockScreenService
        openSettings()
        // App lock starts on, so this click turns it off.
        host.click(R.id.btnAppLock)
        // Reports the package as resumed right now, then lets the service run for 1500 ms so it
        // sees the event.
        fun front() {
            shadowOf(host.app.getSystemService(UsageStatsManager::class.java))
                .addEvent(chat, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
            host.settle(1500)
        }
        front()
        // With app lock off the service adds no lock view, even though the package is locked.
        assertEquals(null, service.mLockScreenView)
        host.click(R.id.btnAppLock)
        front()
        // Turned back on, the same event makes the service show its lock view.
        assertNotEquals(null, service.mLockScreenView)
    }

    // Rows that lead elsewhere.
    @Test
    fun settingRowsOpenTheirScreens() {
        SettingsKit.unlockedHome(host)
        openSettings()
        // Clears the recorded outgoing intents before the click and requires exactly one
        // afterwards.
        fun opened(row: Int): Intent {
            host.external.clear()
            host.click(row)
            return host.external.single()
        }
        assertEquals(Intent.ACTION_VIEW to "https://policy.example/p", opened(R.id.btnPolicy).let { it.action to it.dataString })
        // The feedback row sends an intent that wraps the mail intent under EXTRA_INTENT. The mail
        // intent has mailto: data and the configured address as its only recipient.
        val mail = opened(R.id.btnFeedback).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("mailto:", "help@mail.example"), listOf(mail.dataString, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single()))
        val share = opened(R.id.btnShare).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text is the store page built from the package name.
        assertEquals("http://play.google.com/store/apps/details?id=com.cyrivia.applock", share.getStringExtra(Intent.EXTRA_TEXT))

        host.click(R.id.btnRateUs)
        // The record is cleared after the dialog opens, so only the rating button's intent counts.
        host.external.clear()
        SettingsKit.tapInDialog(host, R.id.btnRating)
        assertTrue(host.external.single().dataString!!.endsWith("details?id=com.cyrivia.applock"))

        host.click(R.id.btnUninstallProtection)
        host.external.clear()
        SettingsKit.tapInDialog(host, R.id.btnGotoSet)
        // The device admin request is sent with the DevicePolicyManager action.
        assertEquals(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, host.external.single().action)

        // Finishing each opened screen must return to Settings, so the loop can try the next row
        // from the same place.
        for ((row, screen) in listOf(R.id.btnChangePassword to SetupPasswordActivity::class.java,
                R.id.btnChangeIconApp to IconCamouflageActivity::class.java, R.id.btnLanguage to LanguageActivity::class.java)) {
            host.click(row)
            assertEquals(screen, host.current.javaClass)
            host.current.finish()
            host.settle()
            assertEquals(SettingActivity::class.java, host.current.javaClass)
        }
    }

    /**
     * Maps the 16 launcher aliases, one per icon choice, to their enabled state in the package
     * manager.
     */
    private fun aliases(): Map<String, Int> = listOf("default_0", "calculator_icon", "calendar_icon", "call_icon",
        "clock_icon", "music_icon", "note_icon", "ringtone_icon", "weather_icon", "audio_icon", "camera_icon",
        "download_icon", "file_icon", "game_icon", "notebook_icon", "alarm_icon").associateWith {
        host.app.packageManager.getComponentEnabledSetting(ComponentName(host.app, "com.cyrivia.applock.$it"))
    }

    /**
     * Tapping a row and Save first shows the claim dialog, because the tests run unpaid. Claim
     * grants the icon and Restart applies it.
     */
    private fun chooseIcon(position: Int) {
        val rv = host.current.findViewById<RecyclerView>(R.id.rvIconApp)
        SettingsKit.tapRow(host, rv, position)
        host.click(R.id.btnSave)
        // Unpaid: the reward dialog first; the ad never fills and its failure still grants.
        assertTrue(AppHost.shownDialog() is ClaimItDialog)
        SettingsKit.tapInDialog(host, R.id.btnClaimIt)
        SettingsKit.tapInDialog(host, R.id.btnRestart)
    }

    @Test
    fun camouflageIconEnablesOnlyItsLauncherEntryAndTheLockScreenShowsIt() {
        SettingsKit.unlockedHome(host)
        host.click(R.id.btnIconCamouflag)
        assertEquals(IconCamouflageActivity::class.java, host.current.javaClass)
        chooseIcon(1)
        // Row 1 is the calculator icon.
        assertEquals(R.drawable.ic_calculator_new, Settings.iconAppId)
        val enabled = PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        assertEquals(listOf("calculator_icon"), aliases().filterValues { it == enabled }.keys.toList())
        // Of the 16 aliases only the chosen one is enabled, so the other 15 are disabled.
        assertEquals(15, aliases().count { it.value == PackageManager.COMPONENT_ENABLED_STATE_DISABLED })

        // The launcher now starts the app through the calculator alias.
        assertEquals("com.cyrivia.applock.calculator_icon",
            host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!.component!!.className)
        assertEquals(LockScreenActivity::class.java, host.restart().javaClass)
        host.settle(1000)
        // The lock screen draws the chosen icon. Its middle pixel is compared with a fixed colour,
        // which needs native graphics.
        assertEquals(0xFFBF6B39.toInt(), SettingsKit.colour(host.current.findViewById<ImageView>(R.id.ivIconApp).drawable))
    }

    // Save stays off until another icon is picked; the app's own icon brings the default entry back.
    @Test
    fun savingNeedsAnotherIconAndTheAppIconRestoresTheDefaultEntry() {
        SettingsKit.unlockedHome(host)
        host.click(R.id.btnIconCamouflag)
        val save = host.current.findViewById<LinearLayout>(R.id.btnSave)
        val rv = host.current.findViewById<RecyclerView>(R.id.rvIconApp)
        // Row 0 is the icon already in use, so picking it leaves Save disabled.
        SettingsKit.tapRow(host, rv, 0)
        assertEquals(false, save.isEnabled)
        chooseIcon(15)
        assertEquals(false, save.isEnabled)
        // Choosing the app's own icon again re-enables the default alias alone and restores the
        // logo.
        chooseIcon(0)
        assertEquals(listOf("default_0"), aliases().filterValues { it == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }.keys.toList())
        assertEquals(R.drawable.ic_logo_app_lock, Settings.iconAppId)
    }

    /**
     * Picks the question by index and types the answer. The 200 ms settle lets the screen react to
     * the text before Save is tapped.
     */
    private fun answer(question: Int, answer: String) {
        host.current.findViewById<Spinner>(R.id.spinnerRecoveryPasscode).setSelection(question)
        host.current.findViewById<EditText>(R.id.edtRecoveryAnswer).setText(answer)
        host.settle(200)
        host.click(R.id.btnSaveRecovery)
    }

    @Test
    fun recoveryAnswerSavedThenTheForgotButtonLeadsToANewCode() {
        SettingsKit.presetPin(host)
        assertEquals(LockScreenActivity::class.java, host.start().javaClass)
        // Save mode, started as the old first run did.
        host.open(Intent(host.app, RecoveryPasscodeActivity::class.java))
        // The stored value is the question index, an underscore and the trimmed answer: index 1
        // and "  Rex " become "1_Rex".
        answer(1, "  Rex ")
        assertEquals("1_Rex", SharePref(host.app).getValueString("RECOVERY_PASSWORD"))
        // In save mode a successful save moves on to the lock type screen.
        assertEquals(LockTypeActivity::class.java, host.current.javaClass)

        assertEquals(LockScreenActivity::class.java, host.restart().javaClass)
        // Started from the lock screen, recovery opens in check mode, so its button reads open
        // lock.
        host.click(R.id.tvForgotPass)
        assertEquals(RecoveryPasscodeActivity::class.java, host.current.javaClass)
        assertEquals(string(R.string.txt_open_lock), text(R.id.btnSaveRecovery))
        // The right answer with the wrong question, or the wrong answer with the right question,
        // is refused with the wrong code toast.
        for ((question, reply) in listOf(1 to "Max", 0 to "Rex")) {
            answer(question, reply)
            assertEquals(RecoveryPasscodeActivity::class.java, host.current.javaClass)
            assertEquals(string(R.string.txt_wrong_pin_code), ShadowToast.getTextOfLatestToast())
        }
        // The right question and answer lead to setting a new PIN. The old one is then refused on
        // the next start.
        answer(1, "Rex")
        assertEquals(LockTypeActivity::class.java, host.current.javaClass)
        SetupKit.setPinAndUnlockNextStart(host, "5678", wrong = "1234")
    }

    // An empty answer is not saved.
    @Test
    fun emptyRecoveryAnswerIsNotSaved() {
        SettingsKit.presetPin(host)
        host.start()
        host.open(Intent(host.app, RecoveryPasscodeActivity::class.java))
        // An answer of blanks trims to nothing, so the screen stays put, stores nothing and asks
        // for an answer.
        answer(2, "   ")
        assertEquals(RecoveryPasscodeActivity::class.java, host.current.javaClass)
        assertEquals("", SharePref(host.app).getValueString("RECOVERY_PASSWORD"))
        assertEquals(string(R.string.txt_please_enter_question_answer), ShadowToast.getTextOfLatestToast())
    }
}
