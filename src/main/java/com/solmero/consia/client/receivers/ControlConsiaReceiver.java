/*
 * Relays control broadcasts to ControlConsiaService under a wake lock held via WakeLockManager,
 * forwarding only the EXTRA_ACTION flag.
 */
package com.solmero.consia.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.ControlConsiaService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * {@link BroadcastReceiver} for application specific controls. It is only responsible for starting
 * {@link ControlConsiaService} wrapped in a wake-lock via {@link WakeLockManager}.
 * 
 */
public class ControlConsiaReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("ControlConsiaReceiver: Received " + intent.getAction() + " broadcast, starting ControlConsiaService.");

        // A fresh bundle is built instead of passing the intent's extras, so any other extras on
        // the broadcast are dropped.
        Bundle bundle = new Bundle();
        // A missing flag is read as false, so the service always receives an explicit boolean.
        bundle.putBoolean("EXTRA_ACTION", intent.getBooleanExtra("EXTRA_ACTION", false));

        WakeLockManager.startWakeLockService(context, ControlConsiaService.class, bundle);
        logger.d("ControlConsiaReceiver: Finished handleReceive to start ControlConsiaService.");
    }
}
