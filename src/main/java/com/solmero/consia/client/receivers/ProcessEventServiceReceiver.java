package com.solmero.consia.client.receivers;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.ProcessEventService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Hands the broadcast off to ProcessEventService through WakeLockManager instead of doing the work
 * inside onReceive.
 */
public class ProcessEventServiceReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("ProcessEventServiceReceiver: Received broadcast to start ProcessEventService.");
        final Class<? extends IntentService> serviceClass = ProcessEventService.class;
        WakeLockManager.startWakeLockService(context, serviceClass);
        logger.d("ProcessEventServiceReceiver: Finished handleReceive to start ProcessEventService.");
    }

}
