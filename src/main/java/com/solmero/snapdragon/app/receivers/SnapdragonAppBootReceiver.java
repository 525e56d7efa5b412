/*
 * Runs after device boot or after this package is replaced. It opens the battery app and Consia
 * databases. Widget refresh, receiver enabling, the what's-new alarm and EULA bookkeeping happen
 * only when the EULA is accepted and the stored VALID_CHIPSET value reads "true". The preload
 * reminder is rescheduled in every case that reaches it without an exception, and both databases
 * are released in finally.
 */
package com.solmero.snapdragon.app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.Receivers;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.services.WhatsNewService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.ui.appwidget.AppWidgetController;
import com.solmero.snapdragon.app.utils.PreLoadUtil;
import com.solmero.snapdragon.app.utils.Util;

public class SnapdragonAppBootReceiver extends BroadcastReceiver {
	protected static final Logger logger = LoggerFactory.getLogger();

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.d("SnapdragonAppBootReceiver: started intent.getAction()="
				+ intent.getAction());
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			// The stored string is compared case-insensitively with "true". A missing value gives
			// null, and equalsIgnoreCase(null) returns false, so the gated block is skipped.
			boolean validChipset=	Boolean.toString(true).equalsIgnoreCase(db.getKeyValueDao().getStringValue("VALID_CHIPSET")) ? true : false;
			if(Util.eulaAccepted(db) && validChipset) {
				if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
					// reset appwidgets
					AppWidgetController.refreshAllWidgets(context);

				} else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent
						.getAction())) {
					//do a clean boot
					AppWidgetController.refreshAllWidgets(context);
					// enable necessary receivers
					Receivers.enableReceivers(context);
					//handle whats-new screen
					checkWhatsNew(context);
					// After the package is replaced, the receivers are enabled and the what's-new
					// alarm is set before the CIID is set if needed and the accepted EULA version
					// is recorded as 1.
					Util.setCiidIfNeeded(db, context);
					Util.setEULAAcceptedVersion(db, 1);
				}
				// Runs for any action that passes the EULA and chipset check, not only the two
				// handled above.
				NotificationAnimationScheduler.getInstance(context).onScreenOn();
			}
			// Outside the gate, so the reminder is rescheduled even when the EULA is not accepted
			// or the chipset is not valid.
			PreLoadUtil.rescheduleReminder(context, db);
			logger.d("SnapdragonAppBootReceiver: finished");
		} catch (Exception e) {
			logger.e("SnapdragonAppBootReceiver: Error.", e);
		} finally {
			if (db != null) {
				db.release();
			}
			if (consiaDb != null) {
				consiaDb.release();
			}
		}
		logger.d("SnapdragonAppBootReceiver: finished onReceive method completely.");
	}

	/**
	 * @description : start whats new service after 10 seconds
	 * @param context
	 */
	private void checkWhatsNew(Context context) {
		// Fires 10 * 1000 = 10,000 ms after the current wall-clock time. RTC_WAKEUP wakes the
		// device if it is asleep.
		long when = System.currentTimeMillis() + 10 * 1000l;

		Intent i = new Intent(context, WhatsNewService.class);
		// The fixed request code 0 with no flags reuses an existing matching PendingIntent, so
		// repeated package replacements keep a single alarm target.
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		mgr.set(AlarmManager.RTC_WAKEUP, when, pi);
	}
}
