/*
 * Channel id and name shared by the notification service.
 */
package com.security.applock.notification

const val channelId: String = "notification_channel"

const val channelName: String = "com.example.bloodpressure"

const val pkg = "com.example.bloodpressure"
