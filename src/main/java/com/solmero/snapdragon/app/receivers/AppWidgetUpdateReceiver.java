/*
 * Reacts to every broadcast it is registered for, without checking the action, by calling the
 * static AppWidgetController steps in a fixed order. setSavedBatteryLevel runs first, then
 * updateBattery, updateSwitch5 and updateMobileRadio.
 */
package com.solmero.snapdragon.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.snapdragon.app.ui.appwidget.controller.AppWidgetController;

public class AppWidgetUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppWidgetController.setSavedBatteryLevel(context);
        AppWidgetController.updateBattery(context);
        AppWidgetController.updateSwitch5(context);
        AppWidgetController.updateMobileRadio(context);
    }
}
