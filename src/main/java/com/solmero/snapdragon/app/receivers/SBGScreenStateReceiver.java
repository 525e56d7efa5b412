/*
 * Reacts to screen state broadcasts. On screen on, it asks any home-screen widgets to refresh
 * through an app-defined broadcast action and restarts the notification animation. On screen off,
 * it cancels OngoingNotificationUpdateService. Any other action is ignored, and each intent
 * matches at most one of the two checks.
 */
package com.solmero.snapdragon.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.services.OngoingNotificationUpdateService;

public class SBGScreenStateReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {

        ////////////////////////////////////////
        // Screen ON intent
        ////////////////////////////////////////
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            logger.v("SBGScreenStateReceiver: Got ACTION_SCREEN_ON. Update widgets and notification animation.");

            // Update any widgets that happen to be on the Desktop
            Intent i = new Intent();
            // The receiver for this custom action is expected to be the app's widget provider; it
            // is sent as an implicit broadcast with no target component.
            i.setAction("com.solmero.snapdragon.app.ui.appwidget.ACTION_UPDATE");
            context.sendBroadcast(i);

            // Need to restart the animation
            NotificationAnimationScheduler.getInstance(context).onScreenOn();
        }

        ////////////////////////////////////////
        // Screen OFF intent
        ////////////////////////////////////////
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            logger.v("SBGScreenStateReceiver: Got ACTION_SCREEN_OFF. Cancel OngoingNotificationUpdateService.");
            // Stops the ongoing-notification updates while the screen is off; nothing in this
            // receiver schedules them again on screen on.
            OngoingNotificationUpdateService.cancelSelf(context);
        }
    }
}
