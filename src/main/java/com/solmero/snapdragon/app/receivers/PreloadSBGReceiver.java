/*
 * Handles a broadcast by showing a notification that opens PreloadExperienceStep2Activity when
 * tapped, then storing "true" under SDA_PRELOADED_REMIND_ALARM_DONE in the battery app database.
 * The notification is posted before the database write, so it still appears if the write fails.
 */
package com.solmero.snapdragon.app.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.PreloadExperienceStep2Activity;
import com.solmero.snapdragon.app.notifications.TransientNotification;

public class PreloadSBGReceiver extends BroadcastReceiver {

	private static final Logger logger = LoggerFactory.getLogger();

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.d("PreloadSBGReceiver: started");
		// The 25255252 value is passed as the notification's id argument, and the PendingIntent
		// targets PreloadExperienceStep2Activity with request code 0.
		TransientNotification.displayNotificationWithPendingIntent(context,
				25255252,
				R.string.pwm_notification_line_one,
				R.string.pwm_notification_line_two, PendingIntent.getActivity(
						context, 0, new Intent(context,
								PreloadExperienceStep2Activity.class), 0), "");

		// Starts as null so the finally block can tell whether getDb succeeded before releasing
		// it.
		BatteryAppDatabase db = null;
		try {
			db = BatteryAppDatabaseFactory.getInstance().getDb();
			db.getPropertyDao().setUserValue(
					"SDA_PRELOADED_REMIND_ALARM_DONE",
					String.valueOf(true));
		} catch (Exception e) {
			// Any failure is only logged, so the broadcast completes without the flag being set.
			logger.e("PreloadSBGReceiver: Error setting prop %s to true", e,
					"SDA_PRELOADED_REMIND_ALARM_DONE");
		} finally {
			if (db != null) {
				db.release();
			}
		}
		logger.d("PreloadSBGReceiver: finished");
	}
}
