package com.solmero.consia.client.receivers;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.SystemUpdateService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Starts SystemUpdateService and reports back to the sender that the broadcast arrived.
 */
public class SystemUpdateServiceReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("SystemUpdateServiceReceiver: Received broadcast to start SystemUpdateService.");
        final Class<? extends IntentService> serviceClass = SystemUpdateService.class;
        WakeLockManager.startWakeLockService(context, serviceClass);
        // Passing true creates the result bundle if there is none. An ordered-broadcast sender can
        // read this flag back.
        this.getResultExtras(true).putBoolean("RECEIVED_BROADCAST", true);
        logger.d("SystemUpdateServiceReceiver: Finished handleReceive to start SystemUpdateService.");
    }

}
