/*
 * Starts LPMService under a wake lock, passing along any extras from the triggering broadcast.
 * Extends BroadcastReceiver directly and keeps its own logger instead of using
 * BaseBroadcastReceiver.
 */
package com.solmero.consia.battery.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.services.LPMService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class LPMServiceReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger();

    public void onReceive(final Context context, final Intent intent) {
        logger.d("LPMServiceReceiver: Received broadcast to start LPMService.");

        // Always hands the service a non-null Bundle; a null intent, missing extras or empty
        // extras all give an empty one, otherwise every extra is copied in.
        Bundle b = new Bundle();
        if (intent != null) {
            Bundle bundleFromIntent = intent.getExtras();
            if (bundleFromIntent != null && !bundleFromIntent.isEmpty()) {
                b.putAll(bundleFromIntent);
            }
        }
        WakeLockManager.startWakeLockService(context, LPMService.class, b);

        logger.d("LPMServiceReceiver: Finished handleReceive to start LPMService.");
    }
}
