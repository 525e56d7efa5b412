/*
 * Starts AppVersionUpdateService under a wake lock and hands it the extras of the broadcast that
 * triggered it.
 */
package com.solmero.consia.battery.app.receivers;

import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.services.AppVersionUpdateService;

public class AppVersionUpdateReceiver extends BaseBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("AppVersionUpdateReceiver: Received broadcast to start AppVersionUpdateService.");

        // The extras go over as they are, without being copied into a new Bundle as
        // CRServiceReceiver does; they are null when the broadcast carried none.
        WakeLockManager.startWakeLockService(context, AppVersionUpdateService.class, intent.getExtras());

        logger.d("AppVersionUpdateReceiver: Finished handleReceive to start AppVersionUpdateService.");
    }

}
