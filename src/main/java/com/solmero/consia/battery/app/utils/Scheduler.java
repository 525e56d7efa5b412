/*
 * Keeps the device's background alarms in line with stored settings: each schedule method reads
 * enable flags and intervals from the battery app database, then arms or cancels an AlarmManager
 * broadcast aimed at one receiver. scheduleServices is the broad entry point; after the ILM alarm
 * it sets the system-update, Wi-Fi, app-refresh, LPM and CR alarms when the chipset is valid and
 * globals are enabled, while cancelServices drops the connectivity-bound ones. Shared state lives
 * in key-value entries such as BE_SERVICES_ON, LPM_ALARM_MODE and WIFI_SERVICE_ALARM_MODE. Every
 * method that opens the database through the factory releases it in a finally block, and most
 * failures are logged rather than thrown.
 */
package com.solmero.consia.battery.app.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.app.common.services.BaseScheduler;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.common.BatteryAppConstants.LPMServiceAlarmMode;
import com.solmero.consia.battery.app.common.BatteryAppConstants.WifiServiceAlarmMode;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.LPMFeaturesEntity;
import com.solmero.consia.battery.app.handlers.ilm.IlmUtils;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.battery.app.receivers.AppRefreshServiceReceiver;
import com.solmero.consia.battery.app.receivers.AppVersionUpdateReceiver;
import com.solmero.consia.battery.app.receivers.CRServiceReceiver;
import com.solmero.consia.battery.app.receivers.ILMServiceReceiver;
import com.solmero.consia.battery.app.receivers.InactivityShutdownReceiver;
import com.solmero.consia.battery.app.receivers.LPMServiceReceiver;
import com.solmero.consia.battery.app.receivers.SystemUpdateServiceReceiver;
import com.solmero.consia.battery.app.receivers.WifiServiceReceiver;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.server.common.GoogleLocationServicesCapableType;
import com.solmero.consia.utils.DateUtil;

import java.sql.SQLException;
import java.util.Calendar;

public class Scheduler extends BaseScheduler {
	/**
	 * 60 × 1000 ms, used as the time argument of the AppVersionUpdate alarm.
	 */
	private static final long MILLIS_IN_ONE_MINUTE = 60000L;

	/**
	 * The AlarmManager goes to BaseScheduler; this class adds no instance fields of its own.
	 */
	public Scheduler(AlarmManager alarmManager) {
		super(alarmManager);
	}
	
