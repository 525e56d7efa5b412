/*
 * Starts LocationService under a wake lock held via WakeLockManager, passing along only the
 * LOCATION_WIFI_HANDLE_DISCONNECT flag from the broadcast.
 */
package com.solmero.consia.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.LocationService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class LocationServiceReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("LocationServiceReceiver: Received broadcast to start LocationService.");

        Bundle bundle = new Bundle();
        // A missing flag becomes false, so the service always gets an explicit value; no other
        // extras from the broadcast are forwarded.
        bundle.putBoolean(LocationService.LOCATION_WIFI_HANDLE_DISCONNECT, intent.getBooleanExtra(
                LocationService.LOCATION_WIFI_HANDLE_DISCONNECT, false));
        // Reads the extra a second time only for logging; it holds the same value as the bundle
        // entry.
        logger.d("LocationServiceReceiver: handle disconnect:" + intent.getBooleanExtra(LocationService.LOCATION_WIFI_HANDLE_DISCONNECT, false));

        WakeLockManager.startWakeLockService(context, LocationService.class, bundle);

        logger.d("LocationServiceReceiver: Finished handleReceive to start LocationService.");
    }

}
