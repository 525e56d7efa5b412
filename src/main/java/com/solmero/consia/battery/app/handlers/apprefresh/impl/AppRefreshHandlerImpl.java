/*
 * Runs one app-refresh pass for a battery-saving app. It builds the engine input from stored flags
 * and the live mobile-radio state, runs the refresh engine unless learning mode is active, saves
 * the global states the engine returns, and then applies global, inactivity-shutdown and per-app
 * sync changes. Last come log writes and debug notifications. Each change is applied only when the
 * engine stamped its last-ran date at or after the pass start time. The class is a singleton over
 * a shared Context and BatteryAppDatabase, and initInstance must run before getInstance returns
 * anything but null.
 */
package com.solmero.consia.battery.app.handlers.apprefresh.impl;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.data.utils.DeviceInfoProvider;
import com.solmero.consia.battery.app.handlers.apprefresh.AppRefreshHandler;
import com.solmero.consia.battery.app.handlers.ilm.IlmUtils;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.battery.app.sync.AppSyncException;
import com.solmero.consia.battery.app.sync.AppSyncManager;
import com.solmero.consia.battery.app.sync.GlobalSyncManager;
import com.solmero.consia.battery.app.utils.NetworkUtils;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshEngine;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshEngineInput;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshEngineOutput;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.Collection;

public class AppRefreshHandlerImpl implements AppRefreshHandler {
	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Stays null until initInstance runs, so getInstance returns null before that.
	 */
	private static AppRefreshHandlerImpl instance = null;
	private Context context;
	private BatteryAppDatabase db;
	
	private AppRefreshHandlerImpl(Context context, BatteryAppDatabase db) {
		this.context = context;
		this.db = db;
	}
	
	/**
	 * Only the first call creates the instance; later calls with another context or database are
	 * silently ignored.
	 */
	public static synchronized void initInstance(Context context, BatteryAppDatabase db) {
		if(instance == null) {
			instance = new AppRefreshHandlerImpl(context, db);
		}
	}
	
	public static synchronized AppRefreshHandler getInstance() {
		return instance;
	}
	
