/*
 * Holds the app-wide ad switches and timing state, and loads native and banner ads into given
 * views. loadAdsRemoteConfig overwrites the switches, the two show gaps and the version codes in
 * Constants with Firebase Remote Config values. AppOpenManager sets adsType to 0 when an open ad
 * shows and sets lastTimeShowAds when it is dismissed, and getDistanceTimeShowAds reads adsType to
 * pick the gap. Every native load goes through loadNative, which hides the view and skips the
 * request when the slot is switched off or BillingHelper reports an upgrade.
 */
package com.cyrivia.ads

import android.app.Activity
import android.content.Context
import android.os.Debug
import android.view.View
import android.widget.FrameLayout
import com.cyrivia.ads.billing.BillingHelper
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.ads.open.AppOpenManager
import com.cyrivia.ads.utils.Constants
import com.cyrivia.ads.utils.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.CompletableDeferred

object AdsManager {
    /**
     * Completed by InterstitialAdsManager when the splash interstitial loads or finally fails.
     */
    val finishLoadDeferred = CompletableDeferred<Unit>()
    var appOpenManager: AppOpenManager? = null

    var isShowInterAds = true
    var isShowInterSplashAds = true
    var isShowNativeLanguageAds = true
    private var isShowOpenAds = true
    /**
     * AppOpenManager clears this while an open ad is on screen and sets it again when the ad is
     * dismissed or fails to show.
     */
    var isReadyShowOpenAds = true
    var isShowLoadingAds = true
    var ruleInter = 1
    var currentAdClickEventCount = 0
    var maxAdClickEventCountForOneSessionPerUser = 3

    /**
     * Epoch seconds of the last full-screen ad, and its type: 0 open, 1 interstitial.
     */
    var lastTimeShowAds = 0L
    var adsType = 0
    private var distanceTimeShowSameAds = 30L
    private var distanceTimeShowOtherAds = 20L

    /**
     * On the JVM, the setter of isUserOutApp, the setter of userOutApp and the function below
     * would all be named setUserOutApp, so two of them get other JVM names. All three write the
     * same field.
     */
    @set:JvmName("setIsUserOutApp")
    var isUserOutApp = false
    var userOutApp by ::isUserOutApp

    @JvmName("setUserOutAppFlag")
    fun setUserOutApp(value: Boolean) {
        isUserOutApp = value
    }

    fun getIsShowOpenAds() = isShowOpenAds

    fun getIsReadyShowOpenAds() = isReadyShowOpenAds

    /**
     * True only while a debugger is attached, not for debug builds in general.
     */
    fun isDebugMode() = Debug.isDebuggerConnected()

    /**
     * Seconds to wait before the next ad: the same-type gap when the last ad was of the asked
     * type, otherwise the other-type gap.
     */
    fun getDistanceTimeShowAds(isInter: Boolean) =
        if ((adsType == 1) == isInter) distanceTimeShowSameAds else distanceTimeShowOtherAds

    /**
     * The initial values above hold only until this runs. From then on the Remote Config values
     * apply, e.g. distance_time_show_same_ads replaces the 30-second same-type gap.
     */
    fun loadAdsRemoteConfig(remoteConfig: FirebaseRemoteConfig) {
        isShowInterSplashAds = remoteConfig.getBoolean("is_show_splash_ads")
        isShowInterAds = remoteConfig.getBoolean("is_show_inter_ads")
        isShowOpenAds = remoteConfig.getBoolean("is_show_open_ads")
        isShowNativeLanguageAds = remoteConfig.getBoolean("is_show_native_language")
        distanceTimeShowSameAds = remoteConfig.getLong("distance_time_show_same_ads")
        distanceTimeShowOtherAds = remoteConfig.getLong("distance_time_show_other_ads")
        // showUpdateVersionDialog compares the installed version code with these two values.
        Constants.CURERENT_VERSION_CODE = remoteConfig.getLong("current_version")
        Constants.MINIMUM_VERSION_CODE = remoteConfig.getLong("minimum_version")
    }

    /**
     * A plain native slot with no callbacks. With the default isShowNow false, the ad is bound but
     * the view's visibility is left as it was.
     */
    fun loadNativeAds(
        context: Context,
        nativeView: TemplateView,
        resId: Int,
        isShow: Boolean = true,
        isShowNow: Boolean = false
    ) = loadNative(context, nativeView, resId, isShow, isShowNow, null, null)

    /**
     * Shown as soon as it loads. nextAction is passed only as the failure callback, so it runs
     * only when no ad is shown.
     */
    fun loadFullNativeAds(context: Context, nativeView: TemplateView, resId: Int, nextAction: () -> Unit) =
        loadNative(context, nativeView, resId, true, true, null, nextAction)

    /**
     * onLoaded is passed as both the load and the failure callback, so it runs whether or not an
     * ad arrives, including when the slot is switched off.
     */
    fun loadLanguageNativeAds(
        activity: Activity,
        nativeView: TemplateView,
        resId: Int,
        isShow: Boolean,
        onLoaded: (() -> Unit)?,
        languageMode: Int
    ) = loadNative(activity, nativeView, resId, isShow, true, onLoaded, onLoaded)

    /**
     * A view that gets no ad is hidden and onFailed runs, so the caller moves on.
     */
    private fun loadNative(
        context: Context,
        nativeView: TemplateView,
        resId: Int,
        isShow: Boolean,
        isShowNow: Boolean,
        onLoaded: (() -> Unit)?,
        onFailed: (() -> Unit)?
    ) {
        // The slot is off or an upgrade was bought: no request is made and the view is hidden.
        if (!isShow || BillingHelper.isUpgraded()) {
            nativeView.visibility = View.GONE
            onFailed?.invoke()
            return
        }
        // resId names a string resource that holds the ad unit id.
        AdLoader.Builder(context, context.getString(resId))
            .forNativeAd { nativeAd ->
                nativeAd.setOnPaidEventListener {
                    Utils.setTrackAdRevenueByAdjust(it.valueMicros, it.currencyCode)
                }
                nativeView.setNativeAd(nativeAd)
                if (isShowNow) nativeView.visibility = View.VISIBLE
                onLoaded?.invoke()
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    nativeView.visibility = View.GONE
                    onFailed?.invoke()
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    /**
     * Here id is the ad unit id itself, not a resource. The container is filled only after a
     * successful load, replacing whatever it held, and is hidden on failure.
     */
    fun loadCollapseBannerAds(activity: Activity, adContainer: FrameLayout, id: String, isShow: Boolean = true) {
        if (!isShow || BillingHelper.isUpgraded()) {
            adContainer.visibility = View.GONE
            return
        }
        val adView = AdView(activity)
        adView.adUnitId = id
        adView.adSize = AdSize.BANNER
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adContainer.removeAllViews()
                adContainer.addView(adView)
                adContainer.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                adContainer.visibility = View.GONE
            }
        }
        adView.loadAd(AdRequest.Builder().build())
    }
}