	public void scheduleServices(Context context, String reason, String detail1, String detail2) {
		// Declared outside try so the catch can report it; it stays false if the exception came
		// before or during isGlobalsEnabled.
		boolean beServicesEnabled = false;
		//ILM service ALWAYS should be scheduled even in
		//case BE services are disabled
		scheduleILMService(context);
		
		// Captured once so the system-update trigger is computed against a single instant.
		long now = System.currentTimeMillis();
		
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		try {
			//set to false in case service scheduling will bomb into the exception catcher
			db.getKeyValueDao().setValue("BE_SERVICES_ON", "FALSE");
			
			//if BE is disabled, we do not schedule any services
			beServicesEnabled = isGlobalsEnabled(db);
			if(beServicesEnabled) {
				logger.d("Scheduler.scheduleServices: BE services enabled, can be scheduled");
				PendingIntent alarmIntent = getSystemUpdateServicePendingIntent(context, 0);
				long alarmIntervalMillis = 
					db.getPropertyDao().getLongValue("SYSTEM_UPDATE_SERVICE_INTERVAL");
				// Postpones the first run when the last system update was recent; see
				// getSystemUpdateTriggerTime.
				long alarmTriggerTimeMillis = getSystemUpdateTriggerTime(db, now);
				scheduleRepeatingAlarm(0, alarmIntervalMillis, alarmIntent, alarmTriggerTimeMillis);
				
				logger.d("Scheduler.scheduleServices: finished attempt of scheduling alarm for SystemUpdateService");
				
				// scheduleWifiService, scheduleAppRefreshService, scheduleLPMService and
				// scheduleCRService each catch their own exceptions, so a failure inside them does
				// not reach the catch below and BE_SERVICES_ON can still be set to TRUE.
				scheduleWifiService(context, WifiServiceAlarmMode.FREQUENT);
				logger.d("Scheduler.scheduleServices: finished attempt of scheduling alarm for WifiService");
				
				scheduleAppRefreshService(context, reason, detail1, detail2);
				logger.d("Scheduler.scheduleServices: finished attempt of scheduling alarm for AppRefreshService");
				
				//reset the LPM alarm mode so the LPM service alarm gets rescheduled
				db.getKeyValueDao().setValue("LPM_ALARM_MODE", null);
				// With LPM_ALARM_MODE just cleared, scheduleLPMService takes its null branch and
				// arms the FREQUENT interval when LPM is enabled.
				scheduleLPMService(context);
				logger.d("Scheduler.scheduleServices: finished attempt of scheduling alarm for LPMService");
				
				scheduleCRService(context);
				logger.d("Scheduler.scheduleServices: finished attempt of scheduling alarm for CRService");
				
				//set to TRUE since services scheduling finished successfully
				db.getKeyValueDao().setValue("BE_SERVICES_ON", "TRUE");
			} else {
				logger.d("Scheduler.scheduleServices: BE services disabled, cannot be scheduled");
			}
			
			// Depends only on the chipset flag, not on GLOBAL_ENABLED, so the version-update alarm
			// is set even when BE services are off.
			if (db.getKeyValueDao().getBooleanValue("VALID_CHIPSET")) {
				scheduleAppVersionUpdateService(context);
				logger.d("Scheduler.scheduleServices: scheduled alarm for AppVersionUpdateService");
			}
		} catch (Exception e) {
			logger.e("Scheduler.scheduleServices error", e);
			//insert dev log for scheduling error
			//+ status
			String logDetails = 
				"isGlobalsEnabled:" + String.valueOf(beServicesEnabled);
			insertBeLog("Exception:Scheduler.scheduleServices", 
					"E:" + e.getMessage(), logDetails, "BE Scheduler");
		} finally {
			// Runs after the nested schedule calls, each of which does its own getDb and release.
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}
	
	/**
	 * Returns now unless a system update has run no more than one interval ago. E.g.
	 * last=1,000,000, interval=3,600,000, now=2,000,000: the gap 1,000,000 is within the interval,
	 * so the trigger is 4,600,000. A stored last time of 0 or less, or a gap over one interval,
	 * yields now.
	 */
	private long getSystemUpdateTriggerTime(BatteryAppDatabase db, long now) throws PersistenceException {
		long alarmTriggerTimeMillis = now;
		long lastSystemUpdateTimeMillis = db.getKeyValueDao().getLongValue("LAST_SYSTEM_UPDATE_TIME");
		long interval = db.getPropertyDao().getLongValue("SYSTEM_UPDATE_SERVICE_INTERVAL");
		if(lastSystemUpdateTimeMillis > 0 && (now - lastSystemUpdateTimeMillis <= interval)) {
			//if now is less or equal than one interval after the lastSystemUpdateTimeMillis
			//then set the alarmTriggerTime to be lastSystemUpdateTimeMillis + interval
			alarmTriggerTimeMillis = lastSystemUpdateTimeMillis + interval;
		}
		return alarmTriggerTimeMillis;
	};
	
	/**
	 * Returns true only when the alarm was cancelled or armed, and only then stores the mode in
	 * WIFI_SERVICE_ALARM_MODE. CANCEL is checked first, so a cancel goes through even while LPM
	 * holds the Wi-Fi feature or learning mode is on; other modes are refused in those states, or
	 * when Wi-Fi management, the global gates or Google location availability fail.
	 */
	public boolean scheduleWifiService(Context context, WifiServiceAlarmMode alarmMode) {
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		boolean scheduleWifiService = false;
		try {
			if(WifiServiceAlarmMode.CANCEL.equals(alarmMode)) {
				cancelAlarm(getWifiServicePendingIntent(context));
				scheduleWifiService = true;
			} else if(isLPMWifiFeatureActive(db)) {
				//in this case, we cannot schedule since mode isn't cancel
				//and feature is turned by LPM
				logger.d("Scheduler.scheduleWifiService: not scheduling WIFI service to mode %s because in LPM and Wifi feature turned on.", alarmMode.name());
			} else if(IlmUtils.isInLearningMode(db)) {
				//in this case, we cannot schedule since mode isn't cancel
				//and device is in learning mode
				logger.d("Scheduler.scheduleWifiService: not scheduling WIFI service to mode %s because in LM.", alarmMode.name());
			} else if(canServiceRun(db, "WIFI_MGMT_ENABLED") && isGoogleLocationAvailable(context)) {
				long wifiAlarmIntervalMillis = getWifiServiceIntervalForMode(db, alarmMode);
				// The start time comes from BaseScheduler, the same source used for the LPM, CR,
				// ILM and app-refresh alarms.
				long alarmTriggerTime = getSynchronizedTimeToTrigger();
				scheduleRepeatingAlarm(0, wifiAlarmIntervalMillis, getWifiServicePendingIntent(context), alarmTriggerTime);
				scheduleWifiService = true;
			}
			if(scheduleWifiService) {
				db.getKeyValueDao().setValue("WIFI_SERVICE_ALARM_MODE", alarmMode.name());
			}
		} catch (Exception e) {
			logger.e("Scheduler.scheduleWifiService: error scheduling WIFI service to mode " + alarmMode.name(), e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
		
		logger.d(
				"Scheduler.scheduleWifiService: scheduling WIFI service to mode:%s, success:%b", 
				alarmMode.name(), 
				scheduleWifiService);
		
		return scheduleWifiService;
	}
	
	/**
	 * Only INFREQUENT reads WIFI_SERVICE_INTERVAL_INFREQUENT; FREQUENT, CANCEL and any other value
	 * use WIFI_SERVICE_INTERVAL. Persistence errors pass to the caller.
	 */
	private long getWifiServiceIntervalForMode(BatteryAppDatabase db, WifiServiceAlarmMode alarmMode) throws PersistenceException {
		long wifiAlarmIntervalMillis;
		switch(alarmMode) {
		case FREQUENT:
		case CANCEL:
			wifiAlarmIntervalMillis = 
				db.getPropertyDao().getLongValue("WIFI_SERVICE_INTERVAL");
			break;
			
		case INFREQUENT:
			wifiAlarmIntervalMillis = 
				db.getPropertyDao().getLongValue("WIFI_SERVICE_INTERVAL_INFREQUENT");
			break;
			
			default:
				wifiAlarmIntervalMillis = 
					db.getPropertyDao().getLongValue("WIFI_SERVICE_INTERVAL");
		}
		
		return wifiAlarmIntervalMillis;
	}
	
	/**
	 * Arms the app-refresh alarm only when REFRESH_MGMT_ENABLED and the global gates pass and LPM
	 * is not holding the app-sync feature. Learning mode switches to the infrequent interval
	 * instead of blocking. A successful schedule writes an APP_REFRESH BE log row whose id also
	 * keys the debug notification shown when NOTIFY_BE_ACTIONS is set.
	 */
	public boolean scheduleAppRefreshService(Context context, String reason, String details1, String details2) {
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		boolean success = false;
		boolean canRun = false;
		boolean isFeatureInLPM = false;
		// Initialised before try so the catch can log it; it reads 0 if the failure came before
		// the interval was fetched.
		long interval = 0;
		try {
			canRun = canServiceRun(db, "REFRESH_MGMT_ENABLED");
			isFeatureInLPM = isLPMAppRefreshFeatureActive(db);
			if(canRun && !isFeatureInLPM) {
				if(IlmUtils.isInLearningMode(db)) {
					interval = 
						db.getPropertyDao().getLongValue("APP_REFRESH_SERVICE_INTERVAL_INFREQUENT");
				} else {
					interval = 
						db.getPropertyDao().getLongValue("APP_REFRESH_SERVICE_INTERVAL");
				}
				long triggerTime = getSynchronizedTimeToTrigger();
				scheduleRepeatingAlarm(0, interval, getAppRefreshServicePendingIntent(context, 0), triggerTime);
				success = true;
				long beLogId = insertBeLog("APP_REFRESH", reason, details1, details2);
				boolean notifyOnBeAction = db.getPropertyDao().getBooleanValue("NOTIFY_BE_ACTIONS");
				if(notifyOnBeAction) {
					// reason.toLowerCase() means reason must be non-null whenever notifications
					// are on.
					String action = "App Refresh - " + reason.toLowerCase();
					// E.g. details1 "Boot" and reason "SCHEDULED" give "Boot / SCHEDULED"; a null
					// details1 gives just the reason.
					String description = details1 != null ? (details1 + " / " + reason) : reason;
					displayDevModeNotification(context, beLogId, action, description);
				}
			} else {
				logger.d("Scheduler.scheduleAppRefreshService: NOT scheduling, canServiceRun:%b, isFeatureInLPM:%b", canRun, isFeatureInLPM);
			}
		} catch (Exception e) {
			logger.e("Scheduler.scheduleAppRefreshService Failed schedule of app refresh service.", e);
			//insert dev log for scheduling error
			//+ status + alarm interval in millis
			String logDetails = 
				"canServiceRun:" + canRun + " isFeatureInLPM:" + isFeatureInLPM + " interval:" + interval;
			insertBeLog("Exception:Scheduler.scheduleAppRefreshService", 
					"E:" + e.getMessage(), logDetails, "BE Scheduler");
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
		return success;
	}
	
	/**
	 * The same receiver class and request code 0 resolve to the same PendingIntent on each call,
	 * which is how the cancel in cancelServicesThatRequireConnectivity matches the alarm armed in
	 * scheduleServices.
	 */
	private static PendingIntent getSystemUpdateServicePendingIntent(Context context, int flags) {
		Intent intent = new Intent(context, SystemUpdateServiceReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}

	/**
	 * Order: drop the system-update, app-refresh and Wi-Fi alarms, send one immediate broadcast to
	 * the LPM receiver, re-evaluate the CR alarm, then record BE_SERVICES_ON. Errors are only
	 * logged.
	 */
	public void cancelServices(Context context, String reason, String details1, String details2) {
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		try {
			cancelServicesThatRequireConnectivity(context, reason, details1, details2);
			
			//notify the LPM service so it can decide whether the device should be put in LPM
			Intent lpmServiceIntent = new Intent(context, LPMServiceReceiver.class);
			context.sendBroadcast(lpmServiceIntent);
			
			// CR is not simply cancelled; scheduleCRService keeps or drops it by
			// CR_REGULAR_ENABLED, CR_EXTRA_ENABLED and the global gates.
			scheduleCRService(context);
			
			db.getKeyValueDao().setValue("BE_SERVICES_ON", "False");
		} catch (Exception e) {
			logger.e("Scheduler.cancelServices error.", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}

	/**
	 * Has no try block; the two called methods catch their own exceptions, while a failure from
	 * the system-update cancelAlarm passes to the caller.
	 */
	public void cancelServicesThatRequireConnectivity(Context context, String reason, String details1, String details2) {
		cancelAlarm(getSystemUpdateServicePendingIntent(context, 0));
		cancelAppRefreshService(context, reason, details1, details2);
		// Cancelling through scheduleWifiService also stores CANCEL in WIFI_SERVICE_ALARM_MODE.
		scheduleWifiService(context, BatteryAppConstants.WifiServiceAlarmMode.CANCEL);
	}
	
	/**
	 * Cancels unconditionally, then logs and notifies the same way as scheduleAppRefreshService,
	 * so each cancel also adds an APP_REFRESH BE log row.
	 */
	public void cancelAppRefreshService(Context context, String reason, String details1, String details2) {
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		try {
			PendingIntent appRefreshPendintIntent = getAppRefreshServicePendingIntent(context, 0);
			cancelAlarm(appRefreshPendintIntent);
			long beLogId = insertBeLog("APP_REFRESH", reason, details1, details2);
			boolean notifyOnBeAction = db.getPropertyDao().getBooleanValue("NOTIFY_BE_ACTIONS");
			if(notifyOnBeAction) {
				String action = "App Refresh - " + reason.toLowerCase();
				String description = details1 != null ? (details1 + " / " + reason) : reason;
				displayDevModeNotification(context, beLogId, action, description);
			}
		} catch (Exception e) {
			logger.e("Scheduler.cancelAppRefreshService error.", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}
	
	/**
	 * Builds the same receiver and request-code pair as scheduleILMService so the cancel targets
	 * that alarm.
	 */
	public void cancelILMService(Context context) {
		Intent intent = new Intent(context, ILMServiceReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		cancelAlarm(pendingIntent);
	}
	
	/**
	 * Writes one GLOBAL BE log row stamped with the current time and the local UTC offset, and
	 * returns its id. Only SQLException is caught, giving -1; other exceptions reach the caller.
	 * value3 is passed ahead of action in the constructor.
	 */
	private long insertBeLog(
			String action,
			String value,
			String value2,
			String value3) {
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		try {
			BELogEntity beLog = new BELogEntity(
				System.currentTimeMillis(), 
				value3, 
				action, 
				value, 
				value2, 
				false, 
				0,
				false,
				null,
				"GLOBAL", 
				0, 
				false, 
				DateUtil.offsetFromUTC(Calendar.getInstance()), 
				0);
			db.getBELogDao().create(beLog);
			
			return beLog.getId();
		} catch (SQLException e) {
			logger.e("Scheduler.insertBeLog: failed to insert BE log: " + e.getMessage(), e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
		return -1;
	}
	
	/**
	 * The BE log id doubles as the notification id; the int cast keeps only the low 32 bits, and a
	 * failed insert passes -1.
	 */
	private void displayDevModeNotification(Context context, long uniqueId, String tickerText, String contentText) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("INTENT_NOTIFICATION_EXTRA_IS_DEBUG", true);
		bundle.putString("INTENT_NOTIFICATION_EXTRA_TICKER_TEXT", tickerText);
		bundle.putString("INTENT_NOTIFICATION_EXTRA_CONTENT_TEXT", contentText);
		BeNotificationManager.displayNotification(context, (int)uniqueId, bundle);
	}
	
	/**
	 * Always returns true; any exception from scheduleAlarm reaches the caller, which in
	 * scheduleServices is the outer catch.
	 */
	private boolean scheduleAppVersionUpdateService(Context context) {
		//one minute delay before the alarm fires
		long alarmIntervalMillis = MILLIS_IN_ONE_MINUTE;
		scheduleAlarm(0, alarmIntervalMillis,
				PendingIntent.getBroadcast(context, 0, new Intent(context, AppVersionUpdateReceiver.class), 0));
		return true;
	}
	
	@Override
	protected GoogleLocationServicesCapableType getPropertyGLSCapableType() {
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		GoogleLocationServicesCapableType defaultValue = GoogleLocationServicesCapableType.AUTO;
		try {
			return 
				db.getPropertyDao().getEnumValue(
					GoogleLocationServicesCapableType.class, 
					"GOOGLE_LOCATION_SERVICES_CAPABLE", 
					defaultValue);
		} catch (Exception e) {
			logger.e("Scheduler.getPropertyGLSCapableType error ", e);
			return defaultValue;
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}
	
	/**
	 * With flags 0 this yields a PendingIntent; with FLAG_NO_CREATE it returns null when no
	 * matching one is registered.
	 */
	private static PendingIntent getAppRefreshServicePendingIntent(Context context, int pendingIntentFlags) {
		Intent intent = new Intent(context, AppRefreshServiceReceiver.class);
		PendingIntent existingIntent = 
			PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags);
		return existingIntent;
	}

	/**
	 * True when a PendingIntent for the app-refresh receiver with request code 0 is currently
	 * registered.
	 */
	public static boolean isExistingAppRefreshServicePendingIntent(Context context) {
		return getAppRefreshServicePendingIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
	}
	
	private PendingIntent getWifiServicePendingIntent(Context context) {
		Intent intent = new Intent(context, WifiServiceReceiver.class);
		PendingIntent existingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		return existingIntent;
	}
	
	/**
	 * A service may run only when its own boolean property is set and isGlobalsEnabled holds; both
	 * reads happen even when the first is false.
	 */
	private boolean canServiceRun(
			BatteryAppDatabase db,
			String propertyEntityKey) throws Exception {
		boolean canServiceRun = db.getPropertyDao().getBooleanValue(propertyEntityKey);
		return isGlobalsEnabled(db) && canServiceRun;
	}

	/**
	 * Combines the stored VALID_CHIPSET key-value flag with the GLOBAL_ENABLED property; both must
	 * be true.
	 */
	private boolean isGlobalsEnabled(BatteryAppDatabase db) throws Exception {
		boolean validPhoneChipset = db.getKeyValueDao().getBooleanValue("VALID_CHIPSET");
		boolean globalsEnabled = db.getPropertyDao().getBooleanValue("GLOBAL_ENABLED");
		return validPhoneChipset && globalsEnabled;
	}
	
	/**
	 * Being static, it builds its own Scheduler from the system AlarmManager. It cancels only when
	 * the device is in airplane mode and CANCEL_SERVICES_IF_AIRPLANE_MODE_ENCOUNTERED is set, and
	 * returns whether cancelServices was invoked.
	 */
	public static boolean cancelServicesIfAirplaneModeEncountered(Context context) {
		boolean cancelled = false;
		try {
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
			if(AndroidSystemUtils.isInAirplaneMode(context)) {
				
				boolean enabledForAirplaneMode = 
					db.getPropertyDao().getBooleanValue("CANCEL_SERVICES_IF_AIRPLANE_MODE_ENCOUNTERED");
				if(enabledForAirplaneMode) {
					AlarmManager alarmManager = 
						(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					Scheduler scheduler = new Scheduler(alarmManager);
					scheduler.cancelServices(context, "CANCELLED", "Airplane Mode", "BE");
					cancelled = true;
				}
			}
		} catch (Exception e) {
			logger.e("Scheduler.cancelServicesIfAirplaneModeEncountered error:", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
		return cancelled;
	}
	
	/**
	 * Chooses FREQUENT or INFREQUENT from the stored LPM_ALARM_MODE and the battery level, and
	 * rearms only on a change. The threshold is LPM_AGGRESSION_PERCENTAGE plus
	 * LPM_PERCENTAGE_THRESHOLD, e.g. 10 + 20 = 30.
	 */
	public void scheduleLPMService(Context context) {
		try {
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
			Intent lpmReceiverIntent = new Intent(context, LPMServiceReceiver.class);
			// One PendingIntent serves both the arm branch and the cancel branch below.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, lpmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			if(canServiceRun(db, "LPM_ENABLED")) {
				LPMServiceAlarmMode alarmModeToSchedule = LPMServiceAlarmMode.FREQUENT;
				boolean reScheduleAlarm = false;
				String currentAlarmMode = db.getKeyValueDao().getStringValue("LPM_ALARM_MODE");
				// A null mode, as set by scheduleServices, forces a FREQUENT rearm without reading
				// the battery.
				if(null == currentAlarmMode) {
					reScheduleAlarm = true;
					alarmModeToSchedule = LPMServiceAlarmMode.FREQUENT;
				} else {
					int batteryLevel = getBatteryChargeLevel(context);
					int threshold = 
						db.getPropertyDao().getIntValue("LPM_AGGRESSION_PERCENTAGE") +
						db.getPropertyDao().getIntValue("LPM_PERCENTAGE_THRESHOLD");
					// With threshold 30: mode FREQUENT and level 50 switches to INFREQUENT; mode
					// INFREQUENT and level 25 switches to FREQUENT; level exactly 30 never
					// switches; a stored CANCEL moves to whichever side the level lies on.
					if(!currentAlarmMode.equalsIgnoreCase(LPMServiceAlarmMode.INFREQUENT.name()) &&
							batteryLevel > threshold) {
						reScheduleAlarm = true;
						alarmModeToSchedule = LPMServiceAlarmMode.INFREQUENT;
					} else if(!currentAlarmMode.equalsIgnoreCase(LPMServiceAlarmMode.FREQUENT.name()) &&
							batteryLevel < threshold) {
						reScheduleAlarm = true;
						alarmModeToSchedule = LPMServiceAlarmMode.FREQUENT;
					}
				}
				
				logger.d(
						"Scheduler.scheduleLPMService: currentAlarmMode:%s, reScheduleAlarm:%b, alarmModeToSchedule:%s", 
						currentAlarmMode,
						reScheduleAlarm,
						alarmModeToSchedule.name());
				
				if(reScheduleAlarm) {
					long interval;
					// The stored mode and the interval key always match: FREQUENT reads
					// LPM_SERVICE_INTERVAL_FREQUENT, INFREQUENT reads
					// LPM_SERVICE_INTERVAL_INFREQUENT.
					if(alarmModeToSchedule.equals(LPMServiceAlarmMode.FREQUENT)) {
						db.getKeyValueDao().setValue("LPM_ALARM_MODE", LPMServiceAlarmMode.FREQUENT.name());
						interval = db.getPropertyDao().getLongValue("LPM_SERVICE_INTERVAL_FREQUENT");
					} else {
						db.getKeyValueDao().setValue("LPM_ALARM_MODE", LPMServiceAlarmMode.INFREQUENT.name());
						interval = db.getPropertyDao().getLongValue("LPM_SERVICE_INTERVAL_INFREQUENT");
					}
					
					long alarmTriggerTime = getSynchronizedTimeToTrigger();
					scheduleRepeatingAlarm(0, interval, alarmIntent, alarmTriggerTime);
				}
			} else {
				// With LPM or the global gates off, the mode becomes CANCEL, so a later enabled
				// call compares against CANCEL rather than null.
				cancelAlarm(alarmIntent);
				logger.d("Scheduler.scheduleLPMService: cancel alarm");
				db.getKeyValueDao().setValue("LPM_ALARM_MODE", LPMServiceAlarmMode.CANCEL.name());
			}
		} catch (Exception e) {
			logger.e("Scheduler.scheduleLPMService", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}

	private boolean isLPMWifiFeatureActive(BatteryAppDatabase db) {
		return isLPMFeatureActive(db, "WIFI_FEATURE");
	}

	private boolean isLPMAppRefreshFeatureActive(BatteryAppDatabase db) {
		return isLPMFeatureActive(db, "APP_SYNC_FEATURE");
	}
	
	/**
	 * True only when LPM_STATE is LPM_STATE_ACTIVE or LPM_STATE_ACTIVE_MANUAL, ignoring case, and
	 * the feature row exists and is enabled. A null state or a PersistenceException yields false.
	 */
	private boolean isLPMFeatureActive(BatteryAppDatabase db, String featureKey) {
		boolean isFeatureInLPM = false;
		try {
			String lpmState = db.getKeyValueDao().getStringValue("LPM_STATE");
			if("LPM_STATE_ACTIVE".equalsIgnoreCase(lpmState) || "LPM_STATE_ACTIVE_MANUAL".equalsIgnoreCase(lpmState)) {
				LPMFeaturesEntity lpmFeature = 
					db.getLPMFeaturesDao().get(featureKey);
				if(lpmFeature != null && lpmFeature.isEnabled()) {
					isFeatureInLPM = true;
				}
			}
		} catch (PersistenceException e) {
			logger.e("Scheduler.isLPMFeatureActive", e);
		}
		return isFeatureInLPM;
	}
	
	/**
	 * Sole battery-level source for scheduleLPMService; being protected, a subclass can supply a
	 * different value.
	 */
	protected int getBatteryChargeLevel(Context context) {
		return AndroidSystemUtils.getBatteryStatus(context).getChargeLevel();
	}
	
	/**
	 * Arms the CR alarm when either the regular or the extra CR property passes canServiceRun,
	 * except in learning mode, where any existing alarm is left as is. With neither enabled the CR
	 * alarm is cancelled. Separately, the regular notification alarm is cancelled whenever regular
	 * CR cannot run.
	 */
	public void scheduleCRService(Context context) {
		try {
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
			boolean canRegularCRRun = canServiceRun(db, "CR_REGULAR_ENABLED");
			boolean canExtraCRRun = canServiceRun(db, "CR_EXTRA_ENABLED");
			
			if(canRegularCRRun || canExtraCRRun) {
				if(IlmUtils.isInLearningMode(db)) {
					logger.d("Scheduler.scheduleCRService: not scheduling CR service because ILM.");
				} else {
					logger.d("Scheduler.scheduleCRService: scheduling CR service.");
					long interval = 
						db.getPropertyDao().getLongValue("CR_SERVICE_INTERVAL");
					long alarmTriggerTime = getSynchronizedTimeToTrigger();
					scheduleRepeatingAlarm(0, interval, getCRServicePendingIntent(context), alarmTriggerTime);
				}
			} else {
				logger.d("Scheduler.scheduleCRService: CR Service should not run. canRegularCRRun:%b canExtraCRRun:%b", canRegularCRRun, canExtraCRRun);
				cancelAlarm(getCRServicePendingIntent(context));
			}
			if(!canRegularCRRun) {
				cancelAlarm(getCRRegularNotificationPendingIntent(context));
			}
		} catch (Exception e) {
			logger.e("Scheduler.scheduleCRService", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}
	
	private PendingIntent getCRServicePendingIntent(Context context) {
		Intent intent = new Intent(context, CRServiceReceiver.class);
		PendingIntent existingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return existingIntent;
	}
	
	/**
	 * triggerTime is CR_REGULAR_CHARGE_START_TIME minus timeOffset plus CR_REGULAR_TIME, e.g.
	 * 1,000 − 200 + 5,000 = 5,800, passed to scheduleAlarm as is. Nothing is scheduled unless
	 * regular CR passes canServiceRun.
	 */
	public void scheduleCRRegularNotification(Context context, long timeOffset) {
		try {
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
			if(canServiceRun(db, "CR_REGULAR_ENABLED")) {
				PendingIntent crRegularIntent = getCRRegularNotificationPendingIntent(context);
				long triggerTime = 
					db.getKeyValueDao().getLongValue("CR_REGULAR_CHARGE_START_TIME") - timeOffset + 
					db.getPropertyDao().getLongValue("CR_REGULAR_TIME");
				logger.d("Scheduler.scheduleCRRegularNotification: scheduled in %s ms from now.", triggerTime);
				scheduleAlarm(0, triggerTime, crRegularIntent);
			}
		} catch (Exception e) {
			logger.e("Scheduler.scheduleCRRegularNotification", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}
	
	/**
	 * Carries CR_SHOW_REGULAR=true to the CR receiver and is created with FLAG_ONE_SHOT, so it can
	 * be sent only once.
	 */
	private PendingIntent getCRRegularNotificationPendingIntent(Context context) {
		Intent intent = new Intent(context, CRServiceReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("CR_SHOW_REGULAR", true);
		intent.putExtras(bundle);
		PendingIntent existingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		return existingIntent;
	}
	
	/**
	 * Not gated by any enable flag. Returns true once the repeating alarm call returns; a failure
	 * is logged and also written as a BE log row.
	 */
	public boolean scheduleILMService(Context context) {
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		boolean scheduleILMService = false;
		try {
			long alarmIntervalMillis = 
				db.getPropertyDao().getLongValue("ILM_SERVICE_INTERVAL");
			long alarmTriggerTime = getSynchronizedTimeToTrigger();
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ILMServiceReceiver.class), 0);
			scheduleRepeatingAlarm(0, alarmIntervalMillis, alarmIntent, alarmTriggerTime);
			scheduleILMService = true;
		} catch (Exception e) {
			logger.e("Scheduler.scheduleILMService: error scheduling ILM service.", e);
			insertBeLog("Exception:Scheduler.scheduleILMService", 
					"E:" + e.getMessage(), "", "BE Scheduler");
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
		logger.d("Scheduler.scheduleILMService: scheduled ILM service success:%b", scheduleILMService);
		return scheduleILMService;
	}
	
	/**
	 * One-off alarm that takes INACTIVITY_SHUTDOWN_DELAY as its time argument; failures are only
	 * logged.
	 */
	public void scheduleInactivityShutdownService(Context context) {
		try {
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
			long inactivityDelay = 
				db.getPropertyDao().getLongValue("INACTIVITY_SHUTDOWN_DELAY");
			PendingIntent alarmIntent = getInactivityShutdownServicePendingIntent(context);
			scheduleAlarm(0, inactivityDelay, alarmIntent);
		} catch (Exception e) {
			logger.e("Scheduler.scheduleInactivityShutdownService", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}

	public void cancelInactivityShutdownService(Context context) {
		cancelAlarm(getInactivityShutdownServicePendingIntent(context));
	}
	
	/**
	 * Adds FROM_IS_ALARM=true; with flags 0 a matching registered PendingIntent is returned as is,
	 * so this builder serves both scheduling and cancelling.
	 */
	private PendingIntent getInactivityShutdownServicePendingIntent(Context context) {
		Intent intent = new Intent(context, InactivityShutdownReceiver.class);
		intent.putExtra("FROM_IS_ALARM", true);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
}
