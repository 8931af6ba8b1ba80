/*
 * Callbacks a screen receives from the interstitial ad flow.
 */
package com.cyrivia.ads.interstitial

interface AdsListener {
    fun onWaitAds()
    fun onAdDismissed()
}
