/*
 * Starts WifiEnableCheckService under a wake lock and hands it the extras of the broadcast that
 * triggered it.
 */
package com.solmero.consia.battery.app.receivers;

import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.services.WifiEnableCheckService;

public class WifiEnableCheckServiceReceiver extends BaseBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("WifiEnableCheckServiceReceiver: Received broadcast to start WifiEnableCheckService.");

        // The extras go over as they are, without being copied into a new Bundle; they are null
        // when the broadcast carried none.
        WakeLockManager.startWakeLockService(context, WifiEnableCheckService.class, intent.getExtras());

        logger.d("WifiEnableCheckServiceReceiver: Finished handleReceive to start WifiEnableCheckService.");
    }

}
