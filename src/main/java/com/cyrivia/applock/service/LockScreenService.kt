/*
 * Runs the app's lock loop as a sticky service. A main-thread coroutine calls runForever every 500
 * ms; each tick reads the foreground package, moves apps between locked and unlocked, and adds or
 * removes a full-screen LockScreenView overlay through WindowManager. State is split between
 * fields (the package under the overlay, the last unlocked package and when it changed) and
 * SharePref/AppDao. unlock, relock, showLockScreenView and removeLockScreenView therefore keep
 * both in step. A repeating alarm and a task-removed alarm send RESTART_SERVICE to
 * BroadcastAlarmManger.
 */
package com.cyrivia.applock.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.text.TextUtils
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import com.cyrivia.applock.R
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.database.dao.AppDao
import com.cyrivia.applock.database.db.AppDatabase
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.extension.getLauncherTopApp
import com.cyrivia.applock.receiver.BroadcastAlarmManger
import com.cyrivia.applock.screen.splash.SplashActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.widget.LockScreenView
import com.otaliastudios.cameraview.CameraView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Polls the foreground application and puts the lock overlay over a locked one. One app at a time
 * stays unlocked (SharePref LAST_PACKAGE_LOCKED) until the relock type says otherwise.
 */
class LockScreenService : Service() {
    /**
     * All three are set in onCreate before the polling loop starts. The overlay must be removed
     * through the same WindowManager that added it.
     */
    private lateinit var sharePref: SharePref
    private lateinit var appDao: AppDao
    private lateinit var mWindowManager: WindowManager

