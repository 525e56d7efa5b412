/*
 * Refreshes mobile radio widgets by passing every broadcast it receives on to
 * AppWidgetController.updateAllWidgets with a null intent. Enabling broadcasts the update action,
 * and deleting any widget stops widget updates before the base class handles the deletion.
 */
package com.solmero.snapdragon.app.ui.appwidget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class MobileRadioAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        context.sendBroadcast(new Intent("com.solmero.snapdragon.app.ui.appwidget.ACTION_UPDATE"));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Stopped on each deletion, even when other instances remain; the application context
        // outlives the receiver's own.
        AppWidgetController.stopWidgetUpdate(context.getApplicationContext());
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * <p/>
     * Receives every broadcast delivered to this provider and refreshes the mobile widgets.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);
        updateMobileWidget(context);
    }

    /**
     * Updates Mobile App Widget
     */
    private void updateMobileWidget(Context context) {
        // The received intent is not forwarded, unlike in the Switch5 provider.
        AppWidgetController.updateAllWidgets(context, null);
    }

}
