/*
 * Asks AppWidgetManager whether instances of three widget providers are placed, sends explicit
 * update broadcasts to them, and manages one repeating alarm that broadcasts to
 * AppWidgetUpdateReceiver while a battery or switch-5 widget exists. startWidgetUpdate arms that
 * alarm using an interval read from the property database, and stopWidgetUpdate cancels it only
 * once no such widget remains, both identifying the alarm by the same broadcast PendingIntent. A
 * battery fraction is also kept in a static field, written by setSavedBatteryLevel and read by
 * getSavedBatteryLevel.
 */
package com.solmero.snapdragon.app.ui.appwidget.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.receivers.AppWidgetUpdateReceiver;
import com.solmero.snapdragon.app.ui.appwidget.BatteryAppWidgetProvider;
import com.solmero.snapdragon.app.ui.appwidget.MobileRadioAppWidgetProvider;
import com.solmero.snapdragon.app.ui.appwidget.Switch5AppWidgetProvider;
import com.solmero.snapdragon.app.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * App Widget controller utility class
 */
public class AppWidgetController {
	private static final Logger logger = LoggerFactory.getLogger();

	public static enum AppWidgets {
		WIDGET_BATTERY, WIDGET_MOBILE_RADIO, WIDGET_SWITCH_5
	}

	public static final String ACTION_BRIGHTNESS = "com.solmero.snapdragon.app.appwidget.ACTION_BRIGHTNESS";
	public static final String ACTION_WIFI = "com.solmero.snapdragon.app.appwidget.ACTION_WIFI";
	public static final String ACTION_SYNC = "com.solmero.snapdragon.app.appwidget.ACTION_SYNC";
	public static final String ACTION_MOBILE = "com.solmero.snapdragon.app.appwidget.ACTION_MOBILE";
	/**
	 * Shared static cache; stays 0.0 until setSavedBatteryLevel runs.
	 */
	static double batteryLevel = 0.0d;

	/**
	 * Gets available app widgets
	 */
	public List<AppWidgets> getActiveAppWidgets(final Context context) {
		// Only battery and mobile radio are checked here; switch 5 is never added to this list,
		// even when isWidgetPresent would report it.
		List<AppWidgets> widgets = new ArrayList<AppWidgetController.AppWidgets>();

		if (AppWidgetController.isBatteryPresent(context)) {
			widgets.add(AppWidgets.WIDGET_BATTERY);
		}
		if (AppWidgetController.isMobileRadioPresent(context)) {
			widgets.add(AppWidgets.WIDGET_MOBILE_RADIO);
		}

		return widgets;
	}

	/**
	 * Checks if widget of given type is present.
	 */
	public static boolean isWidgetPresent(final Context context,
			final AppWidgets widget) {
		boolean exists = false;

		switch (widget) {
		case WIDGET_BATTERY:
			exists = isBatteryPresent(context);
			break;
		case WIDGET_MOBILE_RADIO:
			exists = isMobileRadioPresent(context);
			break;
		case WIDGET_SWITCH_5:
			exists = isSwitch5Present(context);
			break;
		}

		return exists;
	}

	/**
	 * Checks if Battery widget is present.
	 */
	public static boolean isBatteryPresent(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

		int[] appWidgetIds = widgetManager
				.getAppWidgetIds(new ComponentName(context,
						BatteryAppWidgetProvider.class));

		// True when at least one instance of the battery provider is placed on a home screen.
		return appWidgetIds != null && appWidgetIds.length > 0;
	}

	/**
	 * Checks if Mobile Radio widget is present.
	 */
	public static boolean isMobileRadioPresent(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

		int[] appWidgetIds = widgetManager
				.getAppWidgetIds(new ComponentName(context,
						MobileRadioAppWidgetProvider.class));

		return appWidgetIds != null && appWidgetIds.length > 0;
	}

	/**
	 * Checks if Switch 5 widget is present.
	 */
	public static boolean isSwitch5Present(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

		int[] appWidgetIds = widgetManager
				.getAppWidgetIds(new ComponentName(context,
						Switch5AppWidgetProvider.class));

		return appWidgetIds != null && appWidgetIds.length > 0;
	}

	/**
	 * Gets battery update intent.
	 */
	private static Intent getBatteryIntent(Context context) {
		// Explicit intent naming the provider class with no action or widget ids; how the provider
		// reacts to it is up to that class.
		Intent intent = new Intent(context, BatteryAppWidgetProvider.class);

		return intent;
	}

	/**
	 * Gets mobile radio update intent.
	 */
	private static Intent getMobileRadioIntent(Context context) {
		Intent intent = new Intent(context, MobileRadioAppWidgetProvider.class);

		return intent;
	}