    /**
     * Set to null by the view itself once the right code removed it.
     */
    var mLockScreenView: LockScreenView? = null
    /**
     * The package covered by the overlay, or "" when there is none. Both unlock and
     * removeLockScreenView clear it, so an unlock after a removal records nothing.
     */
    private var mLockedPackage = ""
    /**
     * runForever's copy of LAST_PACKAGE_LOCKED: the one app that gets no overlay.
     */
    private var mUnlockedPackage = ""
    /**
     * Wall-clock time at which runForever last saw mUnlockedPackage change. It starts at 0.
     */
    private var mUnlockTime = 0L
    /**
     * Cancelled in onDestroy, which also ends the polling loop.
     */
    private val mScope = CoroutineScope(Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        sharePref = SharePref(this)
        appDao = AppDatabase.getInstance(this).appDao()
        mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Runs on every creation of the service; because the PendingIntent is the same, the alarm
        // is rescheduled rather than duplicated.
        setAlarmToRestartService(this)
        // Only SCREEN_OFF is registered. The receiver reads the relock type on each broadcast, so
        // a changed setting applies without registering again.
        registerReceiver(mStatusScreenReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        // First check after 500 ms, then every 500 ms, on the main thread that owns the overlay.
        mScope.launch {
            while (true) {
                delay(500L)
                runForever()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground is reached only through createNotification, so the service becomes
        // foreground only while this flag is on.
        if (Constants.IS_START_FOREGROUND_SERVICE) {
            createNotification(this, getString(R.string.app_name), getString(R.string.txt_protect_your_application))
        }
        // The fingerprint prompt succeeded over the overlay.
        if (intent?.getBooleanExtra(Constants.UNLOCK_SCREEN, false) == true) {
            // unlock must run before removeLockScreenView, because the removal clears
            // mLockedPackage and unlock would then return without saving.
            unlock()
            removeLockScreenView()
        }
        // The system restarts a START_STICKY service after killing it and may pass a null intent,
        // which is why intent is read with ?. above.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun restartIntent(context: Context): PendingIntent {
        val myIntent = Intent(context, BroadcastAlarmManger::class.java)
        myIntent.action = Constants.RESTART_SERVICE
        // Request code 444 and the same action give both alarms one shared PendingIntent. Recent
        // Android versions require an explicit mutability flag such as FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, 444, myIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun setAlarmToRestartService(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Repeats every RESTART_SERVICE_TIME minutes as a wake-up restart trigger; request code 444
        // with UPDATE_CURRENT replaces rather than stacks the alarm.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), RESTART_SERVICE_TIME * 60000L, restartIntent(context))
    }

    /**
     * Every exception is caught and printed, so a failed tick (a database or WindowManager error)
     * does not stop the loop; the next tick retries 500 ms later.
     */
    private suspend fun runForever() {
        try {
            //Get the name of the foreground application package
            // (first: the query suspends, and a code entered meanwhile must be seen below)
            val foregroundPackageName = getLauncherTopApp()
            // The overlay removed itself on the right code, so its app stays unlocked.
            if (mLockScreenView == null) unlock()
            // Trace: the user enters the code over "a.b" and the view sets mLockScreenView to
            // null. unlock() above then writes "a.b" here. It differs from mUnlockedPackage "", so
            // mUnlockedPackage becomes "a.b" and the timer starts.
            val unlockedPackage = sharePref.getValueString(Constants.LAST_PACKAGE_LOCKED)
            // Set here or by LockScreenActivity; the custom relock time counts from this change.
            if (unlockedPackage != mUnlockedPackage) {
                mUnlockedPackage = unlockedPackage
                mUnlockTime = System.currentTimeMillis()
            }
            // Example: unlocked at time T, the app relocks on the first tick after T + 60000 ms,
            // about 60.5 s at most. This check runs before the foreground test, so it fires even
            // while this app is in front or no app is found.
            if (Settings.getRelockType() == Constants.CUSTOM_TIME && System.currentTimeMillis() - mUnlockTime > CUSTOM_RELOCK_TIME) {
                relock()
            }

            //skip when no foreground app is found or it is this app
            if (TextUtils.isEmpty(foregroundPackageName) || foregroundPackageName == packageName) {
                // Returning here skips the after-exit relock and all overlay changes, so both stay
                // as they were while this app is in front.
                return
            }
            if (Settings.getRelockType() == Constants.AFTER_EXIT && foregroundPackageName != mUnlockedPackage) {
                // Example: with "a.b" unlocked, switching to "c.d" relocks "a.b"; returning to
                // "a.b" later shows the overlay again.
                relock()
            }
            // The user left the locked app without unlocking it.
            if (mLockScreenView != null && foregroundPackageName != mLockedPackage) {
                // Removed without unlock(), which would record nothing anyway since removal clears
                // mLockedPackage, so the app stays locked.
                removeLockScreenView()
            }

            val app: App? = appDao.getAppByPackageName(foregroundPackageName)
            // isAppLock is the master switch and defaults to true. The null check keeps a second
            // overlay from stacking on the first. A package missing from the database gives a null
            // app, so no overlay is shown for it.
            if (Settings.isAppLock && mLockScreenView == null && foregroundPackageName != mUnlockedPackage && app?.isLocked == true) {
                showLockScreenView(foregroundPackageName)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showLockScreenView(packageName: String) {
        // The package is stored and marked as locking before the view is constructed.
        sharePref.setValueString(Constants.CURRENT_PACKAGE, packageName)
        appDao.updateLockingApp(packageName, true)
        // Android O and later reject TYPE_PHONE for app overlays and require
        // TYPE_APPLICATION_OVERLAY. Either type needs the draw-over-other-apps permission, or
        // addView throws into runForever's catch.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        }
        // Neither FLAG_NOT_FOCUSABLE nor FLAG_NOT_TOUCHABLE is set, so the overlay takes both key
        // and touch input from the app beneath it.
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            type,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )
        val lockScreenView = LockScreenView(this, mWindowManager)
        // The fields are assigned only after addView succeeds. A failed add therefore leaves no
        // overlay recorded, and the next tick tries again.
        mWindowManager.addView(lockScreenView.view, layoutParams)
        mLockScreenView = lockScreenView
        mLockedPackage = packageName
    }

    private fun removeLockScreenView() {
        // Releases the CameraView inside the overlay, if it has one, before the view leaves the
        // window.
        mLockScreenView?.view?.findViewById<CameraView>(R.id.cameraView)?.destroy()
        mLockScreenView?.view?.let { mWindowManager.removeView(it) }
        mLockScreenView = null
        mLockedPackage = ""
    }

    /**
     * Keeps the app under the overlay unlocked.
     */
    private fun unlock() {
        // "" means no overlay has been shown since the last unlock or removal, so there is nothing
        // to record.
        if (mLockedPackage == "") return
        // This replaces any previously unlocked package; runForever picks up the change on its
        // next read.
        sharePref.setValueString(Constants.LAST_PACKAGE_LOCKED, mLockedPackage)
        appDao.updateLockingApp(mLockedPackage, false)
        mLockedPackage = ""
    }

    private fun relock() {
        // With nothing unlocked this does nothing, so the after-exit check that runs each tick
        // writes only once per unlock.
        if (mUnlockedPackage == "") return
        appDao.updateLockingApp(mUnlockedPackage, true)
        // Clearing the pref and the field together keeps them equal, so the next tick sees no
        // change and does not restart the timer.
        sharePref.setValueString(Constants.LAST_PACKAGE_LOCKED, "")
        mUnlockedPackage = ""
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelled first, so no tick can add the overlay back after it is removed.
        mScope.cancel()
        removeLockScreenView()
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // printed and ignored.
            unregisterReceiver(mStatusScreenReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // A one-shot alarm 1.5 s after the task is removed, on elapsed time, without waking the
        // device. It uses the same PendingIntent as the repeating alarm, so AlarmManager replaces
        // that schedule with this one.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1500, restartIntent(applicationContext))
    }

    private val mStatusScreenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Other relock types ignore screen-off.
            if (Settings.getRelockType() == Constants.AFTER_SCREEN_OFF) relock()
        }
    }

    private fun createNotification(context: Service, title: String, content: String) {
        try {
            // Below Android O nothing happens here and the service is not made foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID"
                val notificationIntent = Intent(context, SplashActivity::class.java)
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // Tapping the notification opens SplashActivity in a fresh task.
                val pendingIntent = PendingIntent.getActivity(context, 112, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                builder.setSmallIcon(R.mipmap.ic_launcher)
                builder.setContentTitle(title)
                    .setContentText(content)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent)
                // Runs on every start command. Creating a channel with an existing id does not add
                // a second channel.
                val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "App Lock background task ", NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.RED
                notificationChannel.setShowBadge(true)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(notificationChannel)
                // Id 145 is the service notification.
                context.startForeground(145, builder.build())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * In minutes: the repeating alarm interval is 60 × 60000 = 3,600,000 ms, one hour.
         */
        private const val RESTART_SERVICE_TIME = 60L
        /**
         * In milliseconds: one minute after the unlocked package was last seen to change.
         */
        private const val CUSTOM_RELOCK_TIME = 60000L
    }
}
