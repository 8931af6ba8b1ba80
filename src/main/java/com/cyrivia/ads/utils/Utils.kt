/*
 * Reports ad revenue to Adjust, and ad impressions and clicks to Firebase Analytics.
 */
package com.cyrivia.ads.utils

import android.app.Activity
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.google.android.gms.ads.AdValue
import com.google.firebase.analytics.FirebaseAnalytics

object Utils {

    fun setTrackAdRevenueByAdjust(valueMicros: Long, currency: String) {
        val adRevenue = AdjustAdRevenue("admob_sdk")
        // Converts micros to currency units, e.g. 1500000 micros becomes 1.5.
        adRevenue.setRevenue(valueMicros.toFloat().div(1000000).toDouble(), currency)
        Adjust.trackAdRevenue(adRevenue)
    }

    fun setTrackPaidAdEvent(activity: Activity, adValue: AdValue, adType: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.AD_FORMAT, adType)
        // The same micros conversion, done in double.
        params.putDouble(FirebaseAnalytics.Param.VALUE, adValue.valueMicros / 1_000_000.0)
        params.putString(FirebaseAnalytics.Param.CURRENCY, adValue.currencyCode)
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params)
    }

    fun setTrackAdClickEvent(activity: Activity, adType: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.AD_FORMAT, adType)
        // A custom event name that carries only the ad format.
        FirebaseAnalytics.getInstance(activity).logEvent("ad_click", params)
    }
}
