/*
 * Starts WifiService under a wake lock, passing on the received intent whole. It also holds a
 * helper that posts a fixed notification with a star icon.
 */
package com.solmero.consia.battery.app.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.services.WifiService;

public class WifiServiceReceiver extends BaseBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.d("WifiServiceReceiver: Received broadcast to start EngineService.");

        // The full intent, with its action and extras, is handed over, not only its extras.
        WakeLockManager.startWakeLockServiceWithNewIntent(context, WifiService.class, intent);

        logger.d("WifiServiceReceiver: Finished handleReceive to start EngineService.");
    }

    // Shows a debug notification when the Wifi engine runs.
    private void createServiceStartNotification(final Context context) {
        // The notification system service is looked up from the given context each time the helper
        // runs.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification myNotification = new Notification.Builder(context)
                .setContentTitle("Running Wifi Engine")
                .setContentText("Running Wifi Engine")
                .setSmallIcon(android.R.drawable.star_on)
                .getNotification();
        // Always uses id 1, so each post replaces the previous notification from this helper
        // instead of adding another one.
        manager.notify(1, myNotification);

    }

}
