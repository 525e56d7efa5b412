/*
 * Turns any broadcast it receives into a request to start the recalibration service through the
 * wake-lock helper, logging before and after. The intent's action and extras are never read, so
 * every broadcast delivered here triggers the same start.
 */
package com.solmero.consia.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.RecalibrationService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Broadcast receiver that receives requests to start RecalibrationService.
 */
public class RecalibrationServiceReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger();

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.d("RecalibrationServiceReceiver: Received broadcast to start RecalibrationService.");

		// start the RecalibrationService under a wake lock
		WakeLockManager.startWakeLockService(context, RecalibrationService.class);

		// This only marks that the start request returned; the service reports its own outcome
		// when its work ends.
		logger.d("RecalibrationServiceReceiver: Finished handleReceive to start RecalibrationService.");
	}
}
