package com.solmero.snapdragon.app.services;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.common.collect.Lists;
import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.app.common.recalibration.RecalibrateStatus;
import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.battery.app.sync.AppSyncManager;
import com.solmero.consia.battery.app.sync.SyncManagerFactory;
import com.solmero.consia.battery.engine.wifi.WifiEngineOutput;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.scheduler.Scheduler;
import com.solmero.consia.utils.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A service that handles the recalibration action passed in EXTRA_RECALIBRATION_ACTION:
 * start, finish, cancel or cancel on restart.
 */
public class RecalibrationStateService extends WakeLockIntentService {
	/**
	 * The action extra holds one of the four action strings. Status is a RecalibrateStatus ordinal
	 * int, savings is an int, and the explicit-cancel extra is a boolean.
	 */
	public static final String EXTRA_RECALIBRATION_ACTION = "EXTRA_RECALIBRATION_ACTION";
	public static final String EXTRA_RECALIBRATION_STATUS = "EXTRA_RECALIBRATION_STATUS";
	public static final String EXTRA_RECALIBRATION_BATTERY_SAVINGS = "EXTRA_RECALIBRATION_BATTERY_SAVINGS";
	public static final String EXTRA_RECALIBRATION_EXPLICIT_CANCEL = "EXTRA_RECALIBRATION_EXPLICIT_CANCEL";

	final static private Logger logger = LoggerFactory.getLogger();

	public RecalibrationStateService() {
		super("RecalibrationStateService");
	}

