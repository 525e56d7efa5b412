/*
 * Re-initialises the app when the internal reboot broadcast arrives. If APP_ON and VALID_CHIPSET
 * are both true, it resets stats, but only when the triggering action was a completed boot. It
 * then reschedules the core alarms and posts INVALIDATE_CACHES on the injected event bus. The
 * original action is read from the INITIAL_ACTION extra. Other triggers skip the stats reset but
 * still reschedule and invalidate. Failures are logged, and the database is released in every
 * case.
 */
package com.solmero.consia.client.receivers;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.client.utils.StaticUtil;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.constants.KeyValueConstants;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.scheduler.Scheduler;

import roboguice.receiver.RoboBroadcastReceiver;

public class InternalRebootReceiver extends RoboBroadcastReceiver implements KeyValueConstants {

    protected static final Logger logger = LoggerFactory.getLogger();

    /**
     * Filled by the RoboGuice base receiver before handleReceive is called.
     */
    @Inject
    public EventBus eventBus;

    @Override
    public void handleReceive(final Context context, final Intent intent) {
        logger.d("Consia InternalRebootReceiver: started. intent.getAction()=" + intent.getAction());

        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        try {
            // Both flags must be true; if either is false, nothing is reset, rescheduled or
            // invalidated, and only the finish is logged.
            if (db.getPropertyDao().getBooleanValue("APP_ON") && db.getKeyValueDao().getBooleanValue("VALID_CHIPSET")) {

                // A missing INITIAL_ACTION extra gives null, and equals then returns false, so
                // stats are left alone.
                if (android.content.Intent.ACTION_BOOT_COMPLETED.equals(getInitialAction(intent))) {
                    StaticUtil.resetStats(db.getKeyValueDao());
                }

                rescheduleServices(context);

                // invalidate all caches at reboot.
                logger.d("Consia InternalRebootReceiver: About to invalidate all caches");
                // Posted after rescheduling, so cache subscribers react once the core services are
                // back on their alarms.
                eventBus.post(AppEnums.ContextChange.INVALIDATE_CACHES);
            }
            logger.d("Consia InternalRebootReceiver: finished");

        } catch (Exception e) {
            logger.e("Consia InternalRebootReceiver: Error: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                // Runs after both success and failure, so the database handle from getDb is always
                // handed back.
                db.release();
            }
        }

    }

    /**
     * schedule the consia services again
     * 
     * @param context
     */
    private void rescheduleServices(final Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Alarms do not survive a device reboot, so they are set again here. The second argument
        // is true only when airplane mode is off.
        new Scheduler(alarmManager).scheduleCoreServices(context, !AndroidSystemUtils.isInAirplaneMode(context));
    }

    /**
     * Returns null when the intent or its extras are missing, instead of throwing.
     */
    private String getInitialAction(final Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            return intent.getExtras().getString("INITIAL_ACTION");
        }
        return null;
    }
}
