package com.solmero.consia.battery.app.handlers.lpm.impl;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

import com.google.inject.Inject;
import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.LPMFeaturesEntity;
import com.solmero.consia.battery.app.handlers.lpm.LPMHandler;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;

/**
 * <p>Low Power Mode handler implementation.</p>
 */
public class LPMHandlerImpl implements LPMHandler {
	private static final Logger logger = LoggerFactory.getLogger();
	
	/**
	 * <p>Our application context.</p>
	 */
	private final Context context;
	
	/** <p>Object for scheduling alarms.</p> */
	private final Scheduler scheduler;
	
	private static final String FEATURE_OFF = "OFF";
	private static final String FEATURE_ON = "ON";
	private static final String FEATURE_VALUE_DELIMITER = ":";
	
	/**
	 * Matched against LPMFeaturesEntity.getAction(). These features are the ones whose LPM exit is
	 * deferred while airplane mode is on.
	 */
	private static final Collection<String> RADIO_FEATURES = new HashSet<String>() {
		{
			add("WIFI_FEATURE");
			add("MOBILE_DATA_FEATURE");
			add("BLUETOOTH_FEATURE");
		}
	};
	
	/**
	 * <p>Instance of battery status object for caching battery status for LPM usage.</p>
	 */
	private AndroidSystemUtils.BatteryStatus batteryStatus;

	/**
	 * <p>Constructor.</p>
	 * @param context The application context.
	 */
	@Inject
	public LPMHandlerImpl(Context context) {
		this.context = context;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		this.scheduler = new Scheduler(alarmManager);
	}
	
	/**
	 * <p>Constructor mainly called from tests.</p>
	 * @param context Application context.
	 * @param scheduler The scheduler object.
	 */
	public LPMHandlerImpl(Context context, Scheduler scheduler) {
		// The scheduler is supplied by the caller here instead of being built from the
		// AlarmManager service.
		this.context = context;
		this.scheduler = scheduler;
	}