	/**
	 * Gets switch 5 update intent.
	 */
	private static Intent getSwitch5Intent(Context context) {
		Intent intent = new Intent(context, Switch5AppWidgetProvider.class);

		return intent;
	}

	/**
	 * Forces an update of Battery widget.
	 */
	public static boolean updateBattery(Context context) {
		// Returns true only when a widget exists and the broadcast was sent, so callers can tell
		// whether anything was refreshed.
		if (isBatteryPresent(context)) {
			context.sendBroadcast(getBatteryIntent(context));

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Updates mobile radio widget.
	 */
	public static boolean updateMobileRadio(Context context) {
		if (isMobileRadioPresent(context)) {
			context.sendBroadcast(getMobileRadioIntent(context));

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Updates switch 5 widget.
	 */
	public static boolean updateSwitch5(Context context) {
		if (isSwitch5Present(context)) {
			context.sendBroadcast(getSwitch5Intent(context));

			return true;
		} else {
			return false;
		}
	}

	public static boolean hasRecurringUpdatableWidget(Context context) {
		// Mobile radio is left out, so only battery and switch-5 widgets keep the repeating alarm
		// alive.
		return isBatteryPresent(context) || isSwitch5Present(context);
	}

	/**
	 * Gets update widget intent.
	 */
	private static Intent getWidgetUpateIntent(Context context) {
		Intent intent = new Intent(context, AppWidgetUpdateReceiver.class);

		return intent;
	}

	/**
	 * Gets the pending intent.
	 */
	private static PendingIntent getWidgetUpdatePendingIntent(Context context) {
		Intent intent = getWidgetUpateIntent(context);

		// Request code 0 with the same explicit intent gives every caller the same PendingIntent
		// identity; FLAG_CANCEL_CURRENT replaces any existing one, and AlarmManager matches alarms
		// by intent equality, so the new instance still refers to the alarm set earlier.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Stops the recurring widget update alarm.
	 */
	public static void stopWidgetUpdate(Context context) {
		// Runs only when no battery or switch-5 widget remains, so removing one widget leaves the
		// alarm running for the others.
		if (!AppWidgetController.hasRecurringUpdatableWidget(context)) {
			PendingIntent pendingIntent = AppWidgetController
					.getWidgetUpdatePendingIntent(context);

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);

			pendingIntent.cancel();
		}
	}

	/**
	 * Starts the recurring widget update alarm.
	 */
	public static void startWidgetUpdate(Context context) {
		if (!AppWidgetController.hasRecurringUpdatableWidget(context)) {
			return;
		}

        Intent intent = AppWidgetController.getWidgetUpateIntent(context);
        // FLAG_NO_CREATE makes this a probe that returns null when no matching PendingIntent
        // exists; because stopWidgetUpdate cancels the PendingIntent itself, a later start can arm
        // the alarm again.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            // if pending exists that means the alarm is already set;
            // don't need to set a new alarm
            return;
        }

		BatteryAppDatabase db = null;
		try {
			db = BatteryAppDatabaseFactory.getInstance().getDb();

			// Parsed as milliseconds; if the lookup or the parse throws, the catch below logs it
			// and no alarm is set.
			long interval = Long.parseLong(db.getPropertyDao()
					.findById("SDA_WIDGET_UPDATE_INTERVAL_BATTERY").getValue());

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pendingIntent = AppWidgetController
					.getWidgetUpdatePendingIntent(context);

			// RTC uses wall-clock time and does not wake the device; with an interval of 60000 the
			// first broadcast comes a minute from now, then every minute.
			am.setRepeating(AlarmManager.RTC,
					System.currentTimeMillis() + interval,
					interval, pendingIntent);
			
		} catch (Exception e) {
			logger.e("Error starting widget", e);
		} finally {
			if (db != null) {
				// The database handle is released whether the alarm was set or an exception was
				// caught.
				db.release();
			}
		}
	}

	public static void setSavedBatteryLevel(Context context) {
		// Uses the application context rather than the caller's.
		final Context appContext = context.getApplicationContext();
		final SystemUtil.BatteryStatus status = SystemUtil.getBatteryStatus(appContext);
		// The cast makes the division floating point: level 45 with scale 100 gives 0.45, where
		// integer division would give 0.
		batteryLevel = (double) status.level / status.scale;
	}

	public static double getSavedBatteryLevel() {
		// Returns the last stored fraction, or 0.0 if setSavedBatteryLevel has not run in this
		// process.
		return batteryLevel;
	}
}