	/**
	 * Synchronized on the singleton so two passes never interleave their database writes or radio
	 * toggles. Returns true only when the engine actually ran, and false in learning mode.
	 * Exceptions from the DAOs and the log-flag lookups propagate after any earlier steps have
	 * already taken effect.
	 */
	@Override
	public synchronized boolean handleAppRefresh(AppSyncManager appSyncManager,
			GlobalSyncManager globalAppSyncManager, AppRefreshEngine appRefreshEngine,
			ConsiaAPI consiaAPI, boolean forceRun) throws Exception {
		boolean ret = false;
		// Serves as the marker for "changed during this pass": with startTime 1000, a state whose
		// last-ran or IS date is 1200 is acted on, while one dated 900 comes from an earlier pass
		// and is skipped.
		long startTime = System.currentTimeMillis();
		logger.d("AppRefreshHandler.handleAppRefresh - getAppRefreshEngineInput");		
		// Built before the learning-mode check, so it is created even when the engine is then
		// skipped.
		AppRefreshEngineInput appRefreshEngineInput = getAppRefreshEngineInput(appSyncManager, globalAppSyncManager, forceRun);
		
		if(IlmUtils.isInLearningMode(db)) {
			logger.i("AppRefreshHandlerImpl: In learning mode. AppRefreshEngine will NOT be called.");
		} else {
			logger.d("AppRefreshHandlerImpl: Calling AppRefreshEngine:");
			AppRefreshEngineOutput appRefreshEngineOutput = appRefreshEngine.run(appRefreshEngineInput);
			// Shows one notification per non-null app in the engine's active list, each with its
			// own id.
			sendFirstTimeNewAppAddedForBackgroundActivity(appRefreshEngineOutput.getActiveNalmAppList());
			setEngineHandlingChargingStat(appRefreshEngineOutput.isEngineHandlingCharging());
			setInInactivityTimeoutStat(appRefreshEngineOutput.isInInactivityTimeout());
			//cancel any scheduled IS once the IS stop time has been reached
			if(appRefreshEngineOutput.getGlobalRefreshState().getStopInactivityShutdownSinceDate() >= startTime) {
				// The stop date being on or after startTime means IS ended in this pass, so any
				// pending shutdown alarm is no longer wanted.
				cancelInactivityShutdownAlarm();
			}
			//save updated global refresh statuses
			db.getGlobalRefreshStateDao().update(appRefreshEngineOutput.getGlobalRefreshState());
			// The three global states are saved before any of their actions is applied.
			db.getGlobalRefreshStateDao().update(appRefreshEngineOutput.getGlobalAsRefreshState());
			db.getGlobalRefreshStateDao().update(appRefreshEngineOutput.getGlobalRbdRefreshState());
			// Must run after the engine output is read, because it compares the same dates against
			// startTime to decide whether IS was entered or exited in this pass.
			handleInactivityShutdown(appRefreshEngineOutput.getGlobalRefreshState(), appRefreshEngineOutput.getGlobalAsRefreshState(),
					appRefreshEngineOutput.getGlobalRbdRefreshState(), globalAppSyncManager, startTime, appRefreshEngineOutput.isTurnISOff());
			if(appRefreshEngineOutput.getGlobalRefreshState().getLastRanDate() >= startTime) {
				// Only SYNC_FOR_MANAGED causes a change inside this call.
				executeGlobalAppRefresh(appSyncManager, appRefreshEngineOutput.getGlobalRefreshState());
			}
			String lastRanAction = appRefreshEngineOutput.getGlobalRefreshState().getLastRanAction();
			String lastRanRbdmAction = appRefreshEngineOutput.getGlobalRbdRefreshState().getLastRanAction();
			//PER_APP refresh is only performed if 'Global Refresh' action is set to Per App OR
			//if 'Global RBD' action is set to UNCHECK
			if(BatteryAppConstants.GlobalRefreshAction.PER_APP.name().equals(lastRanAction) ||
					BatteryAppConstants.GlobalRefreshAction.RBD_UNCHECK.name().equals(lastRanRbdmAction)) {
				// Receives startTime so that each app is only touched if the engine updated it in
				// this pass.
				executeAppRefresh(appSyncManager, appRefreshEngineOutput.getAppRefreshState(), appRefreshEngineOutput.getAllowRefreshProviders(), startTime);
			}		
			// The property lookup can throw PersistenceException, which ends the pass after the
			// sync changes above have already been made.
			if(logBEApiLogs()) {
				db.getBEConsiaCallLogDao().create(appRefreshEngineOutput.getBEConsiaApiLogs());		
			}				

			Collection<BELogEntity> beActionLogs = appRefreshEngineOutput.getBELogs();
			if(beActionLogs != null && beActionLogs.size() > 0) {
				// Fills in user ids before the logs are stored, so both the database rows and the
				// notifications see the resolved uid.
				setBELogUserId(appRefreshEngineOutput);
				if(logBeActions()) {
					db.getBELogDao().create(beActionLogs);
				}
				if(isNotificationEnabled()) {
					addNotification(beActionLogs);
				}
			}
			
			ret = true;
		}
		return ret;
	}

