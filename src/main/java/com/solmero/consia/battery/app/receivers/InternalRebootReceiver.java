/*
 * Handles the internal reboot broadcast sent by BatteryAppBootReceiver and BESystemUpdateImpl.
 * When the GLOBAL_ENABLED property is set, it reschedules every service. When the broadcast came
 * from a boot or package replacement, it first resets the stored stats. The database handle is
 * opened per broadcast and released before returning, even when a step fails.
 */
package com.solmero.consia.battery.app.receivers;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.chargereminder.CRUtils;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.data.KeyValueInterface;

public class InternalRebootReceiver extends BaseBroadcastReceiver {

    public void onReceive(Context ctx, Intent intent) {
        logger.d("BE InternalRebootReceiver: started intent.getAction()=" + intent.getAction());
        // Released in finally, so it must be obtained before the try to stay in scope there.
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try {
            // With this property false, nothing is reset or rescheduled.
            boolean globalEnabled = db.getPropertyDao().getBooleanValue("GLOBAL_ENABLED");
            if (globalEnabled) {
                String initialAction = getInitialAction(intent);
                logger.d("BE InternalRebootReceiver getInitialAction(intent):" + initialAction);
                // Only BatteryAppBootReceiver copies the original action into INITIAL_ACTION;
                // broadcasts without that extra, such as the one from BESystemUpdateImpl, skip the
                // reset and only reschedule.
                if ((Intent.ACTION_BOOT_COMPLETED.equals(initialAction)) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(initialAction)) {
                    resetStats(db.getKeyValueDao());
                }
                rescheduleServices(ctx);
            }
        } catch (Exception e) {
            logger.e("BE InternalRebootReceiver: Error: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.release();
            }
        }
        logger.d("BE InternalRebootReceiver: finished.");
    }

    /**
     * Public and static, so it can run without a receiver instance. All steps share one try, so a
     * failure in an early step skips the later ones, for example CRUtils.resetStats after a
     * failing setValue.
     */
    public static void resetStats(KeyValueInterface kv) {
        logger.d("BE InternalRebootReceiver:resetStats");
        try {
            // Stored as the decimal string of the current epoch milliseconds.
            kv.setValue("ARRIVE_CURRENT_PLACE_TIME", String.valueOf(System.currentTimeMillis()));

            // reset LPM alarm mode
            kv.setValue("LPM_ALARM_MODE", null);

            CRUtils.resetStats();
        } catch (Exception e) {
            logger.e("InternalRebootReceiver.resetStats: Error: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a Scheduler on the system alarm manager and asks it to schedule every service, tagged
     * as a reboot.
     */
    private static void rescheduleServices(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // reset all scheduled services
        Scheduler scheduler = new Scheduler(alarmMgr);
        scheduler.scheduleServices(ctx, "SCHEDULED", "Re-boot", "BE");
    }

    /**
     * Returns null when the intent or its extras are missing, or when no INITIAL_ACTION key is
     * present.
     */
    private String getInitialAction(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            return intent.getExtras().getString("INITIAL_ACTION");
        }
        return null;
    }
}
