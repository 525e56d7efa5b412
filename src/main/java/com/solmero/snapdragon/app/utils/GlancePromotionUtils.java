/*
 * Decides whether to promote the Glance app and, if so, schedules a promotion notification
 * broadcast one day later. promoteGlanceIfEligible checks, in order: screen size and API level,
 * whether the Glance package is installed, a stored shown flag, and a 25% random draw; the alarm
 * is set only if all four pass. The flag is written only by setGlancePromotionAsShown, which the
 * scheduling path does not call.
 */
package com.solmero.snapdragon.app.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Random;

public class GlancePromotionUtils {
    private static final Logger logger = LoggerFactory.getLogger();

    public static boolean isGlanceCandidate(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Size values rise from small through xlarge, so the comparison below admits every size
        // from normal up; undefined size is 0 and fails.
        int screenSizeConfig = context.getResources().getConfiguration().screenLayout;
        // Normal, large and xlarge screens qualify
        boolean isNormalOrLargerScreen =
                (screenSizeConfig & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_NORMAL;

        // API level 18 or higher is also required.
        return (sdkInt >= 18 && isNormalOrLargerScreen);
    }

    public static boolean isGlancePromotionShown() {
        BatteryAppDatabase db = null;
        boolean notificationShown = false;

        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            // If the read fails, the result stays false and the promotion counts as not shown.
            notificationShown = db.getKeyValueDao().getBooleanValue("PROMOTE_GLANCE_NOTIFICATION_SHOWN");
        } catch (PersistenceException e) {
            logger.e("GlancePromotionUtils.isGlancePromotionShown: ERROR", e);
        } finally {
            if (db != null) {
                db.release();
            }
        }

        return notificationShown;

    }

    public static void setGlancePromotionAsShown() {
        BatteryAppDatabase db = null;

        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            // Stored as the string "true" and read back through getBooleanValue.
            db.getKeyValueDao().setValue("PROMOTE_GLANCE_NOTIFICATION_SHOWN", String.valueOf(true));
        } catch (PersistenceException e) {
            logger.e("GlancePromotionUtils.setGlancePromotionAsShown: ERROR", e);
        } finally {
            if (db != null) {
                db.release();
            }
        }

    }

    public static boolean isGlanceInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean glanceInstalled = false;
        try {
            // Only whether the lookup succeeds matters; NameNotFoundException means the package is
            // absent.
            pm.getPackageInfo("com.solmero.snapdragon.glance", PackageManager.GET_ACTIVITIES);
            glanceInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            // package not found, so return false
        }
        return glanceInstalled;
    }

    private static boolean isGlanceRandomCandidate() {
        // nextFloat is uniform in [0, 1), so this is true on about one call in four, drawn afresh
        // each time.
        return (new Random().nextFloat() < 0.25f);
    }

    /**
     * The db argument is only forwarded to scheduling, while the shown-flag check opens its own
     * database. A true result means the alarm was set, not that the notification appeared.
     */
    public static boolean promoteGlanceIfEligible(BatteryAppDatabase db, Context context) throws Exception {
        boolean glanceNotified = false;

        if (isGlanceCandidate(context)) {
            // eligibility: 1) device and Android version, 2) Glance not installed, 3) haven't shown notification
            if (!isGlanceInstalled(context)) {
                if (!isGlancePromotionShown()) {
                    if (isGlanceRandomCandidate()) {
                        schedulePromoteGlanceNotification(db, context);
                        glanceNotified = true;
                    } else {
                        logger.d("GlancePromotionUtils.promoteGlanceIfEligible: not scheduling promote Glance notification - random selection returned false");
                    }
                } else {
                    logger.d("GlancePromotionUtils.promoteGlanceIfEligible: not scheduling promote Glance notification - notification already shown");
                }
            } else {
                logger.d("GlancePromotionUtils.promoteGlanceIfEligible: not scheduling promote Glance notification - Glance already installed");
            }
        } else {
            logger.d("GlancePromotionUtils.promoteGlanceIfEligible: not scheduling promote Glance notification - device is not eligible");
        }
        return glanceNotified;
    }

    private static void schedulePromoteGlanceNotification(BatteryAppDatabase db, Context context) throws Exception {
        Intent glanceNotificationIntent = new Intent("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE");
        // id of the promote Glance notification
        glanceNotificationIntent.putExtra("INTENT_NOTIFICATION_EXTRA_ID", 4453);
        // The display mode is passed as the enum constant's name string, SHOW.
        glanceNotificationIntent.putExtra("INTENT_NOTIFICATION_EXTRA_DISPALY_MODE",
                BatteryAppConstants.Notifications.DisplayMode.SHOW.name());

        // Request code 0 with no flags returns any matching existing PendingIntent, which keeps
        // its original extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, glanceNotificationIntent, 0);

        // 24 × 60 × 60 × 1000 = 86,400,000 ms in one day.
        int msInADay = 86400000;

        long nextNotificationTime = System.currentTimeMillis() + msInADay;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Scheduler scheduler = new Scheduler(alarmManager);

        // The alarm time is absolute wall-clock milliseconds, one day from now.
        scheduler.scheduleAlarmForTime(0, nextNotificationTime, pendingIntent);
    }
}
