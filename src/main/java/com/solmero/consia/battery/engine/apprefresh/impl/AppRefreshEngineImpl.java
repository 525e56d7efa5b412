/*
 * Decides on each run whether background refresh should be allowed or blocked for each tracked app
 * and for the global AS and RBD states, and records every decision in the state entities and in BE
 * log entries. run copies the input's flags and global states into fields, then workThroughFlow
 * applies the charging rule, then globalUserOverride, then inactivityShutdown. inactivityShutdown
 * either enters or leaves inactivity shutdown, or falls through to doAppLoopForMangedApps, which
 * calls appLoop for each app. The helpers share the fields set in run, such as timeNow, the global
 * state entities, the per-app state list and the allowed-provider set, so run must happen before
 * any of them. The results come back in one AppRefreshEngineOutputImpl.
 */
package com.solmero.consia.battery.engine.apprefresh.impl;

import com.google.inject.Provider;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.constants.entities.BELogEntityConstants;
import com.solmero.consia.battery.app.data.constants.entities.GlobalRefreshStateEntityConstants;
import com.solmero.consia.battery.app.data.constants.entities.PropertyEntityConstants;
import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.engine.Engine;
import com.solmero.consia.battery.engine.EngineException;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshEngine;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshEngineInput;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshEngineOutput;
import com.solmero.consia.client.queryapi.ApiEnums;
import com.solmero.consia.client.queryapi.AppResult;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.client.queryapi.PhoneResult;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.learning.LearningModeAuthority;
import com.solmero.consia.utils.LoggingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * run clears only activeNalmAppList at its start. BELogs and allowRefreshProviders keep whatever
 * earlier runs on the same instance added to them.
 */
