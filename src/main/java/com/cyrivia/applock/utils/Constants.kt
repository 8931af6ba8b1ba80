/*
 * Gathers string names, integer codes and a few mutable settings in one singleton object with no
 * behaviour. Each const val is a compile-time constant copied into every use site. Each var is
 * process-wide in-memory state that restarts from its initializer in every new process and is read
 * and written without synchronization. Most strings hold exactly their own constant's name, and
 * the exceptions and coinciding values are noted below.
 */
package com.cyrivia.applock.utils

object Constants {
    const val RELOAD_DATA = "RELOAD_DATA"
    const val FIRST_AT_PERMISSION_SCREEN = "FIRST_AT_PERMISSION_SCREEN"
    /**
     * Holds "FROM_SCREEN", the same string as FROM_SCREEN, so the two constants are equal and
     * interchangeable.
     */
    const val FROM_INTRO = "FROM_SCREEN"
    /**
     * Unlike most keys here, its value is lowercase and differs from the constant's name.
     */
    const val IS_FIRST_LAUNCH = "is_first_launch"

    //After Exit
    const val CUSTOM_TIME = 3
    /**
     * AFTER_EXIT (1), AFTER_SCREEN_OFF (2) and CUSTOM_TIME (3) are distinct Ints, so a stored one
     * of them maps back to exactly one name.
     */
    const val AFTER_EXIT = 1

    const val FOUR = 4

    const val KEY_FLAG = "KEY_FLAG"
    const val KEY_LANG = "KEY_LANG"
    const val OPEN_APP = "OPEN_APP"
    const val LAST_PACKAGE_LOCKED = "LAST_PACKAGE_LOCKED"
    const val CURRENT_PACKAGE = "CURRENT_PACKAGE"
    var INSTANCE_TIME_SHOW_ADS = 30L
    const val INIT_DB = "INIT_DB"

    /**
     * The request codes 1000, 1001, 1004, 1005 and 1007 are all different, so comparing against
     * any one of them picks out exactly one constant.
     */
    const val REQUEST_MANAGE_OVERLAY_CODE = 1001
    const val REQUEST_USAGE_ACCESS_CODE = 1000
    const val REQUEST_OPTIMIZE_BATTERY_CODE = 1004
    const val REQUEST_MANAGE_STORAGE_CODE = 1005
    const val REQUEST_START_IN_BG_CODE = 1007
    var DISTANCE_TIME_SHOW_OTHER_ADS = 20L
    var RATING_EXIT_TIMES = 1L

    const val IS_ALL_REQUEST_PERMISSION = 997
    const val BACK_FROM_APPLOCK_SCREEN = 998
    /**
     * Shares the value 999 with BACK_TO_MY_APP, so comparing against one also matches the other.
     */
    const val BACK_FROM_LOCK_SUCCESS_SCREEN = 999

    const val RATING_EXIT = "RATING_EXIT"

    const val APP_NAME2 = "AppLock"
    const val APP_NAME = "AppLock"

    const val URL_BANNER = "URL_BANNER"
    const val AFTER_SCREEN_OFF = 2

    const val GO_TO_INTRO = "GO_TO_INTRO"

    /**
     * Being vars, TYPE_ADS_OPEN (0) and TYPE_ADS_INTER (1) stay distinct only while neither is
     * reassigned.
     */
    var TYPE_ADS_OPEN = 0
    var TYPE_ADS_INTER = 1
    var MAX_TIME_AT_SPLASH = 5000L
    var CURERENT_VERSION_CODE = 5L
    var MINIMUM_VERSION_CODE = 3L
    const val BACK_TO_MY_APP = 999
    const val FROM_TRASH = "FROM_TRASH"
    const val IMAGE = 1
    const val VIDEO = 2
    var DOMAIN_PATH = ""
    var DESTINATION_EMAIL_FEEDBACK = ""
    var LINK_PRIVACY = "http://google.com"

    var KEY_IS_RATING = "KEY_IS_RATING"
    var NOTIFICATION_REQUEST_CODE = 222

