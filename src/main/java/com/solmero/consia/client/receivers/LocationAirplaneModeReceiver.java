/*
 * Forwards an airplane-mode change to LocationAirplaneModeService under a wake lock held via
 * WakeLockManager, carrying only the state flag.
 */
package com.solmero.consia.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.LocationAirplaneModeService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class LocationAirplaneModeReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("LocationAirplaneModeReceiver: airplane mode change received ");

        // The same service constant names the extra both here and in the new bundle, so
        // broadcaster, receiver and service agree on one key; a missing value is read as false.
        boolean state = intent.getBooleanExtra(LocationAirplaneModeService.AIRPLANE_MODE_CHANGE_STATE, false);

        logger.d("LocationAirplaneModeReceiver: airplane mode state:" + state);

        // A fresh bundle means no other extras from the broadcast reach the service.
        Bundle bundle = new Bundle();
        bundle.putBoolean(LocationAirplaneModeService.AIRPLANE_MODE_CHANGE_STATE, state);

        WakeLockManager.startWakeLockService(context, LocationAirplaneModeService.class, bundle);

        logger.d("LocationAirplaneModeReceiver: Finished handleReceive to start LocationAirplaneModeService.");
    }
}
