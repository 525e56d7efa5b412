package com.solmero.consia.client.receivers;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.PredictTestService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Hands the broadcast off to PredictTestService through WakeLockManager, keeping onReceive itself
 * short.
 */
public class PredictTestServiceReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("PredictTestServiceReceiver: Received broadcast to start PredictTestService.");
        final Class<? extends IntentService> serviceClass = PredictTestService.class;
        WakeLockManager.startWakeLockService(context, serviceClass);
        logger.d("PredictTestServiceReceiver: Finished handleReceive to start PredictTestService.");
    }

}
