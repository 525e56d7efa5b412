/*
 * Sends screen broadcasts to one of two services, each started under a wake lock through
 * WakeLockManager. Screen-off starts ScreenOffStateService, and every other action starts
 * AppRefreshHandleScreenOnService.
 */
package com.solmero.consia.battery.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.services.AppRefreshHandleScreenOnService;
import com.solmero.consia.battery.app.services.ScreenOffStateService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class ScreenStateReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null action fails this test and takes the else branch.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            logger.d("ScreenStateReceiver: Received " + intent.getAction()
                    + " broadcast, starting ScreenOffStateService.");

            WakeLockManager.startWakeLockService(context, ScreenOffStateService.class);

            logger.d("ScreenStateReceiver: Finished handleReceive to start ScreenOffStateService.");
        } else {
            logger.d("ScreenStateReceiver: Received " + intent.getAction()
                    + " broadcast, starting AppRefreshHandleScreenOnService.");

            WakeLockManager.startWakeLockService(context, AppRefreshHandleScreenOnService.class);
            
            logger.d("ScreenStateReceiver: Finished handleReceive to start "
                    + "AppRefreshHandleScreenOnService.");

        }
    }
}
