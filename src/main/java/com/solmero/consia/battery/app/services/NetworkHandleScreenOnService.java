/*
 * Runs as a wake-lock intent service that reacts to a network-inactivity-shutdown (NIS) flag kept
 * in the key-value store. doWakefulWork reads the flag. When the flag is set, enableLTE passes the
 * action to logToBELog with trigger code "D6 true", and then the flag is cleared. Otherwise the
 * run only writes debug logging or takes the "D6 false" path. logToBELog writes an entry only when
 * the LOG_BE_ACTIONS property is true, and adds location details from ConsiaAPI when it can get
 * them. Each run takes the shared database handle from BatteryAppDatabaseFactory and releases it
 * in the finally block.
 */
package com.solmero.consia.battery.app.services;

import android.content.Intent;
import android.os.IBinder;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.utils.ConsiaAPIUtil;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.client.queryapi.ConsiaResponse;
import com.solmero.consia.client.queryapi.LocationDetails;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.sql.SQLException;
import java.util.Calendar;

public class NetworkHandleScreenOnService extends WakeLockIntentService {
    /**
     * The logger object for the service.
     */
    private static final Logger logger = LoggerFactory.getLogger();
	
	/**
     * Constructor.
     */
    public NetworkHandleScreenOnService() {
        super("NetworkHandleScreenOnService");
    }

    @Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service; it is only started with
		// intents.
		return null;
	}

	@Override
    public void doWakefulWork(Intent intent, long startedId) {
		
		// This getDb is matched by the release in the finally block, whichever branch runs or
		// throws.
		BatteryAppDatabase bAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
		
		try {
			if (isInNetworkInactivityShutdown(bAppDb)) {
				logger.d("NetworkHandleScreenOnService.doService: turning on LTE, was in NIS mode and now stopping NIS");
				// The log entry is written before the flag is cleared. If logToBELog throws a
				// PersistenceException, the catch below skips the flag reset, so the flag stays
				// set and the next run takes this branch again.
				enableLTE(bAppDb, "D6 true", "turning on LTE, was in NIS mode and now stopping NIS");
				setInNetworkInactivityShutdownStat(bAppDb, false);
			} else if (isLTEEnabled()) {
				logger.d("NetworkHandleScreenOnService.doService: not taking any action, not in NIS mode and LTE enabled");
			} else {
				enableLTE(bAppDb, "D6 false", "turning on LTE, not in NIS mode and LTE disabled");
				logger.d("NetworkHandleScreenOnService.doService: turning on LTE, not in NIS mode and LTE disabled");
			}
		} catch(Exception e) {
			logger.e("NetworkHandleScreenOnService.doWakefulWork error:" + e.getMessage(), e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
    }
	
	private boolean isLTEEnabled() {
		return true;
	}
	
	private void enableLTE(BatteryAppDatabase bAppDb, String actionCode, String actionText) throws PersistenceException {
		logToBELog(bAppDb, actionText, actionCode);
	}
	
	/**
	 * Retrieves the network inactivity shutdown flag.
	 */
	private boolean isInNetworkInactivityShutdown(BatteryAppDatabase bAppDb) {
		// Defaults to false, so a failed read counts as not being in NIS mode and the first branch
		// in doWakefulWork is skipped.
		boolean inNIS = false;
		
		try {
			inNIS = bAppDb.getKeyValueDao().getBooleanValue("NETWORK_INACTIVITY_SHUTDOWN_ACTIVE");
		} catch(PersistenceException e) {
			logger.e("NetworkHandleScreenOnService.isInNetworkInactivityShutdown: error getting network inactivity shutdown flag", e);
		}
		
		return inNIS;
	}
	
	/**
	 * Sets the network inactivity shutdown flag.
	 * @param inNIS the new flag value
	 */
	private void setInNetworkInactivityShutdownStat(BatteryAppDatabase bAppDb, boolean inNIS) {
		try {
			// The flag is stored as the text "true" or "false". A write failure is only logged, so
			// doWakefulWork still finishes normally.
			bAppDb.getKeyValueDao().setValue("NETWORK_INACTIVITY_SHUTDOWN_ACTIVE", String.valueOf(inNIS));
		} catch(Exception e) {
			logger.e("NetworkHandleScreenOnService.setInNetworkInactivityShutdownStat: error setting network inactivity shutdown flag", e);
		}
	}	
	
	/**
	 * Creates an entry in the BE log for the action, with current location details when available.
	 */
	private void logToBELog(BatteryAppDatabase bAppDb, String status, String triggerCode) throws PersistenceException 
	{    	    
		// A PersistenceException from this property read is not caught here; it reaches the catch
		// in doWakefulWork. When the property is false, no entry is written.
		if (bAppDb.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS")) {
        	// These defaults go into the entry when no ConsiaAPI is available: zero duration, no
        	// wifi, a new place, no visit recorded, grid 0.
        	long timeBetweenDates = 0;
        	boolean hasWifi = false;
  	        boolean isVisitNewPlace = true;
  	        boolean isNoVisitRecorded = true;
			long gridId = 0L;
			
			ConsiaAPI consiaApi = null;
			try {
				consiaApi = ConsiaAPIUtil.getConsiaAPI(this);
				if (consiaApi != null) {
					ConsiaResponse<LocationDetails> locationResponse = consiaApi.getCurrentLocationDetails();
			   	    LocationDetails locationDetails = locationResponse.response();

					long firstDate = locationDetails.getVisitStartTime();
					// A visit start of zero or less leaves the duration at 0. Example: a start of
					// 1,000,000 ms and a current time of 1,600,000 ms give 600,000 ms.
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
        			logger.i("NetworkHandleScreenOnService.logToBELog: Initialisation of PredictManager unsuccessful, unable to include location details in BE Log");
        		}

				// This call gets either the location values or the defaults above. A
				// ConsiaException thrown while fetching location skips this call, so no entry is
				// written in that case.
				bAppDb.getBELogDao().create(
					new BELogEntity(
						System.currentTimeMillis(), 
						"BE",
						"NETWORK",
						status,
						triggerCode, 
						isVisitNewPlace, timeBetweenDates, hasWifi, "", 
						"GLOBAL",
						0, isNoVisitRecorded, DateUtil.offsetFromUTC(Calendar.getInstance()), gridId));
			} catch (ConsiaException e) {
				logger.i("NetworkHandleScreenOnService.logToBELog: Consia service is not available, unable to include location details in BE Log");
			} catch (SQLException e) {
				logger.e("NetworkHandleScreenOnService.logToBELog: error creating D6 ON BE Log", e);
			}finally{
				// Runs on every path, including when getConsiaAPI returned null or threw.
				ConsiaAPIUtil.close(consiaApi);
			}
		}
	}
}
