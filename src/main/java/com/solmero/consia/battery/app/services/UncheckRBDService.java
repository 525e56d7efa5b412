/*
 * Undoes inactivity-timeout restrictions on each wakeful run. When the
 * APP_REFRESH_IN_INACTIVITY_TIMEOUT flag is set, the flag is cleared first. Then a
 * GlobalSyncManager is built and used to re-enable global AS and to lift the global restriction on
 * background data. Each change follows the same order: the feature's GlobalRefreshState row gets
 * the new last ran action and date, a BE log entry with trigger code "C6" is written, and only
 * then does the sync manager change the setting. The database handle comes from
 * BatteryAppDatabaseFactory and is released in finally.
 */
package com.solmero.consia.battery.app.services;

import android.content.Intent;
import android.os.IBinder;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.GlobalRefreshStateDao;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.sync.GlobalSyncManager;
import com.solmero.consia.battery.app.sync.SyncManagerFactory;
import com.solmero.consia.battery.app.utils.ConsiaAPIUtil;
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
 * Reverts appropriate settings to their original (non-inactivity shutdown) values
 */
public class UncheckRBDService extends WakeLockIntentService {
    /**
     * The logger object for the service.
     */
    private static final Logger logger = LoggerFactory.getLogger();
	
	/**
     * Constructor.
     */
    public UncheckRBDService() {
        super("UncheckRBDService");
    }

