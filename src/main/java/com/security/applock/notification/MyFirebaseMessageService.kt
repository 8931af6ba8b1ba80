/*
 * Turns each incoming push message that has a notification payload into a local notification that
 * opens the splash screen. onMessageReceived checks the payload and hands off to
 * generateNotification, which builds, registers the channel and posts. The text shown comes from
 * the app_name and txt_protect_phone_privacy string resources.
 */
package com.security.applock.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.security.applock.R
import com.security.applock.screen.splash.SplashActivity

class MyFirebaseMessageService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        Log.d("9999999999999", "receiver message notification")
        try {
            if (message.notification != null) {
                // A null title or body throws at the !!. The catch below absorbs it, so such a
                // message posts nothing.
                val title = message.notification!!.title!!
                val body = message.notification!!.body!!
                generateNotification(title, body)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun generateNotification(title: String, message: String) {
        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        // FLAG_IMMUTABLE satisfies the explicit mutability required from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The vibration pattern alternates 1000 ms waits and 1000 ms vibrations. setOnlyAlertOnce
        // keeps reposts under the same id from alerting again.
        val builder =
            NotificationCompat.Builder(applicationContext, channelId)
                .setSmallIcon(R.drawable.ic_logo_app_lock)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.txt_protect_phone_privacy))
                .setAutoCancel(true)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000))
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on API 26 and above; the notification is posted on every
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // The fixed id 0 means each new notification replaces the previous one.
        notificationManager.notify(0, builder.build())
    }
}