	/**
	 * When disable is set, IS is switched OFF, but only if the INACTIVITY_SHUTDOWN property row
	 * already exists. Otherwise the enter and exit checks are independent, so both can fire in one
	 * pass, with entering handled first. The mode is reread from the property store for each
	 * check.
	 */
	@Override
	public void handleInactivityShutdown(GlobalRefreshStateEntity globalRefreshState, 
			GlobalRefreshStateEntity globalAsRefreshState, GlobalRefreshStateEntity globalRbdRefreshState,
			GlobalSyncManager globalAppSyncManager, long startTime, boolean disable) throws Exception {
		if(disable) {
			logger.d("AppRefreshHandlerImpl.handleInactivityShutdown(): entering IS but IS is to be disabled so disabling");
			if (db.getPropertyDao().findById("INACTIVITY_SHUTDOWN") != null) {
				db.getPropertyDao().setUserValue("INACTIVITY_SHUTDOWN", BatteryAppConstants.InactivityShutdownMode.OFF.name());
			}
		} else {
			if(globalRefreshState.getEnterInactivityShutdownSinceDate() >= startTime) {
				//entering IS mode
				if(getISMode()==BatteryAppConstants.InactivityShutdownMode.SUSPEND_MOBILE_DATA) {
					logger.d("AppRefreshHandlerImpl.handleInactivityShutdown(): entering IS and IS mode is SUSPEND_MOBILE_DATA, turning off mobile data and AR");
					// AS and RBD changes are applied before the radio is turned off.
					handleGlobalRefresh(globalAsRefreshState, globalRbdRefreshState, globalAppSyncManager, startTime);
					suspendMobileData();
				} else if(getISMode()==BatteryAppConstants.InactivityShutdownMode.SUSPEND_AS) {
					logger.d("AppRefreshHandlerImpl.handleInactivityShutdown(): entering IS and IS mode is SUSPEND_AS, turning off AR");
					handleGlobalRefresh(globalAsRefreshState, globalRbdRefreshState, globalAppSyncManager, startTime);
				} else {
					logger.d("AppRefreshHandlerImpl.handleInactivityShutdown(): entering IS and IS mode is OFF, nothing to do");
				}
			}
			if(globalRefreshState.getStopInactivityShutdownSinceDate() >= startTime) {
				//exiting IS mode
				if(getISMode()==BatteryAppConstants.InactivityShutdownMode.SUSPEND_MOBILE_DATA) {
					logger.d("AppRefreshHandlerImpl.handleInactivityShutdown(): exiting IS and IS mode is SUSPEND_MOBILE_DATA, turning on mobile data and AR");
					handleGlobalRefresh(globalAsRefreshState, globalRbdRefreshState, globalAppSyncManager, startTime);
					// Restores the radio only if suspendMobileData recorded that it had been on.
					reEnableMobileRadio();
				} else if(getISMode()==BatteryAppConstants.InactivityShutdownMode.SUSPEND_AS) {
					logger.d("AppRefreshHandlerImpl.handleInactivityShutdown(): exiting IS and IS mode is SUSPEND_AS, turning on AR");
					handleGlobalRefresh(globalAsRefreshState, globalRbdRefreshState, globalAppSyncManager, startTime);
				} else {
					logger.d("AppRefreshHandlerImpl.handleInactivityShutdown(): exiting IS and IS mode is OFF, nothing to do");
				}
			}
		}
	}
	
	/**
	 * A null radio state means the state could not be read; the stored re-enable flag is then left
	 * at its previous value. Otherwise the flag records whether this call turned the radio off, so
	 * an already-off radio is not turned on later.
	 */
	public void suspendMobileData() throws Exception {
		Boolean isMobileEnabled = NetworkUtils.isMobileDataRadioEnabled(context);
		if (isMobileEnabled != null) {
			if (isMobileEnabled) {
				NetworkUtils.setMobileDataRadioEnabled(context, false);
				//store that mobile data should be re-enabled after IS
				db.getKeyValueDao().setValue("RE_ENABLE_MOBILE_RADIO_AFTER_IS", String.valueOf(true));
			} else {
				db.getKeyValueDao().setValue("RE_ENABLE_MOBILE_RADIO_AFTER_IS", String.valueOf(false));
			}
		} else {
			logger.d("AppRefreshHandlerImpl.suspendMobileData(): unable to determine mobile data radio state so not toggling mobile data radio");
		}		
	}
	
	private void reEnableMobileRadio() throws Exception {
		// Both conditions must hold: the stored flag is true and the device is not in airplane
		// mode. The flag is not reset here.
		if(db.getKeyValueDao().getBooleanValue("RE_ENABLE_MOBILE_RADIO_AFTER_IS") && !AndroidSystemUtils.isInAirplaneMode(context)) {
			NetworkUtils.setMobileDataRadioEnabled(context, true);
		}		
	}
	
	/**
	 * Falls back to OFF whenever the property read or the conversion throws, so a broken setting
	 * behaves like a disabled IS.
	 */
	private BatteryAppConstants.InactivityShutdownMode getISMode() {
		BatteryAppConstants.InactivityShutdownMode mode = BatteryAppConstants.InactivityShutdownMode.OFF;
		try {
			mode = BatteryAppConstants.InactivityShutdownMode.fromString(db.getPropertyDao().getStringValue("INACTIVITY_SHUTDOWN"));
		} catch(Exception e) {
			logger.d("AppRefreshHandlerImpl.getISMode(): %s. returning OFF", e);
		}
		return mode;
	}
	
	/**
	 * Each global action runs only if its state was stamped at or after startTime, so actions from
	 * earlier passes are not replayed.
	 */
	private void handleGlobalRefresh(GlobalRefreshStateEntity globalAsRefreshState, 
			GlobalRefreshStateEntity globalRbdRefreshState, 
			GlobalSyncManager globalAppSyncManager, long startTime) throws SQLException {
		if(globalAsRefreshState.getLastRanDate() >= startTime) {
			executeGlobalAsRefresh(globalAppSyncManager, globalAsRefreshState.getLastRanAction());
		}
		if(globalRbdRefreshState.getLastRanDate() >= startTime) {
			executeGlobalRbdRefresh(globalAppSyncManager, globalRbdRefreshState.getLastRanAction());
		}		
	}
	
