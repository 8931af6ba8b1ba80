// Stand-in for play-services-ads' native ads: the ad service is absent, so AdLoader never
// delivers a NativeAd and NativeAdView is a plain container.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.OnPaidEventListener

abstract class NativeAd {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?

    abstract fun setOnPaidEventListener(listener: OnPaidEventListener?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class NativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null

    // Registering the ad's views needs the absent ad service.
    fun setNativeAd(nativeAd: NativeAd) {}
}
