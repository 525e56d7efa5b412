package com.solmero.consia.client.receivers;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.PlaceGenerationService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Hands the broadcast off to PlaceGenerationService through WakeLockManager instead of doing the
 * work inside onReceive.
 */
public class PlaceGenerationServiceReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("PlaceGenerationServiceReceiver: Received broadcast to start PlaceGenerationService.");
        final Class<? extends IntentService> serviceClass = PlaceGenerationService.class;
        WakeLockManager.startWakeLockService(context, serviceClass);
        logger.d("PlaceGenerationServiceReceiver: Finished handleReceive to start PlaceGenerationService.");
    }
}
