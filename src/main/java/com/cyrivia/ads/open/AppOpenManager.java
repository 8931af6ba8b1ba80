/*
 * Loads and shows app-open ads for the whole process. The constructor subscribes to the process
 * lifecycle, so every return to the foreground calls fetchAd, which loads at most one ad and keeps
 * it until showAdIfAvailable uses it. While an ad is on screen, readiness in AdsManager is off and
 * the ad type is 0. On dismissal, readiness is on again, the show time is recorded and the next ad
 * is fetched. The listener set by setOpenAdsListener hears dismissAds when the ad is dismissed,
 * fails to show or cannot be shown.
 */
package com.cyrivia.ads.open;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.cyrivia.ads.AdsManager;
import com.cyrivia.ads.R;
import com.cyrivia.ads.utils.Utils;

public class AppOpenManager implements LifecycleObserver {

    private static final String LOG_TAG = "AppOpenManager";
    /**
     * A non-null value is a loaded ad waiting to be shown. It is dropped after dismissal.
     */
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final Application myApplication;
    /**
     * Static, so it is shared by all instances and readable without one. It is set when the ad
     * appears and cleared on dismissal.
     */
    public static boolean isShowingAd = false;
    private OpenAdsListener mAdsListener;

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    public AppOpenManager(Application myApplication) {
        this.myApplication = myApplication;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void fetchAd() {
        // A loaded ad is kept rather than replaced.
        if (isAdAvailable()) {
            return;
        }

        // A loaded ad waits for showAdIfAvailable; a failed load only logs, since no screen waits
        // on a load.
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        Log.d("PPPPPPPP", "Load Success!!");
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.d("PPPPPPPP", "Load Fail!!");
                    }
                };
        AdRequest request = getAdRequest();
        Log.d("PPPPPPPP", "load ADS");
        // Loads in portrait, with the unit id taken from resources and the application context.
        AppOpenAd.load(
                myApplication, myApplication.getResources().getString(R.string.resume_app_ads_open_id), request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public void showAdIfAvailable(Activity activity) {
        // Shows only when no ad is on screen and an ad is loaded; otherwise the listener is told at
        // once so the caller moves on.
        if (!isShowingAd && isAdAvailable()) {
            Log.d("PPPPPPPP", "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {

                            AdsManager.INSTANCE.setReadyShowOpenAds(true);
                            // The ad is dropped before fetchAd; otherwise fetchAd would see it as
                            // still available and skip the load.
                            appOpenAd = null;
                            // Seconds, matching the unit of lastTimeShowAds.
                            AdsManager.INSTANCE.setLastTimeShowAds(System.currentTimeMillis() / 1000);
                            fetchAd();
                            Log.d("PPPPPPPP", "Load OKEEEE!!");
                            mAdsListener.dismissAds();
                            isShowingAd = false;

                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Unlike on dismissal, appOpenAd is kept here.
                            AdsManager.INSTANCE.setReadyShowOpenAds(true);
                            Log.d("PPPPPPPP", "fail");
                            mAdsListener.dismissAds();

                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d("11111", "show open  : ");
                            // While the ad is shown, open ads are marked not ready, and adsType 0
                            // records an open ad for the spacing rule.
                            AdsManager.INSTANCE.setReadyShowOpenAds(false);
                            AdsManager.INSTANCE.setAdsType(0);
                            isShowingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            // The revenue of each paid impression goes to Adjust.
            appOpenAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Utils.INSTANCE.setTrackAdRevenueByAdjust(adValue.getValueMicros(), adValue.getCurrencyCode());
                }
            });
            appOpenAd.show(activity);
        } else {
            Log.d(LOG_TAG, "Can not show ad.");
            if (mAdsListener != null) {
                mAdsListener.dismissAds();
            }
            // With nothing shown, a load starts for the next request.
            fetchAd();
        }

    }

    // Called when the app process comes back to the foreground.
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Process-level ON_START fires once per return to foreground, so an ad is ready for the
        // next welcome-back screen.
        fetchAd();
    }

    /**
     * Told when an open-ad request is over, shown or not, so the waiting screen can go on.
     */
    public interface OpenAdsListener {
        void dismissAds();
    }

    /**
     * Replaces any earlier listener; only the latest one is called.
     */
    public void setOpenAdsListener(OpenAdsListener adsListener) {
        mAdsListener = adsListener;
    }
}
