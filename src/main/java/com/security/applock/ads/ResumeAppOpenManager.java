package com.security.applock.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.security.applock.R;
import com.security.applock.screen.lockscreen.LockScreenActivity;
import com.security.applock.screen.splash.SplashActivity;
import com.security.applock.utils.Constants;
import com.security.applock.utils.Utils;

public class ResumeAppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = "AppOpenManager";
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/3419835294";
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final Application myApplication;
    public Activity currentActivity;
    public static boolean isShowingAd = false;
    public static boolean mIsShowAds = false;
    public static boolean LoadFail = false;
    private AdsListener mAdsListener;

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    @Override
    public void onActivityPreResumed(Activity activity) {
        Application.ActivityLifecycleCallbacks.super.onActivityPreResumed(activity);
    }

    public ResumeAppOpenManager(Application myApplication) {
        this.myApplication = myApplication;
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void fetchAd() {
        // Skips loading while an ad is still held, so repeated lifecycle triggers never stack
        // requests.
        if (isAdAvailable()) {
            return;
        }

        // On load success the ad is shown straight away via showAdIfAvailable. On failure the
        // listener is called without a null check, so setAdsListener must have been called before
        // any load can fail.
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        Log.d("PPPPPPPP", "Load Success!!");
                        appOpenAd = ad;
                        showAdIfAvailable();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        mAdsListener.dismiss();
                        LoadFail = true;
                        Log.d("PPPPPPPP", "Load Fail!!");
                    }
                };
        AdRequest request = getAdRequest();
        Log.d("PPPPPPPP", "load ADS");
        AppOpenAd.load(
                myApplication, myApplication.getResources().getString(R.string.resume_app_ads_open_id), request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public void showAdIfAvailable() {
        // Shows only when no ad is on screen, an ad is loaded, and mIsShowAds is still false.
        // onAdShowedFullScreenContent sets mIsShowAds to true and no shown code clears it, so
        // after the first display later calls neither show nor fetch.
        if (!isShowingAd && isAdAvailable() && !mIsShowAds) {
            Log.d("PPPPPPPP", "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {

                            SplashActivity.IS_READY_SHOW_ADS = true;
                            // The ad is single-use: clearing it before fetchAd lets isAdAvailable
                            // return false, so a new load actually starts.
                            appOpenAd = null;
                            // Records the dismissal time in whole seconds, e.g. 1700000000123 ms
                            // becomes 1700000000.
                            SplashActivity.TIME_SHOW = System.currentTimeMillis() / 1000;
                            fetchAd();
                            Log.d("PPPPPPPP", "Load OKEEEE!!");
                            mAdsListener.dismiss();
                            // isShowingAd is cleared last, after fetchAd. A load finishing
                            // synchronously inside fetchAd would therefore still see an ad showing
                            // and not show again.
                            isShowingAd = false;

                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // On a show failure the ad is kept and isShowingAd stays false, so the
                            // next trigger retries the same ad.
                            SplashActivity.IS_READY_SHOW_ADS = true;
                            Log.d("PPPPPPPP", "fail");
                            mAdsListener.dismiss();

                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d("11111", "show open  : ");
                            SplashActivity.IS_READY_SHOW_ADS = false;
                            Log.d("999999", "openads: " + SplashActivity.TIME_SHOW);
                            SplashActivity.ADS_TYPE = Constants.TYPE_ADS_OPEN;
                            mIsShowAds = true;
                            LoadFail = false;
                            isShowingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Utils.INSTANCE.setTrackRevenueByAdjust(adValue.getValueMicros(), adValue.getCurrencyCode());
                }
            });
            // When the gate is false the ad stays loaded and unshown, and only the listener is
            // notified.
            if (Utils.INSTANCE.isShowAds(true)) {
                appOpenAd.show(currentActivity);
            } else {
                if (mAdsListener != null) {
                    mAdsListener.dismiss();
                }
            }
        } else {
            Log.d(LOG_TAG, "Can not show ad." + mIsShowAds);
            // Refetches only while no ad has been shown yet. Because fetchAd returns early when an
            // ad is held, this only loads when nothing is available.
            if (!mIsShowAds) {
                fetchAd();
            }
        }

    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
        boolean isSplash = activity instanceof SplashActivity;
        Log.d("666666666666666", "onActivityResumed  " + isSplash);
        // Splash and lock screen are excluded so the welcome-back screen never appears over them.
        if (!isSplash && !(activity instanceof LockScreenActivity)){
            Utils.INSTANCE.showWelcomeBackScreen(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Clears the reference for any destroyed activity, not only the current one, so a show
        // attempted before the next onActivityStarted passes null to show.
        currentActivity = null;
    }

    @Override
    public void onActivityPreStarted(@NonNull Activity activity) {
        // Runs before onActivityStarted updates currentActivity, so the ad is shown on the
        // previously started activity.
        showAdIfAvailable();
    }

    // Called when the app process comes back to the foreground.
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Process-level ON_START fires once per return to foreground, unlike the per-activity
        // callbacks above.
        myApplication.sendBroadcast(new Intent("well.come.back"));
        showAdIfAvailable();
    }

    public interface AdsListener {
        void dismiss();
    }

    public void setAdsListener(AdsListener adsListener) {
        mAdsListener = adsListener;
    }
}
