package com.solmero.consia.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.data.constants.KeyValueConstants;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Forwards each broadcast it receives as INTERNAL_REBOOT, keeping the original action in
 * INITIAL_ACTION so a real boot can be told apart from other triggers.
 */
public class BootReceiver extends BroadcastReceiver implements KeyValueConstants {
    protected static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("Consia BootReceiver: started. intent.getAction()=" + intent.getAction());
        // when the boot is completed on device by whatever means we will generate an internal reboot broadcast
        // that carries the initial action, so the internal reboot receiver can take care of re-initializing.
        Intent internalBoot = new Intent("com.solmero.consia.intent.action.INTERNAL_REBOOT");
        Bundle bundle = new Bundle();
        // InternalRebootReceiver resets stats only when this extra equals ACTION_BOOT_COMPLETED.
        bundle.putString("INITIAL_ACTION", intent.getAction());
        internalBoot.putExtras(bundle);

        context.sendBroadcast(internalBoot);
    }
}
