/*
 * Drives the premium purchase flow end to end under Robolectric through AppHost and JobSetup.
 * Billing is reset before and after each test, and remote config after each, so a purchase
 * recorded in one test does not carry into the next. The first test buys nothing, then records a
 * subscription and reopens Premium, expecting a restart into the lock screen. After unlocking it
 * checks that Home hides the premium button, that the theme screen asks for no interstitial and
 * that the premium theme offers a download. The other tests cover an unpaid user's ads and
 * claim-only theme, a buyer being sent Home from Premium, and the plan each tab shows.
 */
package com.cyrivia.applock

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.billing.BillingHelper
import com.cyrivia.applock.screen.applystyle.ApplyStyleActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.premium.PremiumActivity
import com.cyrivia.applock.screen.theme.ThemeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Premium purchase through the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class PremiumJobsTest {
    /**
     * The "themes_new" remote config holds a single theme with isPremium true. Featured row 0 is
     * therefore premium, and the apply screen's button text shows whether the user counts as
     * upgraded.
     */
    private val premiumTheme = """[{"id":7,"urlBanner":"b7.png","urlBg":"g7.png","contentColor":"#FFFFFF","isPremium":true}]"""

    /**
     * Clears any recorded purchase, so every test starts as an unpaid user unless it records one
     * itself.
     */
    @Before
    fun unpaid() = JobSetup.resetBilling()

    /**
     * Resets billing and remote config again after the test, so whatever this test recorded does
     * not reach later tests.
     */
    @After
    fun defaults() {
        JobSetup.resetBilling()
        JobSetup.defaultRemoteConfig()
    }

    /** Opens the theme screen with an interstitial due; says whether one was asked for. */
    private fun themesAskingForAnAd(host: AppHost): Boolean {
        // Sets the static AdsManager fields so an interstitial is due on the next screen change:
        // ads on, rule 1, last shown at time 0 and no clicks counted. Only the user's paid state
        // then decides whether one is asked for.
        AdsManager.isShowInterAds = true
        AdsManager.ruleInter = 1
        AdsManager.lastTimeShowAds = 0
        AdsManager.currentAdClickEventCount = 0
        // Empties the log, so only entries written while this theme screen opens are counted.
        ShadowLog.clear()
        host.click(R.id.btnTheme)
        assertEquals(ThemeActivity::class.java, host.waitForUser().javaClass)
        // Any entry under the InterstitialAdsManager tag counts as an ad request. An upgraded user
        // is expected to produce none.
        return ShadowLog.getLogsForTag("InterstitialAdsManager").isNotEmpty()
    }

    @Test
    fun aRecordedPurchaseIsAcknowledgedAndTheAppRestartsUpgraded() {
        val host = AppHost(mapOf("themes_new" to premiumTheme))
        JobSetup.pinAndLanguageSet()
        JobSetup.unlockToHome(host)
        host.click(R.id.btnPremium)
        assertEquals(PremiumActivity::class.java, host.current.javaClass)
        host.click(R.id.btnBuyNow)                       // Play has no product: nothing is bought
        assertEquals(PremiumActivity::class.java, host.waitForUser().javaClass)
        // The failed buy left the user unpaid, so the upgrade seen later can only come from the
        // recorded purchase.
        assertFalse(BillingHelper.isUpgraded)

        BillingClient.recordPurchaseForTest(BillingClient.ProductType.SUBS)  // bought in Play
        host.back()
        host.click(R.id.btnPremium)                      // the screen asks Play again
        // Finding the purchase restarts the app, so the screen that waits for the user is the lock
        // screen rather than Premium.
        assertEquals(LockScreenActivity::class.java, host.waitForUser().javaClass)
        assertTrue(BillingHelper.isUpgraded)
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
        // Once upgraded, Home hides the premium entry that the unpaid test finds shown.
        assertFalse(host.current.findViewById<android.view.View>(R.id.btnPremium).isShown)

        assertFalse(themesAskingForAnAd(host))
        JobSetup.tapRow(host, featuredList(host), 0)
        host.waitForUser()
        assertEquals(ApplyStyleActivity::class.java, host.current.javaClass)
        // For an upgraded user the premium theme offers download and apply, where an unpaid user
        // gets the claim text.
        assertEquals(host.app.getString(R.string.txt_download_and_apply),
            host.current.findViewById<TextView>(R.id.tvApply).text.toString())
    }

    /**
     * Works only while a ThemeActivity is current; otherwise the cast throws. It takes the first
     * FeaturedFragment's theme list.
     */
    private fun featuredList(host: AppHost): RecyclerView =
        (host.current as ThemeActivity).supportFragmentManager.fragments
            .filterIsInstance<com.cyrivia.applock.screen.theme.fragment.FeaturedFragment>()
            .first().requireView().findViewById(R.id.rvTheme)

    @Test
    fun anUnpaidUserGetsAdsAndThePremiumThemeAsClaimOnly() {
        val host = AppHost(mapOf("themes_new" to premiumTheme))
        JobSetup.pinAndLanguageSet()
        JobSetup.unlockToHome(host)
        assertTrue(host.current.findViewById<android.view.View>(R.id.btnPremium).isShown)
        // Unpaid, the same primed ad state does produce an interstitial request.
        assertTrue(themesAskingForAnAd(host))
        JobSetup.tapRow(host, featuredList(host), 0)
        host.waitForUser()
        assertEquals(host.app.getString(R.string.txt_claim_it_to_apply),
            host.current.findViewById<TextView>(R.id.tvApply).text.toString())
    }

    @Test
    fun aSubscriberOpeningPremiumIsSentHome() {
        // The purchase is recorded before the app starts, this time as an in-app product, so the
        // splash finds it.
        BillingClient.recordPurchaseForTest(BillingClient.ProductType.INAPP)
        val host = AppHost()
        JobSetup.pinAndLanguageSet()
        JobSetup.unlockToHome(host)                      // the splash found and acknowledged it
        assertTrue(BillingHelper.isUpgraded)
        host.open(android.content.Intent(host.app, PremiumActivity::class.java))
        // Premium has nothing to sell to an upgraded user, so it sends them to Home.
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
    }

    @Test
    fun eachTabShowsItsOwnPlan() {
        val host = AppHost()
        // Premium is opened directly, with no PIN or language set up.
        host.open(android.content.Intent(host.app, PremiumActivity::class.java))
        host.settle()
        val screen = host.current
        fun shown(id: Int) = screen.findViewById<android.view.View>(id).isShown
        fun buyText() = screen.findViewById<TextView>(R.id.tvBuy).text.toString()
        val tabs = screen.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        // Tab 1 shows only the year button, hides the subscription info and reads as subscribe
        // now.
        tabs.getTabAt(1)!!.select()
        assertEquals(listOf(false, true, false, false),
            listOf(shown(R.id.btnWeek), shown(R.id.btnYear), shown(R.id.btnMonth), shown(R.id.tvSubInfo)))
        assertEquals(host.app.getString(R.string.txt_sub_now), buyText())
        // Tab 2 shows the month button together with the subscription info and reads as purchase.
        tabs.getTabAt(2)!!.select()
        assertEquals(listOf(false, false, true, true),
            listOf(shown(R.id.btnWeek), shown(R.id.btnYear), shown(R.id.btnMonth), shown(R.id.tvSubInfo)))
        assertEquals(host.app.getString(R.string.txt_purchase), buyText())
    }
}
