/*
 * Handles a screen-on event in a wake-locked intent service. It first starts a repeating broadcast
 * that asks for the ongoing notification to be refreshed, then leaves inactivity-timeout state if
 * the stored flag says it is active. Leaving the timeout clears the flag. Then, depending on the
 * INACTIVITY_SHUTDOWN property mode, it unsets global RBD, turns global AS back on and may
 * re-enable the mobile data radio, writing BE log rows as it goes. The timeNow of one run is kept
 * in a field, so every log row and state update in that run carries the same timestamp.
 */
package com.solmero.consia.battery.app.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.constants.entities.BELogEntityConstants;
import com.solmero.consia.battery.app.data.constants.entities.GlobalRefreshStateEntityConstants;
import com.solmero.consia.battery.app.data.constants.entities.StatsEntityConstants;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.sync.GlobalSyncManager;
import com.solmero.consia.battery.app.sync.GlobalSyncManagerFactory;
import com.solmero.consia.battery.app.utils.ConsiaAPIUtil;
import com.solmero.consia.battery.app.utils.NetworkUtils;
import com.solmero.consia.battery.app.utils.TimerExecutor;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.client.queryapi.LocationDetails;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.TimerTask;

public class AppRefreshHandleScreenOnService extends WakeLockIntentService implements StatsEntityConstants, BELogEntityConstants,
        GlobalRefreshStateEntityConstants {

	private static final Logger logger = LoggerFactory.getLogger();
	
	/**
	 * Assigned at the start of doWakefulWork and read by logToBELog, turnOnGlobalAS and
	 * unsetGloblaRBD, so those methods must only run after it is set in the same run.
	 */
	private long timeNow;
	
	public AppRefreshHandleScreenOnService() {
		super("AppRefreshHandleScreenOnService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void doWakefulWork(Intent intent, long timeNow) {
    	
    	this.timeNow = timeNow;
    	
    	BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();

		try {

	    	// Runs before the inactivity check, so notification updates are scheduled on every
	    	// run, whether or not the timeout is active.
	    	scheduleNotificationUpdateIfNeeded(this.getApplicationContext(), db);
	    	
	        // exit any inactivity timeout
	        if (AppRefreshHandleScreenOnService.isInactivityShutdownActive(db)) {
	        	
	        	// The C6 ON row is written before stopInactivityShutdown clears the flag and
	        	// writes its own rows.
	        	logToBELog("ON", "C6", "", "GLOBAL", db);
	        	
	            stopInactivityShutdown(db);
			
	        } else {
	            logger.d("AppRefreshHandleScreenOnService.doService: not taking any action, not in inactivity timeout mode");
	        }
			
		} catch (Exception e) {

			// Any exception, including the PersistenceException or SQLException that
			// stopInactivityShutdown may throw, is only logged; nothing is retried.
			logger.e("AppRefreshHandleScreenOnService.doWakefulWork error:" + e.getMessage(), e);

		} finally {

			// Runs on every path, including after a caught exception, so the handle taken above is
			// always given back to the factory.
			BatteryAppDatabaseFactory.getInstance().release();

		}

	}
    
    /**
     * Does nothing unless the ONGOING_NOTIFICATION property is true. It is static and takes the
     * context and database as arguments, so it needs no service instance.
     */
    public static void scheduleNotificationUpdateIfNeeded(Context context, BatteryAppDatabase db) {
    	
    	if (db.getPropertyDao().getBooleanValue("ONGOING_NOTIFICATION")) {
    		
    		// The period is 10 * 60 * 1000 = 600000 ms (ten minutes) when
    		// FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS is true, and 300000 ms (five minutes)
    		// otherwise.
    		long frequency = db.getPropertyDao().getBooleanValue("FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS") ? 10 * 60 * 1000 : 5 * 60 * 1000;
		

		NotificationUpdateTimerTask notificationUpdateTimerTask = new NotificationUpdateTimerTask(context);
	    	
	    	// A delay of 0 sends the first broadcast at once. NOTIFICATION_UPDATE is the same key
	    	// that ScreenOffStateService cancels.
	    	TimerExecutor.getInstance().schedule("NOTIFICATION_UPDATE", notificationUpdateTimerTask, 0, frequency);
    	
    	}
    	
    }
    
    /**
     * Holds the Context it was built with and uses it on each timer tick to send the update
     * broadcast.
     */
    public static class NotificationUpdateTimerTask extends TimerTask {
    	
    	private Context context;
    	
    	public NotificationUpdateTimerTask(Context context) {
    		
    		this.context = context;
    		
    	}
    	
    	@Override
        public void run() {

    		Intent intent = new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE");
    		Bundle bundle = new Bundle();
	        // Marks the broadcast as timer-driven, so receivers can tell it apart from other
	        // update requests.
	        bundle.putBoolean("INTENT_NOTIFICATION_EXTRA_FROM_ALARM", true);
	        intent.putExtras(bundle);
	        context.sendBroadcast(intent);

        }
    }

    /**
     * Writes one BE log row only when the LOG_BE_ACTIONS property is true. When no API is
     * returned, the location fields keep their defaults: duration 0, no wifi, new place, no visit
     * and grid 0.
     */
    private void logToBELog(String detail, String action, String reason, String context, BatteryAppDatabase db) {
    	
    	if (db.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS")) {
    	
	    	ConsiaAPI consiaAPI = null;
	    	try {
				
	    		consiaAPI = ConsiaAPIUtil.getConsiaAPI(this);
	    		LocationDetails location = null;
	
	    		long visitDuration=0;
	    		boolean isThereWifi = false;
	    		boolean isNewPlace = true;
	    		boolean isNoVisit = true;
	    		long gridId = 0;
	    		
				if (consiaAPI != null) {
					location = consiaAPI.getCurrentLocationDetails().response();
					// Example: a visit start of 1000 and a timeNow of 61000 give 60000 ms. A start
					// time of zero or less gives 0.
					visitDuration = location.getVisitStartTime() > 0 ? (timeNow - location.getVisitStartTime()) : 0;
					isThereWifi = location.isHasWifi();
					isNewPlace = location.isNewPlace();
					isNoVisit = location.isNoVisit();
					gridId = location.getGridId();
				} else {
					logger.i("AppRefreshHandleScreenOnService.logToBELog: Initialisation of PredictManager unsuccessful, unable to include location details in BE Log");
				}
	    		
	    		BELogEntity beLogEntity = new BELogEntity(timeNow, "BE", "APP_REFRESH", detail, action, isNewPlace, visitDuration, isThereWifi, 
		    			reason, context, 0, isNoVisit, DateUtil.offsetFromUTC(Calendar.getInstance()), gridId);
	    		db.getBELogDao().create(beLogEntity);
	    		
	    	} catch (ConsiaException e) {
	          
				// create sits in the same try block, so when the location lookup throws, no row is
				// written at all, not even a row without location details.
				logger.i("AppRefreshHandleScreenOnService.logToBELog: Consia service is not available, unable to include location details in BE Log");
	          
			} catch (SQLException dbe2) {
		    	
				logger.e("AppRefreshHandleScreenOnService.logToBELog: error creating C6 ON BE Log", dbe2);
	
			} finally {
	
				ConsiaAPIUtil.close(consiaAPI);
	
			}
    	}
    }

    /**
     * Clears the flag first, in every mode. Because setInInactivityTimeoutStat swallows its own
     * errors, a failed write there does not stop the restore steps below.
     */
    private void stopInactivityShutdown(BatteryAppDatabase db) throws PersistenceException, SQLException {
		
        // INACTIVITY TIMEOUT STATE ===================
        setInInactivityTimeoutStat(false, db);
        
        GlobalSyncManager globalSyncManager = GlobalSyncManagerFactory.create(db);
        
        // SUSPEND_AS and SUSPEND_MOBILE_DATA both unset RBD before turning AS on. Any other mode,
        // including the OFF that getISMode falls back to, changes nothing.
        if (getISMode(db) == BatteryAppConstants.InactivityShutdownMode.SUSPEND_AS) {
		
			logger.d("AppRefreshHandlerImpl.stopInactivityShutdown(): exiting IS and IS mode is SUSPEND_AS, turning on AS");
			
			unsetGloblaRBD(globalSyncManager, db);
			
			turnOnGlobalAS(globalSyncManager, db);

        } else if (getISMode(db) == BatteryAppConstants.InactivityShutdownMode.SUSPEND_MOBILE_DATA) {
		
			logger.d("AppRefreshHandlerImpl.stopInactivityShutdown(): exiting IS and IS mode is SUSPEND_MOBILE_DATA, turning on mobile data and AS");
			
			unsetGloblaRBD(globalSyncManager, db);
			
			turnOnGlobalAS(globalSyncManager, db);
			
			// Read from the key-value store, not the property store used for the mode.
			if (db.getKeyValueDao().getBooleanValue("RE_ENABLE_MOBILE_RADIO_AFTER_IS")) {
				
				NetworkUtils.setMobileDataRadioEnabled(this, true);
				
				logToBELog("GLOBAL MD ENABLED", "C6", "", "GLOBAL", db);
				
			}
			
		} else {
		
			logger.d("AppRefreshHandleScreenOnService.stopInactivityShutdown(): stopping IS and IS mode is OFF, nothing to do");
			
		}
    }
	
    private static BatteryAppConstants.InactivityShutdownMode getISMode(BatteryAppDatabase db) {
    	
    	try {
    		
        	// If the lookup or fromString throws, for example on a missing or unrecognised value,
        	// the catch below returns OFF.
        	return BatteryAppConstants.InactivityShutdownMode.fromString(db.getPropertyDao().getStringValue("INACTIVITY_SHUTDOWN"));
        	
    	} catch (Exception e) {
    		
    		logger.d("AppRefreshHandleScreenOnService.getISMode(): " + e + ". returning OFF");
    		
    		return BatteryAppConstants.InactivityShutdownMode.OFF;
    		
    	}

    }
    
    /**
     * Returns false when the read fails, so doWakefulWork then takes its not-in-timeout branch.
     */
    private static boolean isInactivityShutdownActive(BatteryAppDatabase db) {
    	
        boolean isInInactivityTimeout = false;
        
		try {

			isInInactivityTimeout = db.getKeyValueDao().getBooleanValue("APP_REFRESH_IN_INACTIVITY_TIMEOUT");

		} catch (PersistenceException e) {

			logger.e("AppRefreshHandleScreenOnService.isInInactivityTimeout: error getting inactivity timeout flag", e);

		}

        return isInInactivityTimeout;
    }
	
    private static void setInInactivityTimeoutStat(boolean newVal, BatteryAppDatabase db) {
    	
        try {

			// Stored as the string "true" or "false", which is what getBooleanValue reads back
			// above.
			db.getKeyValueDao().setValue("APP_REFRESH_IN_INACTIVITY_TIMEOUT", String.valueOf(newVal));

		} catch (Exception e) {

			logger.e("AppRefreshHandleScreenOnService.setInInactivityTimeoutStat: error setting inactivity timeout flag", e);

		}
        
    }
    
	private void turnOnGlobalAS(GlobalSyncManager globalSyncManager, BatteryAppDatabase db) throws PersistenceException, SQLException {
    	
    	// isASGlobalEnabled is a Boolean with three outcomes. Null means the sync state could not
    	// be read and is only logged. True needs no action. False leads to enabling, unless the
    	// user is overriding.
    	if (globalSyncManager.isASGlobalEnabled() != null) {
        	
        	if (!globalSyncManager.isASGlobalEnabled()) {
    		
    			GlobalRefreshStateEntity asGlobal = db.getGlobalRefreshStateDao().getByFeature("AS_GLOBAL");
    			
    			if (isUserOverridingAsGlobal(asGlobal, globalSyncManager)) {
    				logger.d("AppRefreshHandleScreenOnService.enableGlobalAs: not enabling global AS, in user override mode");
    			} else {
    				logger.d("AppRefreshHandleScreenOnService.enableGlobalAs: enabling global AS");
    				// Records AS_GLOBAL_ENABLE before lifting the restriction. Later,
    				// isUserOverridingAsGlobal reads this action together with a disabled state as
    				// a user override.
    				asGlobal.setLastRanAction(BatteryAppConstants.GlobalRefreshAction.AS_GLOBAL_ENABLE.name());
    				asGlobal.setLastRanDate(timeNow);
    				db.getGlobalRefreshStateDao().update(asGlobal);
    				
    				logToBELog("GLOBAL AS ENABLED", "C6", "", "GLOBAL", db);
    				
    				globalSyncManager.restrictGlobalAS(false);
    			}
        	} else {
        		logger.d("AppRefreshHandleScreenOnService.enableGlobalAs: no need to enable global AS, already enabled");
        	}
        } else {
        	logger.d("AppRefreshHandleScreenOnService.enableGlobalAs: sync error enabling global AS");
        }
	}

    /**
     * True only when this service last recorded AS_GLOBAL_ENABLE and AS now reports disabled
     * again. Any exception, such as a null state or entity, yields false, so the caller goes ahead
     * and enables.
     */
    private static boolean isUserOverridingAsGlobal(GlobalRefreshStateEntity asGlobal, GlobalSyncManager globalSyncManager) {
    	try {
			Boolean isAsGlobalEnabled = globalSyncManager.isASGlobalEnabled();
			String lastRanAction = asGlobal.getLastRanAction();
			
			if (BatteryAppConstants.GlobalRefreshAction.AS_GLOBAL_ENABLE.name().equals(lastRanAction) && isAsGlobalEnabled.equals(false)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.e("AppRefreshHandleScreenOnService.isUserOverridingAsGlobal: problem calculating whether user is overriding AS global", e);
			
			return false;
		}
			
	}
	
    /**
     * Mirrors turnOnGlobalAS with the opposite state: it acts only when RBD reports enabled. When
     * the state is null, it still writes the RBD UNCHECK row but changes nothing.
     */
    private void unsetGloblaRBD(GlobalSyncManager globalSyncManager, BatteryAppDatabase db) throws PersistenceException, SQLException {
    	
    	if (globalSyncManager.isRBDGlobalEnabled() != null) {
        	
        	if (globalSyncManager.isRBDGlobalEnabled()) {
    		
    			GlobalRefreshStateEntity rbdGlobal = db.getGlobalRefreshStateDao().getByFeature("RBD_GLOBAL");
    			
    			if (isUserOverridingRbdGlobal(rbdGlobal, globalSyncManager)) {
    				logger.d("AppRefreshHandleScreenOnService.uncheckGlobalRbd: not unchecking global RBD, in user override mode");
    			} else {
    				logger.d("AppRefreshHandleScreenOnService.uncheckGlobalRbd: unchecking global RBD");
    				// Recording RBD_UNCHECK is what isUserOverridingRbdGlobal checks on a later
    				// run.
    				rbdGlobal.setLastRanAction(BatteryAppConstants.GlobalRefreshAction.RBD_UNCHECK.name());
    				rbdGlobal.setLastRanDate(timeNow);
    				db.getGlobalRefreshStateDao().update(rbdGlobal);
    				
    				logToBELog("GLOBAL RBD UNCHECK", "C6", "", "GLOBAL", db);
    				
    				globalSyncManager.restrictGlobalBD(false);
    			}
        	} else {
        		logger.d("AppRefreshHandleScreenOnService.uncheckGlobalRbd: no need to uncheck global RBD, already unchecked");
        	}
        } else {
        	logToBELog("GLOBAL RBD UNCHECK", "C6", "", "GLOBAL", db);
        }
	}
    
    /**
     * True when this service last recorded RBD_UNCHECK and RBD reports enabled again. A null state
     * gives false.
     */
    private static boolean isUserOverridingRbdGlobal(GlobalRefreshStateEntity rbdGlobal, GlobalSyncManager globalSyncManager) {
    	
    	if (globalSyncManager.isRBDGlobalEnabled() != null) {
    		Boolean isRbdGlobalEnabled = globalSyncManager.isRBDGlobalEnabled();
	    	String lastRanAction = rbdGlobal.getLastRanAction();
	    	
	    	if (BatteryAppConstants.GlobalRefreshAction.RBD_UNCHECK.name().equals(lastRanAction) && isRbdGlobalEnabled.equals(true)) {
				return true;
			} else {
				return false;
			}
        } else {
        	logger.d("AppRefreshHandleScreenOnService.isUserOverridingRbdGlobal: problem calculating whether user is overriding RBD global");
        	return false;
        }
    }
    
}
