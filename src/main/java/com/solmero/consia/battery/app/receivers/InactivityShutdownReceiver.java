/*
 * Starts InactivityShutdownService under a wake lock, passing on the received intent whole.
 * Extends BroadcastReceiver directly with its own logger.
 */
package com.solmero.consia.battery.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.services.InactivityShutdownService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class InactivityShutdownReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger();

    public void onReceive(final Context context, final Intent intent) {
        // Reads the action for logging, so the intent must be non-null here.
        logger.d("InactivityShutdownReceiver: Received " + intent.getAction() + " broadcast, starting InactivityShutdownService.");
        // The full intent goes to the service, so the service can read the action that triggered
        // it.
        WakeLockManager.startWakeLockServiceWithNewIntent(context, InactivityShutdownService.class, intent);
        logger.d("InactivityShutdownReceiver: Finished handleReceive to start InactivityShutdownService.");
    }
}
