/*
 * Application class, built on LitePal's application base, that starts the lock service at launch
 * when overlay permission is held and then creates the shared ResumeAppOpenManager. Its companion
 * holds static helpers called from activities: permission checks for usage access, overlay, camera
 * and record-audio, and startMyService. startMyService restarts the given service class if it is
 * already running and otherwise starts it, both through startService, which swallows start
 * failures.
 */
package com.security.applock

import android.app.AppOpsManager
import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.security.applock.ads.ResumeAppOpenManager
import com.security.applock.service.LockService
import com.security.applock.utils.Utils

import org.litepal.LitePalApplication

class MyApplication : LitePalApplication() {
    override fun onCreate() {
        super.onCreate()
        // Below API 23 nothing is started here; from 23 up the service starts only when overlay
        // permission is granted, and usage access is not checked at this point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                startMyService(this)
            }
        }
        // Assigned after the service start, so any read of resumeAppOpenManager before this line
        // throws UninitializedPropertyAccessException.
        resumeAppOpenManager = ResumeAppOpenManager(this)
    }

    companion object {
        lateinit var resumeAppOpenManager: ResumeAppOpenManager
        fun isRequestUsageStatsPermission(context: Context): Boolean {
            // Only MODE_ALLOWED from checkOpNoThrow counts as granted; any other mode, including
            // the default, counts as not granted.
            val appOpsManager = (context.getSystemService("appops") as AppOpsManager)
            val packageName = context.packageName
            val uid = Process.myUid()
            return appOpsManager.checkOpNoThrow(
                "android:get_usage_stats",
                uid,
                packageName
            ) == AppOpsManager.MODE_ALLOWED
        }

        /**
         * Short-circuits to false below API 23 without calling either check; from 23 up it needs
         * both usage access and overlay permission.
         */
        fun isAllRequestPermission(context: Context): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isRequestUsageStatsPermission(
                context
            ) && Settings.canDrawOverlays(context)
        }

        /**
         * A running instance is stopped first, so every call ends in a fresh startService of
         * serviceClass, which defaults to LockService.
         */
        fun startMyService(context: Context, serviceClass: Class<*> = LockService::class.java) {
            if (!Utils.isMyServiceRunning(
                    serviceClass,
                    context
                )
            ) {
                startService(serviceClass, context)
            } else {
                context.stopService(Intent(context, serviceClass))
                startService(serviceClass, context)
            }
        }

        /**
         * Failures are caught, not propagated: on API 31 (S) and up a
         * ForegroundServiceStartNotAllowedException returns quietly, and any other exception is
         * printed and dropped, so callers never learn whether the start succeeded. The SDK check
         * comes first so that exception class, which exists only from API 31, is not touched on
         * older versions.
         */
        fun startService(serviceClass: Class<*>?, context: Context) {
            try {
                context.startService(Intent(context, serviceClass))
            } catch (ex: Exception) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ex is ForegroundServiceStartNotAllowedException) {
                    // App not in a valid state to start foreground service (e.g started from bg)
                    return
                }
                ex.printStackTrace()
            }
        }

        /**
         * Compares against PERMISSION_DENIED, so true means not granted, and the record-audio
         * check below follows the same pattern.
         */
        fun isCameraPermissionDenied(context: Context) : Boolean{
            return ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_DENIED
        }
        fun isRecordAudioPermissionDenied(context: Context) : Boolean{
            return ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_DENIED
        }
        /**
         * True when camera or record-audio is denied; false only when both are granted.
         */
        fun isPermissinNotGranted(context: Context) : Boolean{
            return isCameraPermissionDenied(context) || isRecordAudioPermissionDenied(context)
        }
    }
}
