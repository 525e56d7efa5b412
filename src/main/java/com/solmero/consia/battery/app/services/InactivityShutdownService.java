package com.solmero.consia.battery.app.services;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.constants.entities.BELogEntityConstants;
import com.solmero.consia.battery.app.data.constants.entities.GlobalRefreshStateEntityConstants;
import com.solmero.consia.battery.app.data.constants.entities.KeyValueConstants;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.handlers.apprefresh.AppRefreshHandler;
import com.solmero.consia.battery.app.handlers.apprefresh.impl.AppRefreshHandlerImpl;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.battery.app.sync.GlobalSyncManager;
import com.solmero.consia.battery.app.sync.SyncManagerFactory;
import com.solmero.consia.battery.app.utils.ConsiaAPIUtil;
import com.solmero.consia.battery.app.utils.NetworkUtils;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.client.queryapi.LocationDetails;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Enters or leaves inactivity shutdown from its own alarm, IPUD desk or pocket events, and
 * screen-on or user-present intents. All of its state is kept in the key-value and global refresh
 * tables.
 */
public class InactivityShutdownService extends WakeLockIntentService
	implements KeyValueConstants, BELogEntityConstants, GlobalRefreshStateEntityConstants {
	
	public static final String EXTRA_FROM_IS_ALARM = "FROM_IS_ALARM";

	private static final String ACTION_IPUD_OUTPUT = "com.qualcomm.crad.aware.ipud.IPUD_OUTPUT";
	private static final String EXTRA_IPUD_OUTPUT = "IPUD_OUTPUT";
	
	private static final Logger logger  = LoggerFactory.getLogger();
	
	private long timeNow;

	public InactivityShutdownService() {
		super("InactivityShutdownService");
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Returns null so the service can only be started, not bound.
		return null;
	}

	@Override
	public void doWakefulWork(final Intent intent, final long timeNow) {

		// Stored in a field so every helper in this run stamps the same time: the BE log rows, the
		// since dates and the last-ran dates.
		this.timeNow = timeNow;
		
		final BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		
		try {
			// get flags from intent
			boolean isStartIsAlarm = false;
			if (intent.hasExtra(EXTRA_FROM_IS_ALARM)) {
				isStartIsAlarm = intent.getBooleanExtra(EXTRA_FROM_IS_ALARM, false);
			}
		
			// The alarm extra is checked before the action, so an alarm intent never reaches the
			// IPUD or screen branches. An absent or false extra falls through to the action
			// checks.
			if (isStartIsAlarm) {
				enterInactivityShutdown(db, "IS alarm");
			} else if (ACTION_IPUD_OUTPUT.equals(intent.getAction())) {
				// get the IPUD output from the intent and do appropriate action depending on the IPUD output
				final String ipudOutput = intent.getStringExtra(EXTRA_IPUD_OUTPUT);
				// A missing extra is null and matches none of these values, so null and unknown
				// IPUD outputs are ignored.
				if ("On-Desk".equalsIgnoreCase(ipudOutput)) {
					scheduleInactivityShutdownService(db, ipudOutput);
				} else if ("In-Pocket".equalsIgnoreCase(ipudOutput)) {
					scheduleInactivityShutdownService(db, ipudOutput);
				} else if ("Pickup-From-Desk".equalsIgnoreCase(ipudOutput)) {
					exitInactivityShutdown(db, ipudOutput, true);
				} else if ("Pickup-From-Pocket".equalsIgnoreCase(ipudOutput)) {
					exitInactivityShutdown(db, ipudOutput, true);
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())
					|| Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				// Screen events exit silently, while IPUD pickups play the exit sound.
				exitInactivityShutdown(db, "C6", false);
			}
		} catch (final Exception e) {
			logger.e("InactivityShutdownService.doWakefulWork error:" + e.getMessage(), e);
		} finally {
			// Pairs with the getDb() call above and runs even when a handler throws, so each
			// intent releases exactly what it acquired.
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}

	// check user pref and whether inactivity shutdown is already active
	private boolean isInactivityShutdownAllowed(final BatteryAppDatabase db) throws Exception {
		// True only when the mode is not OFF, the device is not charging (unless the skip property
		// is set) and shutdown is not already active.
		boolean allowed = false;

		// check user pref
		final BatteryAppConstants.InactivityShutdownMode inactivityShutdownMode = getISMode(db);
		if (inactivityShutdownMode == BatteryAppConstants.InactivityShutdownMode.OFF) {
			// user has disabled
			logger.d("InactivityShutdownService.isInactivityShutdownAllowed: "
					+ "returning false, inactivity timeout mode is disabled");
		} else {
			// not disabled
			// check whether already charging and whether to override this charging check
			boolean ignoreChargingCheck = false;
			if (db.getPropertyDao().getBooleanValue("APP_REFRESH_SKIP_CONNECTED_CHARGING_RULE")) {
				ignoreChargingCheck = true;
			}				
			if (!ignoreChargingCheck && AndroidSystemUtils.isCharging(this)) {
				logger.d("InactivityShutdownService.isInactivityShutdownAllowed: "
						+ "returning false, device is charging");
			} else {
				// check if already in inactivity shutdown
				if (isInactivityShutdownActive(db)) {
					// already in inactivity shutting down
					logger.d("InactivityShutdownService.isInactivityShutdownAllowed: "
							+ "returning false, already in inactivity timeout mode");
				} else {
					// not already in inactivity shutdown
					allowed = true;
				}
			}
		}

		return allowed;
	}
	
	private void scheduleInactivityShutdownService(final BatteryAppDatabase db, final String ipudState) throws Exception {
		// schedule service to start shutting down
		// check if IS is allowed
		if (isInactivityShutdownAllowed(db)) {
			// if not already scheduled, schedule a start IS alarm
			if (!db.getKeyValueDao().getBooleanValue("INACTIVITY_SHUTDOWN_SCHEDULED")) {
				// The stored flag prevents repeated desk or pocket events from re-arming the
				// alarm. Only entry or cancellation clears it.
				logger.i(
					"InactivityShutdownService.scheduleInactivityShutdownService: "
						+ "scheduling start IS alarm for %s", ipudState
				);
				// set up alarm
				final AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
				final Scheduler scheduler = new Scheduler(alarmManager);
				scheduler.scheduleInactivityShutdownService(this);
				// store flag to say already scheduled
				db.getKeyValueDao().setValue("INACTIVITY_SHUTDOWN_SCHEDULED", "true");
			} else {
				logger.i(
					"InactivityShutdownService.scheduleInactivityShutdownService: "
						+ "not scheduling for %s, alarm already set", ipudState
				);
			}
		} else {
			// IS is not allowed
			logger.i(
				"InactivityShutdownService.scheduleInactivityShutdownService: "
					+ "not scheduling start IS alarm for %s, IS not allowed", ipudState
			);
		}
	}
	
	private void cancelInactivityShutdownAlarm(final BatteryAppDatabase db, final String cancelReason) throws Exception {

		// cancel start inactivity shutdown service start alarm
		final boolean alarmSet = db.getKeyValueDao().getBooleanValue("INACTIVITY_SHUTDOWN_SCHEDULED");
		if (alarmSet) {
			logger.i("InactivityShutdownService.cancelInactivityShutdownAlarm: cancelling alarm for %s",
				cancelReason
			);
			final AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			final Scheduler alarmScheduler = new Scheduler(alarmManager);
			alarmScheduler.cancelInactivityShutdownService(this);
			// Cleared only after the alarm is cancelled, so a stored false always means no alarm
			// is pending.
			db.getKeyValueDao().setValue("INACTIVITY_SHUTDOWN_SCHEDULED", "false");
		} else {
			logger.i("InactivityShutdownService.cancelInactivityShutdownAlarm: not cancelling alarm for %s, "
				+ "IS not scheduled", 
				cancelReason
			);
		}
	}
	
	/**
	 * Consumes a fired start alarm. The scheduled flag is cleared even when entry is refused, so a
	 * later On-Desk or In-Pocket event can arm a fresh alarm.
	 */
	private void enterInactivityShutdown(final BatteryAppDatabase db, final String ipudState) throws Exception {
		
		// check if IS allowed
		if (isInactivityShutdownAllowed(db)) {
			logger.i("InactivityShutdownService.enterInactivityShutdown: "
					+ "entering inactivity shutdown because of %s", ipudState);
			// log entering inactivity shutdown
			logToBELog("OFF", "Glance", "", "GLOBAL", db);
			startInactivityShutdown(db);
			// play sound for notification
			BeNotificationManager.playNotificationSound(this, db.getPropertyDao().getStringValue(
						"INACTIVITY_SHUTDOWN_ENTER_N10N_SOUND_URI"));
		} else {
			// not allowed, do nothing
			logger.d("InactivityShutdownService.enterInactivityShutdown: "
					+ "not taking any action for %s, IS not allowed", 
					ipudState
			);
		}
		
		// clear the IS scheduled flag
		db.getKeyValueDao().setValue("INACTIVITY_SHUTDOWN_SCHEDULED", "false");
	}
	
	/**
	 * The pending start alarm is cancelled first, even when shutdown is not active, so an alarm
	 * armed before a pickup cannot enter shutdown afterwards.
	 */
	private void exitInactivityShutdown(final BatteryAppDatabase db, final String exitReason, final boolean doPlaySound) throws Exception {
		// cancel the start inactivity shutdown alarm
		cancelInactivityShutdownAlarm(db, exitReason);		
		
		// check whether in inactivity timeout
		if (isInactivityShutdownActive(db)) {
			// active, so exit
			logger.i(
				"InactivityShutdownService.exitInactivityShutdown: "+
					"exiting inactivity shutdown because of %s", exitReason
			);
			logToBELog("ON", exitReason, "", "GLOBAL", db);
			stopInactivityShutdown(db, exitReason);

			// reprieve apps if inactivity shutdown lasted longer than the configured interval
			final GlobalRefreshStateEntity appRefreshGlobal = db.getGlobalRefreshStateDao().getByFeature("APP_REFRESH");
			// Still holds the entry time because stopInactivityShutdown above sets only the stop
			// date.
			final Long timeInactivityShutdownStarted = appRefreshGlobal.getEnterInactivityShutdownSinceDate();
			final Long timeInactivityShutdownToCutoff = db.getPropertyDao().getLongValue(
				"INACTIVITY_SHUTDOWN_EXIT_SYNC_APPS_INTERVAL");
			// A cutoff of -1 or lower turns reprieves off. For example, entry at 1000 and exit at
			// 3700000 gives 3699000, which is above a cutoff of 3600000, so apps are reprieved.
			if (timeInactivityShutdownToCutoff > -1) {
				final long inactivityShutdownTimeSinceStart = timeNow - timeInactivityShutdownStarted;
				if (inactivityShutdownTimeSinceStart > timeInactivityShutdownToCutoff) {
					// time spent in inactivity shutdown > time to cutoff pref
					initiateAppReprieves();
				} else {
					logger.d("InactivityShutdownService.exitInactivityShutdown: "
							+ "not reprieving apps, time since IS start less than required interval");							
				}
			}

			// play sound for notification
			if (doPlaySound) {
				BeNotificationManager.playNotificationSound(this, db.getPropertyDao()
						.getStringValue("INACTIVITY_SHUTDOWN_EXIT_N10N_SOUND_URI"));
			}
		} else {
			logger.d("InactivityShutdownService.exitInactivityShutdown: "
					+ "not taking any action for %s, not in inactivity timeout mode", exitReason);
		}
	}
	
	private void logToBELog(final String actionOn, final String reason, final String appName, 
			final String packageName, final BatteryAppDatabase db) throws PersistenceException {
		// log to be log
		if (db.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS")) {
			// The location fields keep these defaults when no API is returned. On a
			// ConsiaException no BE log row is written at all, because the create call sits inside
			// the same try.
			ConsiaAPI consiaAPI = null;
			try {
				Long timeSinceVisitStart = 0L;
				boolean wifi = false;
				boolean newPlace = true;
				boolean noVisit = true;
				Long gridId = 0L;
				try {
					consiaAPI = ConsiaAPIUtil.getConsiaAPI(this);

					if (consiaAPI != null) {
						final LocationDetails locationDetails = consiaAPI.getCurrentLocationDetails().response();
						// A visit start of 0 or less leaves the value at 0. For example, a start
						// at 1000 and now at 5000 gives 4000.
						if (locationDetails.getVisitStartTime() > 0) {
							timeSinceVisitStart = timeNow - locationDetails.getVisitStartTime();
						}
						wifi = locationDetails.isHasWifi();
						newPlace = locationDetails.isNewPlace();
						noVisit = locationDetails.isNoVisit();
						gridId = locationDetails.getGridId();
					} else {
						logger.i("InactivityShutdownService.logToBELog: Initialisation of PredictManager"
							+ " unsuccessful, unable to include location details in BE Log");
					}
					db.getBELogDao().create(
						new BELogEntity(
							timeNow, "BE", "APP_REFRESH", actionOn, reason, newPlace,timeSinceVisitStart, 
							wifi, appName, packageName, 0 , noVisit ,  DateUtil.offsetFromUTC(Calendar.getInstance()), gridId
						)
					);
					
				} catch (final ConsiaException e) {
					logger.i("InactivityShutdownService.logToBELog: Consia service is not available, unable"
						+ " to include location details in BE Log");
				}
			} catch (final SQLException e) {
				logger.e("InactivityShutdownService.logToBELog: error creating C6 ON BE Log", e);
			} finally {
				ConsiaAPIUtil.close(consiaAPI);
			}
			
		}
	}
		
	/**
	 * Mirror of startInactivityShutdown. The active flag is cleared first, then the stop date and
	 * the AS and RBD records are saved before the handler receives those same entities.
	 */
	private void stopInactivityShutdown(final BatteryAppDatabase db, final String exitReason) throws Exception {
		// clear in inactivity timeout stat
		setInInactivityTimeoutStat(false, db);

 		final AppRefreshHandler appRefreshHandler = AppRefreshHandlerImpl.getInstance();
		final GlobalSyncManager globalSyncManager = SyncManagerFactory.createGlobalSyncManager(this, db);

		// set stop inactivity shutdown since date
		final GlobalRefreshStateEntity appRefreshGlobal = 
			db.getGlobalRefreshStateDao().getByFeature("APP_REFRESH");
		appRefreshGlobal.setStopInactivityShutdownSinceDate(timeNow);			
		db.getGlobalRefreshStateDao().update(appRefreshGlobal);
		
		// get global entities
		final GlobalRefreshStateEntity asGlobal = db.getGlobalRefreshStateDao().getByFeature("AS_GLOBAL");
		configureGlobalAsForIsExit(asGlobal, globalSyncManager, db, exitReason);
		final GlobalRefreshStateEntity rbdGlobal = db.getGlobalRefreshStateDao().getByFeature("RBD_GLOBAL");
		configureGlobalRbdForIsExit(rbdGlobal, globalSyncManager, db, exitReason);
		
		// TODO: Should we log md on/off events if the user is overriding?
		// only worry about logging mobile data if the user is still after suspend behaviour
		if (getISMode(db) == BatteryAppConstants.InactivityShutdownMode.SUSPEND_MOBILE_DATA) {
			// only log mobile data state change if the user is still in suspend mobile data mode
			// and it was set to automatically re-enable after IS
			final boolean reEnableMobileDataPref = db.getKeyValueDao().getBooleanValue("RE_ENABLE_MOBILE_RADIO_AFTER_IS");
			if (reEnableMobileDataPref) {
				logToBELog("GLOBAL MD ENABLED", exitReason, "", "GLOBAL", db);
			}
		}				
		// let the AppRefreshHandler handle the exit from inactivity shutdown
		appRefreshHandler.handleInactivityShutdown(appRefreshGlobal, asGlobal, rbdGlobal, globalSyncManager, timeNow, false);
	}
		
	private void initiateAppReprieves() {
		logger.i("InactivityShutdownService.initiateAppReprieves: starting AppRefreshService to reprieve apps");
		final Bundle bundle = new Bundle();
		bundle.putBoolean("REPRIEVE_APPS", true);
		WakeLockManager.startWakeLockService(this, AppRefreshService.class, bundle);
	}
	
	/**
	 * The active flag is set before any other step, so a failure later in this method still leaves
	 * shutdown marked active.
	 */
	private void startInactivityShutdown(final BatteryAppDatabase db) throws Exception {		
	
		// set in inactivity timeout stat
		setInInactivityTimeoutStat(true, db);

		// get handler etc
		final AppRefreshHandler appRefreshHandler = AppRefreshHandlerImpl.getInstance();
		final GlobalSyncManager globalSyncManager = SyncManagerFactory.createGlobalSyncManager(this, db);

		// set enter inactivity shutdown since date
		final GlobalRefreshStateEntity appRefreshGlobal = db.getGlobalRefreshStateDao().getByFeature(
				"APP_REFRESH");
		appRefreshGlobal.setEnterInactivityShutdownSinceDate(timeNow);
		db.getGlobalRefreshStateDao().update(appRefreshGlobal);

		// get global entities
		final GlobalRefreshStateEntity asGlobal = db.getGlobalRefreshStateDao().getByFeature(
				"AS_GLOBAL");
		configureGlobalAsForIs(asGlobal, globalSyncManager, db);
		final GlobalRefreshStateEntity rbdGlobal = db.getGlobalRefreshStateDao().getByFeature(
				"RBD_GLOBAL");
		configureGlobalRbdForIs(rbdGlobal, globalSyncManager, db);
		
		// TODO: Should we log md on/off events if the user is overriding?
		// only worry about logging mobile data if the user is in suspend mobile data mode
		if (getISMode(db) == BatteryAppConstants.InactivityShutdownMode.SUSPEND_MOBILE_DATA) {
			// only log if mobile data is on
			final Boolean mobileDataEnabled = NetworkUtils.isMobileDataRadioEnabled(this);
			// The radio state can be null when unknown, and it is then treated as off and not
			// logged.
			if (mobileDataEnabled != null && mobileDataEnabled) {
				logToBELog("GLOBAL MD DISABLED", "Glance", "", "GLOBAL", db);
			}
		}	
		
		// let the AppRefreshHandler handle the start of inactivity shutdown
		appRefreshHandler.handleInactivityShutdown(
			appRefreshGlobal, asGlobal, rbdGlobal, globalSyncManager, timeNow, false
		);
	}

	// read mode from db - return inactivity shutdown mode.
	// if the database value for inactivity shutdown is invalid, return off
	private static BatteryAppConstants.InactivityShutdownMode getISMode(final BatteryAppDatabase db) {
		BatteryAppConstants.InactivityShutdownMode inactivityShutdownMode = null;
		try {
			inactivityShutdownMode = 
				BatteryAppConstants.InactivityShutdownMode.fromString(db.getPropertyDao().getStringValue("INACTIVITY_SHUTDOWN"));
		} catch (final Exception e) {
			logger.d("InactivityShutdownService.getISMode(): "
					+ e + ". returning OFF");
			inactivityShutdownMode = BatteryAppConstants.InactivityShutdownMode.OFF;
		}

		return inactivityShutdownMode;
	}
	
	/**
	 * A failed read counts as not active, which allows entry and makes exit a no-op.
	 */
	private static boolean isInactivityShutdownActive(final BatteryAppDatabase db) {
		boolean doTimeout = false;
		try {
			doTimeout = db.getKeyValueDao().getBooleanValue("APP_REFRESH_IN_INACTIVITY_TIMEOUT");
		} catch (final PersistenceException e) {
			logger.e(
				"InactivityShutdownService.isInInactivityTimeout: error getting inactivity timeout flag", e
			);
		}
		return doTimeout;
	}
	
	/**
	 * Write failures are logged and swallowed, so the steps that follow still run.
	 */
	private static void setInInactivityTimeoutStat(final boolean inactivityTimeout, final BatteryAppDatabase db) {
		try {
			db.getKeyValueDao().setValue("APP_REFRESH_IN_INACTIVITY_TIMEOUT", String.valueOf(inactivityTimeout));		
		} catch (final Exception e) {
			logger.e(
				"InactivityShutdownService.setInInactivityTimeoutStat: error setting inactivity timeout flag", e
			);			
		}
	}
	
	private void configureGlobalAsForIsExit(final GlobalRefreshStateEntity asGlobal,
			final GlobalSyncManager globalSyncManager, final BatteryAppDatabase db, final String exitReason) throws Exception {
		// record enabling of global AS for the exit from inactivity shutdown,
		// unless the user is overriding it
		if (!isUserOverridingAsGlobal(asGlobal, globalSyncManager)) {			
			// enable global
			logger.d("InactivityShutdownService.configureGlobalAsForIsExit: enabling global AS");
			asGlobal.setLastRanAction(BatteryAppConstants.GlobalRefreshAction.AS_GLOBAL_ENABLE.name());
			asGlobal.setLastRanDate(timeNow);
			db.getGlobalRefreshStateDao().update(asGlobal);
			logToBELog("GLOBAL AS ENABLED", exitReason, "", "GLOBAL", db);
		} else {
			// user is overriding global tick setting
			logger.d("InactivityShutdownService.configureGlobalAsForIsExit: not enabling global AS,"
					+ " in user override mode");
		}
	}		
	
	private void configureGlobalAsForIs(final GlobalRefreshStateEntity asGlobal, 
			final GlobalSyncManager globalSyncManager, final BatteryAppDatabase db) throws Exception {
		// record disabling of global AS for the start of inactivity shutdown,
		// unless the user is overriding it
		if (!isUserOverridingAsGlobal(asGlobal, globalSyncManager)) {
			logger.d("InactivityShutdownService.configureGlobalAsForIs: disabling global AS");
			asGlobal.setLastRanAction(BatteryAppConstants.GlobalRefreshAction.AS_GLOBAL_DISABLE.name());
			asGlobal.setLastRanDate(timeNow);
			db.getGlobalRefreshStateDao().update(asGlobal);
			logToBELog("GLOBAL AS DISABLED", "Glance", "", "GLOBAL", db);
		} else {
			// user is overriding global tick setting
			logger.d("InactivityShutdownService.configureGlobalAsForIs: "
					+ "not disabling global AS, in user override mode");
			// Entry logs an override marker. The exit methods log nothing in override mode.
			logToBELog("AS GLOBAL OVERRIDDEN", "Glance", "", "GLOBAL", db);
		}
	}
		
	/**
	 * Overriding means the last recorded action was enable but AS global is now off. A null
	 * enabled state makes equals throw, and the catch turns that into false.
	 */
	private static boolean isUserOverridingAsGlobal(final GlobalRefreshStateEntity asGlobal, 
			final GlobalSyncManager globalSyncManager) {
		// is user overriding as global?
		boolean overriding = false;
		try {
			// last ran global action was enable, but AS global is now disabled
			final Boolean asGlobalEnabled = globalSyncManager.isASGlobalEnabled();
			final String lastRanAction = asGlobal.getLastRanAction();
			if (BatteryAppConstants.GlobalRefreshAction.AS_GLOBAL_ENABLE.name().equals(lastRanAction) 
					&& asGlobalEnabled.equals(false)) {
				overriding = true;
			}
		} catch (final Exception e) {
			logger.e("InactivityShutdownService.isUserOverridingAsGlobal: problem calculating whether user"
					+ " is overriding AS global", e);
		}

		return overriding;
	}
	
	private void configureGlobalRbdForIsExit(final GlobalRefreshStateEntity rbdGlobal, 
			final GlobalSyncManager globalSyncManager, final BatteryAppDatabase db, final String exitReason) throws Exception {
		// record unchecking of global RBD for the exit from inactivity shutdown,
		// unless the user is overriding it
		if (!isUserOverridingRbdGlobal(rbdGlobal, globalSyncManager)) {
			logger.d("InactivityShutdownService.configureGlobalRbdForIsExit: unchecking global RBD");
			rbdGlobal.setLastRanAction(BatteryAppConstants.GlobalRefreshAction.RBD_UNCHECK.name());
			rbdGlobal.setLastRanDate(timeNow);
			db.getGlobalRefreshStateDao().update(rbdGlobal);
			logToBELog("GLOBAL RBD UNCHECK", exitReason, "", "GLOBAL", db);
		} else {
			// user is overriding rbd tick setting
			logger.d("InactivityShutdownService.configureGlobalRbdForIsExit: not unchecking global RBD,"
					+ " in user override mode");				
		}

	}
	
	private void configureGlobalRbdForIs(final GlobalRefreshStateEntity rbdGlobal,
			final GlobalSyncManager globalSyncManager, final BatteryAppDatabase db) throws Exception {
		// record checking of global RBD for the start of inactivity shutdown,
		// unless the user is overriding it
		if (!isUserOverridingRbdGlobal(rbdGlobal, globalSyncManager)) {
			logger.d("InactivityShutdownService.configureGlobalRbdForIs: checking global RBD");
			rbdGlobal.setLastRanDate(timeNow);
			rbdGlobal.setLastRanAction(BatteryAppConstants.GlobalRefreshAction.RBD_CHECK.name());
			db.getGlobalRefreshStateDao().update(rbdGlobal);
			logToBELog("GLOBAL RBD CHECK", "Glance", "", "GLOBAL", db);
		} else {
			// user is overriding rbd tick setting
			logger.d("InactivityShutdownService.configureGlobalRbdForIs: not checking global RBD,"
					+ " in user override mode");				
			logToBELog("RBD GLOBAL OVERRIDDEN", "Glance", "", "GLOBAL", db);
		}
	}
	
	/**
	 * Overriding means the last recorded action was uncheck but restrict-background-data is now
	 * on. A null state counts as not overriding.
	 */
	private static boolean isUserOverridingRbdGlobal(final GlobalRefreshStateEntity rbdGlobal, 
			final GlobalSyncManager globalSyncManager) { 
		// is user override rbd
		boolean overriding = false;
		if (globalSyncManager.isRestrictAllBackgroundData() != null) {
			final Boolean isRbdEnabled = globalSyncManager.isRestrictAllBackgroundData();
			final String lastRanAction = rbdGlobal.getLastRanAction();
			// last ran action was to uncheck and current state is checked - user is overriding!
			if (BatteryAppConstants.GlobalRefreshAction.RBD_UNCHECK.name().equals(lastRanAction) 
					&& isRbdEnabled.equals(true)) {
				//user is overriding
				overriding = true;
			}
		} else {
			logger.d("InactivityShutdownService.isUserOverridingRbdGlobal: problem calculating whether "
					+ "user is overriding RBD global");
		}
			
		return overriding;
	}
	
}
