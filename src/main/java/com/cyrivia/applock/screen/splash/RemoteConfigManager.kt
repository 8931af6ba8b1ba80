/*
 * Fetches and activates Firebase Remote Config, then in its completion listener does three things
 * in order: it hands the config to AdsManager, seeds default themes into the local theme database
 * when that database is empty, and copies each config value into the static fields of Constants
 * and RemoteConfig. The caller passes a CompletableDeferred, which is completed after all of that
 * whether the fetch succeeded or failed, so the caller can wait on it before reading those fields.
 * All steps share one lazily obtained FirebaseRemoteConfig instance.
 */
package com.cyrivia.applock.screen.splash

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.R
import com.cyrivia.applock.database.db.ThemeDatabase
import com.cyrivia.applock.database.model.Theme
import com.cyrivia.applock.extension.fillRootLink
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.RemoteConfig
import com.cyrivia.applock.utils.Secrets
import kotlinx.coroutines.CompletableDeferred

class RemoteConfigManager(private val context: Context) {

    /**
     * Created on first use and shared by loadData and loadDataRemoteConfig.
     */
    private val mFirebaseRemoteConfig by lazy { FirebaseRemoteConfig.getInstance() }

    fun loadData(loadRemoteConfigDeferred: CompletableDeferred<Unit>) {
        // With a 10-second minimum interval, a call made within 10 seconds of the last fetch
        // activates cached values instead of asking the server.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(10)
            .build()
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        // For keys the server has not set, the getters return these XML defaults.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // The listener does not check whether the task succeeded, so a failed fetch still runs the
        // loaders with defaults or previously activated values, and the deferred is still
        // completed.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener {
            AdsManager.loadAdsRemoteConfig(mFirebaseRemoteConfig)
            loadDataThemeRemote()
            loadDataRemoteConfig()
            // Completed last, so anything awaiting it sees the static fields already filled in.
            loadRemoteConfigDeferred.complete(Unit)
        }
    }

    /**
     * Seeds five themes with ids 0 to 4, but only when the table has no rows, so existing themes
     * are never overwritten. Each theme uses the bundled banner asset of its own index as both
     * thumbnail and image.
     */
    private fun loadDataThemeRemote() {
        val themeDao = ThemeDatabase.getInstance(context).themeDao()
        val themeList = themeDao.getAllThemes()
        if (themeList.isEmpty()) {
            for (i in 0..4) {
                // Only theme 4 gets the dark background; themes 0 to 3 get white.
                if (i == 4) {
                    themeDao.insert(
                        Theme(
                            themeId = i,
                            thumbnail = "file:///android_asset/banner_theme_$i.png",
                            image = "file:///android_asset/banner_theme_$i.png",
                            backgroundColor = "#0E3774",
                            isPremium = false
                        )
                    )
                } else {
                    themeDao.insert(
                        Theme(
                            themeId = i,
                            thumbnail = "file:///android_asset/banner_theme_$i.png",
                            image = "file:///android_asset/banner_theme_$i.png",
                            backgroundColor = "#FFFFFF",
                            isPremium = false
                        )
                    )
                }
            }
        }
    }

    /**
     * Overwrites the static settings on every call. A key with no server value and no XML default
     * yields the library's static default, such as false or 0.
     */
    private fun loadDataRemoteConfig() {
        Constants.LINK_PRIVACY = mFirebaseRemoteConfig.getString("privacy_policy_link")
        Constants.DESTINATION_EMAIL_FEEDBACK = mFirebaseRemoteConfig.getString("destination_email_feedback")
        Constants.DOMAIN_PATH = mFirebaseRemoteConfig.getString("domain_path")
        // When the config yields an empty domain path, the value from Secrets is used instead.
        if (Constants.DOMAIN_PATH.isEmpty()) {
            Constants.DOMAIN_PATH = Secrets.getApiKey()
        }

        Constants.IS_START_FOREGROUND_SERVICE =
            mFirebaseRemoteConfig.getBoolean("is_start_foreground_service")
        Constants.IS_SHOW_INTRO_SCREEN =
            mFirebaseRemoteConfig.getBoolean("is_show_intro_screen")

        RemoteConfig.isNativePermissionAtBottom =
            mFirebaseRemoteConfig.getBoolean("is_native_permission_at_bottom")
        RemoteConfig.isShowNativePermissionDialog =
            mFirebaseRemoteConfig.getBoolean("is_show_native_permission_dialog")
        // getLong results are narrowed with toInt here; delayTimeToShowNativeAds below stays a
        // Long.
        RemoteConfig.numberOfAppLockTimesToShowRating =
            mFirebaseRemoteConfig.getLong("number_of_applock_times_to_show_rating").toInt()
        RemoteConfig.numberOfAppLockInFirstSession =
            mFirebaseRemoteConfig.getLong("number_of_app_lock_in_first_session").toInt()

        RemoteConfig.isShowNewIntroScreen =
            mFirebaseRemoteConfig.getBoolean("is_show_new_intro_screen")
        RemoteConfig.showAdsModeAtSplash =
            mFirebaseRemoteConfig.getLong("show_ads_mode_at_splash").toInt()
        RemoteConfig.isShowSmallNativeVaultSuccess =
            mFirebaseRemoteConfig.getBoolean("is_show_small_native_vault_success")

        RemoteConfig.isButtonSaveTopOfNativeIconCamouflage =
            mFirebaseRemoteConfig.getBoolean("is_button_save_top_of_native_icon_camouflage")
        RemoteConfig.isShowBannerVaultAds =
            mFirebaseRemoteConfig.getBoolean("is_show_collapsible_banner_vault_ads")
        RemoteConfig.delayTimeToShowNativeAds =
            mFirebaseRemoteConfig.getLong("delay_time_to_show_native_ads")

        RemoteConfig.isShowButtonNextIntro =
            mFirebaseRemoteConfig.getBoolean("is_show_button_next_intro")

        RemoteConfig.isShowPremiumBeforeSetupLock =
            mFirebaseRemoteConfig.getBoolean("is_show_premium_before_setup_lock")

        RemoteConfig.isShowCollapsibleNativeHome =
            mFirebaseRemoteConfig.getBoolean("is_show_collapsible_native_home")
        RemoteConfig.isShowNativeHome =
            mFirebaseRemoteConfig.getBoolean("is_show_native_home")

        RemoteConfig.languageMode =
            mFirebaseRemoteConfig.getLong("language_mode").toInt()


        // themes_new is parsed as a JSON array of Theme; a null parse result leaves the current
        // theme list as it is.
        Gson().fromJson(
            mFirebaseRemoteConfig.getValue("themes_new").asString(),
            Array<Theme>::class.java
        )?.let {
            // The list is replaced rather than appended to, so repeated loads do not duplicate
            // themes. fillRootLink is applied to the parsed themes before they are stored.
            RemoteConfig.themes.clear()
            RemoteConfig.themes.addAll(it.toList().fillRootLink())
        }

    }
}
