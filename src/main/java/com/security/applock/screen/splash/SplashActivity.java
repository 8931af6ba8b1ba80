/*
 * Runs the startup sequence. It sets the language, starts the app-list service, builds the update
 * dialog, and loads themes and icons on a background task, after which Remote Config is fetched.
 * loadDataRemoteConfig copies the fetched values into static ad flags and Constants, then compares
 * the build's version code with the minimum and current codes. The result is either a forced
 * update dialog, an optional one, or a one-second pause before the splash ad. The next screen is
 * reached through gotoNextScreen, called directly when no ad is due or from onAdDismissed after
 * the ad closes. gotoNextScreen chooses the language, recovery, lock type or lock screen from
 * stored settings.
 */
package com.security.applock.screen.splash;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.security.applock.BuildConfig;
import com.security.applock.MyApplication;
import com.security.applock.R;
import com.security.applock.ads.AdsListener;
import com.security.applock.ads.AdsManager;
import com.security.applock.ads.ResumeAppOpenManager;
import com.security.applock.database.SharePref;
import com.security.applock.database.model.Theme;
import com.security.applock.screen.BaseActivity;
import com.security.applock.screen.forgotpass.RecoveryPasscodeActivity;
import com.security.applock.screen.home.fragment.applock.AllAppFragment;
import com.security.applock.screen.language.LanguageActivity;
import com.security.applock.screen.lockscreen.LockScreenActivity;
import com.security.applock.screen.locktype.LockTypeActivity;
import com.security.applock.screen.premium.BillingClientSetup;
import com.security.applock.service.BackgroundManager;
import com.security.applock.service.LoadAppListService;
import com.security.applock.utils.Constants;
import com.security.applock.utils.Utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class SplashActivity extends AppCompatActivity implements AdsListener {

    private Dialog mWarningDialog;
    /**
     * Stays true for the forced-update case so the dialog's back button finishes the activity;
     * loadDataRemoteConfig sets it false only when the update is optional, and back then continues
     * to the ads.
     */
    private boolean isCloseApp = true;
    private SharePref sharePref;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    //all data of admob
    public static boolean IS_SHOW_SPLASH_ADS = true;
    /**
     * These defaults hold until loadDataRemoteConfig overwrites them; showAds decides on the
     * splash ad by IS_SHOW_INTER_ADS, not IS_SHOW_SPLASH_ADS.
     */
    public static boolean IS_SHOW_INTER_ADS = true;
    public static boolean IS_SHOW_RESUME_ADS = true;
    public static boolean IS_SHOW_BANNER_ADS = true;
    public static boolean IS_SHOW_OPEN_ADS = true;
    public static boolean IS_SHOW_NATIVE_LANGUAGE_ADS = true;
    public static boolean IS_SHOW_NATIVE_ADS = true;
    public static boolean IS_READY_SHOW_ADS = true;
    public static int ADS_TYPE = 0;
    public static long EXTRA_MINUTE_FOR_WATCH_INTERS = 15;
    public static long EXTRA_MINUTE_FOR_WATCH_REWARDS = 20;
    public static long TIME_REFRESH_NATIVE = 0;
    public static long RESTART_SERVICE_TIME = 60;
    public static long TIME_SHOW = 0;
    public static long DISTANCE_TIME_SHOW_REWARD = 3;
    public static String mSalePrice = "9.99";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.INSTANCE.setLanguageForApp(this);
        setContentView(R.layout.activity_splash);
        Utils.INSTANCE.setOnShow(false);
        BackgroundManager.getInstance().init(getApplicationContext()).startService(LoadAppListService.class);
        // initData must run before handleEvent, because handleEvent looks up buttons inside the
        // dialog that initData creates.
        initData();
        handleEvent();

        // The advertising ID lookup blocks and may not run on the main thread, so it is done on
        // the AsyncTask executor; any failure is ignored.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(SplashActivity.this);
                    Log.i("UIDMY", idInfo != null ? idInfo.getId() : null);
                } catch (Exception e) {
                }
            }
        });
    }

    private void handleEvent() {
        mWarningDialog.findViewById(R.id.btnGotoStore).setOnClickListener(view -> {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(browserIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // In the forced-update case this closes the splash screen; otherwise it moves on to the
        // ads without dismissing the dialog.
        mWarningDialog.findViewById(com.cyrivia.applock.R.id.btnBack).setOnClickListener(view -> {
            if (isCloseApp) {
                finish();
            } else {
                showAds();
            }
        });
        // Only visible for the optional update; it closes the dialog and continues as if the
        // version were current.
        mWarningDialog.findViewById(R.id.btnDoLater).setOnClickListener(view -> {
            mWarningDialog.dismiss();
            showAds();
        });
    }

    private void initData() {
        mWarningDialog = Utils.INSTANCE.onCreateDialog(SplashActivity.this, R.layout.dialog_update_version, false);
        sharePref = new SharePref(this);
        // The theme list is reset before LoadAllFile starts because loadDataThemeRemote appends to
        // it on the background thread.
        BaseActivity.mLocalThemes = new ArrayList<>();
        new LoadAllFile().execute();
        ResumeAppOpenManager.mIsShowAds = true;
        MyApplication.Companion.getResumeAppOpenManager().fetchAd();
        // Ads are loaded only once the Mobile Ads SDK reports initialization complete; the loop
        // just logs each adapter's status and latency.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d("MyApp", String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }
                AdsManager.INSTANCE.loadAds(SplashActivity.this);
            }
        });
    }

    private void showInterAds() {
        Log.d("666666666666666", "showInterAds");
        AdsManager.INSTANCE.showSplashAds(this, this);
    }

    private void showAds() {
        // Waits 1000 ms, then goes straight on if the user has upgraded or inter ads are switched
        // off; otherwise it shows the splash ad with this activity as listener, and onAdDismissed
        // continues from there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BillingClientSetup.isUpgraded(getApplicationContext()) || !IS_SHOW_INTER_ADS) {
                    gotoNextScreen();
                } else {
                    showInterAds();
                }
            }
        }, 1000);
    }

    private void gotoNextScreen() {
        // For example, with a language chosen, a recovery password stored and no lock type yet,
        // the user is sent to LockTypeActivity; a missing language always wins and leads to
        // LanguageActivity.
        if (Utils.INSTANCE.isLanguageSet(this)) {
            if (!sharePref.getValueString("RECOVERY_PASSWORD").isEmpty()) {
                if (!sharePref.getValueString("LOCK_TYPE").isEmpty()) {
                    Intent intent = new Intent(SplashActivity.this, LockScreenActivity.class);
                    // Each branch clears the task, and the finish below also removes the splash
                    // screen, so back never returns here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("PACKAGE_NAME", "");
                    Constants.IS_LOCKING_OTHER_APP = false;
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SplashActivity.this, LockTypeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(SplashActivity.this, RecoveryPasscodeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(SplashActivity.this, LanguageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();

    }

    class LoadAllFile extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so the icon list is
            // fresh when loadDataThemeRemote appends to it.
            AllAppFragment.mIcons = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadDataThemeRemote();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            //remote config
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Allows a fetch at most every 10 seconds and sets in-app defaults from an XML
            // resource. The complete listener fires on success or failure, so loadDataRemoteConfig
            // reads either fetched or fallback values. Because the listener is tied to the
            // activity, it is removed if the activity stops first.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(10)
                    .build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(SplashActivity.this, task -> loadDataRemoteConfig());
        }
    }

    /**
     * load data remote config
     */
    private void loadDataRemoteConfig() {
        IS_SHOW_SPLASH_ADS = mFirebaseRemoteConfig.getBoolean("is_show_splash_ads");
        Constants.INSTANCE_TIME_SHOW_ADS = mFirebaseRemoteConfig.getLong("distance_time_show_same_ads");
        Constants.DISTANCE_TIME_SHOW_OTHER_ADS = mFirebaseRemoteConfig.getLong("distance_time_show_other_ads");
        IS_SHOW_BANNER_ADS = mFirebaseRemoteConfig.getBoolean("is_show_banner_ads");
        IS_SHOW_INTER_ADS = mFirebaseRemoteConfig.getBoolean("is_show_inter_ads");
        IS_SHOW_OPEN_ADS = mFirebaseRemoteConfig.getBoolean("is_show_open_ads");
        IS_SHOW_NATIVE_LANGUAGE_ADS = mFirebaseRemoteConfig.getBoolean("is_show_native_language");
        IS_SHOW_NATIVE_ADS = mFirebaseRemoteConfig.getBoolean("is_show_native_ads");
        IS_SHOW_RESUME_ADS = mFirebaseRemoteConfig.getBoolean("is_show_resume_app");
        TIME_REFRESH_NATIVE = mFirebaseRemoteConfig.getLong("time_refresh_native_home");
        EXTRA_MINUTE_FOR_WATCH_INTERS = mFirebaseRemoteConfig.getLong("extra_time_for_inters_reward");
        EXTRA_MINUTE_FOR_WATCH_REWARDS = mFirebaseRemoteConfig.getLong("extra_time_for_reward");
        RESTART_SERVICE_TIME = mFirebaseRemoteConfig.getLong("restart_service_time");
        mSalePrice = mFirebaseRemoteConfig.getString("sale_price_for_premium");
        DISTANCE_TIME_SHOW_REWARD = mFirebaseRemoteConfig.getLong("distance_time_show_reward");

        Log.d("444444", Constants.INSTANCE_TIME_SHOW_ADS + "   " + Constants.DISTANCE_TIME_SHOW_OTHER_ADS);

        Constants.CURERENT_VERSION_CODE = mFirebaseRemoteConfig.getLong("current_version");
        Constants.MINIMUM_VERSION_CODE = mFirebaseRemoteConfig.getLong("minimum_version");
        Constants.LINK_PRIVACY = mFirebaseRemoteConfig.getString("privacy_policy_link");
        Constants.DESTINATION_EMAIL_FEEDBACK = mFirebaseRemoteConfig.getString("destination_email_feedback");
        Constants.NUMBER_OF_THEME = mFirebaseRemoteConfig.getLong("number_of_theme");
        // Example: with minimum 8 and current 12, build 10 shows the optional dialog, build 12
        // goes to the ads, and build 7 gets the forced dialog.
        if (BuildConfig.VERSION_CODE >= Constants.MINIMUM_VERSION_CODE) {
            if (BuildConfig.VERSION_CODE < Constants.CURERENT_VERSION_CODE) {
                mWarningDialog.findViewById(R.id.btnDoLater).setVisibility(View.VISIBLE);
                mWarningDialog.show();
                isCloseApp = false;
            } else {
                showAds();
            }
        } else {
            // Forced case: the do-later button keeps its layout visibility and isCloseApp stays
            // true, so back finishes the activity.
            mWarningDialog.show();
        }
    }

    /**
     * load data theme remote
     */
    protected void loadDataThemeRemote() {
        SharePref mSharePref = new SharePref(this);
        // A stored theme list is appended to the shared list; otherwise defaults are built, saved
        // and one is made current.
        if (mSharePref.getArrayList("LIST_THEME") != null) {
            BaseActivity.mLocalThemes.addAll(Objects.requireNonNull(mSharePref.getArrayList("LIST_THEME")));
            Log.d("2323232", mSharePref.getArrayList("LIST_THEME").size() + " ");
        } else {
            BaseActivity.mLocalThemes = new ArrayList<>();
            // i runs from 0 to 3 inclusive, giving four themes from the banner_theme_0 to
            // banner_theme_3 assets, each with a white color.
            for (int i = 0; i <= 3; i++) {
                BaseActivity.mLocalThemes.add(new Theme(i, "file:///android_asset/banner_theme_" + (i) + ".png", "#FFFFFF"));
            }
            mSharePref.saveArrayList("LIST_THEME", BaseActivity.mLocalThemes);
            // The first default theme becomes the current one, and this happens only the first
            // time defaults are created.
            mSharePref.setCurrentTheme("CURRENT_THEME", BaseActivity.mLocalThemes.get(0));
        }

        // Icons are added on the background thread into the list that onPreExecute just replaced.
        AllAppFragment.mIcons.addAll(Utils.INSTANCE.getAllIcons(this));
    }


    @Override
    public void onWaitAds() {

    }

    @Override
    public void onAdDismissed() {
        // Called once the splash ad closes, and this is the only way the ad path reaches the next
        // screen.
        gotoNextScreen();
    }
}
