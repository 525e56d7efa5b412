package com.solmero.snapdragon.app.ui.appwidget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * On every intent it receives, it redraws all widget kinds, not just battery widgets.
 */
public class BatteryAppWidgetProvider extends AppWidgetProvider {

    /**
     * Requests a widget update when the first widget of this kind gets added to a homescreen.
     *
     * @param context the application context.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        context.sendBroadcast(new Intent("com.solmero.snapdragon.app.ui.appwidget.ACTION_UPDATE"));
    }

    /**
     * Updates the widgets on every intent sent to this receiver.
     *
     * @param context the application context.
     * @param intent  the received intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Runs after super.onReceive, so after onEnabled, onDeleted or onUpdate for the same
        // intent. A deletion intent also ends here with a full redraw.
        updateBatteryWidget(context);
    }

    /**
     * Stops the widget updates if the widget gets removed from the homescreen.
     *
     * @param context      the application context.
     * @param appWidgetIds the ids of the removed appWidgets.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Stops updates whenever any widget of this kind is deleted, even if others remain placed.
        AppWidgetController.stopWidgetUpdate(context.getApplicationContext());
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Updates all widgets.
     *
     * @param context the application context.
     */
    private void updateBatteryWidget(Context context) {
        AppWidgetController.updateAllWidgets(context, null);
    }
}
