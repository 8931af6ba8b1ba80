/*
 * Receives Firebase Cloud Messaging pushes and turns any push that carries a notification payload
 * into a local notification that opens SplashActivity. onMessageReceived checks the payload and
 * passes it to generateNotification. generateNotification builds the PendingIntent, registers the
 * channel defined in MyFirebaseMessageServiceKt on Android O and later, and posts the
 * notification. Exceptions are caught and printed, so a malformed message does not crash the
 * service.
 */
package com.cyrivia.applock.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cyrivia.applock.R
import com.cyrivia.applock.screen.splash.SplashActivity

class MyFirebaseMessageService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("9999999999999", "receiver message notification")
        try {
            if (remoteMessage.notification != null) {
                // If the title or body is null, the !! throws a NullPointerException. The catch
                // below handles it, and no notification is shown.
                generateNotification(remoteMessage.notification!!.title!!, remoteMessage.notification!!.body!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun generateNotification(title: String, message: String) {
        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With request code 0 and FLAG_UPDATE_CURRENT, every push reuses one PendingIntent.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.ic_logo_app_lock)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.txt_protect_phone_privacy))
            .setAutoCancel(true)
            .setVibrate(longArrayOf(1000, 1000, 1000, 1000))
            .setOnlyAlertOnce(true) //so when data is updated don't make sound and alert again
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // The channel exists from Android O on; the notification is posted on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // The fixed id 0 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(0, builder.build())
    }
}
