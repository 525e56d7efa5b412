/*
 * Cancels the repeating notification-update task that AppRefreshHandleScreenOnService schedules
 * under the NOTIFICATION_UPDATE key, with the work done in a wake-locked intent service.
 */
package com.solmero.consia.battery.app.services;

import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.utils.TimerExecutor;

public class ScreenOffStateService extends WakeLockIntentService {

	public ScreenOffStateService() {
		super("ScreenOffStateService");
	}
	
	@Override
	public void doWakefulWork(Intent intent, long timeNow) {
		
		TimerExecutor.getInstance().cancel("NOTIFICATION_UPDATE");
		
	}

}