public class AppRefreshEngineImpl extends Engine implements
		AppRefreshEngine,
		PropertyEntityConstants,
		BELogEntityConstants,
		GlobalRefreshStateEntityConstants,
		BatteryAppConstants{
	
	/**
	 * The engine's own list of the caller's per-app state entities. The entities are changed in
	 * place during a run, and this same list is passed to the output.
	 */
	private final List<AppRefreshStateEntity> appRefreshStateList = new ArrayList<AppRefreshStateEntity>();
	/**
	 * Apps taken out of learning mode during the current run. setAppInActiveMode fills it, and run
	 * empties it first.
	 */
	private final Collection<AppRefreshStateEntity> activeNalmAppList = new ArrayList<AppRefreshStateEntity>();
	protected List<BELogEntity> BELogs = new ArrayList<BELogEntity>();
	/**
	 * The four override flags are computed once per run by comparing the stored userControl flag
	 * with the input's request. Entering and exiting of the same kind can never both be true,
	 * because they need opposite userControl values.
	 */
	private boolean enteringAsGlobalOverrideMode = false;
	private boolean exitingAsGlobalOverrideMode = false;
	private boolean enteringRbdGlobalOverrideMode = false;
	private boolean exitingRbdGlobalOverrideMode = false;
	private GlobalRefreshStateEntity globalAsRefreshState;
	private GlobalRefreshStateEntity globalRbdRefreshState;
	/**
	 * The content providers of apps that are allowed to refresh or are user-controlled. Because it
	 * is a set, an app added twice in a run adds its providers only once.
	 */
	private Collection<String> allowRefreshProviders = new HashSet<String>();
	private boolean isInactivityShutdownActive;
	/**
	 * The start times of the last entry into and the last exit from inactivity shutdown. They are
	 * read from the global state and serve as the bases of the two back-off checks in
	 * inactivityShutdown.
	 */
	private long enterInactivityShutdownSinceDate;
	private long stopInactivityShutdownSinceDate;
	private long timeNow;
	private boolean screenOn;
	private boolean engineHandlingCharging;
	/**
	 * Boxed so the input can leave the radio state unknown. enterInactivityShutdown checks it for
	 * null before unboxing it.
	 */
	private Boolean isMobileDataRadioEnabled;
	private boolean isReEnableMobileRadioAfterIs;
	private boolean isLockScreenDisabled;
	private boolean inactivityShutdownModeEnabled;
	/**
	 * Set to true by enterInactivityShutdown when the lock screen is disabled, and passed to the
	 * output.
	 */
	private boolean turnISoff;
	
	/**
	 * A Provider, so the authority is obtained only when a learning app is blocked and may leave
	 * learning.
	 */
	private final Provider<? extends LearningModeAuthority> learningModeTracker;
	
	public AppRefreshEngineImpl(ConsiaAPI api, PropertyInterface props,
			Collection<AppRefreshStateEntity> appRefreshStateList,
			Provider<? extends LearningModeAuthority> learningModeTracker) {
		
		super(api,props);
		
		this.learningModeTracker = learningModeTracker;
		
		// Only the element references are copied. Later changes to the entities are visible to the
		// caller, but adding to or removing from the caller's collection does not affect this
		// list.
		this.appRefreshStateList.addAll(appRefreshStateList);
	}

	private AppRefreshEngineInput appRefreshEngineInput;
	@Override
	public AppRefreshEngineOutput run(AppRefreshEngineInput appRefreshEngineInput) throws EngineException {
		
		logger.d("Starting AppRefreshEngineImpl.run()");
		
		// Taken once, so that every comparison and most timestamps in one run use the same
		// instant.
		timeNow = getTimeNow();
		
		this.appRefreshEngineInput = appRefreshEngineInput;
		// globalRefreshState is inherited. Assigning it here makes setGlobalRefreshState and
		// noAction write into the entity held by the input.
		globalRefreshState = appRefreshEngineInput.getGlobalRefreshState();
		globalAsRefreshState = appRefreshEngineInput.getGlobalAsRefreshState();
		globalRbdRefreshState = appRefreshEngineInput.getGlobalRbdRefreshState();
		// These must be computed before globalUserOverride flips the userControl flags, because
		// they compare the stored state with the requested state.
		enteringAsGlobalOverrideMode = isEnteringGlobalAsOverride(globalAsRefreshState, this.appRefreshEngineInput);
		exitingAsGlobalOverrideMode = isExitingGlobalAsOverride(globalAsRefreshState,this.appRefreshEngineInput);
		enteringRbdGlobalOverrideMode = isEnteringGlobalRbdOverride(globalRbdRefreshState,this.appRefreshEngineInput);
		exitingRbdGlobalOverrideMode = isExitingGlobalRbdOverride(globalRbdRefreshState,this.appRefreshEngineInput);
		activeNalmAppList.clear();

		isInactivityShutdownActive = appRefreshEngineInput.isInInactivityTimeout();
		enterInactivityShutdownSinceDate = globalRefreshState.getEnterInactivityShutdownSinceDate();
		stopInactivityShutdownSinceDate = globalRefreshState.getStopInactivityShutdownSinceDate();
		engineHandlingCharging = appRefreshEngineInput.isEngineHandlingCharging();
		screenOn = appRefreshEngineInput.isScreenOn();
		isMobileDataRadioEnabled = appRefreshEngineInput.isMobileDataRadioEnabled();
		isReEnableMobileRadioAfterIs = appRefreshEngineInput.isReEnableMobileRadioAfterIs();
		isLockScreenDisabled = appRefreshEngineInput.isLockScreenDisabled();
		// Any failure to read or parse the mode gives OFF, which disables all inactivity shutdown
		// handling for this run.
		inactivityShutdownModeEnabled = (getISMode() != InactivityShutdownMode.OFF);
		
		workThroughFlow();
		
		logger.d("Finished AppRefreshEngineImpl.run()");
		
		// The output holds the same entity objects this run changed, plus the inherited API log
		// list.
		return new AppRefreshEngineOutputImpl(globalRefreshState,BEConsiaApiLogs,BELogs,appRefreshStateList,
				globalAsRefreshState, globalRbdRefreshState, isInactivityShutdownActive,activeNalmAppList,allowRefreshProviders,turnISoff, engineHandlingCharging);
	}
	
	/**
	 * Catches any exception from a missing or unknown INACTIVITY_SHUTDOWN value and falls back to
	 * OFF, so this method never throws.
	 */
	private InactivityShutdownMode getISMode() {
		InactivityShutdownMode ismode = InactivityShutdownMode.OFF;
		try {
			ismode = InactivityShutdownMode.fromString(props.getStringValue("INACTIVITY_SHUTDOWN"));
		} catch (Exception e) {
			logger.d("AppRefreshHandlerImpl.getISMode(): %s. returning OFF", e);
		}
		return ismode;
	}

	/**
	 * Requires appRefreshEngineInput to have been set by run.
	 */
	private void addAppProvidersToAllowProviders(AppRefreshStateEntity appRefreshState){
		logger.d("addAppProvidersToAllowProviders:appRefreshState.getPkg()=%s",appRefreshState.getPkg());
		allowRefreshProviders.addAll(appRefreshEngineInput.getContentProviders(appRefreshState));
	}
	
	/**
	 * Builds a log entry stamped with timeNow and the time zone, with source "BE" and category
	 * "APP_REFRESH". Its numeric and flag fields are fixed at 0 and false.
	 */
	private void logToBELog(String logAction,String actionReference,String target,String targetLevel){
		BELogEntity BELog = new BELogEntity(timeNow,
				"BE",
				"APP_REFRESH",
				logAction, actionReference,false, 0, false, target,targetLevel, 0, false,
				getTimeZone(),0);
		BELogs.add(BELog);
	}
	
	/**
	 * The charging rule comes first. On the first run that sees charging, it allows managed apps,
	 * may leave inactivity shutdown, and returns, so overrides and inactivity checks are skipped.
	 * Each later run while charging returns with NO_ACTION. Once charging stops, or the rule is
	 * skipped, B2 OFF is logged once and the engineHandlingCharging flag is cleared.
	 */
	private void workThroughFlow() throws EngineException{
		
		logger.d("workThroughFlow() started");
		
		if (getBooleanProperty("REFRESH_MGMT_ENABLED")){

			// Logs a global LEARNING_MODE OFF entry on every run in which both properties are
			// true.
			if (getBooleanProperty("ILM_ENABLED")){
				logger.d("ILM just finished.");
				logToBELog("OFF",
						"LEARNING_MODE","","GLOBAL");
			}

			logger.d("refresh Management Enabled");

			boolean skipC2 = getBooleanProperty("APP_REFRESH_SKIP_CONNECTED_CHARGING_RULE");

			if (skipC2){
				logger.d("bypassing B2 / C2, %s is true","APP_REFRESH_SKIP_CONNECTED_CHARGING_RULE");
			}

			if (!skipC2) {

				if (appRefreshEngineInput.isCharging()) {

					// engineHandlingCharging comes from the previous output, so B2 ON is logged
					// only on the transition into charging.
					if (!engineHandlingCharging) {
						logToBELog("ON",
								"B2","","GLOBAL");
						logger.d("B2 & C2, charging");
						engineHandlingCharging = true;
						logger.d("Device just charged.");
						setGlobalRefreshState("B2 & C2", GlobalRefreshAction.PER_APP.name());
						allowControlledAppsWhileCharging();

						if (isInactivityShutdownActive) {
							logToBELog("EXIT IS",
									"B2 & C2","","GLOBAL");
							stopInactivityShutdown("B2 & C2");
						}
						return;
					} 
					else {
						noAction("B2 & C2 already logged.");
						return;
					}
				} 
				else {
					// This is the input's flag, which still equals the field at this point because
					// run copied it.
					if (appRefreshEngineInput.isEngineHandlingCharging()) {
						logToBELog("OFF",
								"B2","","GLOBAL");
						engineHandlingCharging = false;
					}
				}
			}
			else{
				if (appRefreshEngineInput.isEngineHandlingCharging()) {
					logToBELog("OFF",
							"B2","","GLOBAL");
					engineHandlingCharging = false;
				}
			}
			
			// Reached only when charging is not being handled in this run.
			globalUserOverride();

			inactivityShutdown();
			
		} 
		else {
			noAction("App Refresh NOT enabled");
		}
	}
	
	/**
	 * Handles AS and RBD independently. Each transition flips userControl, sets the global last
	 * action to PER_APP, and logs STARTED or ENDED with the matching override name.
	 */
	private void globalUserOverride() throws EngineException{
		logger.d("globalUserOverride()");

		if (enteringAsGlobalOverrideMode) {
			setGlobalRefreshState("AS GLOBAL OVERRIDE SET", GlobalRefreshAction.PER_APP.name());
			globalAsRefreshState.setUserControl(true);
			logToBELog("STARTED", GlobalRefreshAction.AS_GLOBAL_USER_OVERRIDE.name(),"","GLOBAL");
		}
		else if (exitingAsGlobalOverrideMode) {
			setGlobalRefreshState("AS GLOBAL OVERRIDE UNSET", GlobalRefreshAction.PER_APP.name());
			globalAsRefreshState.setUserControl(false);
			logToBELog("ENDED", GlobalRefreshAction.AS_GLOBAL_USER_OVERRIDE.name(),"","GLOBAL");
		}

		if (enteringRbdGlobalOverrideMode) {
			setGlobalRefreshState("RBD GLOBAL OVERRIDE SET", GlobalRefreshAction.PER_APP.name());
			globalRbdRefreshState.setUserControl(true);
			logToBELog("STARTED", GlobalRefreshAction.RBD_GLOBAL_USER_OVERRIDE.name(),"","GLOBAL");
		}
		else if (exitingRbdGlobalOverrideMode) {
			setGlobalRefreshState("RBD GLOBAL OVERRIDE UNSET", GlobalRefreshAction.PER_APP.name());
			globalRbdRefreshState.setUserControl(false);
			logToBELog("ENDED", GlobalRefreshAction.RBD_GLOBAL_USER_OVERRIDE.name(),"","GLOBAL");
		}

	}
	
	/**
	 * Records timeNow and the given action on the inherited global state. The log text is only
	 * written to the debug log.
	 */
	private void setGlobalRefreshState(String logtext,String lastRanAction){
		logger.d(logtext);
		globalRefreshState.setLastRanDate(timeNow);
		globalRefreshState.setLastRanAction(lastRanAction);
	}

	/**
	 * Marks the global state as having run at timeNow with NO_ACTION.
	 */
	private void noAction(String logtext){
		logger.d(logtext);
		globalRefreshState.setLastRanDate(timeNow);
		globalRefreshState.setLastRanAction("NO_ACTION");
	}

	/**
	 * When shutdown is active, it is left only if prediction is enabled, the entry back-off has
	 * passed, and the device is predicted to be used soon. Otherwise nothing is written and the
	 * app loop does not run. When shutdown is inactive, the recent-exit back-off, then C7, then C4
	 * decide between entering shutdown and running the app loop. When the mode is OFF, the app
	 * loop always runs.
	 */
	private void inactivityShutdown() throws EngineException{
		logger.d("inactivityShutdown()");
		
		if (inactivityShutdownModeEnabled) {
			
			logger.d("inactivity Timeout Enabled");

			if (isInactivityShutdownActive) {

				logger.d("Inactivity shutdown active");

				// Example: entry at 1,000,000 ms with a duration of 600,000 and timeNow at
				// 1,700,000. Since 1,700,000 > 1,600,000, the prediction is queried. At timeNow
				// 1,500,000 it is not queried.
				if ((getBooleanProperty("AR_PREDICT_DEVICE_USED_IN_NEXT_ENABLED")) &&
						(timeNow > (enterInactivityShutdownSinceDate+getLongProperty("AR_ENTER_INACTIVITY_SHUTDOWN_DURATION")))) {
					logger.d("There has been no recent C4 or C7");
					if (predictUseDeviceInNext(getLongProperty("AR_BGDATA_ON_INACTIVE_SHORT_PREDICT_DURATION"))) {
						logger.d("Predict device used in next 10 min (C5)");
						stopInactivityShutdown("C5");
						logToBELog("ON",
								"C5","","GLOBAL");
						setGlobalRefreshState("C5 stop inactivity timeout", GlobalRefreshAction.PER_APP.name());
						doAppLoopForMangedApps();
					}
				} 
			} 
			else { 

				// Within the back-off after the last exit, the entry checks are skipped. Example:
				// exit at 2,000,000 with a duration of 900,000 and timeNow at 2,500,000. Since
				// 2,500,000 < 2,900,000, the app loop runs. This back-off applies only while
				// prediction is enabled.
				if ((getBooleanProperty("AR_PREDICT_DEVICE_USED_IN_NEXT_ENABLED")) &&
						(timeNow < (stopInactivityShutdownSinceDate+getLongProperty("AR_STOP_INACTIVITY_SHUTDOWN_DURATION")))){
					logger.d("There has been a recent C5");
					setGlobalRefreshState("C4 / C7 back-off period not exceeded", GlobalRefreshAction.PER_APP.name());
					doAppLoopForMangedApps();
				}
				else if (!screenOn && !predictDeviceUsedInLast(getLongProperty("AR_BGDATA_OFF_INACTIVE_LONG_DURATION"))){ 
					logger.d("device NOT Used recently C7");
					enterInactivityShutdown("C7");
				} 
				else {
					logger.d("device Used recently C7");
					// C4 needs the screen off, no event in the short window, and no predicted use
					// in the short predict window. Short-circuiting calls the prediction API only
					// when the event query reports no recent use.
					if (!screenOn && ((!(predictDeviceUsedInLast(getLongProperty("AR_BGDATA_OFF_INACTIVE_SHORT_DURATION")))) &&
							!(predictUseDeviceInNext(getLongProperty("AR_BGDATA_OFF_INACTIVE_SHORT_PREDICT_DURATION"))))){
						logger.d("device NOT used recently AND won't be used for a while C4");
							enterInactivityShutdown("C4");
					} else {
						logger.d("device used recently OR will be used shortly C4");
						setGlobalRefreshState("C4 FALSE",GlobalRefreshAction.PER_APP.name());
						doAppLoopForMangedApps();
					}
				}
			}
		}
		else {
			// Mode OFF never enters or leaves shutdown; it only runs the per-app loop.
			setGlobalRefreshState("inactivity Timeout Disabled", GlobalRefreshAction.PER_APP.name());
			doAppLoopForMangedApps();
		}


	}
	
	/**
	 * When the lock screen is disabled, shutdown is not entered: turnISoff is set and the normal
	 * app loop runs. Otherwise managed apps are blocked, the global AS and RBD actions are set
	 * unless the user controls them, and the entry date is stored, which later gates the exit
	 * check.
	 */
	private void enterInactivityShutdown(String actionRef) throws EngineException {
		
		if (isLockScreenDisabled) {
			logger.d("enterInactivityShutdown(): device lock screen is disabled so not entering IS");
			turnISoff = true; // turn IS OFF when lock screen disabled
			doAppLoopForMangedApps();
		}
		else {
			logToBELog("OFF", actionRef,"","GLOBAL");
			logger.d("enterInactivityShutdown():actionRef=%s",actionRef);
			// Set before blocking, so the output reports shutdown as active even though the app
			// loop is not run.
			isInactivityShutdownActive = true;
			blockControlledAppsForInactivityShutdown(actionRef);

			if (!globalAsRefreshState.isUserControl()) {
				logger.d(actionRef);
				globalAsRefreshState.setLastRanDate(timeNow);
				globalAsRefreshState.setLastRanAction("AS_GLOBAL_DISABLE");
				logToBELog("GLOBAL AS DISABLED", actionRef,"","GLOBAL");
			}
			else{
				logToBELog("AS GLOBAL OVERRIDDEN", actionRef,"","GLOBAL");
			}
			if (!globalRbdRefreshState.isUserControl()) {
				globalRbdRefreshState.setLastRanDate(timeNow);
				globalRbdRefreshState.setLastRanAction("RBD_CHECK");
				logToBELog("GLOBAL RBD CHECK", actionRef,"","GLOBAL");
			}
			else 	{
				logToBELog("RBD GLOBAL OVERRIDDEN", actionRef,"","GLOBAL");
			}

			// The null check avoids unboxing an unknown radio state. MD DISABLED is logged only in
			// SUSPEND_MOBILE_DATA mode with the radio reported on.
			if ((getISMode() == InactivityShutdownMode.SUSPEND_MOBILE_DATA) &&
					isMobileDataRadioEnabled != null && isMobileDataRadioEnabled) {
				logToBELog("GLOBAL MD DISABLED", actionRef,"","GLOBAL");
			}
			// The base of the entry back-off that inactivityShutdown tests before predicting an
			// exit.
			globalRefreshState.setEnterInactivityShutdownSinceDate(timeNow);
		}
	}

	/**
	 * Touches only apps that are not user-controlled, not overridden, in MANAGE mode and not
	 * learning, so BLOCK-mode apps are left alone. Allowed apps get an OFF log entry, lose their
	 * reprieve and predict windows, and are blocked. Apps already blocked stay unchanged.
	 */
	private void blockControlledAppsForInactivityShutdown(String entryReference){

		logger.d("Block managed apps for Inactivity Shutdown");

		if (appRefreshStateList != null && appRefreshStateList.size() > 0){

			for(AppRefreshStateEntity appRefreshState : appRefreshStateList){

				if (!appRefreshState.isUserControl() 
						&& !appRefreshState.isUserRefreshOverride()
						&& AppRefreshMode.MANAGE.name().equals(appRefreshState.getMode())
						&& !appRefreshState.isLearning()) {

					logger.d("Blocking managed apps while charging");
					
					if (AppRefreshAction.ALLOW_REFRESH.name().equals(appRefreshState.getLastRanAction())){

						logger.d("block for app: %s", appRefreshState.getPkg());
						BELogs.add(new BELogEntity(timeNow,
								"BE",
								"APP_REFRESH",
								"OFF",
								entryReference,
								false, 0, false,
								appRefreshState.getPkg(),
								"APP", 0, false,
								getTimeZone(),0));
						// -1 marks both windows as off, matching appLoop's getReprieveSinceDate()
						// > 0 test and making the predict window count as expired.
						appRefreshState.setReprieveSinceDate(-1);
						appRefreshState.setPredictSinceDate(-1);
						setBlockRefreshAction(appRefreshState,entryReference,"OFF");
					
					}
					else {

						logger.d("app already blocked from refreshing, no need to block app: %s",appRefreshState.getPkg());
						setNoAction(appRefreshState,"Blocking apps for Inactivity Shutdown, app already blocked");
					}
				}
			}
		}
	}


	/**
	 * Makes at most two prediction calls per run, or one when both durations are equal, and none
	 * when the list is empty. User-controlled apps add their providers whatever their mode. Only
	 * MANAGE and BLOCK apps go through appLoop.
	 */
	private void doAppLoopForMangedApps() throws EngineException{
		
		logger.d("doAppLoopForMangedApps()");

		if (appRefreshStateList != null && appRefreshStateList.size() > 0) {
			
			List<String> allowPredictList = null;
			long allowPredictDuration = getLongProperty("AR_APP_ALLOW_PREDICT_DURATION");
			allowPredictList = predictUseAppsInNext(appRefreshStateList,allowPredictDuration);
			List<String> blockPredictList = null;
			long blockPredictDuration = getLongProperty("AR_APP_BLOCK_PREDICT_DURATION");
			// Equal durations would give the same answer, so the first list is reused.
			if (blockPredictDuration == allowPredictDuration) {
				//same predict duration, no need to make another API call
				blockPredictList = allowPredictList;
			} else {
				blockPredictList = predictUseAppsInNext(appRefreshStateList,blockPredictDuration);
			}

			for(AppRefreshStateEntity appRefreshState : appRefreshStateList){
				
				if (appRefreshState.isUserControl()) {
					logger.d("process For All Individual Apps");
					addAppProvidersToAllowProviders(appRefreshState);
				}

				if (AppRefreshMode.MANAGE.name().equals(appRefreshState.getMode()) || 
						AppRefreshMode.BLOCK.name().equals(appRefreshState.getMode())) {
					appLoop(appRefreshState,allowPredictList,blockPredictList);
				} else {
					logger.d("%s is ALLOWed, not running app loop",appRefreshState.getPkg());
				}
				
			}
		}
	}


	/**
	 * Precedence: an override change, then an existing override, then an app allowed last time,
	 * then a blocked app. An allowed app is either in reprieve (B7, reprieveSinceDate > 0) or in a
	 * prediction window (B5). Each path ends by allowing, blocking, or leaving the app unchanged,
	 * and every allowed path adds the app's providers.
	 */
	private void appLoop(AppRefreshStateEntity appRefreshState,List<String> allowPredictList,
			List<String> blockPredictList) throws EngineException{
		
		logger.d("appLoop():appRefreshState.getPkg()=%s",appRefreshState.getPkg());

		boolean refreshAllowedLastTime = AppRefreshAction.ALLOW_REFRESH.name().equals(appRefreshState.getLastRanAction());
		boolean exitingAppOverride = isExitingAppOverride(appRefreshState,this.appRefreshEngineInput);
		// Entering and exiting cannot both be true, because they test opposite values of
		// isUserRefreshOverride.
		boolean appOverrideStateChanged = isEnteringAppOverride(appRefreshState,this.appRefreshEngineInput) || exitingAppOverride;
			
		if (appOverrideStateChanged) {
			// Leaving an override grants a reprieve, which allows refresh at once. The mode is
			// then forced to MANAGE, even for an app that was in BLOCK.
			if (exitingAppOverride) {
				appRefreshState.setUserRefreshOverride(false);
				giveAppReprieve(appRefreshState,"Allowing Now", false);
				appRefreshState.setMode(AppRefreshMode.MANAGE.name());
				logToBELog("ENDED", GlobalRefreshAction.PER_APP_USER_OVERRIDE.name(),
						appRefreshState.getPkg(), "APP");
			}
			else {
				appRefreshState.setUserRefreshOverride(true);
				setNoAction(appRefreshState,"User Override");
				logToBELog("STARTED", GlobalRefreshAction.PER_APP_USER_OVERRIDE.name(),
						appRefreshState.getPkg(), "APP");
			}
		}
		else if (appRefreshState.isUserRefreshOverride()) {
			setNoAction(appRefreshState,"App overridden");
		}
		else if (refreshAllowedLastTime) {

			logger.d("app allowed to refresh, app: %s",appRefreshState.getPkg());

			if (appRefreshState.getReprieveSinceDate() > 0) { // app is currently in reprieve (B7)

				logger.d("reason for allowing reprieve : %s since date: %d", appRefreshState.getPkg(), appRefreshState.getReprieveSinceDate());
				
				//reset reprieve dates if reprieveManagedApps is set
				//this will keep apps in allow mode virtually forever
				if (appRefreshEngineInput.isReprieveManagedApps()){

					logger.d("reprieveManagedApps is true, resetting reprieveSinceDate for app %s",appRefreshState.getPkg());
					appRefreshState.setReprieveSinceDate(timeNow);
					setNoAction(appRefreshState,"reprieveManagedApps is true, app already allowed");
					addAppProvidersToAllowProviders(appRefreshState);
				}
				else if (isAppReprieveTimeExceeded(appRefreshState)) {
					
					logToBELog("OFF", "B7", appRefreshState.getPkg(), "APP");
					appRefreshState.setReprieveSinceDate(-1); //switch off B7
					if (allowPredictList.contains(appRefreshState.getPkg())) { // will be used shortly, keep allowing
						logToBELog("ON",
								"B5",appRefreshState.getPkg(),"APP");
						appRefreshState.setPredictSinceDate(timeNow); // switch on B5
						addAppProvidersToAllowProviders(appRefreshState);
					} else {
						setBlockRefreshAction(appRefreshState,"B7","OFF");
					}
				} else { // reprieve time not exceeded, let allow keep running
					setNoAction(appRefreshState,"app reprieve time not exceeded");
					addAppProvidersToAllowProviders(appRefreshState);
				}
			} 
			else { //app has been allowed to refresh recently for B5 reasons only, check if needs to be reprieved
				
				logger.d("reason for allowing predict : %s last allowed sync date: %d", appRefreshState.getPkg(), appRefreshState.getLastAllowedToSyncDate());
				
				//reset reprieve dates if reprieveManagedApps is set
				//this will keep apps in allow mode virtually forever
				if (appRefreshEngineInput.isReprieveManagedApps()) {
					
					logger.d("reprieveManagedApps is true, ending predict allow of app %s to give it reprieve",appRefreshState.getPkg());
					appRefreshState.setPredictSinceDate(-1);
					logToBELog("OFF", "B4", appRefreshState.getPkg(), "APP");
					logToBELog("ON", "B7", appRefreshState.getPkg(), "APP");
					appRefreshState.setReprieveSinceDate(timeNow); // switch on B7
					setNoAction(appRefreshState,"reprieveManagedApps is true, app already allowed");
					addAppProvidersToAllowProviders(appRefreshState);
					
				}
				 else if (isAppPredictTimeExceeded(appRefreshState)) { //predict time expired, disable B5
					appRefreshState.setPredictSinceDate(-1);
					if (allowPredictList.contains(appRefreshState.getPkg())) { // will be used shortly, keep allowing
						setNoAction(appRefreshState,appRefreshState.getPkg() + " will be used shortly");
						addAppProvidersToAllowProviders(appRefreshState);
					} 
					else { //not used shortly, block
						logToBELog("OFF",
								"B4",appRefreshState.getPkg(),"APP");
						setBlockRefreshAction(appRefreshState,"B4","OFF");
					}
				} 
				else { // predict duration not expired yet, let allow keep running
					setNoAction(appRefreshState,"app predict duration not exceeded");
					addAppProvidersToAllowProviders(appRefreshState);
				}
			}
		} 
		else { // app NOT allowed to refresh

			logger.d("app NOT allowed to refresh, app: %s",appRefreshState.getPkg());

			//give reprieve to blocked apps if reprieveManagedApps is set
			if (appRefreshEngineInput.isReprieveManagedApps()){

				logger.d("reprieveManagedApps is true, giving reprieve to blocked app %s",appRefreshState.getPkg());
				logToBELog("ON",
						"B7", appRefreshState.getPkg(), "APP");
				giveAppReprieve(appRefreshState, "B7", true);
			}
			else if (blockPredictList.contains(appRefreshState.getPkg())) { //will be used shortly, allow for B5

				logToBELog("ON",
						"B5",appRefreshState.getPkg(),"APP");
				appRefreshState.setPredictSinceDate(timeNow); // switch on B5
				setAllowRefreshAction(appRefreshState,"B5","ON");
			}
			else if (isAppReprieveDurationExceeded(appRefreshState)) {

				logToBELog("ON",
						"B7", appRefreshState.getPkg(), "APP");
				giveAppReprieve(appRefreshState, "B7", true);
			
			}
			else { //nothing to do, app stays blocked
				// The entity is left as it was. The reference text appears only in the debug log.
				setNoAction(appRefreshState, "B7");
			}
		}
	}

	/**
	 * Strict comparison, so a reprieve that ends exactly at timeNow has not yet expired.
	 */
	private boolean isAppReprieveTimeExceeded(AppRefreshStateEntity appRefreshState) throws EngineException {
		return (appRefreshState.getReprieveSinceDate() +
				getAppReprieveLengthDuration(appRefreshState)) < timeNow;
	
	}
	
	/**
	 * The first info entry whose package matches wins. Without a match, the property default is
	 * used. The scan is linear for each call.
	 */
	private long getAppReprieveLengthDuration(AppRefreshStateEntity appRefreshState) throws EngineException {
		
		logger.d("getAppReprieveLengthDuration - has loop");
		
		for (AppRefreshInfoEntity appRefreshInfo : appRefreshEngineInput.getAppRefreshInfoList()) {
			if (appRefreshInfo.getPkg().equals(appRefreshState.getPkg())) {
				return appRefreshInfo.getReprieveFrequency();
			}
		}
		// no custom parms set, use default
		return getLongProperty("AR_APP_ALLOW_REPRIEVE_LENGTH_DURATION");

	}
	
	/**
	 * The grace period moves the due time earlier. Example: last allowed at 0, a duration of
	 * 3,600,000, a grace of 60,000 and timeNow at 3,550,000. Since 3,600,000 < 3,610,000, the
	 * reprieve starts 50,000 ms early. Blocking also sets the last-allowed date, so the interval
	 * runs from the last block.
	 */
	private boolean isAppReprieveDurationExceeded(AppRefreshStateEntity appRefreshState) throws EngineException {
		return ((appRefreshState.getLastAllowedToSyncDate() + getAppReprieveDuration(appRefreshState)) <
				(timeNow + getLongProperty("AR_APP_ALLOW_REPRIEVE_GRACE_PERIOD")));
	}
	
	private long getAppReprieveDuration(AppRefreshStateEntity appRefreshState) throws EngineException {
		
		logger.d("getAppReprieveDuration - has loop");
		
		for (AppRefreshInfoEntity appRefreshInfo : appRefreshEngineInput.getAppRefreshInfoList()) {
			if (appRefreshInfo.getPkg().equals(appRefreshState.getPkg())) {
				return appRefreshInfo.getReprieveDuration();
			}
		}
		// no custom parms set, use default
		return getLongProperty("AR_APP_ALLOW_REPRIEVE_DURATION");

	}
	
	/**
	 * Starts B7 at timeNow and allows refresh, which also records the sync date and adds the app's
	 * providers.
	 */
	private void giveAppReprieve(AppRefreshStateEntity appRefreshState, String reason, boolean giveReprieve) {
		appRefreshState.setReprieveSinceDate(timeNow); // switch on B7
		setAllowRefreshAction(appRefreshState, reason, "ON");
	}
	
	/**
	 * Uses the same filter as blockControlledAppsForInactivityShutdown. Apps already allowed get a
	 * B2 OFF entry and stay unchanged. Each other app gets a B2 ON entry and a reprieve starting
	 * now, which ends through the usual reprieve expiry in appLoop.
	 */
	private void allowControlledAppsWhileCharging() throws EngineException {

		logger.d("Allow managed apps while charging");

		if (appRefreshStateList != null && appRefreshStateList.size() > 0){

			for(AppRefreshStateEntity appRefreshState : appRefreshStateList){
				if (!appRefreshState.isUserControl() 
						&& !appRefreshState.isUserRefreshOverride()
						&& AppRefreshMode.MANAGE.name().equals(appRefreshState.getMode())
						&& !appRefreshState.isLearning()) {

					logger.d("Allowing managed apps while charging");

					if (AppRefreshAction.ALLOW_REFRESH.name().equals(appRefreshState.getLastRanAction())){
						logger.d("app already allowed to refresh, no need to allow app: %s", appRefreshState.getPkg());
						BELogs.add(new BELogEntity(timeNow,
								"BE",
								"APP_REFRESH",
								"OFF",
								"B2",
								false, 0, false,
								appRefreshState.getPkg(),
								"APP", 0, false,
								getTimeZone(),0));
						setNoAction(appRefreshState,"Allowing apps while charging, app already allowed to refresh");
					}
					else {
						logger.d("allow for app: %s", appRefreshState.getPkg());
						BELogs.add(new BELogEntity(timeNow,
								"BE",
								"APP_REFRESH",
								"ON",
								"B2",
								false, 0, false,
								appRefreshState.getPkg(),
								"APP", 0, false,
								getTimeZone(),0));
						giveAppReprieve(appRefreshState, "B2", false);
					}
				}
			}
		}
	}
	
	/**
	 * User-controlled apps are left out of the query. Returns the packages whose result says use.
	 * On a ConsiaException the failure goes to the API log and an empty list is returned, so no
	 * app counts as predicted.
	 */
	private List<String> predictUseAppsInNext(Collection<AppRefreshStateEntity> appRefreshStateList,
			long predictDuration) {


		logger.d("predictUseAppsInNext");

		List<String> pkgList = new ArrayList<String>();

		for(AppRefreshStateEntity appRefreshState : appRefreshStateList){
			if (!appRefreshState.isUserControl()){ //don't call predict use engine for controlled apps
				pkgList.add(appRefreshState.getPkg());
			}
		}

		List<String> predictAppResults = new ArrayList<String>();
		try {
			// The response is cast without a check through a raw List.
			List<AppResult> appResults = (List<AppResult>) (List) predictManager.useAppsInNext(pkgList,predictDuration).response();
			for ( AppResult appResult : appResults) {
				if (appResult.getUse()) {
					predictAppResults.add(appResult.getPackageName());
				}
			}
			addApiLog("useAppsInNext",LoggingUtil.getAppListLog(pkgList),""+predictDuration,LoggingUtil.getAppListLog(predictAppResults),true,0);
		} catch (ConsiaException e) {
			logger.e("Error returned from Consia: " + e.getMessage(), e);
			addApiLog("useAppsInNext",pkgList.toString(),""+predictDuration,e.getMessage(),false,0);
		}
		return predictAppResults;
	}
	
	/**
	 * The allowed state is set with both the last-ran and last-allowed dates at timeNow, and the
	 * app's providers join allowRefreshProviders.
	 */
	private void setAllowRefreshAction(AppRefreshStateEntity appRefreshState,String ref,String logtext) {
		logger.d("setAllowRefreshAction for app: %s",appRefreshState.getPkg());
		logger.d(ref);
		appRefreshState.setLastRanAction(AppRefreshAction.ALLOW_REFRESH.name());
		appRefreshState.setLastRanDate(timeNow);
		appRefreshState.setLastAllowedToSyncDate(timeNow);
		addAppProvidersToAllowProviders(appRefreshState);
	}
	
	/**
	 * Setting lastAllowedToSyncDate here restarts the interval that isAppReprieveDurationExceeded
	 * measures. A learning app may then leave learning through setAppInActiveMode.
	 */
	private void setBlockRefreshAction(AppRefreshStateEntity appRefreshState,String ref,String logtext) {
		logger.d("setBlockRefreshAction for app: %s",appRefreshState.getPkg());
		logger.d(ref);
		appRefreshState.setLastRanDate(timeNow);
		appRefreshState.setLastRanAction(AppRefreshAction.BLOCK_REFRESH.name());
		appRefreshState.setLastAllowedToSyncDate(timeNow);
		setAppInActiveMode(appRefreshState);
	}

	/**
	 * Writes the current date and action back, so the entity keeps its values and only the debug
	 * log records the decision.
	 */
	private void setNoAction(AppRefreshStateEntity appRefreshState,String logtext){
		logger.d("no action for app: %s",appRefreshState.getPkg());
		logger.d(logtext);
		appRefreshState.setLastRanDate(appRefreshState.getLastRanDate());
		appRefreshState.setLastRanAction(appRefreshState.getLastRanAction());
	}

	/**
	 * Hooks for the base class. They read the input from the latest run, so run must be called
	 * first.
	 */
	@Override
	protected boolean userInControl() {
		return appRefreshEngineInput.getGlobalRefreshState().isUserControl();
	}

	@Override
	protected long userControlUntilDate() {
		return appRefreshEngineInput.getGlobalRefreshState().getUserControlUntilDate();
	}

	/**
	 * A ConsiaException gives false, meaning no use is predicted. That keeps shutdown active in
	 * inactivityShutdown, and lets C4 entry depend only on the other checks.
	 */
	private boolean predictUseDeviceInNext(long duration) {
		
		logger.d("predictUseDeviceInNext %d ms",duration);

		boolean retValue = false;
		try {
			PhoneResult phoneResult = (PhoneResult) predictManager.usePhoneInNext(duration).response();
			Boolean use = phoneResult.getUse();
			addApiLog("usePhoneInNext",String.valueOf(duration),"",String.valueOf(use),true,0);
			retValue = use;
		} catch (ConsiaException e) {
			logger.e("Error returned from Consia: " + e.getMessage(), e);
			addApiLog("usePhoneInNext",String.valueOf(duration),"",e.getMessage(),false,0);
		}
		return retValue;

	}

	/**
	 * Queries for events of any type within the duration. A failure gives false, which
	 * inactivityShutdown reads as not used recently, so it favours entering shutdown.
	 */
	private boolean predictDeviceUsedInLast(long duration) {
		
		logger.d("predictDeviceUsedInLast %d ms",duration);

		boolean retValue = false;
		try {
			Boolean used = (Boolean) predictManager.queryEvent(ApiEnums.EventType.ANYTHING.name(), duration).response();
			addApiLog("queryEvent",ApiEnums.EventType.ANYTHING.name(),String.valueOf(duration),String.valueOf(used),true,0);
			retValue = used;
		} catch (ConsiaException e) {
			logger.e("Error returned from Consia: " + e.getMessage(), e);
			addApiLog("queryEvent",ApiEnums.EventType.ANYTHING.name(),String.valueOf(duration),e.getMessage(),false,0);
		}
		return retValue;
	}
	
	/**
	 * Called only when an app is blocked. A learning app leaves learning only if the authority
	 * allows it. Its exit date comes from a fresh getTimeNow() rather than timeNow, and it is
	 * added to activeNalmAppList.
	 */
	private void setAppInActiveMode(AppRefreshStateEntity appRefreshState){
		if (appRefreshState.isLearning() && (learningModeTracker.get().canExitLearningMode(appRefreshState.getPkg()))) {
			logger.d("Taking app: %s out of learning" , appRefreshState.getPkg());
			appRefreshState.setLearning(false);
			appRefreshState.setLearningExitDate(getTimeNow());
			activeNalmAppList.add(appRefreshState);
			logToBELog("OFF",
					"LEARNING_MODE",appRefreshState.getPkg(),"GLOBAL");
		}
	}
	
	/**
	 * True only when the stored state is not under user control and the input now requests the
	 * override. This is a transition, not a steady state.
	 */
	private boolean isEnteringGlobalAsOverride(GlobalRefreshStateEntity globalAsRefreshState,
	        AppRefreshEngineInput appRefreshEngineInput) {
		return (!globalAsRefreshState.isUserControl() && appRefreshEngineInput.isUserOverridingAsGlobal()); 
	}

	/**
	 * True only when the stored state is under user control and the input no longer requests the
	 * override.
	 */
	private boolean isExitingGlobalAsOverride(GlobalRefreshStateEntity globalAsRefreshState,
	        AppRefreshEngineInput appRefreshEngineInput) {
		return (globalAsRefreshState.isUserControl() && !appRefreshEngineInput.isUserOverridingAsGlobal());
	}

	private boolean isEnteringGlobalRbdOverride(GlobalRefreshStateEntity globalRbdState,
	        AppRefreshEngineInput appRefreshEngineInput) {
		return (!globalRbdState.isUserControl() && appRefreshEngineInput.isUserOverridingRbdGlobal());
	}

	private boolean isExitingGlobalRbdOverride(GlobalRefreshStateEntity globalRbdState,
	        AppRefreshEngineInput appRefreshEngineInput) {
		return (globalRbdState.isUserControl() && !appRefreshEngineInput.isUserOverridingRbdGlobal());
	}

	/**
	 * The whole state list is passed along so the input can judge this app in context.
	 */
	private boolean isEnteringAppOverride(AppRefreshStateEntity appRefreshState,
	        AppRefreshEngineInput appRefreshEngineInput) {
		return (!appRefreshState.isUserRefreshOverride() && 
				appRefreshEngineInput.isUserOverridingAppSync(appRefreshState,appRefreshStateList)); 
	}
	
	/**
	 * Also needs AS global to be enabled, so while it is disabled an app override stays in place
	 * even after the request is dropped.
	 */
	private boolean isExitingAppOverride(AppRefreshStateEntity appRefreshState,
	        AppRefreshEngineInput appRefreshEngineInput) {
		return (appRefreshState.isUserRefreshOverride() && appRefreshEngineInput.isAsGlobalEnabled() &&
				!appRefreshEngineInput.isUserOverridingAppSync(appRefreshState,appRefreshStateList));
	}

	/**
	 * Clears the active flag. RBD is unchecked and AS is enabled unless the user controls them. MD
	 * ENABLED is logged only in SUSPEND_MOBILE_DATA mode when the input asks for the radio to be
	 * re-enabled. The stored stop date starts the back-off that inactivityShutdown tests before
	 * entering again.
	 */
	private void stopInactivityShutdown(String actionRef) throws EngineException {
		
		logger.d("stopInactivityShutdown():actionRef=%s",actionRef);
		isInactivityShutdownActive = false;

		if (!globalRbdRefreshState.isUserControl()) {
			logger.d("Unset global RBD");
			globalRbdRefreshState.setLastRanDate(timeNow);
			globalRbdRefreshState.setLastRanAction("RBD_UNCHECK");
			logToBELog("GLOBAL RBD UNCHECK", actionRef,"","GLOBAL");
		}

		if (!globalAsRefreshState.isUserControl()) {
			logger.d("Turn on global AS");
			globalAsRefreshState.setLastRanDate(timeNow);
			globalAsRefreshState.setLastRanAction("AS_GLOBAL_ENABLE");
			logToBELog("GLOBAL AS ENABLED", actionRef,"","GLOBAL");
		}
		
		if ((getISMode() == InactivityShutdownMode.SUSPEND_MOBILE_DATA) &&
				isReEnableMobileRadioAfterIs) {
			logToBELog("GLOBAL MD ENABLED", actionRef,"","GLOBAL");
		}

		globalRefreshState.setStopInactivityShutdownSinceDate(timeNow);
		logger.d("Inactivity shutdown ended");
	}
	
	/**
	 * With predictSinceDate at -1, the window counts as expired whenever timeNow exceeds the
	 * length minus one, which covers every run after a reset.
	 */
	private boolean isAppPredictTimeExceeded(AppRefreshStateEntity appRefreshState) throws EngineException {
		return ((appRefreshState.getPredictSinceDate() +
				getLongProperty("AR_APP_ALLOW_PREDICT_LENGTH_DURATION"))
				< timeNow);
	}

}
