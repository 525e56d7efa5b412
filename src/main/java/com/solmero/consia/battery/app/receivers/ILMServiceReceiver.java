/*
 * Starts ILMService under a wake lock on any broadcast, ignoring the intent's contents. Extends
 * BroadcastReceiver directly with its own logger rather than BaseBroadcastReceiver.
 */
package com.solmero.consia.battery.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.services.ILMService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class ILMServiceReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger();

    public void onReceive(final Context context, final Intent intent) {
        logger.d("ILMServiceReceiver: Received broadcast to start ILMService.");

        // No extras are forwarded, so the service starts the same way for any triggering
        // broadcast.
        WakeLockManager.startWakeLockService(context, ILMService.class);

        logger.d("ILMServiceReceiver: Finished handleReceive to start ILMService.");
    }
}
