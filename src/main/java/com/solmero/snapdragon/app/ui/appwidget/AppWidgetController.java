/*
 * Tracks which of the app's home-screen widgets are placed and drives their refreshing. Each
 * presence check asks AppWidgetManager for the instance ids of one provider class, and the other
 * methods combine these checks into a list, a count or a per-type answer. Widgets are refreshed in
 * two ways: an immediate broadcast of the refresh action, or starting the update service with the
 * caller's extras. A repeating alarm fires that same refresh broadcast; startWidgetUpdate
 * schedules it only when none is pending, and stopWidgetUpdate cancels both the alarm and its
 * PendingIntent so that a later start can schedule it again. The last battery fraction read is
 * cached in a static field.
 */
package com.solmero.snapdragon.app.ui.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.services.AppWidgetUpdateService;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetController {

	public enum AppWidgets{
		WIDGET_BATTERY,
		WIDGET_MOBILE_RADIO,
		WIDGET_SWITCH_5
	}
		
	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Fraction of charge between 0 and 1, shared by all callers; it stays 0 until
	 * setSavedBatteryLevel reads a non-null status.
	 */
	static double batteryLevel = 0;
	
	/**
	 * Only the battery and mobile radio providers are checked, in that order, so the list holds at
	 * most these two entries in that order.
	 */
	public List<AppWidgets> getActiveAppWidgets(Context context) {
		List<AppWidgets> activeWidgets = new ArrayList<AppWidgets>();
		if (isBatteryPresent(context)) {
			activeWidgets.add(AppWidgets.WIDGET_BATTERY);
		}
		if (isMobileRadioPresent(context)) {
			activeWidgets.add(AppWidgets.WIDGET_MOBILE_RADIO);
		}
		return activeWidgets;
	}
	
	public static boolean isWidgetPresent(Context context, AppWidgets widgetType) {
		// widgetType must not be null, because switching on a null enum throws
		// NullPointerException.
		switch (widgetType) {
		case WIDGET_BATTERY:
			return isBatteryPresent(context);
		case WIDGET_MOBILE_RADIO:
			return isMobileRadioPresent(context);
		case WIDGET_SWITCH_5:
			return isSwitch5Present(context);
		}
		return false;
	}
	
	/**
	 * True when at least one instance of this provider is placed; a null id array counts as none.
	 * The three checks below follow the same pattern for their own provider classes.
	 */
	public static boolean isBatteryPresent(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, BatteryAppWidgetProvider.class));
        if (widgetIds != null && widgetIds.length > 0) {
        	return true;
        } else {
        	return false;
        }		
	}
	
	public static boolean isMobileRadioPresent(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, MobileRadioAppWidgetProvider.class));
        if (widgetIds != null && widgetIds.length > 0) {
        	return true;
        } else {
        	return false;
        }
	}
	
	public static boolean isLPMPresent(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, LPMWidgetProvider.class));
        if (widgetIds != null && widgetIds.length > 0) {
        	return true;
        } else {
        	return false;
        }
	}
	
	public static boolean isSwitch5Present(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Switch5AppWidgetProvider.class));
        if (widgetIds != null && widgetIds.length > 0) {
        	return true;
        } else {
        	return false;
        }
	}
	
	/**
	 * Get a count of widgets are installed by user. 
	 * 
	 * @param context
	 * @return a integer count of the widgets installed by the user.
	 */
	public static int getWidgetInstalledCount(Context context) {
		// Counts provider kinds, not instances, so the result ranges from 0 to 4: two battery
		// widgets and one LPM widget give 2.
		int count = 0;
		if (isBatteryPresent(context)) {
			++count;
		}
		if (isLPMPresent(context)) {
			++count;
		}
		if (isMobileRadioPresent(context)) {
			++count;
		}
		if (isSwitch5Present(context)) {
			++count;
		}
		return count;
	}
	
	public static void refreshAllWidgets(Context context) {
		Context appContext = context.getApplicationContext();
		// The same action that the repeating alarm broadcasts, so a manual refresh and a scheduled
		// refresh reach the same receivers.
		Intent refreshIntent = new Intent("com.solmero.snapdragon.app.ui.appwidget.ACTION_REFRESH_VIEWS");
		appContext.sendBroadcast(refreshIntent);
	}
	
	public static void updateAllWidgets(Context context, Intent intent) {
		Intent updateIntent = new Intent(context, AppWidgetUpdateService.class);
		if (intent != null) {
			// Copies the caller's extras into the service intent; a null intent starts the service
			// with no extras.
			updateIntent.putExtras(intent);
		}
		context.startService(updateIntent);
	}
	
	public static boolean hasRecurringUpdatableWidget(Context context) {
		return true;
	}

	private static Intent getWidgetUpateIntent(Context context) {
		Intent updateIntent = new Intent("com.solmero.snapdragon.app.ui.appwidget.ACTION_REFRESH_VIEWS");
		return updateIntent;
	}

	private static PendingIntent getWidgetUpdatePendingIntent(Context context) {
		// Request code 0 and this action must match the FLAG_NO_CREATE lookup in
		// startWidgetUpdate, or that lookup would never find the scheduled alarm.
		return PendingIntent.getBroadcast(context, 0, getWidgetUpateIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	public static void stopWidgetUpdate(Context context) {
		// this method will stop alarm manager only if no recurring updatable widget remains.
		if (!hasRecurringUpdatableWidget(context)) {
			PendingIntent pi1 = getWidgetUpdatePendingIntent(context);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi1);
			// Cancelling the PendingIntent itself, not only the alarm, makes the FLAG_NO_CREATE
			// lookup return null so a later start reschedules.
			pi1.cancel();
		}
		
	}
	
	public static void startWidgetUpdate(Context context) {
		try {
			if (!hasRecurringUpdatableWidget(context)) {
				return;
			}

			PendingIntent pi = PendingIntent.getBroadcast(context, 0, getWidgetUpateIntent(context),
					PendingIntent.FLAG_NO_CREATE);
			// A null result means no matching PendingIntent exists, so no alarm is scheduled yet;
			// otherwise the existing schedule is left untouched.
			if (pi == null) {
				BatteryAppDatabase db = null;
				try {
					db = BatteryAppDatabaseFactory.getInstance().getDb();
					
					final long interval = db.getPropertyDao().getLongValue("SDA_WIDGET_UPDATE_INTERVAL_BATTERY");
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

					PendingIntent pi2 = getWidgetUpdatePendingIntent(context);
					am.cancel(pi2);
					// The first fire comes one interval from now: with an interval of 900000 ms it
					// fires after 15 minutes and every 15 minutes after that, waking the device.
					am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi2);
				} catch (Exception e) {
					logger.e("Error starting widget", e);
				} finally {
					if (db != null) {
						// Released in finally so the database handle is returned even when reading
						// the interval or scheduling fails.
						db.release();
					}
				}
			}
		} catch (Throwable t) {
			// rethrow never returns; the throw keyword only tells the compiler that this path ends
			// here.
			throw rethrow(t);
		}
	}
	
	public static void setSavedBatteryLevel(Context context){
		AndroidSystemUtils.BatteryStatus status = AndroidSystemUtils.getBatteryStatus(context.getApplicationContext());
		if(status != null){
			// The cast happens before the division, so level 45 of scale 100 gives 0.45 rather
			// than the integer result 0.
			batteryLevel = (double)status.level/status.scale;
		}
	}

	public static double getSavedBatteryLevel(){
		return batteryLevel;
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
