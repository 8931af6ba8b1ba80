/*
 * Extension helpers that give activities and contexts shared shortcuts: system service lookups,
 * DAO access through the database classes, toasts, bottom dialogs, keyboard control, fingerprint
 * checks, device admin intents and immersive navigation hiding. All success and warning toasts
 * share the module-level mToast. Each of them goes through showToastIfNeeded, which cancels a
 * toast that is still on screen instead of showing a new one. Most helpers are thin wrappers over
 * platform APIs that run on the caller's own activity or context, with no ordering between them.
 */
package com.cyrivia.applock.extension

import android.Manifest
import android.app.ActivityManager
import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.cyrivia.applock.R
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.database.dao.AppDao
import com.cyrivia.applock.database.dao.ThemeDao
import com.cyrivia.applock.database.db.AppDatabase
import com.cyrivia.applock.database.db.ThemeDatabase
import com.cyrivia.applock.receiver.DeviceAdminDemo
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.widget.customview.MyToast
import java.io.File
import java.util.concurrent.Executor

/**
 * Single toast slot shared by every showSuccess and showWarning variant; it holds the last toast
 * they created so showToastIfNeeded can check whether it is still visible.
 */
private var mToast: Toast? = null

/**
 * Backs isShowingKeyboard, hideKeyboard and showKeyboard, which all act through this
 * InputMethodManager.
 */
fun AppCompatActivity.getImm(): InputMethodManager {
    return getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}

/**
 * Tasks submitted to this executor run on the app's main thread.
 */
fun AppCompatActivity.getExecutor(): Executor {
    return ContextCompat.getMainExecutor(this)
}

fun AppCompatActivity.getThemeDao(): ThemeDao {
    return ThemeDatabase.getInstance(this).themeDao()
}

fun AppCompatActivity.getAppDao(): AppDao {
    return AppDatabase.getInstance(this).appDao()
}

/**
 * The result is in raw pixels, not dp.
 */
fun AppCompatActivity.getHeightScreenSize(): Int {
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(displayMetrics)
    return displayMetrics.heightPixels
}

/**
 * The user's answer comes back to the activity's onRequestPermissionsResult tagged with
 * Constants.NOTIFICATION_REQUEST_CODE.
 */
fun AppCompatActivity.requestNotificationPermission() {
    ActivityCompat.requestPermissions(
        this,
        arrayOf(
            Manifest.permission.POST_NOTIFICATIONS
        ),
        Constants.NOTIFICATION_REQUEST_CODE
    )
}

/**
 * Each read builds a new SharePref, so nothing is cached between accesses.
 */
val Context.mSharePre: SharePref
    get() = SharePref(this)

/**
 * Plain system toast that does not touch mToast or showToastIfNeeded, so it can appear while a
 * custom toast is showing.
 */
