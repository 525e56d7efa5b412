/*
 * Turns notification requests into broadcasts, and whichever receiver handles these actions does
 * the actual showing, clearing or sound playing. Every show or clear method sends
 * TRANSIENT_NOTIFICATION_UPDATE with a log id and a SHOW or CLEAR display mode, while
 * playNotificationSound uses a separate sound action.
 */
package com.solmero.consia.battery.app.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.battery.app.common.BatteryAppConstants;

public class BeNotificationManager {

    public static void displayNotification(Context context, int belog_id) {
        Intent intent = new Intent("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE");
        intent.putExtra("INTENT_NOTIFICATION_EXTRA_ID", belog_id);
        intent.putExtra("INTENT_NOTIFICATION_EXTRA_DISPALY_MODE",
                BatteryAppConstants.Notifications.DisplayMode.SHOW.name());
        context.sendBroadcast(intent);
    }

    /**
     * Uses the same action and id extra as displayNotification but with CLEAR, identifying the
     * notification by that id.
     */
    public static void cancelNotification(Context context, int belog_id) {
        Intent intent = new Intent("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE");
        intent.putExtra("INTENT_NOTIFICATION_EXTRA_ID", belog_id);
        intent.putExtra("INTENT_NOTIFICATION_EXTRA_DISPALY_MODE",
                BatteryAppConstants.Notifications.DisplayMode.CLEAR.name());
        context.sendBroadcast(intent);
    }

    /**
     * Same broadcast as the two-argument SHOW, plus an app package string extra.
     */
    public static void displayNotification(Context context, int belog_id, String appPkg){
        Intent intent = new Intent("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE");
        intent.putExtra("INTENT_NOTIFICATION_EXTRA_ID", belog_id);
        intent.putExtra("INTENT_NOTIFICATION_EXTRA_DISPALY_MODE",
                BatteryAppConstants.Notifications.DisplayMode.SHOW.name());
        intent.putExtra("INTENT_NOTIFICATION_EXTRA_APP_PACKAGE", appPkg);
        context.sendBroadcast(intent);
    }

    /**
     * Writes the id and SHOW mode into the caller's bundle, so the caller's bundle is changed and
     * any same-named keys already in it are overwritten. putExtras then copies the bundle's
     * entries into the intent.
     */
    public static void displayNotification(Context context, int belog_id, Bundle extras) {
        Intent intent = new Intent("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE");
        extras.putInt("INTENT_NOTIFICATION_EXTRA_ID", belog_id);
        extras.putString("INTENT_NOTIFICATION_EXTRA_DISPALY_MODE",
                BatteryAppConstants.Notifications.DisplayMode.SHOW.name());
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    public static void playNotificationSound(Context context, String soundUri) {
        Intent intent = new Intent("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_SOUND");
        // The sound URI travels as a plain string extra.
        intent.putExtra("INTENT_NOTIFICATION_EXTRA_SOUND_URI", soundUri);
        context.sendBroadcast(intent);
    }
}