    @Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service; it is only started with
		// intents.
		return null;
	}

	@Override
    public void doWakefulWork(Intent intent, long startedId) {
		
		BatteryAppDatabase bAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
		
		try {
			if (isInInactivityTimeout(bAppDb)) {
				
				// The flag is cleared before anything is restored. If restoring throws, the next
				// run sees the flag as false and does not try again.
				setInInactivityTimeoutStat(bAppDb, false);
				
				GlobalSyncManager gsm = SyncManagerFactory.createGlobalSyncManager(this, bAppDb);
				enableGlobalAs(bAppDb, gsm);
				// Runs after enableGlobalAs; an exception there skips this step for the run.
				uncheckGlobalRbd(bAppDb, gsm);
			} else {
				logger.d("UncheckRBDService.doWakefulWork: not taking any action, not in inactivity timeout mode");
			}
		} catch(Exception e) {
			logger.e("UncheckRBDService.doWakefulWork error:" + e.getMessage(), e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
    }
	
	/**
	 * Retrieves the inactivity timeout flag.
	 */
	static private boolean isInInactivityTimeout(BatteryAppDatabase bAppDb) {
		// Defaults to false, so a failed read means the run takes no action.
		boolean inInactivityTimeout = false;
		
		try {
			inInactivityTimeout = bAppDb.getKeyValueDao().getBooleanValue("APP_REFRESH_IN_INACTIVITY_TIMEOUT");
		} catch(PersistenceException e) {
			logger.e("UncheckRBDService.isInInactivityTimeout: error getting inactivity timeout flag", e);
		}
		
		return inInactivityTimeout;
	}
	
	/**
	 * Sets the inactivity timeout flag.
	 * @param inInactivityTimeout the new flag value
	 */
	static private void setInInactivityTimeoutStat(BatteryAppDatabase bAppDb, boolean inInactivityTimeout) {
		try {
			bAppDb.getKeyValueDao().setValue("APP_REFRESH_IN_INACTIVITY_TIMEOUT", String.valueOf(inInactivityTimeout));
		} catch(Exception e) {
			logger.e("UncheckRBDService.setInInactivityTimeoutStat: error setting inactivity timeout flag", e);
		}
	}	
	
	/**
	 * Enables global AS if it is disabled. If user has overriden the global AS setting while in inactivity timeout, then we leave the setting exactly as it is.
	 */
	private void enableGlobalAs(BatteryAppDatabase bAppDb, GlobalSyncManager gsm) throws PersistenceException, SQLException {
		
		// A null Boolean means the sync state could not be read, and nothing is changed.
		// isASGlobalEnabled is called again below and inside isUserOverridingAsGlobal instead of
		// reusing this result.
		if (gsm.isASGlobalEnabled() == null) {
			logger.d("UncheckRBDService.enableGlobalAs: sync error enabling global AS");
		} else {
			if (!gsm.isASGlobalEnabled()) {

		       	GlobalRefreshStateDao globalRefreshStateDao = bAppDb.getGlobalRefreshStateDao();	
				GlobalRefreshStateEntity globalAs = globalRefreshStateDao.getByFeature("AS_GLOBAL");

				if (!isUserOverridingAsGlobal(globalAs, gsm)) {
					logger.d("UncheckRBDService.enableGlobalAs: enabling global AS");
					
					// isUserOverridingAsGlobal checks for this recorded AS_GLOBAL_ENABLE. If a
					// later run finds AS disabled while this action is recorded, it treats that as
					// a user override and leaves AS alone.
					globalAs.setLastRanAction(BatteryAppConstants.GlobalRefreshAction.AS_GLOBAL_ENABLE.name());
					globalAs.setLastRanDate(System.currentTimeMillis());
					globalRefreshStateDao.update(globalAs);	
		
					logToBELog(bAppDb, "GLOBAL AS ENABLED");
					
					// The setting changes only after the state row update and the log entry. An
					// exception in either one leaves AS restricted.
					gsm.restrictGlobalAS(false);
				} else {
					logger.d("UncheckRBDService.enableGlobalAs: not enabling global AS, in user override mode");
				}
			} else {
				logger.d("UncheckRBDService.enableGlobalAs: no need to enable global AS, already enabled");
			}
		}
	}
	
	/**
	 * Returns true only when the last recorded action is AS_GLOBAL_ENABLE and AS is currently
	 * disabled. Example: lastAction AS_GLOBAL_ENABLE with enabled false gives true, so
	 * enableGlobalAs makes no change. Any other action, or enabled true, gives false. An exception
	 * while checking, such as a null sync result, also gives false.
	 */
	static private boolean isUserOverridingAsGlobal(GlobalRefreshStateEntity globalAs, GlobalSyncManager gsm) {
		boolean userIsOverriding = false;
		
		try {
			Boolean globalEnabled = gsm.isASGlobalEnabled();
			String lastAction = globalAs.getLastRanAction();
		   	
		   	if (BatteryAppConstants.GlobalRefreshAction.AS_GLOBAL_ENABLE.name().equals(lastAction) && globalEnabled.equals(false)) {
		   		userIsOverriding = true;
		   	}
		} catch (Exception e) {
			logger.e("UncheckRBDService.isUserOverridingAsGlobal: problem calculating whether user is overriding AS global", e);
		}
		
		return userIsOverriding;
	}
	
	/**
	 * Unchecks global RBD.
	 */
	private void uncheckGlobalRbd(BatteryAppDatabase bAppDb, GlobalSyncManager gsm) throws PersistenceException, SQLException {
		
		// Null means the background-data setting could not be read, so nothing is changed.
		if (gsm.isRestrictAllBackgroundData() == null) {
			logger.d("UncheckRBDService.uncheckGlobalRbd: sync error unchecking global RBD");
		} else {
			// Unlike global AS, there is no user-override check here: whenever background data is
			// restricted, the restriction is lifted.
			if (gsm.isRestrictAllBackgroundData()) {

		       	GlobalRefreshStateDao globalRefreshStateDao = bAppDb.getGlobalRefreshStateDao();	
				GlobalRefreshStateEntity globalRbd = globalRefreshStateDao.getByFeature("RBD_GLOBAL");
				
				logger.d("UncheckRBDService.uncheckGlobalRbd: unchecking global RBD");
				
				// RBD_UNCHECK is recorded before the setting changes.
				// restrictAllBackgroundData(false) runs only after the state update and the log
				// call return.
				globalRbd.setLastRanAction(BatteryAppConstants.GlobalRefreshAction.RBD_UNCHECK.name());
				globalRbd.setLastRanDate(System.currentTimeMillis());
				globalRefreshStateDao.update(globalRbd);	
	
				logToBELog(bAppDb, "GLOBAL RBD UNCHECK");
				
				gsm.restrictAllBackgroundData(false);
			} else {
				logger.d("UncheckRBDService.uncheckGlobalRbd: no need to uncheck global RBD, already unchecked");
			}
		}
	}
	
	/**
	 * Creates an entry in the BE log for the action, with current location details when available.
	 */
	private void logToBELog(BatteryAppDatabase bAppDb, String status) throws PersistenceException 
	{    
        // These defaults go into the entry when no ConsiaAPI is available: zero duration, no wifi,
        // a new place, no visit recorded, grid 0.
        long timeBetweenDates = 0;
        boolean hasWifi = false;
        boolean isVisitNewPlace = true;
        boolean isNoVisitRecorded = true;
  	    long gridId = 0L;
    	
		// A PersistenceException from this read propagates to the caller and then to the catch in
		// doWakefulWork. When the property is false, no entry is written.
		if (bAppDb.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS")) {	    	  

            ConsiaAPI consiaApi = null;
            try {
                consiaApi = ConsiaAPIUtil.getConsiaAPI(this);
                if (consiaApi != null) {
                    com.solmero.consia.client.queryapi.ConsiaResponse<LocationDetails> locationResponse = consiaApi.getCurrentLocationDetails();
                    LocationDetails locationDetails = locationResponse.response();

                    long firstDate = locationDetails.getVisitStartTime();
                    // A visit start of zero or less leaves the duration at 0. Example: a start of
                    // 5,000 ms and a current time of 65,000 ms give 60,000 ms.
                    if (firstDate > 0) {
                        Calendar cal = Calendar.getInstance();
                        long nowInMills = cal.getTimeInMillis();
                        timeBetweenDates = nowInMills - firstDate;
                    }
                    hasWifi = locationDetails.isHasWifi();
                    isVisitNewPlace = locationDetails.isNewPlace();
                    isNoVisitRecorded = locationDetails.isNoVisit();
                    gridId = locationDetails.getGridId();
                } else {
                    logger.i("UncheckRBDService.logToBELog: Initialisation of PredictManager unsuccessful, unable to include location details in BE Log");
                }

                // A ConsiaException while fetching location skips this call, so that action goes
                // unlogged. An SQLException from create is only logged, and it does not stop the
                // setting change that follows in the caller.
                bAppDb.getBELogDao().create(
                        new BELogEntity(
                                System.currentTimeMillis(),
                                "BE",
                                "APP_REFRESH",
                                status,
                                "C6",
                                isVisitNewPlace, timeBetweenDates, hasWifi, "",
                                "GLOBAL",
                                0, isNoVisitRecorded, DateUtil.offsetFromUTC(Calendar.getInstance()), gridId));
            } catch (ConsiaException e) {
                logger.i("UncheckRBDService.logToBELog: Consia service is not available, unable to include location details in BE Log");
            } catch (SQLException e) {
                logger.e("UncheckRBDService.logToBELog: error creating C6 ON BE Log", e);
            }finally{
                // Runs on every path, including when getConsiaAPI returned null or threw.
                ConsiaAPIUtil.close(consiaApi);
            }
		}
	}
}