	/**
	 * Failures are logged and swallowed so a stat write cannot abort the refresh pass.
	 */
	private void setInInactivityTimeoutStat(boolean stat) {
		try {
			db.getKeyValueDao().setValue("APP_REFRESH_IN_INACTIVITY_TIMEOUT", String.valueOf(stat));
		} catch (Exception e) {
			logger.e("AppRefreshHandlerImpl: Error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Acts only when INACTIVITY_SHUTDOWN_SCHEDULED is true, and it resets the flag to "false"
	 * after cancelling, so a second call in a later pass does nothing.
	 */
	private void cancelInactivityShutdownAlarm() throws Exception {
		if(db.getKeyValueDao().getBooleanValue("INACTIVITY_SHUTDOWN_SCHEDULED")) {
			logger.d("AppRefreshHandlerImpl.cancelInactivityShutdownAlarm: cancelling alarm");
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Scheduler scheduler = new Scheduler(alarmManager);
			scheduler.cancelInactivityShutdownService(context);
			db.getKeyValueDao().setValue("INACTIVITY_SHUTDOWN_SCHEDULED", "false");
		} else {
			logger.d("AppRefreshHandlerImpl.cancelInactivityShutdownAlarm: not cancelling alarm, IS not scheduled");
		}
	}
	
	private void setEngineHandlingChargingStat(boolean stat) {
		try {
			db.getKeyValueDao().setValue("APP_REFRESH_ENGINE_HANDLING_CHARGING", String.valueOf(stat));
		} catch (Exception e) {
			logger.e("AppRefreshHandlerImpl: Error: " + e.getMessage(), e);
		}
	}
	
	private void setBELogUserId(AppRefreshEngineOutput appRefreshEngineOutput) {
		// The caller has already checked that this collection is non-null and non-empty.
		Collection<BELogEntity> beLogs = appRefreshEngineOutput.getBELogs();
		for(BELogEntity beLog : beLogs) {
			setUidForPackage(beLog);
		}
	}
	
	private void setUidForPackage(BELogEntity beLog) {
		String pkg = beLog.getPackageName();
		// Logs with a null or empty package keep their existing user id. An uninstalled package is
		// logged and also left unchanged.
		if(!Strings.isNullOrEmpty(pkg)) {			
			try {
			    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
			    beLog.setUserId(applicationInfo.uid);
			} catch (PackageManager.NameNotFoundException e) {
				logger.e("AppRefreshHandlerImpl: Error setting UID for package: " + pkg, e);
			}			
		}		
	}
		
	private void executeGlobalAppRefresh(AppSyncManager appSyncManager, GlobalRefreshStateEntity globalRefreshState) throws SQLException {
		// A null state is ignored rather than treated as an error.
		if(globalRefreshState == null) {
			return;
		}

		logger.d("AppRefreshHandler.executeGlobalAppRefresh - action to take: %s", globalRefreshState);

		try {
			if(BatteryAppConstants.GlobalRefreshAction.SYNC_FOR_MANAGED.name().equals(globalRefreshState.getLastRanAction())) {
				appSyncManager.enableSyncForAll(true);
			} 
		} catch(AppSyncException e) {
			// Marks the action with an ERROR: prefix, so SYNC_FOR_MANAGED becomes
			// "ERROR:SYNC_FOR_MANAGED" on this entity.
			globalRefreshState.setLastRanAction("ERROR:" + globalRefreshState.getLastRanAction());
			logger.e("AppRefreshHandler.executeGlobalAppRefresh: failed to set sync state: " + e.getMessage(), e);
		}
	}
	
	private void executeGlobalAsRefresh(GlobalSyncManager globalAppSyncManager, String action) throws SQLException {
		// Null is a no-op, and any action other than the two AS values is ignored as well.
		if(action == null) {
			return;
		}

		logger.d("AppRefreshHandler.executeGlobalAsRefresh - action to take: %s", action);

		if(BatteryAppConstants.GlobalRefreshAction.AS_GLOBAL_DISABLE.name().equals(action)) {
			globalAppSyncManager.restrictGlobalAS(true);
		}
		else if(BatteryAppConstants.GlobalRefreshAction.AS_GLOBAL_ENABLE.name().equals(action)) {
			globalAppSyncManager.restrictGlobalAS(false);
		} 		
	}
	
	private void executeGlobalRbdRefresh(GlobalSyncManager globalAppSyncManager, String action) throws SQLException {
		// Null is a no-op, and only RBD_CHECK and RBD_UNCHECK change background-data restriction.
		if(action == null) {
			return;
		}

		logger.d("AppRefreshHandler.executeGlobalRbdRefresh - action to take: %s", action);

		if(BatteryAppConstants.GlobalRefreshAction.RBD_CHECK.name().equals(action)) {
			globalAppSyncManager.restrictAllBackgroundData(true);
		}
		else if(BatteryAppConstants.GlobalRefreshAction.RBD_UNCHECK.name().equals(action)) {
			globalAppSyncManager.restrictAllBackgroundData(false);
		} 		
	}
	
	/**
	 * execute app-specific refresh operation.
	 * 
	 * @param appSyncManager
	 * @param appsForRefresh
	 * @param apAllowDomains
	 * @param lastRunTime 
	 * @throws PersistenceException 
	 */
	private void executeAppRefresh(AppSyncManager appSyncManager, Collection<AppRefreshStateEntity> appsForRefresh,
			Collection<String> apAllowDomains, long lastRunTime) throws PersistenceException {
		// Returns before the update in appRefresh, so an empty list causes no database write.
		if (appsForRefresh == null || appsForRefresh.size() == 0) {
			logger.d("AppRefreshHandler.executeAppRefresh is null/empty");
			return;
		}
		logger.d("AppRefreshHandler.executeAppRefresh - for %d apps.", appsForRefresh.size());
		
		appRefresh(appSyncManager, appsForRefresh, apAllowDomains, lastRunTime);
	}
	
	private void appRefresh(AppSyncManager appSyncManager, 
			Collection<AppRefreshStateEntity> appRefreshState, 
			Collection<String> apAllowDomains, long lastRunTime) throws PersistenceException {
		// A failure for one app does not stop the loop: that app's action gets an ERROR: prefix
		// (for example "ERROR:BLOCK_REFRESH") and the next app is processed.
		for(AppRefreshStateEntity appState : appRefreshState) {
			try {
				// lastRunTime is the pass start time, so apps the engine did not update in this
				// pass are only logged.
				if(appState.getLastRanDate() >= lastRunTime) {
					if(BatteryAppConstants.AppRefreshAction.ALLOW_REFRESH.name().equals(appState.getLastRanAction())) {
						// The full collection and the allow-provider list go along with each call,
						// so the sync manager can see the other apps' states.
						appSyncManager.enableSync(appState, true, apAllowDomains, appRefreshState, false);
					} else if(BatteryAppConstants.AppRefreshAction.BLOCK_REFRESH.name().equals(appState.getLastRanAction())) {
						appSyncManager.enableSync(appState, false, apAllowDomains, appRefreshState, false);
					}
				} else {
					logger.d("AppRefreshHandler.appRefresh: no action to be taken for %s", appState.getName());
				}
			} catch(AppSyncException e) {
				appState.setLastRanAction("ERROR:" + appState.getLastRanAction());
				logger.e("AppRefreshHandler.appRefresh failed for:" + appState, e);
			}
		}

		// Runs after the loop, so ERROR-prefixed actions are stored for every app in one update.
		db.getAppRefreshStateDao().update(appRefreshState);
	}
	
	private AppRefreshEngineInput getAppRefreshEngineInput(AppSyncManager appSyncManager, 
			GlobalSyncManager globalAppSyncManager, boolean forceRun) { 
		// Defaults to false when the stored flag cannot be read; the exception is swallowed so
		// input building never fails on it.
		boolean reEnableMobileRadioAfterIs = false;
		try {
			reEnableMobileRadioAfterIs = db.getKeyValueDao().getBooleanValue("RE_ENABLE_MOBILE_RADIO_AFTER_IS");
		} catch (PersistenceException e) {
		}
		// The live radio state is passed as read, so the input carries whatever NetworkUtils
		// returns, including null when the state is unknown.
		AppRefreshEngineInputImpl appRefreshEngineInput = new AppRefreshEngineInputImpl(context, 
				db.getKeyValueDao(), db.getGlobalRefreshStateDao(), appSyncManager, globalAppSyncManager, 
				db.getAppRefreshInfoDao(), NetworkUtils.isMobileDataRadioEnabled(context), reEnableMobileRadioAfterIs,
				DeviceInfoProvider.getInstance().isLockScreenDisabled(),forceRun);
		logger.d("AppRefreshHandlerImpl.getAppRefreshEngineInput: %s", appRefreshEngineInput);
		return appRefreshEngineInput;
	}
	
	private boolean isNotificationEnabled() {
		// Any failure to read the property disables notifications rather than failing the pass.
		boolean isNotificationEnabled = false;
		try {
			isNotificationEnabled = db.getPropertyDao().getBooleanValue("NOTIFY_BE_ACTIONS");
		} catch (Exception e) {
			logger.e("AppRefreshHandler.isNotificationEnabled:" + e.getMessage(), e);
		}
		
		return isNotificationEnabled;
	}
	
	/**
	 * APP-scope logs need NOTIFY_BE_APP_ACTIONS and a non-empty package, while all other scopes
	 * need NOTIFY_BE_ACTIONS and an empty package. Because the caller has already required
	 * NOTIFY_BE_ACTIONS, APP notifications appear only when both flags are on. Text takes the form
	 * "actionRef / detail / package" for APP scope.
	 */
	private void addNotification(Collection<BELogEntity> beActionLogs) 
	{
		try {
			boolean isGeneralNotificationsEnabled = db.getPropertyDao().getBooleanValue("NOTIFY_BE_ACTIONS");
			boolean isOnlyAppNotificationsEnabled = db.getPropertyDao().getBooleanValue("NOTIFY_BE_APP_ACTIONS");			
			for(BELogEntity beLog : beActionLogs) {												
				String notification = beLog.getActionRef() + " / " + beLog.getDetail();
				// A null scope throws inside the try, so the remaining logs in this batch get no
				// notification.
				if(beLog.getScope().equals("APP")) {
					notification = notification + " / " + beLog.getPackageName();
					if(isOnlyAppNotificationsEnabled && !TextUtils.isEmpty(beLog.getPackageName())) {
						displayDevModeNotification(beLog.getId(), notification);
					}
				} else if(isGeneralNotificationsEnabled && TextUtils.isEmpty(beLog.getPackageName())) {
					displayDevModeNotification(beLog.getId(), notification);
				}						
			}			
		} catch (Exception e) {			
			logger.e("AppRefreshHandler.addNotification:" + e.getMessage(), e);
		}
	}	
	
	private void displayDevModeNotification(long notificationId, String text) {
		Bundle notificationExtras = new Bundle();
		notificationExtras.putBoolean("INTENT_NOTIFICATION_EXTRA_IS_DEBUG", true);
		notificationExtras.putString("INTENT_NOTIFICATION_EXTRA_TICKER_TEXT", "Battery Extender - App Refresh");
		notificationExtras.putString("INTENT_NOTIFICATION_EXTRA_CONTENT_TEXT", text);

		// The long log id is narrowed to int, so ids above the int range wrap to a different
		// notification id.
		BeNotificationManager.displayNotification(context, (int)notificationId, notificationExtras);
	}
	
	private boolean logBEApiLogs() throws PersistenceException {
		boolean ret = false;
		// Read errors propagate to handleAppRefresh instead of defaulting to false.
		ret = db.getPropertyDao().getBooleanValue("LOG_API");
		return ret;
	}

	private boolean logBeActions() throws PersistenceException {
		boolean ret = false;
		// Read errors propagate to handleAppRefresh here as well.
		ret = db.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS");
		return ret;
	}
	
	private void sendFirstTimeNewAppAddedForBackgroundActivity(int id, String pkg) {
		// The id is offset by 5000, so the first app (index 0) uses notification id 5000 and the
		// next uses 5001.
		BeNotificationManager.displayNotification(this.context, id + 5000, pkg);
	}
	
	private void sendFirstTimeNewAppAddedForBackgroundActivity(Collection<AppRefreshStateEntity> activeNALMAppList) {
		if(activeNALMAppList!=null&&!activeNALMAppList.isEmpty()) {
			// The index advances only for non-null entries, so the ids stay consecutive even when
			// the list has gaps.
			int index = 0;
			for(AppRefreshStateEntity appRefreshState : activeNALMAppList) {
				if(appRefreshState!=null)
					sendFirstTimeNewAppAddedForBackgroundActivity(index++, appRefreshState.getPkg());
			}
		}
	}
}
