/*
 * Reacts to airplane mode changes by stopping or restarting the scheduled location services. With
 * the mode on, it cancels them and records a no-fix entry in the location timeline. With the mode
 * off, it reschedules them from the current time, but only if the APP_ON property is true.
 */
package com.solmero.consia.client.services;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.location.LocationTimeLineManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.scheduler.Scheduler;

/**
 * Cancel Location scheduler if airplane mode is on & enable location updates requester if mode if off
 * 
 */
public class LocationAirplaneModeService extends RoboWakefulIntentService {
	private static final Logger logger = LoggerFactory.getLogger();
	public static String AIRPLANE_MODE_CHANGE_STATE = "state";
	@Inject
	private AlarmManager alarmManager;
	@Inject
	private LocationTimeLineManager locationTimeLineManager;

	public LocationAirplaneModeService() {
		super("LocationAirplaneModeService");
	}

	@Override
	public void doWakefulWork(Intent intent, long endWakefulServiceId) {
		Context context = getApplicationContext();
		// A missing "state" extra counts as airplane mode off.
		boolean airplaneModeOn = intent.getBooleanExtra(AIRPLANE_MODE_CHANGE_STATE, false);
		logger.d("LocationAirplaneModeService: airplaneModeOn - " + airplaneModeOn);

		Scheduler scheduler = new Scheduler(alarmManager);
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			if (airplaneModeOn) {
				scheduler.cancelLocationCoreServices(context);
				locationTimeLineManager.updateForNoFix(endWakefulServiceId);
			} else {
				// If the app is turned off, don't enable the background service
				// as soon as flight mode is disabled
				if (db.getPropertyDao().getBooleanValue("APP_ON")) {
					// Passes the current time as the start for the rescheduled services.
					scheduler.scheduleLocationCoreServices(context, System.currentTimeMillis());
				}
			}
		} catch (Exception e) {
			logger.e("LocationAirplaneModeService: Error: ", e);
		} finally {
            // The handle is released on every path, including after an exception that was logged
            // above.
            if (db != null) {
                db.release();
            }
		}
	}
}
