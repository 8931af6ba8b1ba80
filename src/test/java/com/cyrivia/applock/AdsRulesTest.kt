package com.cyrivia.applock

import android.app.Activity
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.interstitial.AdsListener
import com.cyrivia.ads.interstitial.InterstitialAdsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsRulesTest {
    /**
     * Building an AppHost resets the database singletons and points remote config at a file whose
     * domain cannot be reached.
     */
    private val host = AppHost()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var dismissed = 0
    private val listener = object : AdsListener {
        override fun onAdDismissed() { dismissed++ }
        override fun onWaitAds() {}
    }

    /** Each call must release its caller exactly once, also after the ad loads have failed. */
    private fun showAdsReleasesOnce() {
        dismissed = 0
        InterstitialAdsManager.showAds(activity, listener)
        // This lets the posted callbacks and failed loads finish before counting.
        host.settle(500)
        assertEquals(1, dismissed)
    }

    @Test
    fun everyInterstitialRuleReleasesTheCallerOnce() {
        // AdsManager is process-wide state, so each value this test relies on is set here.
        AdsManager.isShowInterAds = true
        AdsManager.currentAdClickEventCount = 0
        for (rule in 1..3) {
            AdsManager.ruleInter = rule
            // A time of 0 puts the last show far in the past, so the gap has passed.
            AdsManager.lastTimeShowAds = 0
            showAdsReleasesOnce()        // due: the ad is asked for and, with no fill, skipped
            // This is in seconds: the ad was just shown.
            AdsManager.lastTimeShowAds = System.currentTimeMillis() / 1000
            showAdsReleasesOnce()        // within the time gap, or before the click count
        }
        AdsManager.currentAdClickEventCount = AdsManager.maxAdClickEventCountForOneSessionPerUser
        showAdsReleasesOnce()            // click cap reached for this session
        // The counter is put back so later tests do not start at the click cap.
        AdsManager.currentAdClickEventCount = 0
    }
}
