/*
 * Runs as a foreground service that keeps the LockManager's stored app list in line with the
 * device's launcher activities. On the first start (INIT_DB unset) it stores every launcher entry
 * and sets the flag. On later starts it adds launcher packages missing from the store and deletes
 * stored apps that are no longer launchable, leaving out this app's own package. onCreate must
 * enter the foreground before onStartCommand does this work. Any exception during a sync is
 * printed and swallowed, and the service still returns START_STICKY.
 */
package com.security.applock.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.security.applock.R;
import com.security.applock.database.LockManager;
import com.security.applock.database.SharePref;
import com.security.applock.database.model.App;
import com.security.applock.screen.splash.SplashActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoadAppListService extends Service {

    private LockManager mLockInfoManager;
    private PackageManager mPackageManager;
    private com.security.applock.database.SharePref sharePref;

    @Override
    public void onCreate() {
        super.onCreate();
        mPackageManager = getPackageManager();
        mLockInfoManager = new LockManager(this);
        sharePref = new SharePref(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotification(LoadAppListService.this, getString(R.string.app_name), getString(R.string.txt_protect_your_application));
        } else {
            // Before Android O no channel is needed, so a bare Notification with id 1 is used; the
            // O+ path uses id 145.
            startForeground(1, new Notification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // A null intent is what the system delivers when it restarts a sticky service; here it
        // does no sync and asks not to be restarted again.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        try {
            boolean isDbInitialized = sharePref.getValueBoolean("INIT_DB");
            List<App> apps = null;

            Intent launcher = new Intent(Intent.ACTION_MAIN, null);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // One ResolveInfo is returned per launcher activity, so a package with several
            // launcher activities appears more than once; the HashMaps below collapse these by
            // package name.
            List<ResolveInfo> resolveInfoList = mPackageManager.queryIntentActivities(launcher, 0);

            if (isDbInitialized) {
                List<ResolveInfo> resultResolveInfo = new ArrayList<>();

                if (mLockInfoManager != null)
                    apps = mLockInfoManager.getAllApps();

                for (ResolveInfo resolveInfo : resolveInfoList) {
                    // Filtering out this app's own package means a stored entry for it would land
                    // in removedApps below and be deleted.
                    if (!resolveInfo.activityInfo.packageName.equals(this.getPackageName()))
                        resultResolveInfo.add(resolveInfo);
                }

                if (apps != null) {
                    // apps installed since the last sync are added here and apps removed since
                    // then are deleted below; counts alone can match when both happened
                    if (!resultResolveInfo.isEmpty()) {
                        List<ResolveInfo> newResolveInfo = new ArrayList<>();
                        // Indexes stored apps by package for constant-time lookups. Example:
                        // stored {a, b} and launchers {b, c} give newResolveInfo {c} here and
                        // removedApps {a} below.
                        HashMap<String, App> hashMapApp = new HashMap<>();
                        for (App item : apps) {
                            hashMapApp.put(item.getPackageName(), item);
                        }

                        for (ResolveInfo item : resultResolveInfo) {
                            if (!hashMapApp.containsKey(item.activityInfo.packageName)) {
                                newResolveInfo.add(item);
                            }
                        }
                        try {
                            if (newResolveInfo.size() != 0)
                                mLockInfoManager.setDefaultListLockedApp(newResolveInfo);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // This check does not depend on the launcher list. If the launcher query
                    // returned nothing, every stored app ends up in removedApps and is deleted.
                    if (!apps.isEmpty()) {

                        List<App> removedApps = new ArrayList<>();
                        HashMap<String, ResolveInfo> hashMapPackage = new HashMap<>();
                        for (ResolveInfo item : resultResolveInfo) {
                            hashMapPackage.put(item.activityInfo.packageName, item);
                        }

                        for (App item : apps) {
                            if (!hashMapPackage.containsKey(item.getPackageName())) {
                                removedApps.add(item);
                            }
                        }

                        if (removedApps.size() != 0)
                            mLockInfoManager.deleteAllApp(removedApps);

                    }
                }
            } else {
                // The flag is written before the insert. If the insert throws, the next start
                // takes the sync branch, which adds any package not yet in the store.
                sharePref.setValueBoolean("INIT_DB", true);
                try {

                    if (mLockInfoManager != null)
                        mLockInfoManager.setDefaultListLockedApp(resolveInfoList);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }


        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void createNotification(Service context, String title, String content) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
                NotificationCompat.Builder builder;
                NotificationManager mNotificationManager;
                Intent notificationIntent = new Intent(context, SplashActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12+. UPDATE_CURRENT
                // with fixed request code 112 reuses one PendingIntent across calls.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 112, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                builder.setSmallIcon(com.security.applock.R.mipmap.ic_launcher);
                builder.setContentTitle(title)
                        .setContentText(content)
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(false)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentIntent(pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12+ this shows the foreground notification at once instead of
                    // allowing the system's display delay.
                    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }
                // Creating a channel whose id already exists does not change its importance, so
                // later edits to these settings will not reach devices that already have the
                // channel.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "App Lock background task ", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(notificationChannel);
                Notification notification = builder.build();
                context.startForeground(145, notification);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the manager is why the null checks in onStartCommand exist; with a null manager
        // those calls are skipped.
        mLockInfoManager = null;
    }
}
