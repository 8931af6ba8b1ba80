package com.cyrivia.applock.utils

import com.cyrivia.applock.database.model.Theme
import java.util.ArrayList

/**
 * Values here are defaults, used until code reassigns them.
 */
object RemoteConfig {
    var IsShowNativePermissionDialog = false
    var LanguageMode: Int = 0
    var IsNativePermissionAtBottom = true
    /**
     * The list is a single shared instance that can be mutated. It starts empty.
     */
    val themes: ArrayList<Theme> = ArrayList<Theme>()
    var NumberOfAppLockTimesToShowRating = 3
    var ShowAdsModeAtSplash = 1
    var IsShowSmallNativeVaultSuccess = true
    var IsButtonSaveTopOfNativeIconCamouflage = true
    var IsShowBannerVaultAds = true
    var IsShowNewIntroScreen = true
    var NumberOfAppLockInFirstSession = 2
    var DelayTimeToShowNativeAds: Long = 500
    var IsShowButtonNextIntro = true
    var IsShowPremiumBeforeSetupLock = true
    var IsShowCollapsibleNativeHome = true
    var IsShowNativeHome = true
}
