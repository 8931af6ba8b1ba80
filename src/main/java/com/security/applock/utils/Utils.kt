/*
 * A process-wide set of helpers for an app-locking app. It reads and writes small flags and
 * language settings in the "AppLock" shared preferences, and builds lists of launchable apps whose
 * locked state comes from SharePref. It also loads native ads, reports analytics and ad revenue,
 * and decides when to open WelcomeBackActivity after the user returns to the app. For that last
 * task, showWelcomeBackScreen registers a process ON_STOP observer that sets onShow when another
 * package is in front. The next call to showWelcomeBackScreen reads onShow and, with
 * isShowAds(true) and the SplashActivity flags, starts the screen. These fields and the static
 * flags of SplashActivity are shared by every caller.
 */
package com.security.applock.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.security.applock.MyApplication
import com.security.applock.R
import com.security.applock.ads.NativeTemplateStyle
import com.security.applock.ads.TemplateView
import com.security.applock.database.LockManager
import com.security.applock.database.SharePref
import com.security.applock.database.model.App
import com.security.applock.screen.premium.BillingClientSetup
import com.security.applock.screen.splash.SplashActivity
import com.security.applock.screen.welcomeback.WelcomeBackActivity

import java.util.Locale

/**
 * A Kotlin object has one instance per process, so its vars are shared by all activities and
 * services that call into it.
 */
object Utils {
    /**
     * Wall-clock milliseconds of the last welcome-back start that had an ad ready; only
     * restartTime writes it.
     */
    var time: Long = 0
    /**
     * Set to true by the ON_STOP observer when another package is on top, then cleared by
     * showWelcomeBackScreen in every path.
     */
    var onShow = false
    /**
     * Set to true by stopResumeAds; nothing in this object sets it back to false.
     */
    var onPermissionRequired = false
    /**
     * Reset to true on each showWelcomeBackScreen call and only logged by the ON_STOP observer.
     */
    private var onceThru = true
    /**
     * The ON_STOP observer added by the last showWelcomeBackScreen call.
     */
    private var welcomeBackObserver: LifecycleEventObserver? = null

