/*
 * Tests the intruder selfie feature through its screens: switching it on behind the camera
 * permission, wrong PINs on the lock screen that take a picture, and Home's prompt leading to the
 * list and full-image screens where the picture is opened and deleted. A refused permission is
 * covered, and so is the feature switched off, where six wrong codes only lock input and record an
 * attempt for Home's warning. VaultKit helpers preset PIN 1234, reach Home, tap dialogs and feed
 * bytes to the camera.
 */
package com.cyrivia.applock

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.VaultKit.cameraDelivers
import com.cyrivia.applock.VaultKit.presetPin
import com.cyrivia.applock.VaultKit.startToHome
import com.cyrivia.applock.VaultKit.tapDialog
import com.cyrivia.applock.VaultKit.tapItem
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.intruder.FullImageActivity
import com.cyrivia.applock.screen.intruder.IntruderSelfieActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.utils.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntruderJobsTest {

    /**
     * Plays the system's answer to the camera request: it checks that the screen asked with
     * request code 1, grants the permission on the shadow app only when granted, then calls the
     * result callback, so the permission state matches the result the screen receives.
     */
    private fun IntruderSelfieActivity.answerCamera(granted: Boolean) {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        assertEquals(1, shadowOf(this).lastRequestedPermission.requestCode)
        if (granted) shadowOf(application).grantPermissions(*permissions)
        onRequestPermissionsResult(1, permissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    }

    /**
     * Only .jpg files in the app's external Pictures dir count, so other files there cannot affect
     * the single() and isEmpty() checks.
     */
    private fun pictures(host: AppHost) =
        host.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.filter { it.name.endsWith(".jpg") }

    /** Switch on (camera first), count 2; two wrong codes take a picture; Home shows it; it opens and is deleted. */
    @Test
    fun wrongCodesTakeAnIntruderPictureThatHomeShows() {
        val host = AppHost()
        presetPin(host)
        host.startToHome()
        val screen = host.click(R.id.btnIntruderSelfie) as IntruderSelfieActivity
        val switch = screen.findViewById<SwitchCompat>(R.id.btnSwitchIntruder)
        assertFalse(switch.isChecked)
        host.click(R.id.btnSwitchIntruder)
        // The first tap only asks for the camera; the switch stays off until the permission answer
        // arrives.
        assertFalse(switch.isChecked)
        screen.answerCamera(granted = true)
        assertTrue(switch.isChecked && Settings.isIntruderSelfie)
        // One tap of minus sets the count to 2, the number of wrong codes that will take a picture
        // below.
        host.click(R.id.btnMinus)
        assertEquals("2", screen.findViewById<TextView>(R.id.tvCount).text.toString())

        assertEquals(LockScreenActivity::class.java, host.restart().javaClass)
        // The first wrong code is under the count of 2, so no picture is taken yet; the second
        // reaches it.
        host.typePin(R.id.rvNumber, "9999")
        assertFalse(Settings.isTakenIntruderSelfie)
        host.typePin(R.id.rvNumber, "9999")
        assertTrue(Settings.isTakenIntruderSelfie)
        // 32 bytes used only for comparison: cameraDelivers hands them to the pending capture, and
        // the saved file must hold exactly these bytes.
        val face = ByteArray(32) { (it * 7).toByte() }
        host.cameraDelivers(face)
        assertArrayEquals(face, pictures(host).single().readBytes())

        // The right PIN after the picture lands on Home, whose dialog button opens the list and
        // resets isTakenIntruderSelfie.
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
        val list = host.tapDialog(R.id.btnCheck) as IntruderSelfieActivity
        assertFalse(Settings.isTakenIntruderSelfie)
        val grid = list.findViewById<RecyclerView>(R.id.rvImage)
        assertEquals(1, grid.adapter!!.itemCount)
        val full = host.tapItem(grid, 0) as FullImageActivity
        assertEquals(pictures(host).single().path, full.intent.getStringExtra("PATH"))
        // Delete asks for confirmation; confirming removes the file and returns to the list, which
        // then shows its empty view.
        host.click(R.id.btnDelete)
        host.tapDialog(R.id.btnDelete)
        assertEquals(list, host.current)
        assertTrue(pictures(host).isEmpty())
        assertEquals(0, grid.adapter!!.itemCount)
        assertTrue(list.findViewById<View>(R.id.lnNoImage).isShown)
    }

    /** A refused camera keeps the switch and the setting off. */
    @Test
    fun refusedCameraKeepsIntruderSelfieOff() {
        val host = AppHost()
        presetPin(host)
        host.open(Intent(host.app, IntruderSelfieActivity::class.java))
        // settle returns the screen now in front, here the selfie screen opened above.
        val screen = host.settle() as IntruderSelfieActivity
        host.click(R.id.btnSwitchIntruder)
        // With the permission denied, the setting stays false and the count row stays hidden.
        screen.answerCamera(granted = false)
        assertFalse(screen.findViewById<SwitchCompat>(R.id.btnSwitchIntruder).isChecked)
        assertFalse(Settings.isIntruderSelfie)
        assertFalse(screen.findViewById<View>(R.id.csIntruderCount).isShown)
    }

    /** With intruder selfie off, six wrong codes lock input for 30 s and Home warns. */
    @Test
    fun withSelfieOffSixWrongCodesLockOutAndHomeWarns() {
        val host = AppHost()
        presetPin(host)
        val lock = host.start() as LockScreenActivity
        // With the feature off, the sixth wrong code hides the keypad and stores a warning time
        // instead of taking a picture.
        repeat(6) { host.typePin(R.id.rvNumber, "9999") }
        assertFalse(lock.findViewById<View>(R.id.lnPincode).isShown)
        assertTrue(Settings.timeWarning > 0)
        assertFalse(Settings.isTakenIntruderSelfie)
        // 31 s covers the 30 s lockout with one second to spare.
        host.settle(31_000)
        assertTrue(lock.findViewById<View>(R.id.lnPincode).isShown)
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
        assertEquals(IntruderSelfieActivity::class.java, host.tapDialog(R.id.btnEnable)!!.javaClass)
        // Home warns again until "set up later" drops the recorded attempt.
        host.restart()
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
        // Set up later resets timeWarning to 0, which stops the warning on later starts.
        host.tapDialog(R.id.btnSetUpLater)
        assertEquals(0L, Settings.timeWarning)
    }
}