fun AppCompatActivity.showNotice(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun AppCompatActivity.showNotice(msg: Int) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/**
 * Resolves the string resource, builds the toast through MyToast.showSuccess and stores it in
 * mToast so a later call can see whether it is still showing.
 */
fun AppCompatActivity.showSuccess(msg: Int, icon: Int = R.drawable.ic_toast_success) {
    showToastIfNeeded {
        mToast = MyToast.showSuccess(this, getString(msg), icon)
        mToast?.show()
    }
}

fun AppCompatActivity.showSuccess(msg: String, icon: Int = R.drawable.ic_toast_success) {
    showToastIfNeeded {
        mToast = MyToast.showSuccess(this, msg, icon)
        mToast?.show()
    }
}

/**
 * Same flow as the activity variant, for callers that only hold a Context.
 */
fun Context.showSuccess(msg: Int, icon: Int = R.drawable.ic_toast_success) {
    showToastIfNeeded {
        mToast = MyToast.showSuccess(this, getString(msg), icon)
        mToast?.show()
    }
}

/**
 * Non-extension form for call sites that receive the context as a parameter.
 */
fun showSuccess(context: Context, msg: Int) = context.showSuccess(msg)

fun Context.showSuccess(msg: String, icon: Int = R.drawable.ic_toast_success) {
    showToastIfNeeded {
        mToast = MyToast.showSuccess(this, msg, icon)
        mToast?.show()
    }
}

/**
 * Warnings go through MyToast.custom with the color_red tint rather than the success style.
 */
fun AppCompatActivity.showWarning(msg: String, icon: Int = R.drawable.ic_toast_warning) {
    showToastIfNeeded {
        mToast = MyToast.custom(this, msg, icon, ContextCompat.getColor(this, R.color.color_red))
        mToast?.show()
    }
}

fun AppCompatActivity.showWarning(msg: Int, icon: Int = R.drawable.ic_toast_warning) {
    showToastIfNeeded {
        mToast = MyToast.custom(
            this,
            getString(msg),
            icon,
            ContextCompat.getColor(this, R.color.color_red)
        )
        mToast?.show()
    }
}

fun Context.showWarning(msg: String, icon: Int = R.drawable.ic_toast_warning) {
    showToastIfNeeded {
        mToast = MyToast.custom(this, msg, icon, ContextCompat.getColor(this, R.color.color_red))
        mToast?.show()
    }
}

fun Context.showWarning(msg: Int, icon: Int = R.drawable.ic_toast_warning) {
    showToastIfNeeded {
        mToast = MyToast.custom(
            this,
            getString(msg),
            icon,
            ContextCompat.getColor(this, R.color.color_red)
        )
        mToast?.show()
    }
}

fun showWarning(context: Context, msg: Int) = context.showWarning(msg)

/**
 * Asks the media scanner to index this one file; the null MIME types and callback mean the caller
 * is not told when the scan ends.
 */
fun Context.notifyMediaScanFile(path: String) {
    MediaScannerConnection.scanFile(this, arrayOf(File(path).toString()), null, null)
}

/**
 * Only the first app task is marked as excluded from recents, and that step is skipped when the
 * list is empty; the restartPackage call runs either way, with this app's own package name.
 */
fun AppCompatActivity.clearAppFromRecents() {
    val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val tasks = am.appTasks
    if (tasks.isNotEmpty()) {
        tasks[0].setExcludeFromRecents(true)
    }
    am.restartPackage(packageName)
}


/**
 * hasR checks for API 30 or higher and hasP for API 28 or higher.
 */
fun AppCompatActivity.hasR() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
fun AppCompatActivity.hasP() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

/**
 * Acts as a toggle rather than a queue: when the stored toast's view is on screen, the call
 * cancels it, clears mToast and drops the new toast. For example, three quick showSuccess calls
 * give: first shown, second cancels it and shows nothing, third shown. When the stored toast has
 * no view, isShown is false and the function runs.
 */
fun showToastIfNeeded(function: () -> Unit) {
    val isShown: Boolean = mToast != null && mToast!!.view != null && mToast!!.view!!.isShown
    if (isShown) {
        mToast?.cancel()
        mToast = null
    } else {
        function()
    }
}


/**
 * Twelve keypad labels in reading order: indexes 0 to 8 hold the digits 1 to 9, index 9 is RESET,
 * 10 is 0 and 11 is CLEAR. A new array is built on every call.
 */
fun getNumberArrays(): Array<String> = arrayOf(
    "1",
    "2",
    "3",
    "4",
    "5",
    "6",
    "7",
    "8",
    "9",
    "RESET",
    "0",
    "CLEAR"
)

/**
 * isAcceptingText reports whether an input method is connected to a text editor, which is used
 * here as the sign that the keyboard is showing.
 */
fun AppCompatActivity.isShowingKeyboard(): Boolean {
    return getImm().isAcceptingText
}

/**
 * Both this and showKeyboard call toggleSoftInput, which flips the current state, so the result
 * depends on whether the keyboard is already up.
 */
fun AppCompatActivity.hideKeyboard() {
    getImm().toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
}

fun AppCompatActivity.showKeyboard() {
    getImm().toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}


/**
 * ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the recipient comes from
 * Constants and the app name is formatted into the subject string.
 */
fun AppCompatActivity.sendFeedback() {
    try {
        val sendTo = Intent(Intent.ACTION_SENDTO)
        sendTo.data = Uri.parse("mailto:")
        val to = arrayOf(Constants.DESTINATION_EMAIL_FEEDBACK)
        sendTo.putExtra(Intent.EXTRA_EMAIL, to)
        sendTo.putExtra(
            Intent.EXTRA_SUBJECT,
            String.format(
                getString(R.string.txt_help_to_improve_us_email_subject),
                getString(R.string.app_name)
            )
        )
        startActivity(Intent.createChooser(sendTo, "Send Feedback"))
    } catch (ex: ActivityNotFoundException) {
        Toast.makeText(this, getString(R.string.txt_no_mail_found), Toast.LENGTH_SHORT).show()
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}


/**
 * Returns true only when fingerprint hardware is present and at least one fingerprint is enrolled;
 * the hardware check runs first, so a device without a sensor never reaches the enrollment query.
 */
fun Context.isFingerPrintEnabled(): Boolean {
    val fingerprintManagerCompat = FingerprintManagerCompat.from(this)
    if (!fingerprintManagerCompat.isHardwareDetected) {
        Log.d("5555555", "isHardwareDetected" )
        return false
    }
    if (!fingerprintManagerCompat.hasEnrolledFingerprints()) {
        Log.d("5555555", "hasEnrolledFingerprints" )
        return false
    }
    Log.d("5555555", "2222222222" )
    return true
}

/**
 * Checks enrollment alone, without the hardware test that isFingerPrintEnabled does first.
 */
fun Context.isFingerPrintEnrolled(): Boolean {
    val fingerprintManagerCompat = FingerprintManagerCompat.from(this)
    Log.d("77777777777", " " + true)
    Log.d("77777777777", "hasEnrolledFingerprints: " + fingerprintManagerCompat.hasEnrolledFingerprints())
    return fingerprintManagerCompat.hasEnrolledFingerprints()
}

/**
 * Removes this app's DeviceAdminDemo receiver from the active device administrators.
 */
fun AppCompatActivity.disableDeviceAdmin() {
    val mAdminName = ComponentName(this, DeviceAdminDemo::class.java)
    val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    dpm.removeActiveAdmin(mAdminName)
}


/**
 * The caller must start this intent to open the system screen that asks the user to activate
 * DeviceAdminDemo; the explanation text is shown on that screen.
 */
fun AppCompatActivity.getActiveDeviceAdminIntent(): Intent {
    val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)

    intent.putExtra(
        DevicePolicyManager.EXTRA_DEVICE_ADMIN,
        ComponentName(this, DeviceAdminDemo::class.java)
    )
    intent.putExtra(
        DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Click on Activate button to secure your application."
    )
    return intent
}

/**
 * Full-width dialog pinned to the bottom with a transparent window, so only the layout's own
 * background shows. The flag goes to setCancelable, which also decides whether the back key
 * cancels the dialog.
 */
fun Context.onCreateBottomSheetDialog(layoutId: Int, isCanceledOnTouchOutside: Boolean = true): Dialog {
    val dialog = Dialog(this)
    dialog.setContentView(layoutId)
    dialog.setCancelable(isCanceledOnTouchOutside)
    dialog.window?.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    dialog.window?.setGravity(Gravity.BOTTOM)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    return dialog
}

/**
 * SRC_ATOP paints the color only over the image's opaque pixels, so its transparent areas stay
 * clear.
 */
fun ImageView.setImageColorTint(color: Int) {
    setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}

/**
 * Needs R.layout.layout_dialog_notice_risk to contain LinearLayouts with ids btnCancel and btnOke.
 * Here the flag goes to setCanceledOnTouchOutside only, so the back key can still dismiss the
 * dialog without running either callback.
 */
fun AppCompatActivity.onCreateBottomSheetDialog(isCanceledOnTouchOutside: Boolean = true, actionCancel: () -> Unit = {}, actionOke: () -> Unit = {}): Dialog {

    val dialog = Dialog(this)
    dialog.setContentView(R.layout.layout_dialog_notice_risk)
    dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
    dialog.window!!.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    dialog.window!!.setGravity(Gravity.BOTTOM)
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    dialog.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
        // The callback runs before the dismiss, so it still sees the dialog open.
        actionCancel()
        dialog.dismiss()
    }

    dialog.findViewById<LinearLayout>(R.id.btnOke).setOnClickListener {
        actionOke()
        dialog.dismiss()
    }

    return dialog
}


