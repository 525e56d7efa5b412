package com.solmero.consia.battery.app.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BatteryAppBootReceiver extends BaseBroadcastReceiver {

    /**
     * Any received action is forwarded as INTERNAL_REBOOT, so boot and package replacement share
     * one rescheduling path. intent must be non-null.
     */
    public void onReceive(Context ctx, Intent intent) {
        logger.d("BE BootReceiver: started. intent.getAction()=" + intent.getAction());
        Intent bootUpRegistrationEngine = new Intent("com.solmero.consia.battery.intent.action.INTERNAL_REBOOT");
        // The original action is stored in the bundle,
        // so that InternalRebootReceiver can decide if resetStats should be called.
        Bundle bundle = new Bundle();
        bundle.putString("INITIAL_ACTION", intent.getAction());
        bootUpRegistrationEngine.putExtras(bundle);
        ctx.sendBroadcast(bootUpRegistrationEngine);
    }

}
