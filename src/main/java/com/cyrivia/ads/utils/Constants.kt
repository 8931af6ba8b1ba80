/*
 * Holds the app-wide preference keys, permission request codes, ad format names and version
 * thresholds in one object, so every caller reads the same values.
 */
package com.cyrivia.ads.utils

object Constants {
    const val KEY_LANG: String = "keyLang"
    const val IS_SET_LANG: String = "isSetLang"
    const val KEY_FLAG  : String = "KEY_FLAG"
    /**
     * The request codes 100 to 104 are all different, so a result callback can tell which request
     * it answers by code alone.
     */
    const val OVERLAY_REQUEST_CODE = 101
    const val AUDIO_REQUEST_CODE = 100
    const val STORAGE_REQUEST_CODE = 102
    const val CAMERA_REQUEST_CODE = 103
    const val NOTIFICATION_REQUEST_CODE = 104
    /**
     * These three are var, not const, so they can be reassigned at runtime and all readers see the
     * new value.
     */
    var MAX_TIME_AT_SPLASH: Long = 5000
    var MINIMUM_VERSION_CODE: Long = 9
    var CURERENT_VERSION_CODE: Long = 10
    const val APP_NAME = "DoorLock"
    const val NATIVE = "native"
    const val BANNER = "banner"
    const val INTER = "inter"
    const val REWARD = "reward"
    const val REWARD_INTER = "reward_inter"
    const val COLLAPSIBLE_BANNER = "collapsible_banner"
    const val OPEN = "open"
    const val ENABLE_ADS = "ENABLE_ADS"
    const val AD_IMPRESSION = "63o11n"
    const val KEY_IS_RATING = "KEY_IS_RATING"
}