fun View.loadAnimationShow(animationRs: Int, isSetToVisibleView: Boolean) {
    val animationShow: Animation =
        AnimationUtils.loadAnimation(
            context,
            animationRs
        )
    // Visibility is set before the animation starts, so the animation plays on the view in its
    // final state.
    visibility = if(isSetToVisibleView) View.VISIBLE else View.GONE
    animationShow.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {

        }

        override fun onAnimationEnd(animation: Animation) {

        }

        override fun onAnimationRepeat(animation: Animation) {

        }
    })
    startAnimation(animationShow)
}


/**
 * Hides the navigation bar and lays the content out behind it; IMMERSIVE_STICKY lets a swipe show
 * the bars for a moment before they hide again, and LIGHT_STATUS_BAR asks for dark status icons.
 */
fun AppCompatActivity.hideBottomNavigationBar() {

    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

            or View.SYSTEM_UI_FLAG_IMMERSIVE

            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

            or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

    // The flags set above never include SYSTEM_UI_FLAG_FULLSCREEN, so this check passes on every
    // visibility callback and the full set is applied again each time.
    window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
        // Reapply the flags once the FULLSCREEN flag is no longer set.

        if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {

            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

                    or View.SYSTEM_UI_FLAG_IMMERSIVE

                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }

    }

}
