/*
 * Relays an airplane-mode broadcast to AirplaneModeChangeService. It reads the boolean state from
 * the incoming intent and passes it on in a new Bundle under the same key, so the service finds
 * the state where the broadcast carried it.
 */
package com.solmero.snapdragon.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.services.AirplaneModeChangeService;

/**
 * Receives a signal that the airplane mode has changed and starts a service to handle it
 * 
 */
public class AirplaneModeReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		logger.d("AirplaneModeReceiver: airplane mode change received ");
		// A broadcast without this extra is treated as airplane mode off, because false is the
		// default.
		boolean isAirplaneModeOn = intent.getBooleanExtra(AirplaneModeChangeService.AIRPLANE_MODE_CHANGE_STATE, false);
		logger.d("AirplaneModeReceiver: airplane mode state:" +isAirplaneModeOn);

		/** Start Service AirplaneModeChangeService with required parameters */
		Bundle bundle = new Bundle();
		bundle.putBoolean(AirplaneModeChangeService.AIRPLANE_MODE_CHANGE_STATE, isAirplaneModeOn);
		// Only the copied state is forwarded. No other extra of the incoming intent reaches the
		// service.
		WakeLockManager.startWakeLockService(context, AirplaneModeChangeService.class, bundle);
		logger.d("AirplaneModeReceiver: Finished handleReceive to start AirplaneModeChangeService.");
	}
}
