/*
 * At process start, the application starts the lock screen service only when every permission
 * check in the companion passes. It then stores itself in a shared lateinit field and sets up the
 * ad and attribution managers. The companion holds static checks for usage access, overlay
 * drawing, battery optimisation, notifications, a reflective app op, camera and audio.
 * isAllRequestPermission combines the first five of these checks. Service starts go through
 * startMyService, which restarts a running instance, and then startService, which moves from a
 * plain start to a foreground start when the first attempt fails.
 */
package com.cyrivia.applock.ads

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.cyrivia.ads.AdjustManager
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.open.AppOpenManager
import com.cyrivia.applock.service.LockScreenService
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Utils

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs with isRequest false, so on Xiaomi devices battery optimisation must really be
        // ignored for the service to start here.
        if (isAllRequestPermission(this)) startMyService(this)
        myApplication = this

        AdsManager.appOpenManager = AppOpenManager(this)
        AdjustManager.init(this, "YOUR_ADJUST_APP_TOKEN")
    }

    companion object {
        /**
         * Assigned in onCreate; reading it before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var myApplication: MyApplication

        fun isRequestUsageStatsPermission(context: Context): Boolean {
            val appOps =
                context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Checks the usage stats app op for this app's own uid; any mode other than
            // MODE_ALLOWED, including MODE_DEFAULT, makes the method return false.
            val mode: Int = appOps.checkOpNoThrow(
                "android:get_usage_stats",
                Process.myUid(),
                context.packageName
            )
            return mode == AppOpsManager.MODE_ALLOWED
        }

        private fun isXiaomi(): Boolean {
            return "xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)
        }

        fun isBatteryOptimization(context: Context, isRequest: Boolean = false): Boolean {
            val packageName = context.packageName
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Example: on a Xiaomi device with isRequest true this returns true even while the app
            // is still optimised; elsewhere only the PowerManager answer counts.
            return pm.isIgnoringBatteryOptimizations(packageName) || (isXiaomi() && isRequest)
        }

        fun isAllRequestPermission(context: Context, isRequest: Boolean = false): Boolean {
            // The checks run in this order and stop at the first false one, so a failed usage or
            // overlay check skips the later calls, including the reflective one.
            return (isRequestUsageStatsPermission(context)
                    && Settings.canDrawOverlays(context)
                    && isBatteryOptimization(context, isRequest)
                    && isNotificationPermissionGranted(context)
                    && (isStartInBackgroundMIPermissionGranted(context)))
        }

        fun isNotificationPermissionGranted(context: Context): Boolean {
            // POST_NOTIFICATIONS became a runtime permission in API 33, so older versions count as
            // granted.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        }

        // Queries the MIUI "start in background" app op (10021) through reflection
        fun isStartInBackgroundMIPermissionGranted(context: Context): Boolean {
            // Starts as true, so any failure in the lookup, the invoke or the cast reports the op
            // as granted.
            var result = true
            try {
                val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                // Looked up with primitive int parameters so it matches the overload that takes an
                // int op code.
                val checkOpNoThrow = AppOpsManager::class.java.getMethod(
                    "checkOpNoThrow",
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    String::class.java
                )
                val op = 10021
                val res = checkOpNoThrow.invoke(
                    appOpsManager, op, Process.myUid(),
                    context.packageName
                ) as Int
                Log.d(
                    "5666667777777", Binder.getCallingUid().toString() + "   "
                            + Process.myUid() + "   " + res
                )
                // Only MODE_ALLOWED counts as granted; any other returned mode gives false.
                result = res == AppOpsManager.MODE_ALLOWED
            } catch (e: java.lang.Exception) {
                Log.d("Exception", e.toString())
            }
            return result
        }

        /**
         * A running service is stopped and then started again, so each call ends in a start
         * attempt instead of being skipped.
         */
        fun startMyService(context: Context, serviceClass: Class<*> = LockScreenService::class.java) {
            if (!Utils.isMyServiceRunning(serviceClass, context)) {
                startService(serviceClass, context)
            } else {
                context.stopService(Intent(context, serviceClass))
                startService(serviceClass, context)
            }
        }

        private fun startService(serviceClass: Class<*>, context: Context) {
            try {
                val intent = Intent(context, serviceClass)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context.startService(intent)
            } catch (e: java.lang.Exception) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On API 31 and above this exception ends the method with no second attempt.
                    if (e is ForegroundServiceStartNotAllowedException) return
                }
                e.printStackTrace()
                // Any other failure, such as a background-start rejection, goes on to the second
                // start below, which retries as a foreground start.
            }

            // This block also runs after a successful first start, so the service can then receive
            // a second start command.
            val intent = Intent(context, serviceClass)
            try {
                // On API 26 and above, with Constants.IS_START_FOREGROUND_SERVICE set, this is a
                // foreground start, and the service must then call startForeground soon after it
                // starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Constants.IS_START_FOREGROUND_SERVICE)
                    context.startForegroundService(intent)
                else
                    context.startService(intent)
            } catch (ise: IllegalStateException) {
                // An IllegalStateException is retried through
                // ContextCompat.startForegroundService, which chooses a foreground or a plain
                // start by API level; runCatching drops any failure of the retry.
                runCatching {
                    ContextCompat.startForegroundService(context, intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun getContext(): MyApplication {
            return if (myApplication == null) MyApplication() else myApplication
        }

        fun isCameraPermissionGranted(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }

        fun isRecordAudioPermissionDenied(context: Context): Boolean {
            // checkSelfPermission returns only granted or denied, so this is the same as not
            // granted.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED
        }

        fun isPermissionNotGranted(context: Context): Boolean {
            // True when camera or record audio is denied.
            return !isCameraPermissionGranted(context) || isRecordAudioPermissionDenied(context)
        }

    }

}