    var IS_SHOW_INTRO_SCREEN = true
    var IS_SHOW_PREMIUM_IN_ITEM_THEME = true
    const val IS_DOWNLOAD_THEME = "IS_DOWNLOAD_THEME"
    const val IS_THEME_PREMIUM = "IS_THEME_PREMIUM"
    const val IS_NOT_MY_APP = "IS_NOT_MY_APP"
    const val IS_SET_LANG = "IS_SET_LANG"
    var BANNER = "banner"
    var COLLAPSIBLE_BANNER = "collapsible_banner"
    var NATIVE = "native"
    var OPEN = "open"
    var INTER = "inter"
    var REWARD = "reward"
    var REWARD_INTER = "reward_inter"

    var AD_IMPRESSION = "63o11n"
    var IS_CHANGE_PASSWORD = false
    var IS_START_FOREGROUND_SERVICE = false

    const val ID = "ID"
    const val NAME = "NAME"
    const val TYPE = "TYPE"
    const val PACKAGE_NAME = "PACKAGE_NAME"
    const val COLOR = "COLOR"
    const val ICON = "ICON"
    /**
     * Includes its leading dot, so it is appended directly to a base name, for example "icon" +
     * SUFFIX gives "icon.png".
     */
    const val SUFFIX = ".png"
    const val PATH = "PATH"
    const val FROM_SCREEN = "FROM_SCREEN"
    const val FROM_SETTING = "FROM_SETTING"
    const val APP_LOCK = "APP_LOCK"
    const val PASSWORD = "PASSWORD"
    const val HIDDEN_FOLDER = "HIDDEN_FOLDER"
    const val APP_LOCK_GUIDE = "APP_LOCK_GUIDE"
    const val TIME_WARNING = "TIME_WARNING"
    const val CHANGE_PASSWORD = "CHANGE_PASSWORD"
    const val HIDE_FILE_SUCCESS = "HIDE_FILE_SUCCESS"
    const val VAULT = "VAULT"
    const val RESTART_SERVICE = "RESTART_SERVICE"
    const val MAX_WRONG_TIMES = "MAX_WRONG_TIMES"
    const val PIN_CODE = "PIN_CODE"
    const val PATTERN = "PATTERN"
    const val RANDOM_KEYBOARD = "RANDOM_KEYBOARD"
    /**
     * One of the few keys whose value, "SAFETY_KEYBOARD", differs from its constant's name.
     */
    const val IS_SAFETY_KEYBOARD_MODE = "SAFETY_KEYBOARD"
    const val PATTERN_CODE = "PATTERN_CODE"
    const val LAST_LOAD_PKGNAME = "LAST_LOAD_PKGNAME"
    const val IS_OPTIMIZE_BATTERY = "IS_OPTIMIZE_BATTERY"
    const val IS_DISPLAY_OVER_APP = "IS_DISPLAY_OVER_APP"
    const val DEVICE_ADMIN = "DEVICE_ADMIN"
    const val UNINSTALL_PROTECTION = "UNINSTALL_PROTECTION"
    const val UNLOCK_SCREEN = "UNLOCK_SCREEN"
    const val HIDE_TRACK = "HIDE_TRACK"
    const val LOCK_TYPE = "LOCK_TYPE"
    const val RELOCK_TYPE = "RELOCK_TYPE"
    const val THEME = "THEME"
    const val CURRENT_THEME = "CURRENT_THEME"
    const val FINGER_LOCK = "FINGER_LOCK"
    const val INTRUDER_SELFIE = "INTRUDER_SELFIE"
    const val INTRUDER_SELFIE_TAKEN = "INTRUDER_SELFIE_TAKEN"
    const val VIBRATE = "VIBRATE"
    const val PUSH_NOTIFICATION_PER_HAFL_HOUR = "PUSH_NOTIFICATION_PER_HAFL_HOUR"

    // Detect Apps
    const val NUMBER_OF_APP_LOCK_TIMES = "NUMBER_OF_APP_LOCK_TIMES"
    const val LOCK_NEW_APP = "LOCK_NEW_APP"
    const val GOTO_VAULT = "GOTO_VAULT"
    const val RECOVERY_PASSWORD = "RECOVERY_PASSWORD"
    const val IS_FORGOT_PASS = "IS_FORGOT_PASS"
    const val FIRST_LAUNCH_HOME = "FIRST_LAUNCH_HOME"
    const val FROM_CONCERN_SCREEN = "FROM_CONCERN_SCREEN"

    /**
     * Ends with an underscore, so it serves as a prefix: appending "home" gives
     * "event_click_home".
     */
    const val EVENT_CLICK = "event_click_"
}
