/*
 * Turns the first location fix or cancel request of a cycle into a single wake-locked start of
 * LocationUpdateService. A static handled flag is checked and set under a static lock, so later
 * broadcasts only log until reset is called. As a result, a fix and a cancel arriving close
 * together start the service once. A fix also cancels the pending timeout alarm. A cancel stops
 * location updates and passes a null location.
 */
package com.solmero.consia.client.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.LocationUpdateService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * {@link BroadcastReceiver} used to trigger {@link LocationUpdateService} when {@link LocationManager} delivers
 * location event to our app via android intent.
 * 
 */
public class LocationUpdateServiceReceiver extends BroadcastReceiver {

    /**
     * Extra key that marks a broadcast as a cancel request rather than a location delivery.
     */
    public static String CANCEL_LOCATION_REQUEST = "CANCEL_LOCATION_REQUEST";

    private static final Logger logger = LoggerFactory.getLogger();

    private static final Object lock = new Object();
    /**
     * Static because Android creates a new receiver object for each manifest broadcast; once set,
     * it stays true until reset.
     */
    private static boolean handled = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("LocationUpdateServiceReceiver: Received broadcast to LocationUpdateService.");

        synchronized (lock) {
            boolean cancelLocationRequest = intent.getBooleanExtra(CANCEL_LOCATION_REQUEST, false);
            // The check and the later assignment sit inside the same lock, so two broadcasts
            // cannot both pass it.
            if (!handled) {
                logger.d("LocationUpdateServiceReceiver: handling, cancelLocationRequest:%b", cancelLocationRequest);

                Location location = null;
                if (cancelLocationRequest) {
                    LocationManager locationManager = (LocationManager) context
                            .getSystemService(Context.LOCATION_SERVICE);
                    // Rebuilds the PendingIntent for this receiver with request code 0.
                    // removeUpdates stops the updates that were registered with a matching
                    // PendingIntent.
                    locationManager.removeUpdates(PendingIntent.getBroadcast(context, 0, new Intent(context,
                            LocationUpdateServiceReceiver.class), 0));

                } else {
                    // A delivered fix carries the Location under the framework's
                    // KEY_LOCATION_CHANGED extra.
                    location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
                    // A fix arrived, so the timeout alarm must not fire later and trigger a
                    // cancel.
                    cancelTimeout(context);
                }

                Bundle bundle = new Bundle();
                // On the cancel path location stays null, so the service receives a null
                // EXTRA_ANDROID_LOCATION.
                bundle.putParcelable("EXTRA_ANDROID_LOCATION", location);

                WakeLockManager.startWakeLockService(context, LocationUpdateService.class, bundle);
                // Set only after the service start has been requested; until reset, further
                // broadcasts in this cycle are ignored.
                handled = true;
            } else {
                logger.d("LocationUpdateServiceReceiver: already handled, cancelLocationRequest:%b", cancelLocationRequest);
            }
        }
        logger.d("LocationUpdateServiceReceiver: Finished handleReceive.");
    }

    /**
     * Until this is called, every later broadcast is only logged; clearing the flag reopens the
     * gate for the next fix or cancel.
     */
    public static void reset() {
        handled = false;
    }

    /**
     * cancel pending intents from timeout receiver and the scheduled non repeating timeout alarm
     * 
     * @param context
     */
    private void cancelTimeout(final Context context) {
        // Request code 1 keeps this PendingIntent apart from the code-0 one used for location
        // updates, so the cancel removes only the alarm that uses it.
        PendingIntent timeOutPending = PendingIntent.getBroadcast(context, 1, new Intent(context,
                LocationUpdateServiceReceiver.class), 2);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(timeOutPending);
        logger.d("LocationUpdateServiceReceiver: location timeout request is now cancelled.");
    }

}
