/*
 * Constant strings for the messaging service: the notification channel id, the channel name and a
 * package name.
 */
@file:JvmName("MyFirebaseMessageServiceKt")

package com.cyrivia.applock.notification

const val channelId = "notification_channel"

const val channelName = "com.cyrivia.bloodpressure"

const val pkg = "com.cyrivia.bloodpressure"
