/*
 * On a charging broadcast, starts a fixed series of jobs: data upload, alarm scheduling, battery
 * database housekeeping, removal of two notifications and LPMService. Each step is fired in turn
 * from onReceive without waiting for the one before. Three services go through WakeLockManager.
 * The housekeeping service is started directly with the received action set on its intent.
 */
package com.solmero.snapdragon.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.battery.app.services.BatteryDbHouseKeepService;
import com.solmero.consia.battery.app.services.LPMService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.services.DataUploadService;
import com.solmero.snapdragon.app.services.ScheduleAlarmsService;

/**
 * Receives a charge event and starts all of the charge event triggered actions.
 * 
 */
public class ChargingReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger();
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.i("ChargingReceiver: Received broadcast to start services.");

		logger.d("ChargingReceiver: starting DataUploadService.");
		WakeLockManager.startWakeLockService(context, DataUploadService.class);
		
		logger.i("ChargingReceiver: starting ScheduleAlarmsService.");
		WakeLockManager.startWakeLockService(context, ScheduleAlarmsService.class);

		logger.d("ChargingReceiver: starting BatteryDbHouseKeepService.");
		// Unlike the other services, this one gets a plain startService call. Its intent carries
		// the received action, which may be null.
		startBeDbHouseKeepService(context, intent.getAction());
		
		logger.i("ChargingReceiver: starting removal of notification not needed when charging");
		removeOnChargeNotifications(context);
		
		logger.i("ChargingReceiver: starting LPMService.");
		WakeLockManager.startWakeLockService(context, LPMService.class);
		
		logger.d("ChargingReceiver: Finished handleReceive to start services.");
	}

	private void startBeDbHouseKeepService(Context context, 
			String action){
		Intent i = new Intent(context, BatteryDbHouseKeepService.class);
		i.setAction(action);
		context.startService(i);
	}
	
	/**
	 * Cancels notification ids 4450 and 4451 through BeNotificationManager. These are cleared on
	 * every charge event this receiver gets.
	 */
	private void removeOnChargeNotifications(Context context) {
		BeNotificationManager
				.cancelNotification(context,
						4450);
		BeNotificationManager
				.cancelNotification(context,
						4451);
	}
}
