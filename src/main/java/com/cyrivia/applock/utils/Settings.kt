/*
 * Every property reads or writes its key on each access, with no caching, so a value set anywhere
 * is seen on the next read. Derived flags such as isPINLock and isPatternLock compare the stored
 * lockType. Defaults come from the getter calls: app lock on, three wrong tries, first launch
 * true, relock after exit; other keys use SharePref's own defaults. MyApplication.myApplication
 * must be set before any member is used.
 */
package com.cyrivia.applock.utils

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import com.cyrivia.applock.R
import com.cyrivia.applock.ads.MyApplication
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.receiver.DeviceAdminDemo

/**
 * The app's saved settings, kept in SharePref under the keys of Constants. Callers use both the
 * property forms and the Java-style function forms; the function forms carry other JVM names.
 */
object Settings {
    /**
     * A getter, so every access looks up the application object anew.
     */
    private val context: Context get() = MyApplication.myApplication
    /**
     * A new SharePref is built on each access, and nothing is held between calls.
     */
    private val pref: SharePref get() = SharePref(context)

    /**
     * Compared with PIN_CODE and PATTERN below; any other value, including an unset one, makes
     * both isPINLock and isPatternLock false.
     */
    var lockType: String
        get() = pref.getValueString(Constants.LOCK_TYPE)
        set(value) = pref.setValueString(Constants.LOCK_TYPE, value)
    var password: String
        get() = pref.getValueString(Constants.PASSWORD)
        set(value) = pref.setValueString(Constants.PASSWORD, value)
    var patternCode: String
        get() = pref.getValueString(Constants.PATTERN_CODE)
        set(value) = pref.setValueString(Constants.PATTERN_CODE, value)
    /**
     * Resolved from the colour resource on each read.
     */
    val patternLineColor: Int get() = ContextCompat.getColor(context, R.color.regularColor)
    val isPINLock: Boolean get() = lockType == Constants.PIN_CODE
    val isPatternLock: Boolean get() = lockType == Constants.PATTERN
    var fingerLock: Boolean
        get() = pref.getValueBoolean(Constants.FINGER_LOCK)
        set(value) = pref.setValueBoolean(Constants.FINGER_LOCK, value)
    /**
     * Reads the same key as fingerLock.
     */
    val isFingerLock: Boolean get() = fingerLock
    var isRandomKeyboard: Boolean
        get() = pref.getValueBoolean(Constants.RANDOM_KEYBOARD)
        set(value) = pref.setValueBoolean(Constants.RANDOM_KEYBOARD, value)
    var isHideTrack: Boolean
        get() = pref.getValueBoolean(Constants.HIDE_TRACK)
        set(value) = pref.setValueBoolean(Constants.HIDE_TRACK, value)
    /**
     * Defaults to true. LockScreenService checks it on every tick before showing an overlay.
     */
    var isAppLock: Boolean
        get() = pref.getValueBoolean(Constants.APP_LOCK, true)
        set(value) = pref.setValueBoolean(Constants.APP_LOCK, value)
    var isVibration: Boolean
        get() = pref.getValueBoolean(Constants.VIBRATE)
        set(value) = pref.setValueBoolean(Constants.VIBRATE, value)
    var isLockNewApp: Boolean
        get() = pref.getValueBoolean(Constants.LOCK_NEW_APP)
        set(value) = pref.setValueBoolean(Constants.LOCK_NEW_APP, value)

