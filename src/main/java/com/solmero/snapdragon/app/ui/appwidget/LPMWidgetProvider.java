/*
 * Keeps every placed LPM home-screen widget in step with a state string read from the app's
 * key-value store. Enabling the first widget broadcasts an update action. Every broadcast that
 * reaches the provider, whatever its action, then rereads the state and redraws all widget
 * instances with one shared RemoteViews. The widget shows one of three icons depending on the
 * state, and tapping it sends a toggle broadcast to LPMServiceReceiver. Nothing is redrawn while
 * AppWidgetController reports no LPM present.
 */
package com.solmero.snapdragon.app.ui.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.receivers.LPMServiceReceiver;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;

public class LPMWidgetProvider extends AppWidgetProvider {

    private final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Broadcasts the update action on enable, so the first refresh runs through the same path
        // that onReceive handles.
        context.sendBroadcast(new Intent("com.solmero.snapdragon.app.ui.appwidget.ACTION_UPDATE"));
    }

    /**
     * <p/>
     * Receives every broadcast delivered to this provider and refreshes the LPM widgets.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);
        // Runs after super, so the standard AppWidgetProvider callbacks are dispatched first; the
        // redraw happens for every intent, deletions included, so it must tolerate a null state.
        updateLPMWidget(context);
    }

    /* Update LPM App Widget */
    private void updateLPMWidget(Context context) {
        // When no LPM is present, existing widgets are left as they are, not cleared.
        if (AppWidgetController.isLPMPresent(context)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, LPMWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            // Null when the database read fails; getLPMWidgetView then leaves all three icons at
            // their layout defaults.
            String lpmState = getLPMState();
            //LPM Toggle Intent
            PendingIntent lpmPendingIntent = PendingIntent.getBroadcast(context, 1, getLPMToggleIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);

            int appWidgetCount = appWidgetIds.length;
            // One RemoteViews is built once and pushed to every id; the click PendingIntent above
            // uses request code 1 with FLAG_UPDATE_CURRENT, so each refresh replaces the extras of
            // any matching existing PendingIntent.
            RemoteViews views = getLPMWidgetView(context, lpmState, lpmPendingIntent);
            // With no placed widgets the id array is empty and nothing is sent.
            for (int i = 0; i < appWidgetCount; i++) {
                appWidgetManager.updateAppWidget(appWidgetIds[i], views);
            }
        }
    }

    private RemoteViews getLPMWidgetView(Context context, String lpmState, PendingIntent lpmPendingIntent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_lpm);
        views.setOnClickPendingIntent(R.id.lpm_widget, lpmPendingIntent);
        // Constants sit on the left so a null state cannot throw, and case is ignored. Both active
        // states show lpm_off, both inactive states show lpm_on, and changing shows lpm_chg. A
        // null or unknown state matches no branch and changes no visibility.
        if ("LPM_STATE_ACTIVE".equalsIgnoreCase(lpmState)
                || "LPM_STATE_ACTIVE_MANUAL".equalsIgnoreCase(lpmState)) {
            views.setViewVisibility(R.id.lpm_on, View.INVISIBLE);
            views.setViewVisibility(R.id.lpm_off, View.VISIBLE);
            views.setViewVisibility(R.id.lpm_chg, View.INVISIBLE);
        } else if ("LPM_STATE_INACTIVE".equalsIgnoreCase(lpmState)
                                    || "LPM_STATE_INACTIVE_MANUAL".equalsIgnoreCase(lpmState)) {
            views.setViewVisibility(R.id.lpm_on, View.VISIBLE);
            views.setViewVisibility(R.id.lpm_off, View.INVISIBLE);
            views.setViewVisibility(R.id.lpm_chg, View.INVISIBLE);
        } else if ("LPM_STATE_CHANGING".equalsIgnoreCase(lpmState)) {
            views.setViewVisibility(R.id.lpm_on, View.INVISIBLE);
            views.setViewVisibility(R.id.lpm_off, View.INVISIBLE);
            views.setViewVisibility(R.id.lpm_chg, View.VISIBLE);
        }
        return views;
    }

    //Get current lpm state
    private String getLPMState() {
        // Stays null if the lookup throws; the log line omits the exception itself.
        String lpmStateValue = null;
        BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            lpmStateValue = db.getKeyValueDao().getStringValue("LPM_STATE");
        } catch (Exception e) {
            logger.e("LPMWidgetProvider.getLPMState: Unable to get LPM State");
        } finally {
            // db is null only when getDb itself failed; otherwise it is released even after a
            // failed read.
            if (db != null) {
                db.release();
            }
        }
        return lpmStateValue;
    }

    //LPM Toggle Intent
    private Intent getLPMToggleIntent(Context context) {
        Bundle extra = new Bundle();
        extra.putBoolean("LPM_WIDGET_TOGGLE", true);
        // Explicit intent addressed to LPMServiceReceiver, carrying LPM_WIDGET_TOGGLE set to true
        // as its only extra.
        Intent intent = new Intent(context, LPMServiceReceiver.class);
        intent.putExtras(extra);
        return intent;
    }
}
