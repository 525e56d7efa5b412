/*
 * Starts SystemUpdateService under a wake lock whenever this receiver gets a broadcast.
 */
package com.solmero.consia.battery.app.receivers;

import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.services.SystemUpdateService;

public class SystemUpdateServiceReceiver extends BaseBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("SystemUpdateServiceReceiver: Received broadcast to start SystemUpdateService.");

        // Nothing from the incoming intent is forwarded, so each trigger starts the service the
        // same way.
        WakeLockManager.startWakeLockService(context, SystemUpdateService.class);

        logger.d("SystemUpdateServiceReceiver: Finished handleReceive to start SystemUpdateService.");
    }

}
