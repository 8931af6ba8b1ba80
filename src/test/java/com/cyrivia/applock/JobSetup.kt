package com.cyrivia.applock

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.cyrivia.ads.billing.BillingHelper
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.utils.Utils
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment

/** Shortcuts for the premium and app job tests. */
object JobSetup {
    /** Billing state is static: no recorded purchase, nothing active, no listener of an old screen. */
    fun resetBilling() {
        (field(BillingClient::class.java, "recordedPurchases").get(null) as MutableList<*>).clear()
        (field(BillingHelper::class.java, "activePurchases").get(BillingHelper) as MutableList<*>).clear()
        // BillingHelper is a singleton, so listeners left from an earlier test would point at that
        // test's screens.
        field(BillingHelper::class.java, "billingEventListener").set(BillingHelper, null)
        field(BillingHelper::class.java, "billingClientListener").set(BillingHelper, null)
    }

    /**
     * Private fields are reached by reflection and made accessible.
     */
    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    /** Loads the remote-config defaults again, so values a test chose do not reach later tests. */
    fun defaultRemoteConfig() {
        val host = AppHost()
        val done = kotlinx.coroutines.CompletableDeferred<Unit>()
        com.cyrivia.applock.screen.splash.RemoteConfigManager(host.app).loadData(done)
        // Waits at most 100 × 50 ms = 5 s for loadData to complete the deferred.
        repeat(100) { if (!done.isCompleted) host.settle(50) }
    }

    /** As after onboarding: English chosen, intro seen, PIN 1234 set. */
    fun pinAndLanguageSet() {
        val app = RuntimeEnvironment.getApplication()
        // Mirrors what onboarding stores, so start() goes straight to the lock screen.
        Utils.markLanguageSet(app)
        Utils.setLanguageCode("en", app)
        SharePref(app).isGoToIntro = true
        Settings.password = "1234"
        Settings.lockType = "PIN_CODE"
    }

    fun unlockToHome(host: AppHost) {
        assertEquals(LockScreenActivity::class.java, host.start().javaClass)
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
    }

    /** Taps row [position] of [rv], laid out on a phone-sized screen. */
    fun tapRow(host: AppHost, rv: RecyclerView, position: Int) {
        // View holders exist only after measure and layout. The !! fails the test if the row or
        // its clickable view is missing.
        rv.measure(0, 0)
        rv.layout(0, 0, 1080, 1920)
        AppHost.clickable(rv.findViewHolderForAdapterPosition(position)!!.itemView)!!.performClick()
        host.settle()
    }
}
