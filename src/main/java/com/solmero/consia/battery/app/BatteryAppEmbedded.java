/*
 * Extends the base startup. Once the database and logger exist, it reads GLOBAL_ENABLED, and if
 * the flag is set it schedules the services through a Scheduler backed by the AlarmManager. Any
 * failure while reading the flag or scheduling is logged and rethrown as a RuntimeException, which
 * aborts application creation.
 */
package com.solmero.consia.battery.app;

import android.app.AlarmManager;
import android.content.Context;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.utils.Scheduler;

/**
 *  Subclasses BatteryApp to coordinate starting of services for deployment
 *  as an embedded application.
 */
public final class BatteryAppEmbedded extends BatteryApp {

    /**
     * Schedules the services when GLOBAL_ENABLED is set.
     *
     * @see BatteryApp#onCreate
     */
    @Override
    public void onCreate() {
        // Must come first, because it initialises the database factory and the logger used below.
        super.onCreate();

        logger.i("BatteryAppEmbedded: starting...");

        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try {
            boolean globalEnabled = db.getPropertyDao().getBooleanValue("GLOBAL_ENABLED");
            logger.i("BatteryAppEmbedded: scheduling services...");
            // schedule services
            if (globalEnabled) {
                AlarmManager alarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                Scheduler scheduler = new Scheduler(alarmMgr);
                scheduler.scheduleServices(getApplicationContext(), "SCHEDULED", "App created", "BE");

                logger.i("BatteryAppEmbedded: services scheduled");
            } else {
                logger.i("BatteryAppEmbedded: services not scheduled. GLOBAL_ENABLED is false");
            }

        } catch (Exception e) {
            logger.e("BatteryAppEmbedded: Error scheduling services: " + e.getMessage(), e);
            throw new RuntimeException("Battery Extender (Embedded) failed to schedule services.", e);
        } finally {
            if (db != null) {
                // Runs even when scheduling fails and the exception is rethrown.
                db.release();
            }			
        }
    }
}