	@Override
	public void doWakefulWork(Intent intent, long recalibrationStartTime) {
		// A missing intent, missing extras or an unknown action is ignored silently. Only the
		// start action uses the wake-lock start time.
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String action = extras.getString(EXTRA_RECALIBRATION_ACTION);
				// startRecalibration
				if (action != null) {
					if (action.equals("com.solmero.consia.intent.action.RECALIBRATION_START")) {
						startRecalibration(getBaseContext(), recalibrationStartTime);
					}
					// finishRecalibration
					else if (action.equals("com.solmero.consia.intent.action.RECALIBRATION_FINISH")) {
						finishRecalibration(getBaseContext(), intent);
					}
					// cancelRecalibration
					else if (action.equals("com.solmero.consia.intent.action.RECALIBRATION_CANCEL")) {
						cancelRecalibration(getBaseContext(), intent);
					}
					// cancelRecalibrationRestart
					else if (action.equals("com.solmero.consia.intent.action.RECALIBRATION_RESTART")) {
						cancelRecalibrationRestart(getBaseContext());
					}
				}
			}
		}
	}

	/**
	 * Perform activities that are necessary for recalibration to start properly
	 *
	 * @param context
	 */
	private void startRecalibration(final Context context, long startTime) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Scheduler scheduler = new Scheduler(alarmManager);
		BatteryAppDatabase batteryAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
		ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();

		try {
			// Passing false disables Wi-Fi and reprieves managed apps. If this throws, scheduling
			// and start stats are skipped.
			updateWifiAndEngineState(context, batteryAppDb, false);

			// schedule completing/finishing the recalibration period
			scheduler.scheduleRecalibrationService(context);

			// lastly update stats for start since this is after everything has actually started
			updateStartStats(context, consiaDb, startTime);
		} catch (Exception e) {
			logger.e("Failed to start recalibration", e);
		} finally {
			if (batteryAppDb != null) {
				batteryAppDb.release();
			}
			if (consiaDb != null) {
				consiaDb.release();
			}
		}

		// Lastly issue this intent to ensure the ongoing notification is refreshed since we have changed the state, i.e. recalibration start state
		Intent intentUpdate = new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE");
		// This is outside the try, so the notification refresh is sent even when a start step
		// failed.
		context.sendBroadcast(intentUpdate);
	}

	private void finishRecalibration(final Context context, Intent checkExtras) {
		// No extras means STOPPED_TIMEOUT with zero savings, which shows the same notification as
		// SUCCESS_NO_SAVING.
		int status = RecalibrateStatus.STOPPED_TIMEOUT.ordinal();
		int batterySavings = 0;

		Bundle extras = checkExtras.getExtras();
		if (extras != null && !extras.isEmpty()) {
			status = extras.getInt(EXTRA_RECALIBRATION_STATUS, RecalibrateStatus.STOPPED_TIMEOUT.ordinal());
			if (status == RecalibrateStatus.SUCCESS.ordinal()) {
				// Savings are read only for SUCCESS. With any other status, a savings extra is
				// ignored and stays 0.
				batterySavings = extras.getInt(EXTRA_RECALIBRATION_BATTERY_SAVINGS, 0);
			}
		}
		finishRecalibration(context, checkExtras, status, batterySavings);
	}

	/**
	 * If need to cancel prematurely
	 *
	 * @param context
	 * @param cancelExtras
	 */
	private void cancelRecalibration(final Context context, Intent cancelExtras) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Scheduler scheduler = new Scheduler(alarmManager);
		BatteryAppDatabase batteryAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
		ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();

		try {
			updateWifiAndEngineState(context, batteryAppDb, true);

			// cancel the recalibration scheduled tasks
			scheduler.cancelRecalibrationService(context);

			// lastly set the stats to finished
			long finish = (new Date()).getTime();
			// A user cancel is recorded as STOPPED_USER, so the success start and end times are
			// not updated.
			updateFinishStatsProperties(consiaDb, batteryAppDb, RecalibrateStatus.STOPPED_USER.ordinal(), finish);

			//Obtain the Intent's Explicit flag, if EXTRA_RECALIBRATION_EXPLICIT_CANCEL is true then this is explicitly set so we do not need to adjust DAQ UI otherwise we should.
			Bundle extras = cancelExtras.getExtras();
			// A missing flag counts as not explicit. With no extras or empty extras, however, no
			// notification is shown at all.
			if (extras != null && !extras.isEmpty() && extras.getBoolean(EXTRA_RECALIBRATION_EXPLICIT_CANCEL, false) == false) {
				BeNotificationManager.displayNotification(context, 4001);
			}

			//Post an Android system broadcast to update the ongoing Beneficial Engine notification view
			Intent intentUpdate = new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE");
			context.sendBroadcast(intentUpdate);
		} catch (Exception e) {
			logger.e("Failed to cancel recalibration", e);
		} finally {
			if (batteryAppDb != null) {
				batteryAppDb.release();
			}
			if (consiaDb != null) {
				consiaDb.release();
			}
		}
	}

	/**
	 * Performs the cleanup activities when a recalibration finishes: WiFi is turned
	 * back on if the recalibration turned it off, the scheduled tasks are cancelled,
	 * a notification is shown based on the status and the finish stats are stored.
	 */
	private void finishRecalibration(final Context context, Intent finishExtras, int status, int batterySavings) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Scheduler scheduler = new Scheduler(alarmManager);
		BatteryAppDatabase batteryAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
		ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();

		try {
			updateWifiAndEngineState(context, batteryAppDb, true);

			// cancel the recalibration scheduled tasks
			scheduler.cancelRecalibrationService(context);

			// Beneficial Engine Post-calibration notification based on status and savings
			if (status == RecalibrateStatus.STOPPED_TIMEOUT.ordinal() || status == RecalibrateStatus.SUCCESS_NO_SAVING.ordinal()) {
				BeNotificationManager.displayNotification(context, 4001);
			} else if (status == RecalibrateStatus.SUCCESS.ordinal()) {
				Bundle data = new Bundle();
				data.putInt("INTENT_NOTIFICATION_BATTERY_SAVINGS", batterySavings);
				BeNotificationManager.displayNotification(context, 4000, data);
			}

			// lastly set the appropriate stats
			long finish = (new Date()).getTime();
			updateFinishStatsProperties(consiaDb, batteryAppDb, status, finish);

			//Post an Android system broadcast to update the ongoing Beneficial Engine notification view
			Intent intentUpdate = new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE");
			context.sendBroadcast(intentUpdate);
		} catch (Exception e) {
			logger.e("RecalibrationReceiver:finishRecalibration() Error: " + e.getMessage(), e);
		} finally {
			if (batteryAppDb != null) {
				batteryAppDb.release();
			}
			if (consiaDb != null) {
				consiaDb.release();
			}
		}
	}

	/**
	 * Cancels a recalibration that was in progress prematurely. The WiFi state is NOT
	 * restored to its prior state in case recalibration turned it off. This method handles
	 * the restart action and only acts if a recalibration is currently running.
	 *
	 * @param context
	 */
	private void cancelRecalibrationRestart(final Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Scheduler scheduler = new Scheduler(alarmManager);
		ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
		BatteryAppDatabase batteryAppDb = BatteryAppDatabaseFactory.getInstance().getDb();

		try {
			// Get recalibrating property value
			boolean isRecalibrating = batteryAppDb.getPropertyDao().getBooleanValue("BATTERY_BENEFIT_RECALIBRATE");
			// A restart ends only a recalibration that is marked running. Wi-Fi is left as it is,
			// and no notification is shown.
			if (isRecalibrating) {
				// Cancel the recalibration scheduled tasks
				scheduler.cancelRecalibrationService(context);

				// on restart we are ending the recalibration so set the appropriate stats
				long finish = (new Date()).getTime();
				// The restart path passes STOPPED_RESTART here. Like a user cancel, this ends the
				// run without touching the stored success window.
				updateFinishStatsProperties(consiaDb, batteryAppDb, RecalibrateStatus.STOPPED_RESTART.ordinal(), finish);

				//Post an Android system broadcast to update the ongoing Beneficial Engine notification view
				Intent intentUpdate = new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE");
				context.sendBroadcast(intentUpdate);
			}
		} catch (Exception e) {
			logger.e("RecalibrationReceiver:cancelRecalibrationRestart: Error: " + e.getMessage(), e);
		} finally {
			if (consiaDb != null) {
				consiaDb.release();
			}
			if (batteryAppDb != null) {
				batteryAppDb.release();
			}
		}
	}

	private void updateWifiAndEngineState(final Context context, BatteryAppDatabase batteryAppDb, boolean enableWifi) {
		updateWifi(context, batteryAppDb, enableWifi);

		// Apps are reprieved only when Wi-Fi is being disabled, which means only at start. Finish
		// and cancel only restore Wi-Fi.
		if (!enableWifi) {
			reprieveApps(context, batteryAppDb);
		}
	}

	/**
	 * Enables or disables Wi-Fi based on passed state and logs the action. WiFi is only
	 * turned back on if it had been turned off by a recalibration, so it is left disabled
	 * if it was disabled by some other mechanism (like user).
	 *
	 * @param context The active context for this service.
	 * @param turnOn  The state of WiFi we want to set it to.
	 */
	private void updateWifi(final Context context, BatteryAppDatabase batteryAppDb, boolean turnOn) {
		try {
			// The same lookup serves both directions. The recorded action is ENABLE or DISABLE to
			// match the toggle made below.
			GlobalRefreshStateEntity refreshState = batteryAppDb.getGlobalRefreshStateDao().getByFeature("WIFI");
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			// turn wifi on
			if (turnOn) {
				// not currently enabled and we previously turned it off
				if (!isWifiEnabled(wifiManager) && didRecalibationTurnWifiOff()) {
					logWifiAction("ON", "GLOBAL_ENABLED");
					// A null WifiManager already reads as disabled. This check keeps the enable
					// path from calling through it.
					if (wifiManager != null) {
						refreshState.setLastRanAction(WifiEngineOutput.Action.ENABLE.name());
						boolean wifiStatus = wifiManager.setWifiEnabled(turnOn);
						logger.d("RecalibrationReceiver: WIFI has been enabled, success: %b", wifiStatus);
						if (wifiStatus) {
							// The flag is cleared only after a successful enable. A failed enable
							// leaves it true, so a later finish or cancel tries again.
							batteryAppDb.getKeyValueDao().setValue("BATTERY_BENEFIT_RECALIBRATE_TURN_WIFI_OFF", Boolean.FALSE.toString());
						}
					}
				}
			}
			// turn wifi off
			else if (isWifiEnabled(wifiManager)) {
				logWifiAction("OFF", "GLOBAL_ENABLED");
				if (wifiManager != null) {
					refreshState.setLastRanAction(WifiEngineOutput.Action.DISABLE.name());
					boolean wifiStatus = wifiManager.setWifiEnabled(turnOn);
					logger.d("RecalibrationReceiver: WIFI has been disabled, success: %b", wifiStatus);
					if (wifiStatus) {
						// The flag is set only when this service actually turned Wi-Fi off. If
						// Wi-Fi was already off at start, the flag is left alone, so finishing
						// will not turn on Wi-Fi that was switched off elsewhere.
						batteryAppDb.getKeyValueDao().setValue("BATTERY_BENEFIT_RECALIBRATE_TURN_WIFI_OFF", Boolean.TRUE.toString());
					}
				}
			}
		} catch (Exception e) {
			// Only the direction is logged, not the exception. Every failure in this method ends
			// here and is never passed back to the caller.
			logger.e("RecalibrationReceiver error attempting to toggleWifi with enable: " + turnOn);
		}
	}


	/**
	 * Reprieves the apps in MANAGE mode that are not overridden when a recalibration starts:
	 * sync is allowed on each of them, each is stamped with the current date and the action is logged.
	 */
	@SuppressWarnings("unchecked")
	private void reprieveApps(final Context context, BatteryAppDatabase batteryAppDb) {
		List<AppRefreshStateEntity> appsToReprieve = new ArrayList<>();
		try {
			long now = System.currentTimeMillis();
			Collection<AppRefreshStateEntity> appStates = batteryAppDb.getAppRefreshStateDao().get();
			Collection<BELogEntity> logEntries = new ArrayList<>();
			// gives us access to managed sync functionality
			AppSyncManager appSyncManager = SyncManagerFactory.createAppSyncManager(context, batteryAppDb, true, true);

			// previously managed
			String mode;
			String action = BatteryAppConstants.AppRefreshAction.ALLOW_REFRESH.name();

			for (AppRefreshStateEntity appRefreshState : appStates) {
				if (appRefreshState != null) {
					// check mode to verify this is a managed app
					mode = appRefreshState.getMode();

					// The mode is matched case-insensitively. Apps in any other mode, or with no
					// mode, are skipped.
					if (mode != null && mode.equalsIgnoreCase(BatteryAppConstants.AppRefreshMode.MANAGE.name())) {
						if (!appSyncManager.isAppOverridden(appRefreshState, appStates)) {
							// we need to allow this app to sync since this was previously managed
							appSyncManager.enableSync(appRefreshState, true, Collections.EMPTY_LIST, appStates, false);
							// One timestamp is shared by every reprieved app and its log entry, so
							// a single start gives all of them identical dates.
							appRefreshState.setReprieveSinceDate(now);
							appRefreshState.setLastRanAction(action);
							appRefreshState.setLastRanDate(now);
							appRefreshState.setLastAllowedToSyncDate(now);
							appsToReprieve.add(appRefreshState);

							String packageName = appRefreshState.getPkg();

							// now add this as an entry to refresh log
							BELogEntity refLogEntryReprieve = new BELogEntity(now, "USER", "APP_REFRESH", "RECALIBRATE ON", "B7", false, 0L, false, packageName, "APP", 0, false, DateUtil.offsetFromUTC(Calendar.getInstance()), 0L);
							logEntries.add(refLogEntryReprieve);
						}
					}
				}
			}

			// check if any reprieved apps need to be updated so quickly do a batch update and also log entries
			if (appsToReprieve.size() > 0) {
				batteryAppDb.getAppRefreshStateDao().update(appsToReprieve);
				if (batteryAppDb.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS")) {
					batteryAppDb.getBELogDao().create(logEntries);
				}
			}
		} catch (Exception e) {
			logger.e("Exception generated reprieving apps", e);
		}
	}

	/**
	 * Logs an action taken for WiFi on or off so that we know we've run and why.
	 *
	 * @param enable
	 * @param reference
	 */
	private static void logWifiAction(final String enable, final String reference) {
		final BatteryAppDatabase batteryAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
		boolean releasedByTask = false;

		try {
			if (batteryAppDb.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS")) {
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					// The log entry is written on a background thread, so it may land after this
					// method and its caller have returned.
					@Override
					protected Void doInBackground(Void... params) {
						long now = System.currentTimeMillis();
						int gmtOffset = DateUtil.offsetFromUTC(Calendar.getInstance());
						// add a refresh log entity for item in a thread-safe manner rather than on the UI thread
						BELogEntity feRefLog = new BELogEntity(now, "USER", "WIFI", enable, reference, false, 0L, false, "", "GLOBAL", 0, false, gmtOffset, 0L);
						try {
							batteryAppDb.getBELogDao().create(feRefLog);
						} catch (SQLException e) {
							logger.e("RecalibrationReceiver:logWifiAction(): error creating BELog for " + reference + ", " + enable, e);
						} finally {
							// The background task is the one that releases this handle, after the
							// log write has finished.
							batteryAppDb.release();
						}
						return null;
					}
				};
				task.execute();
				// This is set only after execute() returns. If queuing throws, the flag stays
				// false and the finally below still releases the handle.
				releasedByTask = true;
			}
		} catch (PersistenceException e) {
			// logging is best effort, do not crash
		} finally {
			// Ownership of the database handle passes to the task once it is queued. The task
			// releases it in its own finally, so this block releases it only when no task was
			// started.
			if (batteryAppDb != null && !releasedByTask) {
				batteryAppDb.release();
			}
		}
	}

	private boolean isWifiEnabled(WifiManager wifiManager) {
		// No WifiManager is treated as Wi-Fi off. Disabling then does nothing, and enabling skips
		// the toggle.
		return (wifiManager != null) ? wifiManager.isWifiEnabled() : false;
	}

	/**
	 * Convenience method to check whether WiFi was disabled during a recalibration
	 *
	 * @return boolean - TRUE if recalibration turned WiFi off
	 */
	private boolean didRecalibationTurnWifiOff() {
		boolean hasWifiBeTurnedOff = false;
		BatteryAppDatabase batteryAppDb = null;
		try {
			// This opens its own handle, separate from the caller's, and always releases it.
			batteryAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
			hasWifiBeTurnedOff = batteryAppDb.getKeyValueDao().getBooleanValue("BATTERY_BENEFIT_RECALIBRATE_TURN_WIFI_OFF");
		} catch (Exception e) {
			logger.e("RecalibrationReceiver failed to get a value for the stat: BATTERY_BENEFIT_RECALIBRATE_TURN_WIFI_OFF", e);
		} finally {
			if (batteryAppDb != null) {
				batteryAppDb.release();
			}
		}
		return hasWifiBeTurnedOff;
	}

	private void updateFinishStatsProperties(final ConsiaDatabase consiaDb, final BatteryAppDatabase batteryAppDb, int status, long endTime) {
		try {
			List<KeyValueEntity> kvEntities = Lists.newArrayList();
			// RecalibrateStatus is persisted as its ordinal, for example "0" or "3". Reordering
			// the enum changes how stored values are read back.
			kvEntities.add(new KeyValueEntity("BATTERY_BENEFIT_RECALIBRATE_STATUS", String.valueOf(status)));
			kvEntities.add(new KeyValueEntity("BATTERY_BENEFIT_RECALIBRATE_END_TIME", String.valueOf(endTime)));
			consiaDb.getKeyValueDao().batchUpdate(kvEntities);

			// recalibration is no longer running
			batteryAppDb.getPropertyDao().setUserValue("BATTERY_BENEFIT_RECALIBRATE", Boolean.toString(false));

			// on success, store the start and end time of the latest successful recalibration
			boolean isNaturalRecalibration = status == RecalibrateStatus.SUCCESS.ordinal() || status == RecalibrateStatus.SUCCESS_NO_SAVING.ordinal();
			// Only the two natural-finish statuses update the success times. Timeout, user cancel
			// and restart leave the last successful window as it was.
			if (isNaturalRecalibration) {
				List<PropertyEntity> existingProperties = new ArrayList<PropertyEntity>();
				// This reads the start time that updateStartStats stored and the end time written
				// by batchUpdate above. That write must come first, or this would read the
				// previous run's end time.
				existingProperties.add(new PropertyEntity("BATTERY_BENEFIT_RECALIBRATE_SUCCESS_START_TIME", String.valueOf(consiaDb.getKeyValueDao().getLongValue("BATTERY_BENEFIT_RECALIBRATE_START_TIME"))));
				existingProperties.add(new PropertyEntity("BATTERY_BENEFIT_RECALIBRATE_SUCCESS_END_TIME", String.valueOf(consiaDb.getKeyValueDao().getLongValue("BATTERY_BENEFIT_RECALIBRATE_END_TIME"))));
				consiaDb.getPropertyDao().batchUpdate(existingProperties);
			}
		} catch (Exception e) {
			logger.e("Exception generated updating stats/properties for recalibration finish", e);
		}
	}

	/**
	 * Persist the start time and the current level of the battery at the time of starting a recalibration
	 * and mark the recalibration as running.
	 */
	private void updateStartStats(final Context context, final ConsiaDatabase consiaDb, long startTime) {
		try {
			AndroidSystemUtils.BatteryStatus batteryStatus = AndroidSystemUtils.getBatteryStatus(context);

			List<KeyValueEntity> appEntities = new ArrayList<KeyValueEntity>();
			// Example: a battery level of 80 and a start time of 1000 are stored as "80" and
			// "1000", with the RUNNING ordinal as status.
			appEntities.add(new KeyValueEntity("BATTERY_BENEFIT_RECALIBRATE_START_BATTERY_LEVEL", String.valueOf(batteryStatus.level)));
			appEntities.add(new KeyValueEntity("BATTERY_BENEFIT_RECALIBRATE_START_TIME", String.valueOf(startTime)));
			appEntities.add(new KeyValueEntity("BATTERY_BENEFIT_RECALIBRATE_STATUS", String.valueOf(RecalibrateStatus.RUNNING.ordinal())));
			consiaDb.getKeyValueDao().batchUpdate(appEntities);
		} catch (PersistenceException e) {
			logger.e("Exception generated updating stats/properties for starting recalibration", e);
		}
	}
}
