package com.solmero.consia.battery.app.handlers.chargereminder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Every database access here pairs getDb with release in a finally block, so the handle is given
 * back on both success and failure.
 */
public class CRUtils {

    /**
     * Reset all stats for the regular and extra CR to known values.
     *
     */
    public static void resetStats() {
        // -1 is written as both notification times. The regular reset also clears the regular
        // charge due and charge start values. Show counts are not touched.
        updateRegularStats(-1);
        updateExtraStats(-1);
    }

    /**
     * Set up the regular CR stats: stores the notification time and clears
     * the charge due and charge start time values.
     *
     * @param notificationTime
     */
    public static void updateRegularStats(long notificationTime) {
        // Errors are logged and swallowed, so callers get no sign that the stats were not written.
        try {
            BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
            Collection<KeyValueEntity> pairs = new ArrayList<KeyValueEntity>();
            pairs.add(new KeyValueEntity("CR_REGULAR_NOTIFICATION_TIME", notificationTime));
            // Null clears these keys. A charge due or charge start recorded before this
            // notification is then not carried forward.
            pairs.add(new KeyValueEntity("CR_REGULAR_CHARGE_DUE", null));
            pairs.add(new KeyValueEntity("CR_REGULAR_CHARGE_START_TIME", null));

            db.getKeyValueDao().batchUpdate(pairs);
        } catch (Exception ex) {
            LoggerFactory.getLogger().e("CRUtils.updateRegularStats() error.", ex);
        } finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }
    }

    /**
     * Set up the extra CR stats: stores the notification time.
     *
     * @param notificationTime
     */
    public static void updateExtraStats(long notificationTime) {
        try {
            BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
            Collection<KeyValueEntity> pairs = new ArrayList<KeyValueEntity>();
            pairs.add(new KeyValueEntity("CR_EXTRA_NOTIFICATION_TIME", notificationTime));

            db.getKeyValueDao().batchUpdate(pairs);
        } catch (Exception ex) {
            LoggerFactory.getLogger().e("CRUtils.updateExtraStats() error.", ex);
        } finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }
    }

    /**
     * Send Charge Reminder Notification
     *
     * @param context The context
     * @param notificationId The notification Id for the reminder notification
     * @return true if notification sent successfully, false otherwise
     */
    public static boolean sendCRNotification(Context context, int notificationId) {
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try {
            // -1 means the ID was not replaced. getNotificationExtras adds the original ID only
            // when it is zero or more.
            int originalId = -1;
            {
                // See if users need to see the intro for Charge Reminder.
                int showCount = db.getPropertyDao().getIntValue("CR_REGULAR_SHOW_COUNT");
                // A count of zero or less means the intro has not been shown. The intro ID 4449 is
                // displayed instead, and the requested ID goes into the extras. For example, a
                // request for 4450 with a count of 0 displays 4449 with NOTIFICATION_ORIGINAL_ID
                // 4450. Showing 4449 raises CR_REGULAR_SHOW_COUNT, so later sends keep their own
                // ID.
                if (showCount <= 0) {
                    LoggerFactory.getLogger().i("CRUtils.sendCRNotification: CR intro needs to be shown first");
                    originalId = notificationId;
                    notificationId = 4449;
                }
            }

            // Extras are built with the possibly replaced ID, so the displayed notification and
            // the stats below agree on it.
            Bundle bundle = getNotificationExtras(notificationId, originalId, db);

            // Send out notification
            BeNotificationManager.displayNotification(context, notificationId, bundle);
            // Update stats
            updateStatsForDataUpload(db, notificationId);

            // Stats are updated only after display returns. If display throws, no count is raised
            // and false is returned.
            return true;
        } catch (Exception ex) {
            LoggerFactory.getLogger().e("CRUtils.sendCRNotification for notificationId:%s",
                                        ex, notificationId);
            return false;
        } finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }
    }

    /**
     * Create notification display mode's extras (e.g. attachments from the Intent
     * to be used as extras in the notification Activity.
     *
     * @param notificationId
     * @param originalId If not negative, stored in the extras as the original Id
     * @param db Database reference
     * @return the extras bundle
     * @throws PersistenceException
     */
    private static Bundle getNotificationExtras(int notificationId, int originalId, BatteryAppDatabase db)
                                                throws PersistenceException {
        // Regular and extra reminders both read their tone from CR_EXTRA_TONE.
        String oldTone = db.getPropertyDao().getStringValue("CR_EXTRA_TONE");
        boolean vibrate = db.getPropertyDao().getBooleanValue("CR_NOTIFICATION_VIBRATE_ENABLED");

        Bundle bundle = new Bundle();
        // Settings for the notification, e.g. vibrate/alert tone, etc.
        bundle.putString("NOTIFICATION_RINGTONE", oldTone);
        bundle.putBoolean("NOTIFICATION_VIBRATE_ENABLED", vibrate);

        if (originalId >= 0) {
            bundle.putInt("NOTIFICATION_ORIGINAL_ID", originalId);
        }

        LoggerFactory.getLogger().d("CRUtils.sendCRNotification: notificationId:%s, tone:%s", notificationId, oldTone);
        return bundle;
    }

    /**
     * Create an intent for use by snooze buttons.
     *
     * @param context The context
     * @param notificationId Notification ID of CR to be snoozed
     * @return the snooze intent, or null on error
     */
    public static Intent getCRSnoozeIntent(Context context, int notificationId) {
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try {
            Intent intent = new Intent("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE");

            String oldTone = db.getPropertyDao().getStringValue("CR_EXTRA_TONE");
            boolean vibrate = db.getPropertyDao().getBooleanValue("CR_NOTIFICATION_VIBRATE_ENABLED");
            // The snooze duration is copied into the intent so whoever handles it does not have to
            // read the property again.
            long snooze = db.getPropertyDao().getLongValue("CR_SNOOZE_DURATION");
            Bundle bundle = new Bundle();
            // Settings for the notification, e.g. vibrate/alert tone, etc.
            bundle.putString("NOTIFICATION_RINGTONE", oldTone);
            bundle.putLong("NOTIFICATION_SNOOZE_DURATION", snooze);
            bundle.putInt("INTENT_NOTIFICATION_EXTRA_ID", notificationId);
            bundle.putString("INTENT_NOTIFICATION_EXTRA_DISPALY_MODE",
                             BatteryAppConstants.Notifications.DisplayMode.SNOOZE.name());
            bundle.putBoolean("NOTIFICATION_VIBRATE_ENABLED", vibrate);
            intent.putExtras(bundle);

            LoggerFactory.getLogger().d("CRUtils.getCRSnoozeIntent: notificationId:%s, tone:%s, snooze:%s",
                                        notificationId, oldTone, snooze);
            return intent;
        } catch (Exception ex) {
            LoggerFactory.getLogger().e("CRUtils.getCRSnoozeIntent for notificationId:%s",
                                        ex, notificationId);
            // Callers must handle null, since any failure while reading properties yields no
            // intent.
            return null;
        } finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }
    }

    /**
     * Updates the CR stats for data upload.
     *
     * @param db
     * @param notificationId
     * @throws Exception
     */
    private static void updateStatsForDataUpload(BatteryAppDatabase db, int notificationId) throws Exception {

        // Property name to save
        String propName = "";
        // IDs 4449 and 4450 both count toward the regular show count, and 4451 counts toward the
        // extra one.
        if (notificationId == 4449) {

            // Counts toward the regular charge reminder show count
            propName = "CR_REGULAR_SHOW_COUNT";
        } else if (notificationId == 4450) {

            // Counts toward the regular charge reminder show count
            propName = "CR_REGULAR_SHOW_COUNT";
        } else if (notificationId == 4451) {

            // Counts toward the extra charge reminder show count
            propName = "CR_EXTRA_SHOW_COUNT";
        }

        long showCount = db.getPropertyDao().getLongValue(propName);
        // A negative stored count restarts at 1. For example, 0 becomes 1, 3 becomes 4, and -1
        // becomes 1.
        if (showCount >= 0) {
            showCount++;
        } else {
            // Negative stored count: start counting at 1
            showCount = 1;
        }

        // The count is stored as a string user value, which the int and long getters above read
        // back.
        db.getPropertyDao().setUserValue(propName, String.valueOf(showCount));
    }
}
