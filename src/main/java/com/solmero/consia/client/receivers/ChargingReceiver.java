/*
 * On each broadcast it receives, starts the housekeeping service directly, passing on the same
 * action. It then sends an explicit broadcast to MLModelBuilderServiceReceiver, which starts the
 * model builder under a wake lock. The two starts are independent; neither waits for the other.
 */
package com.solmero.consia.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.client.services.ConsiaDbHouseKeepService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Triggers the consia housekeeping service and the ML model builder when a charging broadcast is received.
 * 
 */
public class ChargingReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("ChargingReceiver: starting ConsiaDbHouseKeepService.");
        // The triggering action is copied onto the service intent, so the housekeeping service
        // receives it as its own action.
        startConsiaDbHouseKeepService(context, intent.getAction());
        logger.d("ChargingReceiver: starting MLModelBuilderService.");
        startMLModelBuilderService(context);
    }

    private void startConsiaDbHouseKeepService(final Context context, final String action) {
        Intent intent = new Intent(context, ConsiaDbHouseKeepService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    private void startMLModelBuilderService(final Context context) {
        // Goes through the receiver instead of startService so the model builder is started by
        // WakeLockManager; the component-targeted intent reaches only that receiver.
        context.sendBroadcast(new Intent(context, MLModelBuilderServiceReceiver.class));
    }

}
