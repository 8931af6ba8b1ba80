/*
 * Gathers app-wide helpers for an Android app locker: preference flags and language settings in
 * the "AppLock" shared preferences, factories that build styled Dialogs, package-manager lookups
 * of labels and icons, and small UI, network and file helpers. Getters and setters pair up over
 * the same preference keys, so the language code written by setLanguageCode is what
 * setLanguageForApp later reads and applies. showWelcomeBackScreen shares static state with
 * AdsManager: a process-wide ON_STOP observer sets isUserOutApp, and the next call consumes that
 * flag to choose between the welcome-back screen and the lock screen.
 */
package com.cyrivia.applock.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.transition.Fade
import android.transition.TransitionManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.billing.BillingHelper
import com.cyrivia.applock.R
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.extension.getMSharePre
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.welcomeback.WelcomeBackActivity
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Utils {

    /**
     * Walks every entry ActivityManager reports and compares fully qualified class names. Passing
     * Int.MAX_VALUE puts no cap on the list, and the method returns false when nothing matches.
     */
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Writes the bitmap as a JPEG into HIDDEN_FOLDER under the app's external files directory and
     * returns the file's absolute path. Errors while opening or writing are caught here, and the
     * path is returned in either case.
     */
    fun saveBitmap(nameFile: String, bitmap: Bitmap, context: Context): String {
        // Requires external storage to be available: getExternalFilesDir may return null, and the
        // !! then throws.
        val hiddenFolder = File(context.getExternalFilesDir(null)!!.absoluteFile.absolutePath + "/HIDDEN_FOLDER/")
        // mkdir creates only the last folder and does nothing if it already exists; its result is
        // not checked.
        hiddenFolder.mkdir()
        val file = File(hiddenFolder, nameFile)
        Log.d("444444555", "saveBitmap: " + file.path + "  ")
        try {
            var outStream: FileOutputStream? = null
            try {
                outStream = FileOutputStream(file)
                // Quality 100 is the top JPEG quality setting, and compress writes straight into
                // the open stream.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                outStream.flush()
                outStream.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } catch (e: Throwable) {
        }
        return file.absolutePath
    }

    /**
     * Sets the flag that isRating reads back from the same preferences file and key.
     */
    fun setIsRating(context: Context) {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        val myEdit = sharedPref.edit()
        myEdit.putBoolean(Constants.KEY_IS_RATING, true)
        myEdit.apply()
    }

    /**
     * Tries the store app first through a market: URI. If no activity handles it, the store's web
     * page is opened instead, and that second call is not wrapped, so a failure there propagates.
     */
    fun goToCHPlay(context: Context) {
        val appPackageName = context.packageName
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri
                        .parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }
    }

    fun isRating(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        return sharedPref.getBoolean(Constants.KEY_IS_RATING, false)
    }

    /**
     * Runs on the Main dispatcher. It yields a Drawable when the package exists, or else the Int
     * resource id of the app logo, so the inferred type is Any and callers must check which one
     * they received.
     */
    suspend fun getIconApp(context: Context, packageName: String) = withContext(Dispatchers.Main) {
        return@withContext try {
            context.packageManager.getApplicationIcon(packageName)
        } catch (e: NameNotFoundException) {
            R.drawable.ic_logo_app_lock
        }
    }

    /**
     * GET_UNINSTALLED_PACKAGES widens the lookup to packages removed but still known to the
     * package manager. If the lookup throws, the catch repeats it and reads the label through
     * loadLabel, and returns "Unknown" if it fails again.
     */
    fun getLabelApp(context: Context, packageName: String): String {
        var ai: ApplicationInfo
        return try {
            ai = context.packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
            context.packageManager.getApplicationLabel(ai).toString()
        } catch (e: NameNotFoundException) {
            try {
                ai = context.packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
                ai.loadLabel(context.packageManager).toString()
            } catch (ex: NameNotFoundException) {
                "Unknown"
            }
        }
    }

    /**
     * Logs an analytics event named by key, carrying one parameter whose name and value are both
     * key; for example "open_lock" is logged as event open_lock with open_lock = "open_lock".
     */
    fun setTrackEvent(context: Context, key: String) {
        val bundle = Bundle()
        bundle.putString(key, key)
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        firebaseAnalytics.logEvent(key, bundle)
    }

    /**
     * Reads back the IS_SET_LANG flag that markLanguageSet sets; it is false until that call.
     */
    fun isLanguageSet(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        return sharedPref.getBoolean("IS_SET_LANG", false)
    }

    fun markLanguageSet(context: Context) {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putBoolean("IS_SET_LANG", true)
        editor.apply()
    }

    /**
     * Falls back to "en" when no code has been stored yet.
     */
    fun getLanguageCode(context: Context): String {
        return context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
            .getString("KEY_LANG", "en").toString()
    }

    fun setLanguageCode(lang: String, context: Context) {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString("KEY_LANG", lang)
        editor.apply()
    }

    /**
     * Holds a drawable resource id, not a code; the English flag drawable is the default until
     * setCurrentFlag stores another.
     */
    fun getCurrentFlag(context: Context): Int {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        return sharedPref.getInt("KEY_FLAG", R.drawable.ic_flag_english)
    }

    fun setCurrentFlag(flag: Int, context: Context) {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putInt("KEY_FLAG", flag)
        editor.apply()
    }

    /**
     * Turns the stored tag into a Locale, for example "en" into English, and hands it to
     * AppCompatDelegate, which applies it as the app's own locale.
     */
    fun setLanguageForApp(context: Context) {
        val localeListCompat = LocaleListCompat.create(
            Locale.forLanguageTag(
                getLanguageCode(
                    context
                )
            )
        )
        AppCompatDelegate.setApplicationLocales(localeListCompat)
    }

    /**
     * FLAG_IMMUTABLE is added only from API 23, where the constant exists; older versions get
     * FLAG_UPDATE_CURRENT alone.
     */
    fun getPendingIntentFlags() = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else {
        PendingIntent.FLAG_UPDATE_CURRENT
    }

    /**
     * The key defaults to false and setFirstLaunch writes true, so this returns true only after
     * setFirstLaunch has run.
     */
    fun isFirstLaunch(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        return sharedPref.getBoolean("is_first_launch", false)
    }

    fun setFirstLaunch(context: Context) {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putBoolean("is_first_launch", true)
        editor.apply()
    }

    /**
     * Builds a centered dialog, full width and as tall as its content, with a transparent window
     * background so the layout's own shape shows. The flag is applied through setCancelable, and a
     * null context throws at the !!.
     */
    fun onCreateDialog(applicationContext: Context?, layoutId: Int, isCanceledOnTouchOutside: Boolean = true): Dialog {
        val dialog = Dialog(applicationContext!!)
        dialog.setContentView(layoutId)
        dialog.setCancelable(isCanceledOnTouchOutside)
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setGravity(Gravity.CENTER)
        return dialog
    }

    /**
     * Anchors the dialog to the bottom edge; with bottom gravity the y value is the offset from
     * that edge, so marginBottom = 48 lifts it 48 pixels.
     */
    fun onCreateBottomSheetDialog(applicationContext: Context?, layoutId: Int, isCanceledOnTouchOutside: Boolean = true, marginBottom: Int = 0): Dialog {
        val dialog = Dialog(applicationContext!!)
        dialog.setContentView(layoutId)
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val windowAttributes = dialog.window!!.attributes
        windowAttributes.x = 0
        windowAttributes.y = marginBottom
        dialog.window!!.attributes = windowAttributes
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    /**
     * Uses the DialogTheme style and fills the whole window, with content anchored to the top.
     */
    fun onCreateTopDialog(applicationContext: Context?, layoutId: Int, isCanceledOnTouchOutside: Boolean = true): Dialog {
        val dialog = Dialog(applicationContext!!, R.style.DialogTheme)
        dialog.setContentView(layoutId)
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog.window!!.setGravity(Gravity.TOP)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }


    /**
     * Fills the whole window on the default dialog theme, with a transparent background.
     */
    fun onCreateDialogMacthParent(applicationContext: Context?, layoutId: Int, isCanceledOnTouchOutside: Boolean = true): Dialog {
        val dialog = Dialog(applicationContext!!)
        dialog.setContentView(layoutId)
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    /**
     * Loads the label on the IO dispatcher and wraps it in an App that starts unlocked and not
     * marked as a system app.
     */
    suspend fun getInfoApp(packageInfo: ApplicationInfo, context: Context) = withContext(Dispatchers.IO) {
        val title = packageInfo.loadLabel(context.packageManager).toString()
        val packageName = packageInfo.packageName
        return@withContext App(title, packageName, false, isLocking = false, isSystem = false)
    }


    /**
     * Swaps each position with an index drawn from 0 until size, for example 0, 1 or 2 for three
     * items. The array is changed in place and the same array is returned.
     */
    fun shuffle(arr: Array<String>): Array<String> {
        for (i in arr.indices) {
            val randomIndexToSwap = (Math.random() * arr.size).toInt()
            val temp = arr[i]
            arr[i] = arr[randomIndexToSwap]
            arr[randomIndexToSwap] = temp
        }
        return arr
    }


    /**
     * Records the current time in seconds as the last ad display and clears the out-of-app flag.
     */
    private fun restartTime() {
        AdsManager.lastTimeShowAds = System.currentTimeMillis() / 1000
        AdsManager.isUserOutApp = false
    }

    /**
     * Acts only when the app has been backgrounded since the last call. The welcome-back screen
     * opens when enough time has passed, an open ad is available, open ads are enabled and ready,
     * and the user has not upgraded; every other case falls through to openLockScreen.
     */
    fun showWelcomeBackScreen(activity: Activity) {
        Log.d("1111111", "dsdsdsds  ${AdsManager.getIsShowOpenAds()}   ${AdsManager.getIsReadyShowOpenAds()}")
        Log.d("32323232", "onShow    ${AdsManager.isUserOutApp} enoughTime:  ${isShowOpenAds()} isAdAvailable:    ")
        if (AdsManager.isUserOutApp) {
            if (isShowOpenAds()) {
                if (AdsManager.appOpenManager?.isAdAvailable == true) {
                    if (AdsManager.getIsShowOpenAds() && !BillingHelper.isUpgraded() && AdsManager.getIsReadyShowOpenAds()) {
                        activity.startActivity(Intent(activity, WelcomeBackActivity::class.java))
                    } else {
                        openLockScreen(activity)
                    }
                } else {
                    openLockScreen(activity)
                }


            } else {
                openLockScreen(activity)
            }
            // Cleared so that one return to the app triggers at most one screen.
            AdsManager.isUserOutApp = false
        }

        // The observer from the previous call is removed before a new one is added, so only one
        // is registered.
        welcomeBackObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        // The ProcessLifecycleOwner sends ON_STOP only when the whole app goes to the background,
        // not when moving between its own activities.
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
            if (event == Lifecycle.Event.ON_STOP) {
                AdsManager.isUserOutApp = true
            }
        }.also { welcomeBackObserver = it })
    }

    /** The ON_STOP observer added by the last showWelcomeBackScreen call. */
    private var welcomeBackObserver: LifecycleEventObserver? = null

    /**
     * Starts the lock screen only when Settings.lockType is non-empty; otherwise nothing opens.
     */
    private fun openLockScreen(activity: Activity) {
        if (Settings.lockType != "") {
            val intent = Intent(activity, LockScreenActivity::class.java)
            activity.startActivity(intent)
        }
    }


    /**
     * Compares elapsed seconds with the ad interval; for example, a last display at 1000 and a
     * current time of 1030 against an interval of 30 gives true.
     */
    private fun isShowOpenAds(): Boolean {
        val currentTime = System.currentTimeMillis() / 1000
        return currentTime - AdsManager.lastTimeShowAds >= AdsManager.getDistanceTimeShowAds(false)
    }

    /**
     * Starts an asynchronous download to dirPath/fileName and returns at once; success and failure
     * are only logged.
     */
    fun downloadImage(fileName: String, dirPath: String, url: String) {
        Log.d("999999999999", "path=" + url)
        AndroidNetworking.download(url, dirPath, fileName)
            .build()
            .startDownload(object : DownloadListener {
                override fun onDownloadComplete() {
                    Log.d("99999999999999", "download success!!")
                }

                override fun onError(anError: ANError) {
                    Log.d("99999999999", "download fail!!")
                }
            })
    }

    /**
     * Returns true when the mobile or the Wi-Fi network reports CONNECTED. A null NetworkInfo
     * counts as not connected, and other transports are not checked.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Kiểm tra kết nối qua mạng dữ liệu di động
        return cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state ==
                NetworkInfo.State.CONNECTED ||
                // Kiểm tra kết nối qua Wi-Fi
                cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state ==
                NetworkInfo.State.CONNECTED
    }

    /**
     * The translucent flag is cleared and system bar background drawing is requested so that
     * statusBarColor takes effect. The color argument is a color resource id, resolved through
     * ContextCompat.
     */
    fun changeStatusBarColor(activity: Activity, color: Int) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // finally change the color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(activity, color)
        }
    }

    /**
     * Builds an indeterminate spinner that neither back press nor an outside touch can dismiss;
     * the caller shows and dismisses it.
     */
    fun onCreateProgressDialog(context: Context): Dialog {
        val dialog = ProgressDialog(context)
        dialog.isIndeterminate = true
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage(context.getString(R.string.txt_please_wait))
        return dialog
    }

    /**
     * Uses the view's window token, so the view must be attached to a window for the keyboard to
     * close.
     */
    fun hideKeyboard(view: View) {
        val imm =
            view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The subject is the
     * feedback string followed directly by "AppLock", and a toast is shown when no email app
     * exists.
     */
    private fun sendEmail(context: Context) {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "${context.getString(R.string.txt_feedback)}AppLock")
        emailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.txt_write_some_feedback))
        try {
            context.startActivity(emailIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, context.getString(R.string.txt_thanks_for_loving_us), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns early once the rating dialog has been acted on, unless it was opened from settings.
     */
    fun showDialogRating(context: Context, isOpenFromSetting: Boolean = false) {
        if (getMSharePre(context).openedRating && !isOpenFromSetting) {
            return
        }

        val dialog = onCreateDialog(context, R.layout.layout_dialog_rate, true)
        val popupAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_in_zoom_out)
        dialog.findViewById<ImageView>(R.id.btnRating).startAnimation(popupAnimation)
        // Either button marks the rating as handled; this one opens the feedback email instead of
        // the store.
        dialog.findViewById<ImageView>(R.id.btnExit).setOnClickListener {
            getMSharePre(context).openedRating = true
            sendEmail(context)
            dialog.dismiss()
        }
        dialog.findViewById<ImageView>(R.id.btnRating).setOnClickListener {
            getMSharePre(context).openedRating = true
            goToCHPlay(context)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * The Fade targets only this view and runs for duration milliseconds, 200 by default. The
     * parent must be a ViewGroup, so a detached view with a null parent makes the cast throw.
     */
    fun View.fadeVisibility(visibility: Int, duration: Long = 200) {
        val transition = Fade()
        transition.duration = duration
        transition.addTarget(this)

        val parent = this.parent as ViewGroup
        // Must run before the visibility change so the transition can capture the starting state
        // and animate to the new one.
        TransitionManager.beginDelayedTransition(parent, transition)
        this.visibility = visibility
    }

    /**
     * The extension above compiles to a JVM method taking a View, an int and a long, the same
     * signature as this one, so the distinct JVM name lets both exist.
     */
    @JvmName("fadeVisibilityOf")
    fun fadeVisibility(view: View, visibility: Int, duration: Long) = view.fadeVisibility(visibility, duration)

}