    /**
     * Matches by fully qualified class name against every entry getRunningServices returns, and
     * returns true on the first match.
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
     * Writes asynchronously through apply, so a read on the same SharedPreferences sees true at
     * once, but the disk write may finish later.
     */
    fun setIsRating(context: Context) {
        val editor = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE).edit()
        editor.putBoolean(Constants.KEY_IS_RATING, true)
        editor.apply()
    }

    /**
     * Tries the market scheme first; if no installed app handles it, the ActivityNotFoundException
     * path opens the web page for the same package id.
     */
    @SuppressLint("QueryPermissionsNeeded")
    fun goToCHPlay(context: Context) {
        val packName = context.packageName
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            // An exception from this second start is not caught here and reaches the caller.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packName")
                )
            )
        }
    }

    /**
     * Defaults to false until setIsRating has run once.
     */
    fun isRating(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        return sharedPref.getBoolean(Constants.KEY_IS_RATING, false)
    }

    @Suppress("DEPRECATION")
    fun getAllIcons(context: Context): ArrayList<Drawable> {
        val iconArrayList = ArrayList<Drawable>()
        val appsList =
            LockManager.getInstance(context).allApps
        for (app in appsList) {
            try {
                val applicationInfo = context.packageManager.getApplicationInfo(
                    app.packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES
                )
                val appIcon = context.packageManager.getApplicationIcon(applicationInfo)
                iconArrayList.add(appIcon)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }


        return iconArrayList
    }


    /**
     * The key is used both as the event name and as the single parameter name, so ("open", "home")
     * logs event "open" with open=home.
     */
    fun setTrackEvent(context: Context, key: String, value: String) {
        val analytics = FirebaseAnalytics.getInstance(context)
        val params = Bundle()
        params.putString(key, value)
        analytics.logEvent(key, params)
    }

    fun setTrackEventByAdjust(token: String) {
        val event = AdjustEvent(token)
        Adjust.trackEvent(event)
    }

    /**
     * When the user has upgraded or SplashActivity turns native ads off, the template is hidden
     * and nothing is requested. Otherwise the load is asynchronous: the template keeps its current
     * visibility until it is shown on success or hidden on failure.
     */
    fun loadNativeAds(context: Context, template: TemplateView, idAds: String) {
        if (BillingClientSetup.isUpgraded(context) || !SplashActivity.IS_SHOW_NATIVE_ADS) {
            template.visibility = View.GONE
            return
        }

        val builder = AdLoader.Builder(context, idAds)

        builder.forNativeAd { nativeAd ->
            val styles = NativeTemplateStyle.Builder().build()
            template.setStyles(styles)
            template.visibility = View.VISIBLE
            template.setNativeAd(nativeAd)
            // Each paid event forwards the revenue in micros and its currency code to
            // setTrackRevenueByAdjust.
            nativeAd.setOnPaidEventListener {
                setTrackRevenueByAdjust(
                    it.valueMicros,
                    it.currencyCode
                )
            }
        }

        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                template.visibility = View.GONE
            }
        }).withNativeAdOptions(NativeAdOptions.Builder().build()).build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * True only after markLanguageSet has stored IS_SET_LANG.
     */
    fun isLanguageSet(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        return sharedPref.getBoolean("IS_SET_LANG", false)
    }

    fun markLanguageSet(context: Context) {
        val editor = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE).edit()
        editor.putBoolean("IS_SET_LANG", true)
        editor.apply()
    }

    /**
     * Falls back to "en" when no code has been stored yet.
     */
    fun getLanguageCode(context: Context): String {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        return sharedPref.getString("KEY_LANG", "en").toString()
    }

    fun setLanguageCode(key: String, context: Context) {
        val editor = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE).edit()
        editor.putString("KEY_LANG", key)
        editor.apply()
    }

    /**
     * Returns a drawable resource id; before setCurrentFlag runs, this is the English flag.
     */
    fun getCurrentFlag(context: Context): Int {
        val sharedPref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        return sharedPref.getInt("KEY_FLAG", R.drawable.ic_flag_english)
    }

    fun setCurrentFlag(key: Int, context: Context) {
        val editor = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE).edit()
        editor.putInt("KEY_FLAG", key)
        editor.apply()
    }

    /**
     * The code "not-set" keeps the device's default locale; any other stored code becomes a Locale
     * of that language. With nothing stored, getLanguageCode yields "en", so "not-set" only
     * applies once it has been saved.
     */
    fun setLanguageForApp(mContext: Context) {
        val languageToLoad: String = getLanguageCode(mContext)
        val locale = if (languageToLoad == "not-set") {
            Locale.getDefault()
        } else {
            Locale(languageToLoad)
        }

        // Changes the JVM-wide default Locale as well, so formatting that uses Locale.getDefault
        // follows the chosen language.
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        // The new Configuration carries only the locale; only resources resolved through this
        // context after the call use it.
        mContext.resources.updateConfiguration(config, mContext.resources.displayMetrics)
    }

    fun getPendingIntentFlags(): Int {
        // FLAG_IMMUTABLE exists from API 23, and newer Android versions require callers to state
        // mutability on each PendingIntent.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT
    }

    /**
     * Returns false until setFirstLaunch has written true, so true means that launch has already
     * been recorded.
     */
    fun isFirstLaunch(mContext: Context): Boolean {
        val sharedPref = mContext.getSharedPreferences("AppLock", Context.MODE_PRIVATE)
        return sharedPref.getBoolean("is_first_launch", false)
    }

    fun setFirstLaunch(mContext: Context) {
        val editor = mContext.getSharedPreferences("AppLock", Context.MODE_PRIVATE).edit()
        editor.putBoolean("is_first_launch", true)
        editor.apply()
    }

    /**
     * A null context or a dialog without a window throws at the !! operators. The window spans the
     * full width, wraps its height and has a transparent background, so the layout's own shape
     * shows. The cancel flag only controls touches outside the dialog.
     */
    fun onCreateDialog(context: Context?, layout: Int, cancel: Boolean): Dialog {
        val dialog = Dialog(context!!)
        dialog.setContentView(layout)
        dialog.setCanceledOnTouchOutside(cancel)
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    /**
     * Builds an App from the label and package name, with both boolean fields false.
     */
    fun getInfoApp(appInfo: ApplicationInfo, context: Context): App {
        val packageManager = context.packageManager
        return App(
            appInfo.loadLabel(packageManager).toString(),
            appInfo.packageName,
            false,
            false
        )
    }

    @Suppress("DEPRECATION")
    fun getInstalledApp(context: Context): ArrayList<App> {
        val pref = SharePref(context)
        val apps = ArrayList<App>()
        val packageManager: PackageManager = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val resolveInfoList = packageManager.queryIntentActivities(intent, 0)
        for (resolveInfo in resolveInfoList) {
            val activityInfo = resolveInfo.activityInfo
            val appInfo =
                packageManager.getApplicationInfo(activityInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
            if (!appInfo.packageName.equals(context.packageName)) {
                val app = getInfoApp(appInfo, context)
                // SharePref stores a boolean keyed by package name; true marks the entry locked.
                if (pref.getValueBoolean(app.packageName)) {
                    app.isLocked = true
                }
                apps.add(app)
            }
        }
        return apps
    }


    /**
     * Swaps in place and returns the same array. Each index k trades with a random index over the
     * whole range. For example, with size 3 and Math.random() = 0.7, k = 0 gives i = 2, so arr[0]
     * and arr[2] swap.
     */
    fun shuffle(arr: Array<String>): Array<String> {
        for (k in arr.indices) {
            val i = (Math.random() * arr.size).toInt()
            val temp = arr[k]
            arr[k] = arr[i]
            arr[i] = temp
        }
        return arr
    }

    /**
     * Records when the ad-backed welcome-back screen was started and clears the pending flag.
     */
    private fun restartTime() {
        time = System.currentTimeMillis()
        onShow = false
    }

    fun stopResumeAds() {
        onPermissionRequired = true
    }

    /**
     * Does nothing unless SplashActivity allows open ads and reports that ads are ready. A pending
     * onShow always starts WelcomeBackActivity. With enough waiting time and a loaded resume ad,
     * the screen starts without extras and restartTime runs. Otherwise it starts with IS_NO_ADS
     * set to false.
     */
    fun showWelcomeBackScreen(activity: Activity) {
        Log.d("1111111", "dsdsdsds  ${SplashActivity.IS_SHOW_OPEN_ADS}   ${SplashActivity.IS_READY_SHOW_ADS}" )
        if(!SplashActivity.IS_SHOW_OPEN_ADS || !SplashActivity.IS_READY_SHOW_ADS) return
        onceThru = true
        Log.d(
            "32323232",
            "onShow    $onShow enoughTime:  ${isShowAds(true)}" +
                    " isAdAvailable:    ${MyApplication.resumeAppOpenManager.isAdAvailable}"
        )
        if (onShow) {
            if (isShowAds(true) && MyApplication.resumeAppOpenManager.isAdAvailable) {
                activity.startActivity(Intent(activity, WelcomeBackActivity::class.java))
                restartTime()
            } else {
                activity.startActivity(
                    Intent(activity, WelcomeBackActivity::class.java)
                        .putExtra("IS_NO_ADS", false)
                )
                onShow = false
            }
        } else {
            onShow = false
        }

        // The observer from the previous call is removed before a new one is added, so only one
        // is registered and it holds only the latest activity.
        welcomeBackObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        // The process lifecycle sends ON_STOP only once every activity of the app has stopped.
        // onShow is raised only if the usage-events check finds a different package in front.
        // Registering an observer has to happen on the main thread.
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                if (getLauncherTopApp(activity) != activity.packageName) {
                    Log.d("5444444555",event.toString() + "    " + getLauncherTopApp(activity) + "   " + onceThru)
                    onShow = true
                }
            }
        }.also { welcomeBackObserver = it })
    }

    @Suppress("DEPRECATION")
    private fun getLauncherTopApp(context: Context): String {
        val usageStatsManager =
            context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val appTasks = activityManager.getRunningTasks(1)
            // On versions before Lollipop, the top task's activity package is used instead of
            // usage events.
            if (null != appTasks && !appTasks.isEmpty()) {
                return appTasks[0].topActivity!!.packageName
            }
        } else {
            val endTime = System.currentTimeMillis()
            val beginTime = endTime - 10000
            var result = ""
            val event = UsageEvents.Event()
            val usageEvents = usageStatsManager.queryEvents(beginTime, endTime)
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    result = event.packageName
                }
            }
            if (!TextUtils.isEmpty(result)) {
                return result
            }
        }
        return ""
    }


    /**
     * waitingTime is in seconds, measured from SplashActivity.TIME_SHOW. For the open-ad path, an
     * open ad type must wait INSTANCE_TIME_SHOW_ADS and an interstitial type
     * DISTANCE_TIME_SHOW_OTHER_ADS. The other path swaps these two thresholds, and any other
     * ADS_TYPE yields false.
     */
    fun isShowAds(isOpen: Boolean): Boolean {
        Log.d("32323232", "${SplashActivity.IS_READY_SHOW_ADS}")
        if (!SplashActivity.IS_READY_SHOW_ADS) {
            return false
        }
        val currentTime = System.currentTimeMillis() / 1000
        // For example, with TIME_SHOW = 1000 and the current time at 1030 s, waitingTime is 30,
        // and that is what is compared against the threshold.
        val waitingTime = currentTime - SplashActivity.TIME_SHOW
        if (isOpen) {
            if (SplashActivity.ADS_TYPE == Constants.TYPE_ADS_OPEN) {
                if (waitingTime >= Constants.INSTANCE_TIME_SHOW_ADS) {
                    return true
                }
            } else if (SplashActivity.ADS_TYPE == Constants.TYPE_ADS_INTER) {
                if (waitingTime >= Constants.DISTANCE_TIME_SHOW_OTHER_ADS) {
                    return true
                }
            }
        } else {
            if (SplashActivity.ADS_TYPE == Constants.TYPE_ADS_INTER) {
                if (waitingTime >= Constants.INSTANCE_TIME_SHOW_ADS) {
                    return true
                }
            } else if (SplashActivity.ADS_TYPE == Constants.TYPE_ADS_OPEN) {
                if (waitingTime >= Constants.DISTANCE_TIME_SHOW_OTHER_ADS) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Starts an asynchronous download to dirPath/fileName. Success and failure are only logged, so
     * callers get no signal when the file is ready.
     */
    fun downloadImage(fileName: String, dirPath: String, url: String) {
        Log.d("999999999999","path=$url")
        AndroidNetworking.download(url, dirPath, fileName).build()
            .startDownload(object : DownloadListener {
                override fun onDownloadComplete() {
                    Log.d("99999999999999","download success!!")
                }

                override fun onError(anError: ANError?) {
                    Log.d("99999999999","download fail!!")
                }
            })
    }

    /**
     * A transport that getNetworkInfo does not report gives null, and the safe call then counts it
     * as not connected.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Only mobile and Wi-Fi are checked. Other transports such as Ethernet or VPN are not.
        return cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state === NetworkInfo.State.CONNECTED ||
            cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state === NetworkInfo.State.CONNECTED
    }

    @Suppress("DEPRECATION")
    fun getLockedApp(context: Context): ArrayList<App> {
        val pref = SharePref(context)
        val apps = ArrayList<App>()
        val packageManager: PackageManager = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val resolveInfoList = packageManager.queryIntentActivities(intent, 0)
        // The try surrounds the whole loop, so one unresolvable package stops the scan and returns
        // only the apps collected before it.
        try {
            for (resolveInfo in resolveInfoList) {
                val activityInfo = resolveInfo.activityInfo
                val appInfo = packageManager.getApplicationInfo(
                    activityInfo.packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES
                )
                if (!appInfo.packageName.equals(context.packageName)) {
                    val app = getInfoApp(appInfo, context)
                    if (pref.getValueBoolean(app.packageName)) {
                        app.isLocked = true
                        apps.add(app)
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return apps
    }

    // SET COLOR STATUS BAR
    @Suppress("DEPRECATION")
    fun changeStatusBarColor(activity: Activity, id: Int) {
        // The translucent flag is cleared and the system-bar background flag added so that
        // statusBarColor takes effect. The id is a color resource resolved through ContextCompat.
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(activity, id)
        }
    }

    /**
     * Returns an indeterminate dialog that neither the back key nor an outside touch can dismiss;
     * the caller has to show and dismiss it.
     */
    fun onCreateProgressDialog(mContext: Context): Dialog {
        val dialog = ProgressDialog(mContext)
        dialog.isIndeterminate = true
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage(mContext.getString(R.string.txt_please_wait))
        return dialog
    }
}
