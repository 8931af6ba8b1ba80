/*
 * Handles two broadcast actions defined in Constants. One posts a notification built from two
 * string resources, and the other asks MyApplication to start its service again. onReceive
 * dispatches on the intent action and ignores any other action. createNotification builds a
 * PendingIntent to HomeActivity, registers a high-importance channel and posts the notification
 * under a fixed id. Exceptions raised while building or posting are caught and printed.
 */
package com.cyrivia.applock.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.cyrivia.applock.R
import com.cyrivia.applock.ads.MyApplication
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.utils.Constants

class BroadcastAlarmManger : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Both parameters are nullable in this override. A missing context, intent or action ends
        // the call with no effect.
        if (context == null || intent == null || intent.action == null) return

        when (intent.action!!) {
            Constants.PUSH_NOTIFICATION_PER_HAFL_HOUR -> {
                val title = context.getString(R.string.txt_protect_your_new_app)
                val content = context.getString(R.string.txt_new_app_instralled)

                createNotification(context, title, content)
            }

            Constants.RESTART_SERVICE -> {
                Log.d("2223333", "RESTART_SERVICE")
                MyApplication.startMyService(context)
            }
        }
    }

    private fun createNotification(context: Context, title: String, content: String) {
        try {
            val intentNoti = Intent(context, HomeActivity::class.java)
            intentNoti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // With request code 112 and FLAG_UPDATE_CURRENT, every broadcast reuses and refreshes
            // one PendingIntent to HomeActivity.
            val pendingIntent = PendingIntent.getActivity(context, 112, intentNoti, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Below Android O nothing is posted. The N check passes on N and N_MR1, but all the
            // building and posting sits inside the O check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                var NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID"

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel whose id already exists does not add a second channel, so
                    // this can run on every broadcast.
                    val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "App lock background task ", NotificationManager.IMPORTANCE_HIGH)
                    notificationManager.createNotificationChannel(notificationChannel)

                    val notificationBuilder = Notification.Builder(context)

                    notificationBuilder
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_noti))
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(title)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(content)
                        .setAutoCancel(false)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentIntent(pendingIntent)

                    val notificationManagerCompat = NotificationManagerCompat.from(context)

                    // Notification.FOREGROUND_SERVICE_IMMEDIATE exists only from Android 12, so it
                    // needs this extra version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        notificationBuilder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    }

                    // With the fixed id 666, a later broadcast replaces this notification instead
                    // of adding another.
                    notificationManagerCompat.notify(666, notificationBuilder.build())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
