package com.solmero.snapdragon.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.common.BatteryAppConstants.Notifications;
import com.solmero.snapdragon.app.notifications.TransientNotification;
import com.solmero.snapdragon.app.receivers.NotificationUpdateReceiver;

/**
 * Shows, clears or snoozes a transient notification, or plays a notification sound
 * (started by NotificationUpdateReceiver).
 */
public class NotificationUpdateService extends WakeLockIntentService {

  public NotificationUpdateService() {
    super("NotificationUpdateService");
  }

  @Override
  public void doWakefulWork(Intent intent, long startTime) {
    Bundle extras = intent.getExtras();
    if ("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_SOUND".equals(
        extras.getString(NotificationUpdateReceiver.NOTIFY_ACTION))) {
      TransientNotification.playNotificationSound(this, extras.getString(Notifications.INTENT_NOTIFICATION_EXTRA_SOUND_URI));
      return;
    }
    int id = extras.getInt(Notifications.INTENT_NOTIFICATION_EXTRA_ID);
    String mode = extras.getString(Notifications.INTENT_NOTIFICATION_EXTRA_DISPALY_MODE);
    if (Notifications.DisplayMode.CLEAR.name().equals(mode)) {
      TransientNotification.cancelNotification(this, id);
    } else if (Notifications.DisplayMode.SNOOZE.name().equals(mode)) {
      // show it again once the snooze has passed
      TransientNotification.cancelNotification(this, id);
      Intent show = new Intent("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE");
      show.putExtras(extras);
      show.putExtra(Notifications.INTENT_NOTIFICATION_EXTRA_DISPALY_MODE, Notifications.DisplayMode.SHOW.name());
      show.putExtra(Notifications.INTENT_NOTIFICATION_EXTRA_FROM_ALARM, true);
      ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
          System.currentTimeMillis() + extras.getLong(Notifications.NOTIFICATION_SNOOZE_DURATION),
          PendingIntent.getBroadcast(this, id, show, PendingIntent.FLAG_UPDATE_CURRENT));
    } else {
      TransientNotification.displayNotification(this, id, extras);
    }
  }
}
