/*
 * Starts CheckPowerConnectedService under a wake lock, passing on the whole broadcast intent
 * rather than only its extras.
 */
package com.solmero.consia.battery.app.receivers;

import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.services.CheckPowerConnectedService;

public class CheckPowerConnectedServiceReceiver extends BaseBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("CheckPowerConnectedServiceReceiver: Received broadcast to start CheckPowerConnectedService.");

        // The received intent itself, with its action and extras, is handed over, not a bundle
        // built from it.
        WakeLockManager.startWakeLockServiceWithNewIntent(context, CheckPowerConnectedService.class, intent);

        logger.d("CheckPowerConnectedServiceReceiver: Finished handleReceive to start CheckPowerConnectedService.");
    }

}
