package com.solmero.snapdragon.app.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.data.property.PropertyConstants;
import com.solmero.snapdragon.app.receivers.PreloadSBGReceiver;

/**
 * The preload experience of a device that ships with the app: its steps and its reminder alarm.
 */
public class PreLoadUtil {

    private static final Logger logger = LoggerFactory.getLogger();

    private PreLoadUtil() {
    }

    public static boolean isMainAppPreloaded(BatteryAppDatabase db) {
        try {
            return db.getPropertyDao().getBooleanValue(PropertyConstants.SDA_PRELOADED_DO_EXPERIENCE);
        } catch (Exception e) {
            logger.e("PreloadedSBGActivity.isPreloaded: Error  - " + e.getMessage(), e);
        }
        return false;
    }

    public static void setNextPreLoadStep(BatteryAppDatabase db, int step) {
        try {
            db.getPropertyDao().setUserValue(PropertyConstants.SDA_PRELOADED_EXPERIENCE_STEP,
                    String.valueOf(step));
        } catch (PersistenceException e) {
            logger.e("PreloadedSBGActivity.setPreloadStep: Error  - " + e.getMessage(), e);
        }
    }

    public static void setPreLoadExperienceDone(BatteryAppDatabase db) {
        setNextPreLoadStep(db, PRELOAD_STEP_END);
    }

    public static boolean isPreLoadExperienceDone(BatteryAppDatabase db) {
        try {
            return db.getPropertyDao().getIntValue(PropertyConstants.SDA_PRELOADED_EXPERIENCE_STEP) == PRELOAD_STEP_END;
        } catch (Exception e) {
            logger.e("PreloadedSBGActivity.getPreloadedStep: Error  - " + e.getMessage(), e);
        }
        return false;
    }

    private static final int PRELOAD_STEP_ONGOING = 1;
    private static final int PRELOAD_STEP_END = 3;

    public static void scheduleReminder(Context context, BatteryAppDatabase db) {
        try {
            long delay = db.getPropertyDao().getLongValue(PropertyConstants.SDA_PRELOADED_REMIND_AFTER_TIME);
            if (delay < 0) {
                delay = PropertyConstants.DEFAULT_PRELOADED_REMIND_AFTER_TIME;
            }
            long alarmTime = System.currentTimeMillis() + delay;

            db.getPropertyDao().setUserValue(PropertyConstants.SDA_PRELOADED_REMIND_DUE_TIME, String.valueOf(alarmTime));
            Intent alarmIntent = new Intent(context, PreloadSBGReceiver.class);
            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingAlarmIntent);
        } catch (Exception e) {
            logger.e("PreloadedSBGActivity.createPreloadAlarm: Error  - " + e.getMessage(), e);
        }

        setNextPreLoadStep(db, PRELOAD_STEP_ONGOING);
    }

    public static void cancelReminder(Context context, BatteryAppDatabase db) {
        try {
            db.getPropertyDao().setUserValue(PropertyConstants.SDA_PRELOADED_REMIND_DUE_TIME, "0");
        } catch (PersistenceException e) {
            logger.e("PreloadedSBGActivity.exitPreload: Error  - " + e.getMessage(), e);
        }

        Intent alarmIntent = new Intent(context, PreloadSBGReceiver.class);
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingAlarmIntent);
        setNextPreLoadStep(db, PRELOAD_STEP_END);
    }

    public static void rescheduleReminder(Context context, BatteryAppDatabase db) {
        try {
            PropertyEntity alarmDateEntity = db.getPropertyDao().findById(PropertyConstants.SDA_PRELOADED_REMIND_DUE_TIME);
            long alarmTime = alarmDateEntity != null ? Long.parseLong(alarmDateEntity.getValue()) : 0;

            if (alarmTime != 0) {
                Intent alarmIntent = new Intent(context, PreloadSBGReceiver.class);
                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingAlarmIntent);
                logger.d("PreloadedSBGActivity.restartPreloadAlarm : alarm restarted - " + alarmTime);
            }
        } catch (Exception e) {
            logger.e("PreloadedSBGActivity.restartPreloadAlarm : Unable to restart preload alarm - ", e);
        }
    }
}
