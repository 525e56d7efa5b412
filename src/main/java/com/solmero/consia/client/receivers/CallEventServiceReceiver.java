/*
 * Schedules and handles a one-shot wake-up alarm that starts CallEventService. scheduleAlarm reads
 * the CALL_EVENT_DELAY property and sets an RTC_WAKEUP alarm that broadcasts back to this
 * receiver. handleReceive then starts the service under a wake lock, passing the intent extras
 * through, including EXTRA_CALL_SMS when it was set. When extraCallSms is 1 and a call is
 * off-hook, no alarm is set at all.
 */
package com.solmero.consia.client.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.CallEventService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * {@link BroadcastReceiver} for call events.
 * 
 */
public class CallEventServiceReceiver extends RoboBroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void handleReceive(final Context context, final Intent intent) {
        logger.d("CallEventServiceReceiver: Received broadcast to start CallEventService.");
        WakeLockManager.startWakeLockService(context, CallEventService.class, intent.getExtras());
        logger.d("CallEventServiceReceiver: Finished handleReceive to start CallEventService.");
    }

    /**
     * Calling this again before the alarm fires replaces the pending alarm. The PendingIntent
     * always targets this receiver with request code 0 and FLAG_UPDATE_CURRENT, so only the latest
     * time and extras survive.
     */
    public static void scheduleAlarm(final Context context, final int extraCallSms) {
        // Check if we should delay the path right now.
        if (extraCallSms == 1) {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Off-hook means a call is dialing, active or on hold; the method then returns before
            // touching the database or the alarm.
            if (TelephonyManager.CALL_STATE_OFFHOOK == tManager.getCallState()) {
                logger.d("Donot capture sms during a call; wait to scrape together after hang.");
                return;
            }
        }
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        try {
            final PropertyInterface props = db.getPropertyDao();
            final KeyValueInterface keyValues = db.getKeyValueDao();
            setAlarm(context, extraCallSms, props, keyValues);
        } catch (Exception e) {
            // A database or alarm failure is only logged; the caller gets no alarm and no
            // exception.
            logger.e("Error getting Call Event delay.", e);
        } finally {
            if (db != null) {
                db.release();
            }
        }
    }

    private static void setAlarm(final Context context, final int extraCallSms, final PropertyInterface props,
            final KeyValueInterface keyValues) throws PersistenceException {

        // Treated as milliseconds, since it is added to currentTimeMillis: a delay of 30000 at
        // time T fires at T + 30000, thirty seconds later.
        long callEventdelay = props.getLongValue("CALL_EVENT_DELAY");

        // intent to broadcast to service with no database checks.
        Intent i = getIntent(context, extraCallSms);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        long when = System.currentTimeMillis() + callEventdelay;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device, so the service starts even while
        // the device sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, when, sender);
    }

    /**
     * get the intent that the alarm manager needs to broad cast to start the service
     * 
     * @return the intent for this receiver
     */
    private static Intent getIntent(final Context context, final int extraCallSms) {

        Intent intent = new Intent(context, CallEventServiceReceiver.class);

        // Zero and positive values are attached as EXTRA_CALL_SMS; a value such as -1 yields an
        // intent with no extras.
        if (extraCallSms >= 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("EXTRA_CALL_SMS", extraCallSms);
            intent.putExtras(bundle);
        }
        return intent;
    }

}
