/*
 * Each test builds its own AppHost, drives the setup screens by drawing patterns, typing PINs and
 * clicking views by id, then checks the stored Settings values and the current activity. The two
 * first-setup tests begin from SetupKit.fresh, and the others from a stored PIN. Stored codes live
 * in the statics of Settings and Constants, and the tests read them back after each step. Order
 * within a test matters: a second draw or entry counts as the confirmation of the one before it. A
 * mismatch or too-short code must leave the stored values unchanged.
 */
package com.cyrivia.applock

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.cyrivia.applock.screen.concern.ConcernAppActivity
import com.cyrivia.applock.screen.confirmpassword.ConfirmPasswordActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.locktype.LockTypeActivity
import com.cyrivia.applock.screen.locktype.SetupPasswordActivity
import com.cyrivia.applock.screen.settings.SettingActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** First setup (fingerprint opt-in, pattern), changing the password or lock type, and the setup rules. */
@RunWith(RobolectricTestRunner::class)
class LockSetupJobsTest {
    /**
     * Steps of a setup screen are told apart by its tvTitle, which is compared against string
     * resources.
     */
    private fun title(host: AppHost) = host.current.findViewById<TextView>(R.id.tvTitle).text.toString()
    /**
     * Resolving through the app gives the same text the screens show, whatever the test locale.
     */
    private fun string(host: AppHost, id: Int) = host.app.getString(id)

    @Test
    fun patternSetOnFirstSetupUnlocksTheNextStart() {
        val host = AppHost()
        SetupKit.fresh(host)
        assertEquals(LockTypeActivity::class.java, host.start().javaClass)
        host.drawPattern("0125")
        assertEquals(string(host, R.string.txt_confirm_password), title(host))
        host.drawPattern("0125")
        assertEquals("0125" to Constants.PATTERN, Settings.patternCode to Settings.lockType)
        // After first setup, the next screen the user meets is ConcernAppActivity, not Home.
        assertEquals(ConcernAppActivity::class.java, host.waitForUser().javaClass)

        // Restarting now lands on the lock screen, so the saved pattern gates every later start.
        assertEquals(LockScreenActivity::class.java, host.restart().javaClass)
        host.drawPattern("0125")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
    }

    @Test
    fun firstSetupOffersFingerprintLockBeforeThePattern() {
        val host = AppHost()
        SetupKit.fresh(host)
        host.enrollFingerprint()
        host.start()
        // The view is fetched before the fingerprint prompt is answered, so isShown at the end
        // checks this same view becoming visible.
        val pattern = host.current.findViewById<View>(R.id.patternLockView)
        assertEquals(View.GONE, pattern.visibility)
        assertTrue(string(host, R.string.txt_activate_fingerprint) in host.texts())
        host.click(R.id.btnOk)
        assertTrue(Settings.isFingerLock)
        assertTrue(pattern.isShown)
        assertEquals(string(host, R.string.txt_setup_pattern), title(host))
    }

    @Test
    fun firstSetupRefusesShortPatternsAndMismatchedConfirmations() {
        val host = AppHost()
        SetupKit.fresh(host)
        host.start()
        host.drawPattern("012")
        assertEquals("too short: still step 1", string(host, R.string.txt_setup_pattern), title(host))
        host.drawPattern("0125")
        host.drawPattern("0367")
        // A mismatched confirmation stores no lock type.
        assertEquals("", Settings.lockType)
        host.click(R.id.btnReset)
        host.click(R.id.btnSwitchType)
        assertEquals(string(host, R.string.txt_set_up_new_pin), title(host))
        host.typePin(R.id.rvNumber, "1234")
        host.typePin(R.id.rvNumber, "4321")
        assertEquals("", Settings.lockType)
        assertEquals(LockTypeActivity::class.java, host.current.javaClass)
        host.typePin(R.id.rvNumber, "1234")
        assertEquals("1234" to Constants.PIN_CODE, Settings.password to Settings.lockType)
        // The pattern entered before the switch to PIN was never saved.
        assertEquals("", Settings.patternCode)
    }

