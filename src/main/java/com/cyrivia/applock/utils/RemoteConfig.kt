/*
 * Holds mutable flags, counts and a theme list as process-wide in-memory state; each starts from
 * the default shown, and nothing here loads, saves or synchronizes them.
 */
package com.cyrivia.applock.utils

import com.cyrivia.applock.database.model.Theme
import java.util.ArrayList

object RemoteConfig {
    var isShowNativePermissionDialog = false
    var languageMode: Int = 0
    var isNativePermissionAtBottom = true
    /**
     * The reference is fixed but the list's contents can change, and ArrayList is not thread-safe.
     */
    val themes: ArrayList<Theme> = ArrayList<Theme>()
    var numberOfAppLockTimesToShowRating = 3
    var showAdsModeAtSplash = 1
    var isShowSmallNativeVaultSuccess = true
    var isButtonSaveTopOfNativeIconCamouflage = true
    var isShowBannerVaultAds = true
    var isShowNewIntroScreen = true
    var numberOfAppLockInFirstSession = 2
    var delayTimeToShowNativeAds: Long = 500
    var isShowButtonNextIntro = true
    var isShowPremiumBeforeSetupLock = true
    var isShowCollapsibleNativeHome = true
    var isShowNativeHome = true

    fun getIsShowBannerVaultAds() = isShowBannerVaultAds
    fun getIsButtonSaveTopOfNativeIconCamouflage() = isButtonSaveTopOfNativeIconCamouflage
}
