/*
 * Base screen for the app. It applies the saved language before the activity is created, routes
 * the back gesture to handleOnBackPressed, and calls showWelcomeBackScreen on each resume.
 * loadDataAndShowAds is the splash-time start: it triggers remote config, the splash interstitial
 * and billing, then waits for all three within a time limit.
 */
package com.cyrivia.applock.screen

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.billing.BillingHelper
import com.cyrivia.ads.interstitial.AdsListener
import com.cyrivia.ads.interstitial.InterstitialAdsManager
import com.cyrivia.ads.utils.Constants
import com.cyrivia.applock.R
import com.cyrivia.applock.screen.splash.RemoteConfigManager
import com.cyrivia.applock.utils.Utils
import com.cyrivia.applock.utils.hider.HideManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Every screen opens its next screen through showAds: the interstitial flow ends in onAdDismissed,
 * which opens the stored intent through openNextScreen.
 */
open class BaseActivity : AppCompatActivity(), AdsListener {
    private var mNextIntent: Intent? = null
    private var mIsFinish = false
    private var mIsFinishAffinity = false
    val mHideManager: HideManager? by lazy { HideManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the language is in place before anything is created.
        Utils.setLanguageForApp(this)
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                this@BaseActivity.handleOnBackPressed()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        Utils.showWelcomeBackScreen(this)
    }

    open fun handleOnBackPressed() {
        finish()
    }

    /**
     * Each call overwrites the stored target, so only the last request before dismissal is opened.
     */
    fun showAds(intent: Intent? = null, isFinish: Boolean = false, isFinishAffinity: Boolean = false) {
        mNextIntent = intent
        mIsFinish = isFinish
        mIsFinishAffinity = isFinishAffinity
        InterstitialAdsManager.showAds(this, this)
    }

    open fun openNextScreen() {
        // A null intent opens nothing, so showAds() with no arguments only shows the ad.
        mNextIntent?.let { startActivity(it) }
    }

    override fun onAdDismissed() {
        openNextScreen()
        // The next screen starts before this one finishes. finishAffinity wins when both flags are
        // set.
        if (mIsFinishAffinity) finishAffinity() else if (mIsFinish) finish()
    }

    override fun onWaitAds() {}

    /**
     * Waits for remote config, the splash interstitial and billing, at most MAX_TIME_AT_SPLASH,
     * then runs block on the main thread.
     */
    fun loadDataAndShowAds(block: () -> Unit) {
        val remoteConfigDeferred = CompletableDeferred<Unit>()
        RemoteConfigManager(this).loadData(remoteConfigDeferred)
        InterstitialAdsManager.loadAds(this, R.string.applock_inters_splash_1_id)
        BillingHelper.initialize(this)
        lifecycleScope.launch {
            // The limit covers all three waits together. On timeout the remaining waits are
            // abandoned and block still runs, e.g. if remote config never completes, block runs
            // after MAX_TIME_AT_SPLASH.
            withTimeoutOrNull(Constants.MAX_TIME_AT_SPLASH) {
                remoteConfigDeferred.await()
                // This deferred exists once per process, so after its first completion, later
                // calls pass it at once.
                AdsManager.finishLoadDeferred.await()
                BillingHelper.finishLoadDeferred?.await()
            }
            block()
        }
    }

    /**
     * Runs the same loads with an empty block, so only the data is refreshed.
     */
    fun reloadSplashData() = loadDataAndShowAds {}
}
