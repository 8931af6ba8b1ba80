/*
 * Decides when an interstitial ad may be shown and keeps up to two preloaded ads ready for it.
 * Loads with the default id land in a backup slot, and loads with any other id land in a primary
 * slot; getCurrentInterstitialAd prefers the primary. showAds and showSplashAds check flags in
 * AdsManager and BillingHelper, then either show a stored ad through showAdsIfNotNull or release
 * the caller's listener at once and start loading. Load callbacks finish
 * AdsManager.finishLoadDeferred and, if a show is pending, pass control to showAdsLoadingDone.
 * Both the dismissed and the failed-to-show callbacks request both ids again.
 */
package com.cyrivia.ads.interstitial

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.R
import com.cyrivia.ads.billing.BillingHelper
import com.cyrivia.ads.utils.Utils

object InterstitialAdsManager {

    /**
     * Click counter for rules 2 and 3; it is set back to 1 whenever those rules show an ad, so
     * later clicks count from that show.
     */
    private var mCurrentNumberOfClickButton = 0
    private var mInterstitialAd: InterstitialAd? = null
    private var mInterstitialAdBackup: InterstitialAd? = null
    private var mAdsListener: AdsListener? = null
    /**
     * Set when a show was wanted but no ad was stored; the next load callback given an Activity
     * consumes it.
     */
    private var mWaitLoading = false
    /**
     * Spacing for rules 2 and 3; with 3, rule 2 shows on clicks 1, 4, 7 and so on.
     */
    var numberOfClickButton: Int = 3 // hard code

    private var intersId = R.string.applock_inters_id