	/** (non-Javadoc)
	 * @see com.solmero.consia.battery.app.handlers.lpm.LPMHandler#settingsChanged(android.content.Intent)
	 */
	@Override
	public void settingsChanged(Intent intent) {
		logger.d("LPMHandler.settingsChanged with extras:" + intent.getExtras());
		try {
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
			
			// Only feature extras present: features are applied only while LPM is active. A
			// threshold or enabled change re-runs the full check instead.
			if (!intent.hasExtra("LPM_ENABLED") && !intent.hasExtra("LPM_PERCENTAGE_THRESHOLD")) {
				// Intent that only features changed
				boolean exitPending = db.getKeyValueDao().getBooleanValue("LPM_EXIT_PENDING_FOR_APM");
				String currentState = db.getKeyValueDao().getStringValue("LPM_STATE");
				if (isActive(currentState)) {
					updateFeatureInLPM(db, intent, "VIBRATION_FEATURE", exitPending);
					updateFeatureInLPM(db, intent, "BRIGHTNESS_FEATURE", exitPending);
					updateFeatureInLPM(db, intent, "SCREEN_TIMEOUT_FEATURE", exitPending);
					updateFeatureInLPM(db, intent, "APP_SYNC_FEATURE", exitPending);
					updateFeatureInLPM(db, intent, "WIFI_FEATURE", exitPending);					
					updateFeatureInLPM(db, intent, "MOBILE_DATA_FEATURE", exitPending);
					updateFeatureInLPM(db, intent, "BLUETOOTH_FEATURE", exitPending);
				}
			} else {
				// Intent that threshold or enabled flag changed                            
				checkLPM();
			}			
			
		} catch (Exception e) {
			logger.e("LPMHandlerImpl.settingsChanged.", e);
		} finally {
			// Runs on every path, including after an exception.
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}

	/**
	 * Checks we should be entering or in fact in this state already.
	 * @param db Our DB.
	 * @param intent Intent that has extras.
	 * @param feature Feature name.
	 * @param exitPending true if exit is pending.
	 * @throws Exception If something crashes.
	 */
	private void updateFeatureInLPM(BatteryAppDatabase db, Intent intent, String feature, boolean exitPending) throws Exception {
		if (intent.hasExtra(feature)) {
			// The feature row is used as returned; an exception here is logged by settingsChanged
			// and stops the remaining features.
			LPMFeaturesEntity entity = db.getLPMFeaturesDao().queryForId(feature);
			boolean enabled = entity.isEnabled();
			if (enabled) {
				enterLPMForFeature(entity, exitPending);
			} else {				
				// A radio feature switched off during airplane mode is only flagged for a later
				// exit. The return skips the update because the entity was not changed.
				if (isInAirplaneMode() && RADIO_FEATURES.contains(entity.getAction())) {
					db.getKeyValueDao().setValue("LPM_EXIT_PENDING_FOR_APM", String.valueOf(true));
					return;
				} else {
					exitLPMForFeature(entity);
				}
			}	
			db.getLPMFeaturesDao().update(entity);
		}	
	}
	
	/** (non-Javadoc)
	 * @see com.solmero.consia.battery.app.handlers.lpm.LPMHandler#checkLPM()
	 */
	@Override
	public void checkLPM() {
		try {
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
			boolean lpmEnabled = db.getPropertyDao().getBooleanValue("LPM_ENABLED");
			boolean globalEnabled = db.getPropertyDao().getBooleanValue("GLOBAL_ENABLED");
			String lpmState = db.getKeyValueDao().getStringValue("LPM_STATE");
			
			// Both flags must be set for the battery rule to apply. Otherwise LPM is exited unless
			// the state is already inactive.
			if (lpmEnabled && globalEnabled) {
				checkBatteryLevel(db, lpmState);
			} else if (isInactive(lpmState)) {
				// Do nothing.
			} else {
				logger.d("LPMHandler.checkLPM ENABLED:%s STATE:%s. Attempt to exit LPM for all.", lpmEnabled, lpmState);
				exitLPM(db, lpmState, false, false);
			}
			//schedule the next LPM service regardless
			scheduler.scheduleLPMService(context);	
			
		} catch (Exception e) {
			logger.e("LPMHandlerImpl.checkLPM.", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}
	
	/**
	 * <p>Called when airplane mode is exited to restore the radios whose LPM exit was deferred.</p>
	 */
	@Override
	public void updateRadiosOnExitAPM() {
		try {
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
			boolean exitPending = db.getKeyValueDao().getBooleanValue("LPM_EXIT_PENDING_FOR_APM");
			String lastState = db.getKeyValueDao().getStringValue("LPM_STATE");
			
			// The deferred restore runs only when LPM is not active. If LPM was re-entered
			// meanwhile, the flag stays set.
			if (exitPending && !isActive(lastState)) {
				for (String feature : RADIO_FEATURES) {
					LPMFeaturesEntity entity = db.getLPMFeaturesDao().queryForId(feature);
					exitLPMForFeature(entity);
					db.getLPMFeaturesDao().update(entity);
				}		
				// The flag is cleared only after every radio feature has been written. A DAO
				// failure leaves it set, so the restore is retried on the next call.
				db.getKeyValueDao().setValue("LPM_EXIT_PENDING_FOR_APM", String.valueOf(false));
			}
		} catch (Exception e) {
			logger.e("LPMHandlerImpl.updateRadiosOnExitAPM.", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}
	
	
	@Override
	public void toggleLPM() {
		try {
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
			String lpmState = db.getKeyValueDao().getStringValue("LPM_STATE");
			logger.d("LPMHandler.toggleLPM current lpmState:%s .", lpmState);
			
			// The decision below uses the state read before this write. enterLPM or exitLPM then
			// replace CHANGING; if either throws first, CHANGING stays stored.
			db.getKeyValueDao().setValue("LPM_STATE", "LPM_STATE_CHANGING");
			// Intent to update Widget to 'transition images' -  move the gear, etc.
			updateLPMWidget();
			
			if (isInactive(lpmState)) {
				enterLPM(db, lpmState, true);
			} else {
				exitLPM(db, lpmState, true, false);
			}
			scheduler.scheduleLPMService(context);
			
		} catch (Exception e) {
			logger.e("LPMHandlerImpl.toggleLPM: Problem toggling LPM", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}
	
	/**
	 * <p>Handles exits and entries due to battery level.</p>
	 * @param db Our DB.
	 * @param lpmState Current LPM state.
	 * @throws Exception If something crashes.
	 */
	private void checkBatteryLevel(BatteryAppDatabase db, String lpmState) throws Exception {
		long threshold = db.getPropertyDao().getLongValue("LPM_PERCENTAGE_THRESHOLD");
		int currentBatteryLevel = getBatteryChargeLevel();
		boolean isCurrentlyCharging = isCurrentlyCharging();
		
		logger.d("LPMHandler.checkBatteryLevel ENABLED:true STATE:%s threshold:%s currentBatteryLevel:%s isCurrentlyCharging:%s", 
				lpmState, threshold, currentBatteryLevel, isCurrentlyCharging);
		
		// Charging takes precedence over the threshold. It also clears a manual state, because
		// exitLPM runs as a non-user action and writes LPM_STATE_INACTIVE.
		if (isCurrentlyCharging) {
			if (isInactive(lpmState)) {
				// Do nothing.
			} else {
				exitLPM(db, lpmState, false, true);
			}
		} else if (currentBatteryLevel <= threshold) { // ON
			// A manual state that now agrees with the battery rule becomes the automatic state
			// without touching any feature. One that disagrees is left alone, so a user override
			// holds until the level crosses the threshold. Example: threshold 15, level 15,
			// ACTIVE_MANUAL becomes ACTIVE.
			if (isActive(lpmState) && isManuallyToggled(lpmState)) {
				db.getKeyValueDao().setValue("LPM_STATE", "LPM_STATE_ACTIVE");
			} else if (!isActive(lpmState) && !isManuallyToggled(lpmState)) {
				enterLPM(db, lpmState, false);
			}
		} else if (currentBatteryLevel > threshold) { // OFF
			if (isInactive(lpmState) && isManuallyToggled(lpmState)) {
				db.getKeyValueDao().setValue("LPM_STATE", "LPM_STATE_INACTIVE");
			} else if (!isInactive(lpmState) && !isManuallyToggled(lpmState)) {
				exitLPM(db, lpmState, false, false);
			}
		}
	}
	
	/**
	 * <p>Called when LPM is to be entered.</p>
	 * @param db Our DB.
	 * @param lpmState Current LPM state.
	 * @param userLPMEventAction true means user selected 'Turn-On' Low Power Mode (LPM) in the UI
	 * @throws Exception If something crashes.
	 */
	private void enterLPM(BatteryAppDatabase db, String lpmState, boolean userLPMEventAction) throws Exception {
		// A user toggle out of a manual state lands in the plain state. INACTIVE_MANUAL toggled on
		// gives ACTIVE, not ACTIVE_MANUAL, which ends the override.
		if (userLPMEventAction && !isManuallyToggled(lpmState))	{
			db.getKeyValueDao().setValue("LPM_STATE", "LPM_STATE_ACTIVE_MANUAL");
		} else {
			db.getKeyValueDao().setValue("LPM_STATE", "LPM_STATE_ACTIVE");
		}
		
		Collection<LPMFeaturesEntity> entities = db.getLPMFeaturesDao().get();
		boolean exitPending = db.getKeyValueDao().getBooleanValue("LPM_EXIT_PENDING_FOR_APM");
		for (LPMFeaturesEntity entity : entities) {
			logger.d("LPMHandler.enterLPM attempt enterLPM for feature:%s", entity);
			if (entity.isEnabled()) {
				enterLPMForFeature(entity, exitPending);
			}
		}		
		db.getLPMFeaturesDao().update(entities);
		
		updateNotifications(userLPMEventAction, 4447);
		
		updateLPMWidget();
		
		logLPMAction("LPM", "ENTER", userLPMEventAction);
	}

	/**
	 * <p>This is called to indicate to LPM exit the feature</p>
	 * @param db Our DB.
	 * @param lpmState Current LPM state.
	 * @param userLPMEventAction true means user selected 'Turn-Off' Low Power Mode (LPM) in the UI
	 * @param isPowerConnected true if power connected
	 * @throws Exception If something crashes.
	 */
	private void exitLPM(BatteryAppDatabase db, String lpmState, boolean userLPMEventAction, boolean isPowerConnected) throws Exception {
		// As in enterLPM, a user toggle out of ACTIVE_MANUAL gives INACTIVE, not INACTIVE_MANUAL.
		if (userLPMEventAction  && !isManuallyToggled(lpmState)) {
			db.getKeyValueDao().setValue("LPM_STATE", "LPM_STATE_INACTIVE_MANUAL");
		} else {
			db.getKeyValueDao().setValue("LPM_STATE", "LPM_STATE_INACTIVE");
		}
		
		Collection<LPMFeaturesEntity> entities = db.getLPMFeaturesDao().get();
		for (LPMFeaturesEntity entity : entities) {
			logger.d("LPMHandler.exitLPM attempt exitLPM for feature:%s", entity);
			if (entity.isEnabled()) {
				// Radio restores are deferred while in airplane mode. The flag is cleared only by
				// updateRadiosOnExitAPM.
				if (isInAirplaneMode() && RADIO_FEATURES.contains(entity.getAction())) {
					db.getKeyValueDao().setValue("LPM_EXIT_PENDING_FOR_APM", String.valueOf(true));
				} else {
					exitLPMForFeature(entity);
				}
			} 
		}
		db.getLPMFeaturesDao().update(entities);
		
		// When leaving because power was connected, the entry notification 4447 is cancelled
		// instead of showing exit notification 4448.
		if (isPowerConnected) {
			removeNotifications(4447);
		} else {
			updateNotifications(userLPMEventAction, 4448);
		}
		
		updateLPMWidget();
		
		logLPMAction("LPM", "EXIT", userLPMEventAction);
	}
	
	/**
	 * <p>Format a feature's last state text.</p>
	 * @param booleanValue Boolean value of feature.
	 * @return Feature state in string as ON or OFF.
	 */
	private String getFeatureLastStateText(boolean booleanValue) {
 		return booleanValue ? FEATURE_ON : FEATURE_OFF;
	}

	/**
	 * Return a string with integers separated by ":".
	 * @param values Integer values of feature.
	 * @return Feature state in string as formatted int values, e.g.: "1:2"
	 */
	private String getFeatureLastStateText(int[] values) {
		StringBuilder intArrayAsText = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			intArrayAsText.append(values[i]);
			// The delimiter goes only between values: {120, 1} gives "120:1".
			if (i < (values.length-1)) {
				intArrayAsText.append(FEATURE_VALUE_DELIMITER);
			}
		}
		return intArrayAsText.toString();
	}
	
	/**
	 * <p>Parsed a feature format string into a boolean value.</p>
	 * @param featureLastState Feature format string, i.e.: "ON" or "OFF"
	 * @return true if text was "ON".
	 */
	private boolean getFeatureLastStateBoolean(String featureLastState) {
		// Case-insensitive; null or any text other than "ON" gives false.
		return FEATURE_ON.equalsIgnoreCase(featureLastState);
	}
	
	/**
	 * <p>Converts a string separated by ":" into array of integer values.</p>
	 * @param featureLastState Feature format string, i.e.: "1:2"
	 * @return Integer values from a formatted string, null if formatted text is null.
	 */
	private int[] getFeatureLastStateIntArray(String featureLastState) {
		// "120:1" gives {120, 1}. A non-numeric part throws NumberFormatException.
		if (featureLastState == null) {
			return null;
		} else {
			String[] intArrayAsText = featureLastState.split(FEATURE_VALUE_DELIMITER);
			int[] intArray = new int[intArrayAsText.length];
			for (int i = 0; i < intArrayAsText.length; i++) {
				intArray[i] = Integer.parseInt(intArrayAsText[i]);
			}
			return intArray;
		}
	}
	
	/**
	 * <p>Production code for entering a feature for the android system with a central exception handler.</p>
	 * @param entity Data object from LPM properties table.
	 * @param exitPending true if an LPM exit is pending for airplane mode.
	 */
	private void enterLPMForFeature(LPMFeaturesEntity entity, boolean exitPending) {
		try {
			// While an airplane-mode exit is pending, radio features are not entered again, so
			// their recorded last state survives for updateRadiosOnExitAPM to restore.
			if (isInAirplaneMode() && exitPending && RADIO_FEATURES.contains(entity.getAction())) {
				//nothing to do here
			} else {
				String feature = entity.getAction();
				if (feature.equalsIgnoreCase("APP_SYNC_FEATURE")) {
					//turn off the Auto Sync management
					updateAppRefreshManagement(false);
					
					//determine our syncs state
					boolean syncEnabled = AndroidSystemUtils.toggleSyncs(context, false, null);
					
					// The last state is written only when syncs report enabled, so an existing
					// value is kept otherwise. App refresh scheduling is cancelled either way.
					if (syncEnabled)  {
						//syncs were enabled, so record true for LastState
						entity.setLastState(getFeatureLastStateText(syncEnabled));					
						AndroidSystemUtils.toggleSyncs(context, true, null);
					}
				} else if (feature.equalsIgnoreCase("BLUETOOTH_FEATURE")) {
					boolean bluetoothEnabled = AndroidSystemUtils.toggleBluetooth(context, false, null);
					if (bluetoothEnabled) {
						entity.setLastState(getFeatureLastStateText(bluetoothEnabled));
						AndroidSystemUtils.toggleBluetooth(context, true, null);
					}
				} else if (feature.equalsIgnoreCase("BRIGHTNESS_FEATURE")) {
					// At least two values are needed, because the compliance check reads index 0
					// and 1.
					int[] currentBrightness = AndroidSystemUtils.toggleBrightness(context, false, null);
					// AndroidSystemUtils.toggleBrightness may return null
					if (currentBrightness != null && currentBrightness.length >= 2) {
						//only toggle Brightness if it isn't already LPM compliant.
						if (!AndroidSystemUtils.isLowPowerMode(currentBrightness[0], currentBrightness[1])) {
							entity.setLastState(getFeatureLastStateText(currentBrightness));
							AndroidSystemUtils.toggleBrightness(context, true, null);
						}
					}
				} else if (feature.equalsIgnoreCase("MOBILE_DATA_FEATURE")) {
					boolean mobileDataEnabled = AndroidSystemUtils.toggleRadio(context, false, null);
					
					if (mobileDataEnabled) {
						entity.setLastState(getFeatureLastStateText(mobileDataEnabled));
						AndroidSystemUtils.toggleRadio(context, true, null);
					}
				} else if (feature.equalsIgnoreCase("SCREEN_TIMEOUT_FEATURE")) {
					int currentTimeout = AndroidSystemUtils.toggleScreenTimeout(context, false, null);
					//only toggle Screen if it isn't already LPM compliant
					if (currentTimeout >= 15000) {
						entity.setLastState(String.valueOf(currentTimeout));
						AndroidSystemUtils.toggleScreenTimeout(context, true, null);
					}
				} else if (feature.equalsIgnoreCase("VIBRATION_FEATURE")) {
					int currentVibration = AndroidSystemUtils.toggleVibrateOnTouch(context, false, null);
					// The vibrate setting is stored as its int value and restored from it on exit.
					if (currentVibration != AudioManager.VIBRATE_SETTING_OFF) {
						entity.setLastState(String.valueOf(currentVibration));
						AndroidSystemUtils.toggleVibrateOnTouch(context, true, null);
					}
				} else if (feature.equalsIgnoreCase("WIFI_FEATURE")) {
					//turn off to WifiService (Wifi freq scanning)
					updateWifiManagement(false);
					
					boolean wifiEnabled = AndroidSystemUtils.toggleWifi(context, false, null);	
					if (wifiEnabled) {
						entity.setLastState(getFeatureLastStateText(wifiEnabled));
						AndroidSystemUtils.toggleWifi(context, true, false);
					}
				}
			}
		} catch (Exception e) {
			logger.e("LPMHandlerImpl.enterLPMForFeature error for feature:" + entity.toString(), e);
		}
	}
	
	
	/**
	 * <p>Production code for exiting a feature for the android system with a central exception handler.</p>
	 * @param entity Data object from LPM properties table.
	 */
	private void exitLPMForFeature(LPMFeaturesEntity entity) {
		try {
			String feature = entity.getAction();
			String lastStateText = entity.getLastState();
			if (feature.equalsIgnoreCase("APP_SYNC_FEATURE")) {
				if (lastStateText != null) {
					//restore the recorded sync state
					AndroidSystemUtils.toggleSyncs(context, true, getFeatureLastStateBoolean(lastStateText));
					entity.setLastState(null);
				}
				//re-enable the Auto Sync management
				updateAppRefreshManagement(true);
			} else if (feature.equalsIgnoreCase("BLUETOOTH_FEATURE")) {
				if (lastStateText != null) {
					AndroidSystemUtils.toggleBluetooth(context, true, getFeatureLastStateBoolean(lastStateText));
					entity.setLastState(null);
				}
			} else if (feature.equalsIgnoreCase("BRIGHTNESS_FEATURE")) {
				int[] currentBrightness = AndroidSystemUtils.toggleBrightness(context, false, null);
				//only adjust brightness if it is set to the LPM brightness 
				//regardless of what the user sets - we don't want to modify something they've 
				//changed while in LPM
				if (lastStateText != null) {
					// Brightness is restored only while it still equals LPM_ACTIVE_BRIGHTNESS;
					// otherwise the last state stays non-null, so a later exit tries again.
					if (Arrays.equals(currentBrightness, AndroidSystemUtils.LPM_ACTIVE_BRIGHTNESS)) {
						AndroidSystemUtils.toggleBrightness(context, true, getFeatureLastStateIntArray(lastStateText));
						entity.setLastState(null);
					}
				}
			} else if (feature.equalsIgnoreCase("MOBILE_DATA_FEATURE")) {
				if (lastStateText != null) {
					AndroidSystemUtils.toggleRadio(context, true, getFeatureLastStateBoolean(lastStateText));
					entity.setLastState(null);
				}
			} else if (feature.equalsIgnoreCase("SCREEN_TIMEOUT_FEATURE")) {
				int currentTimeout = AndroidSystemUtils.toggleScreenTimeout(context, false, null);
				//only adjust screen timeout if it is set to the LPM timeout 
				//regardless of what the user sets - we don't want to modify something they've changed while in LPM
				if (lastStateText != null) {
					// The timeout is restored only if it still reads exactly 15000; any other
					// value means the user changed it during LPM, so it is left alone and the last
					// state is kept for a later exit.
					if (currentTimeout == 15000) {
						AndroidSystemUtils.toggleScreenTimeout(context, true, Integer.parseInt(lastStateText));
						entity.setLastState(null);
					}
				}
			} else if (feature.equalsIgnoreCase("VIBRATION_FEATURE")) {
				int currentVibration = AndroidSystemUtils.toggleVibrateOnTouch(context, false, null);
				if (lastStateText != null) {
					if (currentVibration == AudioManager.VIBRATE_SETTING_OFF) {
						AndroidSystemUtils.toggleVibrateOnTouch(context, true, Integer.parseInt(lastStateText));
						entity.setLastState(null);
					}
				}
			} else if (feature.equalsIgnoreCase("WIFI_FEATURE")) {
				if (lastStateText != null) {
					AndroidSystemUtils.toggleWifi(context, true, getFeatureLastStateBoolean(lastStateText));
					entity.setLastState(null);
				}
				// lastStateText still holds the value read before it was cleared above, so a
				// non-null value here means a restore was just requested.
				checkWifiFullyEnabledBeforeReEnableWifiManagement(lastStateText);
			}
		} catch (Exception e) {
			// A parse failure of the last state lands here, leaving the last state in place for
			// the next exit.
			logger.e("LPMHandlerImpl.exitLPMForFeature error for feature:" + entity.toString(), e);
		}

	}
	
	private void checkWifiFullyEnabledBeforeReEnableWifiManagement(String lastState) {
		boolean wifiOn = AndroidSystemUtils.toggleWifi(context, false, null);
		if ((wifiOn == false) && (lastState != null)) {
			// wifi is not on yet and lastState has a value so we are exiting LPM; when it has 
			// fully turned on we will then re-schedule manage wifi
			try {
				// The receiver stays registered until a WIFI_STATE_ENABLED broadcast arrives, and
				// frequent wifi scanning stays cancelled until then. WIFI_STATE_CHANGED_ACTION is
				// a sticky broadcast, so this can fire at once with the current state.
				BroadcastReceiver wifiIntentReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
								WifiManager.WIFI_STATE_DISABLED);
						if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
							// Wifi is fully ON.
							updateWifiManagement(true); //turn on the WifiService (Wifi freq scanning)
							context.unregisterReceiver(this);
						}
					}
				};
				context.getApplicationContext().registerReceiver(wifiIntentReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			} catch (Exception e) {
				logger.e("LPMHandlerImpl.checkWifiFullyEnabledBeforeReEnableWifiManagement error", e);
			}
		} else {
			updateWifiManagement(true); //turn on the WifiService (Wifi freq scanning)			
		}
	}

	/**
	 * Any other text, or null, gives false.
	 */
	private boolean isManuallyToggled(String lpmState)	{
		return "LPM_STATE_ACTIVE_MANUAL".equals(lpmState) ||  "LPM_STATE_INACTIVE_MANUAL".equalsIgnoreCase(lpmState);
	}
	private boolean isActive(String lpmState) {
		return  "LPM_STATE_ACTIVE".equals(lpmState) || "LPM_STATE_ACTIVE_MANUAL".equalsIgnoreCase(lpmState); 
	}
	/**
	 * null and LPM_STATE_CHANGING are neither active nor inactive. checkLPM, toggleLPM and
	 * charging therefore run an exit for them, and a level at or below the threshold runs an
	 * entry.
	 */
	private boolean isInactive(String lpmState) {
		return "LPM_STATE_INACTIVE".equals(lpmState) || "LPM_STATE_INACTIVE_MANUAL".equalsIgnoreCase(lpmState);
	}
	
	/**
	 * <p>Enable or disable the WifiService (Wifi freq scanning) alarms. Enable or disable is determined 
	 * by the parameter for this method, rather than the LPM state.</p>
	 * @param enabled true if Wifi is enabled, else false.
	 */
	private void updateWifiManagement(boolean enabled) {
		if (enabled) {
			//we are exiting LPM and Wifi is on so (re-)enable Wifi freq scanning
			scheduler.scheduleWifiService(context, BatteryAppConstants.WifiServiceAlarmMode.FREQUENT);
			logLPMAction("WIFI", "ENABLED", false);
		} else {
			//we are entering LPM or Wifi is off so disable Wifi freq scanning and related wakeups
			scheduler.scheduleWifiService(context, BatteryAppConstants.WifiServiceAlarmMode.CANCEL);
			logLPMAction("WIFI", "DISABLED", false);
		}
	}
		
	/**
	 * <p>Manage Auto Sync (app refresh) scheduling.</p>
	 * @param enabled true if Auto Sync is enabled, else false.
	 */
	private void updateAppRefreshManagement(boolean enabled) {
		if (enabled) {
			//we are exiting LPM so schedule the app refresh service
			scheduler.scheduleAppRefreshService(context, "ENABLED", "LPM", "BE");
		} else {
			//we are entering LPM so cancel the app refresh service
			scheduler.cancelAppRefreshService(context, "DISABLED", "LPM", "BE");
		}
	}
	
	/**
	 * Store this LPM action in the BE Log.
	 * @param module LPM or WIFI
	 * @param action ENTER, EXIT, ENABLED or DISABLED
	 * @param manualActionByUser did the user manually put LPM into this state
	 */
	private void logLPMAction(String module, String action, boolean manualActionByUser) {
		// This method takes its own database reference and releases it, apart from the caller's
		// factory release.
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		try {
			boolean logBatteryActions = db.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS");
			if (logBatteryActions) {
				long nowTimestamp = System.currentTimeMillis();
				// Wifi scanning changes are always logged as BE actions.
				String actionBy = (manualActionByUser) ? "USER" : "BE";
				int offsetFromGMTSeconds = DateUtil.offsetFromUTC(Calendar.getInstance());
				db.getBELogDao().create(new BELogEntity(nowTimestamp, actionBy, module, action, 
						"LPM", false, 0L, false, "", "GLOBAL", 0, false, offsetFromGMTSeconds, 0L));
			}
		} catch (Exception e) {
			logger.e("LPMHandlerImpl.logLPMAction(): error creating BELog for %s, %s", "LPM", action, e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
	}
	
	/**
	 * <p>Sends internal intent to Battery notification.</p>
	 * <p>Shows a notification, if not by user action.</p>
	 * @param manuallyToggled true if user toggled manually
	 * @param notificationId Notification ID.
	 */
	private void updateNotifications(boolean manuallyToggled, int notificationId) {
		Intent lpmNotificationUpdateIntent = new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE");
		context.sendBroadcast(lpmNotificationUpdateIntent);
		
		// show any notification according to user preferences
		if (!manuallyToggled) {
			BeNotificationManager.displayNotification(context, notificationId);
		}
	}
	
	/**
	 * <p>Sends internal intent to Battery notification and cancels a notification.</p>
	 * @param notificationId Notification ID.
	 */
	private void removeNotifications(int notificationId) {
		Intent lpmNotificationUpdateIntent = new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE");
		context.sendBroadcast(lpmNotificationUpdateIntent);
		
		// cancel the notification
		BeNotificationManager.cancelNotification(context, notificationId);
	}
	
	/**
	 * Get the Battery status. If first time, store the values into member variables.
	 * @return The battery status.
	 */
	private AndroidSystemUtils.BatteryStatus getBatteryStatus() {
		// The status is read once per handler instance, so later checks on the same instance reuse
		// the first charge level and charging flag.
		if (batteryStatus == null) {
			batteryStatus = AndroidSystemUtils.getBatteryStatus(context);
		}
		return batteryStatus;
	}
	
	/**
	 * <p>Percentage battery capacity we're at.</p>
	 * @return Returns the current charge level.
	 */
	protected int getBatteryChargeLevel() {
		return getBatteryStatus().getChargeLevel();
	}
	
	/**
	 * <p>Has the device got power connected? eg.: Provides charging.</p>
	 * @return True if charging, false if not.
	 */
	protected boolean isCurrentlyCharging() {
		return getBatteryStatus().isCharging;
	}
	
	/**
	 * <p>Returns true if in airplane mode.</p>
	 * @return Returns true if the system is in airplane mode.
	 */
	protected boolean isInAirplaneMode() {
		return AndroidSystemUtils.isInAirplaneMode(context);
	}
	
	/**
	 * <p>Sends intent to update the Low Power Mode widget to reflect the current 
	 * state which can be 'Transition', 'LPM On', 'LPM Off', etc.</p>
	 */
	private void updateLPMWidget() {
		Intent widgetUpdateIntent = new Intent("com.solmero.consia.battery.intent.action.UPDATE_LPM_WIDGET");
		context.sendBroadcast(widgetUpdateIntent);
	}
}
