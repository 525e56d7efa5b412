package com.solmero.consia.client.receivers;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.WiFiEventService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Hands the broadcast off to WiFiEventService through WakeLockManager instead of doing the work
 * inside onReceive.
 */
public class WiFiEventServiceReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("WiFiEventServiceReceiver: Received broadcast to start WiFiEventService.");
        final Class<? extends IntentService> serviceClass = WiFiEventService.class;
        WakeLockManager.startWakeLockService(context, serviceClass);
        logger.d("WiFiEventServiceReceiver: Finished handleReceive to start WiFiEventService.");
    }

}
