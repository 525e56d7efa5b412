/*
 * Starts AppRefreshService under a wake lock whenever this receiver gets a broadcast.
 */
package com.solmero.consia.battery.app.receivers;

import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.services.AppRefreshService;

public class AppRefreshServiceReceiver extends BaseBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("AppRefreshServiceReceiver: Received broadcast to start AppRefreshService.");

        // Nothing from the incoming intent is passed on, unlike the receivers here that forward
        // its extras.
        WakeLockManager.startWakeLockService(context, AppRefreshService.class);

        logger.d("AppRefreshServiceReceiver: Finished handleReceive to start AppRefreshService.");
    }

}
