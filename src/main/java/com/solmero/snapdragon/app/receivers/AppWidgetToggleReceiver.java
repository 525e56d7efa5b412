/*
 * Forwards widget broadcasts to AppWidgetUpdateWakeLockService. It first stores the battery level
 * through AppWidgetController and copies the broadcast action into the extras, because the service
 * is started with its own intent.
 */
package com.solmero.snapdragon.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.snapdragon.app.services.AppWidgetUpdateWakeLockService;
import com.solmero.snapdragon.app.ui.appwidget.AppWidgetController;

public class AppWidgetToggleReceiver extends BroadcastReceiver {
	public final static String TOGGLE_WIFI = "TOGGLE_WIFI";
	public final static String TOGGLE_RADIO = "TOGGLE_RADIO";
	public final static String TOGGLE_GLOBAL_SYNC = "TOGGLE_GLOBAL_SYNC";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() != null) {
			// Only extras travel to the service, so the action has to be copied here to reach it;
			// a null action leaves EXTRA_ACTION unset.
			intent.putExtra("EXTRA_ACTION", intent.getAction());
		}

		// save battery level info
		AppWidgetController.setSavedBatteryLevel(context);

		updateAllWidgets(context, intent);
	}

	private void updateAllWidgets(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, AppWidgetUpdateWakeLockService.class);
		// putExtras(Intent) copies every extra of the incoming intent, EXTRA_ACTION included, into
		// the service intent.
		serviceIntent.putExtras(intent);
		context.startService(serviceIntent);
	}
}
