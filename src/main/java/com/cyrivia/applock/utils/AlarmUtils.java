/*
 * Schedules a wake-up broadcast to the alarm receiver every half hour, with the first one due at
 * once.
 */
package com.cyrivia.applock.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyrivia.applock.receiver.BroadcastAlarmManger;

public class AlarmUtils {
    public static void create(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, BroadcastAlarmManger.class);
        notificationIntent.setAction("PUSH_NOTIFICATION_PER_HAFL_HOUR");
        // The action and request code 555 identify this PendingIntent, so repeated calls reuse it.
        // AlarmManager replaces any alarm set with an equal PendingIntent, so the repeating
        // schedule below is the one that stays registered.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 555, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), broadcast);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_HOUR, broadcast);
    }
}