    @Test
    fun settingsChangesThePinThenSwitchesToANewPatternAndBack() {
        val host = AppHost()
        SetupKit.presetPin(host, "1234")
        SetupKit.grantAll(host)
        host.start()
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
        host.click(R.id.btnSetting)
        assertEquals(SettingActivity::class.java, host.current.javaClass)

        host.click(R.id.btnChangePassword)
        assertEquals(SetupPasswordActivity::class.java, host.current.javaClass)
        // A first PIN left by switching to the pattern and back is dropped.
        host.typePin(R.id.rvNumber, "1111")
        host.click(R.id.btnSwitchType)
        host.click(R.id.btnSwitchType)
        // Two entries of 5678 must be enough to save. They are taken as a fresh entry and its
        // confirmation.
        host.typePin(R.id.rvNumber, "5678")
        host.typePin(R.id.rvNumber, "5678")
        assertEquals(SettingActivity::class.java, host.current.javaClass)
        assertEquals("5678" to Constants.PIN_CODE, Settings.password to Settings.lockType)

        host.click(R.id.btnPasswordType)
        // Picking the pattern radio button opens SetupPasswordActivity for a new pattern, because
        // none has been set since the PIN change.
        host.click(R.id.rbPattern)
        assertEquals(SetupPasswordActivity::class.java, host.current.javaClass)
        host.drawPattern("0367")
        host.drawPattern("0367")
        assertEquals(SettingActivity::class.java, host.current.javaClass)
        assertEquals("0367" to Constants.PATTERN, Settings.patternCode to Settings.lockType)
        // The settings row label follows the lock type.
        assertEquals(string(host, R.string.txt_pattern), host.current.findViewById<TextView>(R.id.tvPasswordType).text.toString())

        // Going back to PIN needs no new setup, and the restart shows the PIN changed earlier
        // still unlocks.
        host.click(R.id.rbPin)
        assertEquals(Constants.PIN_CODE, Settings.lockType)
        assertEquals(LockScreenActivity::class.java, host.restart().javaClass)
        host.typePin(R.id.rvNumber, "5678")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
    }

    @Test
    fun confirmPasswordChecksTheStoredCodeBeforeTheChange() {
        val host = AppHost()
        SetupKit.presetPin(host, "1234")
        host.open(Intent(host.app, ConfirmPasswordActivity::class.java))
        host.settle()
        host.typePin(R.id.rvNumber, "9999")
        assertEquals(ConfirmPasswordActivity::class.java, host.current.javaClass)
        assertEquals(string(host, R.string.txt_wrong_pin_code), host.current.findViewById<TextView>(R.id.tvPincode).text.toString())
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(LockTypeActivity::class.java, host.current.javaClass)
        assertTrue(Constants.IS_CHANGE_PASSWORD)

        // The flag is a process-wide static, so it is cleared here; the later assertion then
        // proves the pattern path sets it too.
        Constants.IS_CHANGE_PASSWORD = false
        // The stored lock is switched to a pattern directly, so the same activity must check a
        // pattern. With TYPE set to CHANGE_PASSWORD, a correct pattern leads to
        // SetupPasswordActivity instead of LockTypeActivity.
        Settings.patternCode = "0125"
        Settings.lockType = Constants.PATTERN
        host.open(Intent(host.app, ConfirmPasswordActivity::class.java).putExtra("TYPE", Constants.CHANGE_PASSWORD))
        host.settle()
        host.drawPattern("0367")
        assertEquals(ConfirmPasswordActivity::class.java, host.current.javaClass)
        host.drawPattern("0125")
        assertEquals(SetupPasswordActivity::class.java, host.current.javaClass)
        assertEquals("asks for a new pattern", View.VISIBLE, host.current.findViewById<View>(R.id.patternLockView).visibility)
        assertTrue(Constants.IS_CHANGE_PASSWORD)
    }
}
