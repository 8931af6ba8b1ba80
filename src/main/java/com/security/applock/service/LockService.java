package com.security.applock.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.security.applock.R;
import com.security.applock.database.LockManager;
import com.security.applock.database.SharePref;
import com.security.applock.screen.lockscreen.LockScreenActivity;
import com.security.applock.screen.splash.SplashActivity;
import com.security.applock.service.receiver.BroadcastAlarmManger;
import com.security.applock.service.receiver.LockRestarterBroadcastReceiver;
import com.security.applock.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Define a service intercepting the foreground application package name and processing
 */
public class LockService extends Service {

    private ActivityManager activityManager;
    private LockManager mLockInfoManager;
    private com.security.applock.database.SharePref sharePref;

    public String savePkgName;// Save the package name of the last entry lock

    public boolean threadIsTerminate = false;
    private Timer timer;
    private TimerTask updateTask = new TimerTask() {

        @Override
        public void run() {
            runForever();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("111111111", "onCreate");
        mLockInfoManager = new LockManager(this);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        sharePref = new SharePref(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        }

        setAlarmToRestartService(LockService.this);

        /*Record service running valid*/
        threadIsTerminate = true;
        timer = new Timer("AppCheckServices");
        // First check after 500 ms, then every 500 ms on the timer thread, not the main thread.
        timer.schedule(updateTask, 500L, 500L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            Log.d("111111111", "onStartCommand");
        return START_STICKY;
    }




    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void setAlarmToRestartService(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, BroadcastAlarmManger.class);
        myIntent.setAction("RESTART_SERVICE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 444, myIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Repeats every RESTART_SERVICE_TIME minutes (60000 ms each) as a wake-up restart trigger;
        // request code 444 with UPDATE_CURRENT replaces rather than stacks the alarm.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), SplashActivity.RESTART_SERVICE_TIME * 60000L, pendingIntent);
    }

    private void runForever() {
        try {
            //Get the name of the foreground application package
            String locationPackageName = getLauncherTopApp(this, activityManager);
            //skip when no foreground app is found or it is this app
            if (TextUtils.isEmpty(locationPackageName) || isMyApp(locationPackageName)) {
                return;
            }
            savePkgName = sharePref.getValueString("LAST_PACKAGE_LOCKED");
            // When the user leaves a previously locked app for the home screen, that app is marked
            // locked again so the next launch asks for the code.
            if (!TextUtils.isEmpty(savePkgName) && !TextUtils.isEmpty(locationPackageName) && !savePkgName.equals(locationPackageName)) {
                // A package counts as home if it resolves CATEGORY_HOME or its name contains
                // "launcher".
                if (getHomes().contains(locationPackageName) || locationPackageName.contains("launcher")) {
                    boolean isLocking = mLockInfoManager.isLocking(savePkgName);
                    Log.d("2222223333", "isLocking " + isLocking);
                    if (!isLocking) {
                        mLockInfoManager.lockApp(savePkgName);
                    }
                }
            }

            // Runs every 500 ms while the app stays in front, so showSecurityScreen fires on every
            // tick until the app is unlocked or leaves the foreground.
            if (mLockInfoManager.isLockedPackageName(locationPackageName)) {
                Log.d("22222222222", "showSecurityScreen");
                showSecurityScreen(locationPackageName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private List<String> getHomes() {
        List<String> names = new ArrayList<>();
        PackageManager packageManager = this.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolveInfo) {
            names.add(info.activityInfo.packageName);
        }
        return names;
    }

    private boolean isMyApp(String packageName) {
        return packageName.equals(this.getPackageName());
    }

    UsageStatsManager sUsageStatsManager;

    /**
     * @return package name of the app that last moved to the foreground, or an empty string
     */
    public String getLauncherTopApp(Context context, ActivityManager activityManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningTaskInfo> appTasks = activityManager
                    .getRunningTasks(1);
            if (null != appTasks && !appTasks.isEmpty()) {
                return appTasks.get(0).topActivity.getPackageName();
            }
        } else {
            long endTime = System.currentTimeMillis();
            // A 10 s window: an app brought to the front more than 10 s ago with no newer event
            // yields "", so the tick is skipped.
            long beginTime = endTime - 10 * 1000;
            String result = "";
            UsageEvents.Event event = new UsageEvents.Event();
            UsageEvents usageEvents = sUsageStatsManager.queryEvents(beginTime, endTime);
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                // The last MOVE_TO_FOREGROUND in the window wins, as events arrive in time order.
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    result = event.getPackageName();
                }
            }
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }
        return "";
    }

    private void showSecurityScreen(final String packageName) {
        sharePref.setValueString("CURRENT_PACKAGE", packageName);
        Intent intent = new Intent(this, LockScreenActivity.class);
        // The shared flag and IS_NOT_MY_APP tell the lock screen it guards another app rather than
        // this one.
        Constants.IS_LOCKING_OTHER_APP = true;
        intent.putExtra("IS_NOT_MY_APP", true);
        intent.putExtra("PACKAGE_NAME", packageName);
        // A service has no task of its own, so starting an activity requires NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public static void cancelNotification(Service context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(145);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer thread is stopped before the restart broadcast below so the new instance does
        // not run alongside it.
        timer.cancel();
        timer = null;

        /*Record service running valid*/
        threadIsTerminate = false;

        try {
            if (mStatusScreenReceiver != null)
                unregisterReceiver(mStatusScreenReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cancelNotification(LockService.this);
        }

        // The restart broadcast keeps locking active after the service is destroyed.
        Intent broadcastIntent = new Intent(LockService.this, LockRestarterBroadcastReceiver.class);
        broadcastIntent.putExtra("TYPE", "LOCK_SERVICE");
        this.sendBroadcast(broadcastIntent);

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        /*Record service running valid*/
        threadIsTerminate = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cancelNotification(LockService.this);
        }

        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1495, restartServiceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Swiping the app out of recents schedules a restart of this service 1.5 s later on the
        // elapsed clock.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1500, restartServicePendingIntent);

    }

    /**
     * Whether the service notification (id 145) is currently shown.
     */
    private boolean isExistNotification(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] barNotifications =
                    notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : barNotifications) {
                if (notification.getId() == 145)
                    return true;
            }
        }

        return false;
    }

    private BroadcastReceiver mStatusScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action would throw in the string switch.
            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    Log.d("1222222", "ACTION_SCREEN_OFF");
                    break;
                case Intent.ACTION_SCREEN_ON:
                    Log.d("1222222", "ACTION_SCREEN_ON");
                    break;
            }

        }
    };

    private void createNotification(Service context, String title, String content) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
                NotificationCompat.Builder builder;
                NotificationManager mNotificationManager;
                Intent notificationIntent = new Intent(context, SplashActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 112, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setContentTitle(title)
                        .setContentText(content)
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(false)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentIntent(pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "App Lock background task ", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(notificationChannel);
                Notification notification = builder.build();
                // Id 145 matches cancelNotification and isExistNotification.
                context.startForeground(145, notification);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
