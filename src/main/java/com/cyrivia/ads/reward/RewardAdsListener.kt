/*
 * Endings of a rewarded ad request, called by RewardAdsManager.showAds.
 */
package com.cyrivia.ads.reward

interface RewardAdsListener {
    fun onRewardDismissed()
    fun onLoadFailOrShowFail()
}
