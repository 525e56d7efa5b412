package com.solmero.snapdragon.app.receivers;

import android.content.Context;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.services.OngoingNotificationUpdateService;

/**
 * Process-wide singleton that rate-limits the screen-on animation of the ongoing notification.
 */
public class NotificationAnimationScheduler {
	private static final Logger logger = LoggerFactory.getLogger();
	private static NotificationAnimationScheduler me;
	private Context context;
	private long lastScreenOn;
	
	/**
	 * Synchronized so that two first calls can't create two instances. Every call replaces the
	 * stored context with the latest one.
	 */
	public synchronized static NotificationAnimationScheduler getInstance(Context context) {
		if (me == null) {
			me = new NotificationAnimationScheduler();
			me.context = context;
		} else { //update context, just in case
			me.context = context;
		}
		return me;
	}

	private NotificationAnimationScheduler() {}

	/**
	 * Animates only if the buffer has passed since the last screen-on, but schedules an update
	 * every time. lastScreenOn moves on every call: with a 10000 ms buffer, screen-ons at t,
	 * t+4000 and t+8000 animate only at t.
	 */
	public void onScreenOn() {
		logger.v("NotificationAnimationScheduler.onScreenOn()");
		BatteryAppDatabase db = null;
		long delay = 10 * 1000; //default of 10 seconds
		try {
			db = BatteryAppDatabaseFactory.getInstance().getDb();
			// The stored buffer replaces the 10 s default. Only a PersistenceException keeps the
			// default.
			delay = db.getPropertyDao().getLongValue("SDA_ONGOING_NOTIFICATION_ANIM_BUFFER");
		} catch(PersistenceException e) { //keep the default
		} finally {
			if (db != null) {
				db.release();
			}
		}
		long currentTime = System.currentTimeMillis();
		//To handle changes, batching screen-ons before we call service,
		// only call service now if the difference between current time and last screen-on is at least
		// the configured buffer
		if (currentTime - lastScreenOn >= delay) {
			OngoingNotificationUpdateService.animateFromScreenOn(context);
		}
		//scheduled immediate update
		lastScreenOn = System.currentTimeMillis();
		OngoingNotificationUpdateService.scheduleSelf(context);
	}
}
