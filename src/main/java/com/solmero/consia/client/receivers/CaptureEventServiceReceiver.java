package com.solmero.consia.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.solmero.consia.client.services.CaptureEventService;
import com.solmero.consia.client.services.EventCaptureAlarmManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * {@link BroadcastReceiver} that starts {@link CaptureEventService} when its alarm expires while the screen is on;
 * otherwise the alarm is rescheduled if the screen is locked.
 * 
 */
public class CaptureEventServiceReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("CaptureEventServiceReceiver: Received broadcast to start CaptureEventServiceReceiver.");

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isScreenOn does not say whether the keyguard is showing, so the screen-off branch checks
        // the lock separately.
        if (powerManager.isScreenOn()) {
            startService(context);
        } else {
            alarmExpiredButScreenOff(context);
        }

        logger.d("CaptureEventServiceReceiver: Finished handleReceive to start CaptureEventServiceReceiver.");
    }

    /**
     * With the screen off, the alarm is rescheduled only if the device is locked. When it is off
     * but unlocked, no service is started and no alarm is set here.
     */
    private static void alarmExpiredButScreenOff(final Context context) {
        logger.d("CaptureEventServiceReceiver: CES alarm expired but screen off.");
        // only set up a new alarm if the screen is locked; while the screen is unlocked the alarm is left alone.
        if (EventCaptureAlarmManager.isScreenLocked(context)) {
            new EventCaptureAlarmManager(context.getApplicationContext()).screenOffAndLocked();
        } else {
            logger.d("SCREEN OFF BUT UNLOCKED - Not modifying CES alarm until screen locked");
        }
    }

    private static void startService(final Context context) {
        // Started without WakeLockManager; this path runs only while the screen is on.
        context.startService(new Intent(context, CaptureEventService.class));
    }
}