    /** Live from the system, so it follows the user's choice on the device-admin screen. */
    val isDeviceAdminApp: Boolean
        get() = (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isAdminActive(ComponentName(context, DeviceAdminDemo::class.java))
    var currentThemeId: Int
        get() = pref.getValueInt(Constants.CURRENT_THEME)
        set(value) = pref.setValueInt(Constants.CURRENT_THEME, value)
    var iconAppId: Int
        get() = pref.getValueInt(Constants.ICON)
        set(value) = pref.setValueInt(Constants.ICON, value)
    var isIntruderSelfie: Boolean
        get() = pref.getValueBoolean(Constants.INTRUDER_SELFIE)
        set(value) = pref.setValueBoolean(Constants.INTRUDER_SELFIE, value)
    /**
     * 3 until a value is saved.
     */
    var maxWrongTimes: Int
        get() = pref.getValueInt(Constants.MAX_WRONG_TIMES, 3)
        set(value) = pref.setValueInt(Constants.MAX_WRONG_TIMES, value)
    var isTakenIntruderSelfie: Boolean
        get() = pref.getValueBoolean(Constants.INTRUDER_SELFIE_TAKEN)
        set(value) = pref.setValueBoolean(Constants.INTRUDER_SELFIE_TAKEN, value)
    var timeWarning: Long
        get() = pref.getValueLong(Constants.TIME_WARNING)
        set(value) = pref.setValueLong(Constants.TIME_WARNING, value)
    var numberOfAppLockTimes: Int
        get() = pref.getValueInt(Constants.NUMBER_OF_APP_LOCK_TIMES)
        set(value) = pref.setValueInt(Constants.NUMBER_OF_APP_LOCK_TIMES, value)
    /**
     * true until it is set to false.
     */
    var isFirstLaunchHome: Boolean
        get() = pref.getValueBoolean(Constants.FIRST_LAUNCH_HOME, true)
        set(value) = pref.setValueBoolean(Constants.FIRST_LAUNCH_HOME, value)

    /** Shown until the user has been to the vault once. */
    var isShowLayoutGuideVault: Boolean
        get() = !pref.isGoToVaultActivity()
        set(value) = pref.setGoToVaultActivity(!value)

    /** 1 relocks after the app is left, 2 after the screen goes off, 3 after a custom time. */
    fun getRelockType(): Int = pref.getValueInt(Constants.RELOCK_TYPE, Constants.AFTER_EXIT)

    /**
     * Stores any int as given, without checking it.
     */
    fun setRelockType(type: Int) = pref.setValueInt(Constants.RELOCK_TYPE, type)

    /**
     * Example: a stored 2 gives txt_after_screen_off, while an unknown value falls back to the
     * after-exit text.
     */
    fun getRelockTypeText(): String = context.getString(
        when (getRelockType()) {
            Constants.AFTER_SCREEN_OFF -> R.string.txt_after_screen_off
            Constants.CUSTOM_TIME -> R.string.txt_custom_time
            else -> R.string.txt_after_exit
        }
    )

    /**
     * Any lock type other than pattern, including unset, shows the PIN text.
     */
    fun getPasswordTypeText(): String = context.getString(if (isPatternLock) R.string.txt_pattern else R.string.txt_pin)

    /**
     * Only a setter is provided here.
     */
    fun setLastLoadPkgName(packageName: String) = pref.setValueString(Constants.LAST_LOAD_PKGNAME, packageName)

    @JvmName("lockTypeOf") fun getLockType() = lockType
    @JvmName("lockTypeTo") fun setLockType(type: String) { lockType = type }
    @JvmName("passwordOf") fun getPassword() = password
    @JvmName("patternCodeOf") fun getPatternCode() = patternCode
    @JvmName("patternLineColorOf") fun getPatternLineColor() = patternLineColor
    @JvmName("pinLockOf") fun isPINLock() = isPINLock
    @JvmName("patternLockOf") fun isPatternLock() = isPatternLock
    @JvmName("fingerLockOf") fun isFingerLock() = fingerLock
    @JvmName("fingerLockTo") fun setFingerLock(on: Boolean) { fingerLock = on }
    @JvmName("randomKeyboardOf") fun isRandomKeyboard() = isRandomKeyboard
    @JvmName("randomKeyboardTo") fun setRandomKeyboard(on: Boolean) { isRandomKeyboard = on }
    @JvmName("hideTrackTo") fun setHideTrack(on: Boolean) { isHideTrack = on }
    @JvmName("appLockTo") fun setAppLock(on: Boolean) { isAppLock = on }
    @JvmName("vibrationTo") fun setVibration(on: Boolean) { isVibration = on }
    @JvmName("lockNewAppTo") fun setLockNewApp(on: Boolean) { isLockNewApp = on }
    /**
     * Also a live query to DevicePolicyManager on each call.
     */
    @JvmName("deviceAdminAppOf") fun isDeviceAdminApp() = isDeviceAdminApp
    @JvmName("currentThemeIdOf") fun getCurrentThemeId() = currentThemeId
    @JvmName("iconAppIdOf") fun getIconAppId() = iconAppId
    @JvmName("intruderSelfieOf") fun isIntruderSelfie() = isIntruderSelfie
    @JvmName("maxWrongTimesOf") fun getMaxWrongTimes() = maxWrongTimes
    @JvmName("takenIntruderSelfieTo") fun setTakenIntruderSelfie(taken: Boolean) { isTakenIntruderSelfie = taken }
    @JvmName("timeWarningTo") fun setTimeWarning(time: Long) { timeWarning = time }
}