    fun loadAds(context: Context, intersId: Int = R.string.applock_inters_id) {
        this.intersId = intersId
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(context, context.getString(intersId), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.d(
                    "InterstitialAdsManager",
                    "onAdFailedToLoad: ${loadAdError.message} ${mAdsListener != null} $mWaitLoading  ${context.resources.getResourceEntryName(intersId)}"
                )
                // A failure empties only the slot this id fills, so the default id's failure keeps
                // an ad that another id loaded into the primary slot.
                if (intersId != R.string.applock_inters_id) mInterstitialAd = null

                // Only the splash id's failure finishes the deferred, so a failed splash_1 load
                // keeps the waiter until the fallback load below ends.
                if (intersId == R.string.applock_inters_splash_id) {
                    AdsManager.finishLoadDeferred.complete(Unit)
                }
                if (intersId == R.string.applock_inters_splash_1_id) {
                    loadAds(context, R.string.applock_inters_splash_id)
                }
                showAdsLoadingDone(context)
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                Log.d("InterstitialAdsManager", "onAdLoaded")
                if (intersId == R.string.applock_inters_id) {
                    mInterstitialAdBackup = ad
                } else {
                    mInterstitialAd = ad
                }

                // Any successful load finishes the deferred, whichever id it came from.
                AdsManager.finishLoadDeferred.complete(Unit)
                showAdsLoadingDone(context)
            }
        })
    }

    private fun showAdsLoadingDone(context: Context) {
        // Without an Activity nothing can be shown, so the wait flag stays set for a later
        // callback.
        if (mWaitLoading && context is Activity) {
            mWaitLoading = false

            if (getCurrentInterstitialAd() != null) {
                showAdsIfNotNull(context)
            } else {
                // The listener was already released when the wait began; a second call would open
                // its next screen twice.
                loadAds(context)
            }
        }
    }

    fun showAds(activity: Activity, adsListener: AdsListener) {
        var delaySeconds = AdsManager.getDistanceTimeShowAds(true)
        // Epoch seconds, the same unit in which lastTimeShowAds is stored on dismissal.
        val currentTs = System.currentTimeMillis() / 1000
        // Any of these releases the listener with no ad and leaves the click counter untouched.
        if (!AdsManager.isShowInterAds || BillingHelper.isUpgraded()
            || AdsManager.isDebugMode() ||
            AdsManager.currentAdClickEventCount >= AdsManager.maxAdClickEventCountForOneSessionPerUser
        ) {
            adsListener.onAdDismissed()
            return
        }
        when (AdsManager.ruleInter) {
            1 -> {
                // A gap equal to the delay is enough here; with delay 30 and a last show at 100, a
                // call at 130 shows.
                if (currentTs - AdsManager.lastTimeShowAds < delaySeconds) {
                    adsListener.onAdDismissed()
                } else {
                    showAdsIfConditionOk(activity, adsListener)
                }
            }

            2 -> {
                // With numberOfClickButton 3 the counter goes 1 (show), 2 and 3 (skip), then 4,
                // which equals 3 + 1, so it resets to 1 and shows.
                mCurrentNumberOfClickButton++
                if (mCurrentNumberOfClickButton == 1 || mCurrentNumberOfClickButton == numberOfClickButton + 1) {
                    mCurrentNumberOfClickButton = 1
                    showAdsIfConditionOk(activity, adsListener)
                } else {
                    adsListener.onAdDismissed()
                }
            }

            3 -> {
                Log.d(
                    "5555555555666666",
                    "time oke:  ${(currentTs - AdsManager.lastTimeShowAds) > delaySeconds}" +
                            "  click oke:  $mCurrentNumberOfClickButton  $numberOfClickButton"
                )
                // The counter rises even when the time check fails, and >= lets a later click show
                // once the delay has passed; unlike rule 1, a gap exactly equal to the delay is
                // not enough.
                ++mCurrentNumberOfClickButton
                if ((currentTs - AdsManager.lastTimeShowAds) > delaySeconds &&
                    (mCurrentNumberOfClickButton == 1 || mCurrentNumberOfClickButton >= numberOfClickButton + 1)
                ) {
                    mCurrentNumberOfClickButton = 1
                    showAdsIfConditionOk(activity, adsListener)
                } else {
                    adsListener.onAdDismissed()
                }
            }

            else -> {
                // Any other rule value behaves like rule 1.
                if (currentTs - AdsManager.lastTimeShowAds < delaySeconds) {
                    adsListener.onAdDismissed()
                } else {
                    showAdsIfConditionOk(activity, adsListener)
                }
            }
        }
    }

    private fun showAdsIfConditionOk(activity: Activity, adsListener: AdsListener) {
        // Stored before the check so that the callbacks of the ad shown below can release this
        // listener.
        mAdsListener = adsListener

        if (getCurrentInterstitialAd() != null) {
            if (AdsManager.isShowLoadingAds) {
                mAdsListener?.onWaitAds()
            }
            showAdsIfNotNull(activity)
        } else {
            // Both slots are requested and mWaitLoading is set, so the first load callback that
            // lands while the caller is still an Activity shows the ad late; the listener is
            // released immediately so the flow never blocks on the network, and only once: the
            // late ad's dismissal does not call it again.
            loadAds(activity, R.string.applock_inters_id_1)
            loadAds(activity)

            mWaitLoading = true
            mAdsListener = null
            adsListener.onAdDismissed()
        }
    }

    private fun showAdsIfNotNull(activity: Activity) {
        getCurrentInterstitialAd().also {
            // Revenue is reported with the ad's value in micros and its currency code.
            it?.onPaidEventListener = OnPaidEventListener { adValue ->
                Utils.setTrackAdRevenueByAdjust(adValue.valueMicros, adValue.currencyCode)
                Utils.setTrackPaidAdEvent(activity, adValue, "inter")
            }
            it?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Dismissal stamps the show time used by the gap checks, clears both slots and
                    // requests two fresh ads.
                    mAdsListener?.onAdDismissed()
                    AdsManager.lastTimeShowAds = System.currentTimeMillis() / 1000
                    AdsManager.adsType = 1
                    AdsManager.isReadyShowOpenAds = true
                    mInterstitialAd = null
                    mInterstitialAdBackup = null
                    loadDoubleAds(activity)
                }

                // A failed show also releases the listener and reloads, but leaves lastTimeShowAds
                // unchanged, so the time gap in showAds does not restart.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    mAdsListener?.onAdDismissed()
                    AdsManager.isReadyShowOpenAds = true
                    loadDoubleAds(activity)
                }

                override fun onAdShowedFullScreenContent() {
                    AdsManager.isReadyShowOpenAds = false
                    // Clearing both slots once the ad is on screen keeps getCurrentInterstitialAd
                    // from offering an ad that has already been shown.
                    mInterstitialAd = null
                    mInterstitialAdBackup = null
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    // Counts toward maxAdClickEventCountForOneSessionPerUser, and reaching that
                    // limit stops later showAds calls at the first check.
                    AdsManager.currentAdClickEventCount++
                    Utils.setTrackAdClickEvent(activity, "inter")
                }
            }
        }.also {
            it?.show(activity)
        }
    }

    /**
     * The non-default id goes to the primary slot and the default id to the backup.
     */
    private fun loadDoubleAds(activity: Activity) {
        loadAds(activity, R.string.applock_inters_id_1)
        loadAds(activity)
    }

    /**
     * Ignores rules and counters and checks only the primary slot, so an ad held only in the
     * backup slot is not shown here.
     */
    fun showSplashAds(activity: Activity, adsListener: AdsListener) {
        // Set before the check so that every path below releases the listener through the same
        // field.
        mAdsListener = adsListener

        if (!AdsManager.isShowInterAds || BillingHelper.isUpgraded() || AdsManager.isDebugMode() || !AdsManager.isShowInterSplashAds) {
            AdsManager.isReadyShowOpenAds = true
            mAdsListener?.onAdDismissed()
            return
        }

        if (mInterstitialAd != null) {
            showAdsIfNotNull(activity)
        } else {
            // Released at once without setting mWaitLoading, so the ads requested next are kept
            // for a later show rather than shown late.
            mAdsListener?.onAdDismissed()
            loadDoubleAds(activity)
        }
    }

    private fun getCurrentInterstitialAd(): InterstitialAd? {
        return mInterstitialAd ?: mInterstitialAdBackup
    }
}
