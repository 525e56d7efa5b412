/*
 * Starts MLModelBuilderService under a wake lock held via WakeLockManager on every broadcast it
 * receives, including the explicit one sent by ChargingReceiver.
 */
package com.solmero.consia.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.MLModelBuilderService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * {@link BroadcastReceiver} for starting ML model building service.
 * 
 */
public class MLModelBuilderServiceReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("MLModelBuilderServiceReceiver: Received broadcast to start MLModelBuilderService.");

        // All extras are forwarded unchanged; for an intent without extras getExtras returns null,
        // and that null is what gets passed.
        WakeLockManager.startWakeLockService(context, MLModelBuilderService.class, intent.getExtras());

        logger.d("MLModelBuilderServiceReceiver: Finished handleReceive to start MLModelBuilderService.");
    }

}
