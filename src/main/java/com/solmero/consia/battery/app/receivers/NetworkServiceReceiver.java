/*
 * Starts NetworkService under a wake lock through WakeLockManager whenever any broadcast arrives,
 * without checking the intent's action; the logger comes from BaseBroadcastReceiver.
 */
package com.solmero.consia.battery.app.receivers;

import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.services.NetworkService;

public class NetworkServiceReceiver extends BaseBroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("NetworkServiceReceiver: Received broadcast to start NetworkService.");
        WakeLockManager.startWakeLockService(context, NetworkService.class);
        logger.d("NetworkServiceReceiver: Finished handleReceive to start NetworkService.");
    }
}
