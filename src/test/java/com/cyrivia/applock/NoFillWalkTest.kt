/*
 * Walks one run from start through the lock screen, Home, AppLock, Vault and Trash while no ad
 * ever fills. At each screen it checks that exactly one live instance was opened and that its ad
 * view is GONE.
 */
package com.cyrivia.applock

import android.view.View
import com.cyrivia.applock.LockKit.grantBattery
import com.cyrivia.applock.LockKit.grantNotifications
import com.cyrivia.applock.LockKit.grantOverlay
import com.cyrivia.applock.LockKit.presetLock
import com.cyrivia.applock.screen.applock.AppLockActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.vault.TrashActivity
import com.cyrivia.applock.screen.vault.VaultActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** No ad ever fills here; every screen hides its ad space and every interstitial lets the user on. */
@RunWith(RobolectricTestRunner::class)
class NoFillWalkTest {
    @Test
    fun everyAdTakesItsNoAdPathAndTheScreensMoveOn() {
        // The map passed to AppHost turns on this named key, so the vault's collapsible banner
        // space is part of the walk too.
        val host = AppHost(mapOf("is_show_collapsible_banner_vault_ads" to "true"))
        host.presetLock()
        host.grantOverlay(); host.grantBattery(); host.grantNotifications()
        // The failure message is the view's name from host.name, so a failing check says which ad
        // view stayed visible.
        fun adGone(id: Int) = assertEquals(host.name(id), View.GONE, host.current.findViewById<View>(id).visibility)
        // Only activities that are not finishing are counted. A count of 1 catches a no-fill path
        // that opens the next screen twice.
        fun opensOnce(type: Class<*>) {
            assertEquals(type, host.current.javaClass)
            assertEquals(1, host.stack.count { !it.get().isFinishing && it.get().javaClass == type })
        }

        // Splash interstitial, then the lock screen's native.
        host.start()
        opensOnce(LockScreenActivity::class.java)
        adGone(R.id.myTemplate)
        host.typePin(R.id.rvNumber, "1234")
        host.waitForUser()
        opensOnce(HomeActivity::class.java)
        adGone(R.id.myTemplate); adGone(R.id.myCollapsibleTemplate)

        // Interstitials before each next screen.
        host.click(R.id.btnAppLock)
        // waitForUser lets the interstitial's no-fill path run its course before the screen is
        // checked.
        host.waitForUser()
        opensOnce(AppLockActivity::class.java)
        adGone(R.id.myTemplate)
        host.click(R.id.btnBack)
        opensOnce(HomeActivity::class.java)
        host.click(R.id.btnVault)
        host.waitForUser()
        opensOnce(VaultActivity::class.java)
        adGone(R.id.frAdContainer)
        host.click(R.id.btnTrash)
        host.waitForUser()
        opensOnce(TrashActivity::class.java)
        adGone(R.id.adView)
    }
}
