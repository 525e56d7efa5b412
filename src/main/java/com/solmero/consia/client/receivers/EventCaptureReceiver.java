/*
 * Routes power and unlock broadcasts to their capture services under a wake lock. A power connect
 * or disconnect goes to CaptureBatteryStateService with the action in EXTRA_ACTION_POWER. A
 * user-present broadcast goes to CaptureScreenStateService with the action and a timestamp. Any
 * other action is only logged.
 */
package com.solmero.consia.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.CaptureBatteryStateService;
import com.solmero.consia.client.services.CaptureScreenStateService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * {@link BroadcastReceiver} for capturing battery and screen-on event. It is only responsible for starting
 * {@link CaptureBatteryStateService} or {@link CaptureScreenStateService} wrapped in a wake-lock via
 * {@link WakeLockManager}.
 * 
 */
public class EventCaptureReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("EventCaptureReceiver: Received %s ", intent.getAction());

        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())
                || Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {

            Bundle bundle = new Bundle();
            // The raw action string is passed so the service can tell a connect from a disconnect.
            bundle.putString("EXTRA_ACTION_POWER", intent.getAction());
            WakeLockManager.startWakeLockService(context, CaptureBatteryStateService.class, bundle);

        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {

            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_ACTION_SCREEN", intent.getAction());
            // The time is taken here on receipt, in wall-clock milliseconds, so a late service
            // start does not shift the recorded screen-on time.
            bundle.putLong("EXTRA_SCREEN_ON_TIME", System.currentTimeMillis());
            WakeLockManager.startWakeLockService(context, CaptureScreenStateService.class, bundle);
        } else {
            // Reached for any action besides the three handled above; no service is started.
            logger.d("EventCaptureReceiver: Received intent, but nothing done.");
        }

        logger.d("EventCaptureReceiver: finished");
    }

}
