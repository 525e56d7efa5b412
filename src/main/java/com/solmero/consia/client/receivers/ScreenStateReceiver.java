package com.solmero.consia.client.receivers;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.CaptureScreenStateService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Passes the screen broadcast on to CaptureScreenStateService, forwarding which action fired.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("ScreenStateReceiver: Received %s broadcast, starting CaptureScreenStateService.", intent.getAction());
        final Class<? extends IntentService> serviceClass = CaptureScreenStateService.class;
        Bundle extras = new Bundle();
        // The service gets the action string under this key, because it does not receive this
        // intent itself.
        extras.putString("EXTRA_ACTION_SCREEN", intent.getAction());
        WakeLockManager.startWakeLockService(context, serviceClass, extras);
        logger.d("ScreenStateReceiver: Finished handleReceive to start CaptureScreenStateService.");
    }
}
