/*
 * Loads a rewarded ad on demand and shows it as soon as it arrives, with no caching between calls.
 * Load failure and show failure both reach onLoadFailOrShowFail, and dismissal reaches
 * onRewardDismissed. The reward itself goes to the rewardListener passed to show. Each paid
 * impression is reported both to Adjust and to Firebase Analytics as a reward ad impression.
 */
package com.cyrivia.ads.reward

import android.app.Activity
import com.cyrivia.ads.R
import com.cyrivia.ads.utils.Constants
import com.cyrivia.ads.utils.Utils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

object RewardAdsManager {

    /**
     * Loads a rewarded ad and shows it at once; every ending reaches the listener.
     */
    fun showAds(activity: Activity, listener: RewardAdsListener, rewardListener: OnUserEarnedRewardListener) {
        val adUnitId = activity.getString(R.string.applock_reward_ads_id)
        // Each call starts a new load, so a full load comes before each ad appears.
        RewardedAd.load(activity, adUnitId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                listener.onLoadFailOrShowFail()
            }

            override fun onAdLoaded(ad: RewardedAd) {
                ad.onPaidEventListener = OnPaidEventListener { adValue ->
                    Utils.setTrackAdRevenueByAdjust(adValue.valueMicros, adValue.currencyCode)
                    Utils.setTrackPaidAdEvent(activity, adValue, Constants.REWARD)
                }
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        listener.onRewardDismissed()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        listener.onLoadFailOrShowFail()
                    }
                }
                // The reward callback fires separately from dismissal, so a caller may hear both.
                ad.show(activity, rewardListener)
            }
        })
    }
}
