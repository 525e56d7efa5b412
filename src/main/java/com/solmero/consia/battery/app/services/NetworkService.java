/*
 * Runs the network engine in a wake-locked intent service, but only when Google location services
 * are enabled. The first run just records NETWORK_ENGINE_FIRST_RUN_TIME. Later runs wait until
 * NETWORK_MIN_NUM_DAYS_DATA days have passed since that time before building a handler and engine
 * around a Consia API connection. If the network manager service is reported unavailable, the
 * alarm that fires NetworkServiceReceiver is cancelled.
 */
package com.solmero.consia.battery.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.PropertyDao;
import com.solmero.consia.battery.app.data.entities.StatsEntity;
import com.solmero.consia.battery.app.handlers.network.NetworkHandler;
import com.solmero.consia.battery.app.handlers.network.impl.NetworkHandlerImpl;
import com.solmero.consia.battery.app.network.manager.service.NetworkManagerServiceUnavailableException;
import com.solmero.consia.battery.app.receivers.NetworkServiceReceiver;
import com.solmero.consia.battery.app.utils.ConsiaAPIUtil;
import com.solmero.consia.battery.app.utils.NetworkUtils;
import com.solmero.consia.battery.engine.network.impl.NetworkEngineImpl;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaNotAvailableException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class NetworkService extends WakeLockIntentService {
	
	private static final Logger logger = LoggerFactory.getLogger();
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long millisInDay = 24 * 60 * 60 * 1000;

	public NetworkService() {
		super("NetworkService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void doWakefulWork(Intent intent, long timeNow) {
			
			if (NetworkUtils.isGoogleLocationServicesEnabled(this)) {
				ConsiaAPI consiaAPI = null;
	
				BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
	
				try {
					
					long firstRunTime = db.getStatsDao().getLongValue("NETWORK_ENGINE_FIRST_RUN_TIME");
					
					// A zero or negative value counts as a first run. The stats row may already
					// exist holding such a value, which is why the code chooses between create and
					// update.
					if (firstRunTime <= 0) {
						
						StatsEntity firstTime = new StatsEntity("NETWORK_ENGINE_FIRST_RUN_TIME", System.currentTimeMillis());
						
						if (db.getStatsDao().queryForId("NETWORK_ENGINE_FIRST_RUN_TIME") == null) {
							
							db.getStatsDao().create(firstTime);
							
						} else {
							
							db.getStatsDao().update(firstTime);
							
						}
						
						logger.d("NetworkService running for first time, setting NETWORK_ENGINE_FIRST_RUN_TIME stat, not running Network engine");
						
					} else {
						
						long minNumDays = db.getPropertyDao().getLongValue("NETWORK_MIN_NUM_DAYS_DATA");
	
						boolean allowedToRun = true;
						long tooEarlyForDays = -1;
						// A minimum of zero or less skips the wait, so the engine runs on every
						// call after the first.
						if (minNumDays > 0) {
							
							tooEarlyForDays = System.currentTimeMillis();
							
							// if NETWORK_ENGINE_FIRST_RUN_TIME is less than time now minus the min num days of collected data
							//  then we are allowed to run
							if (tooEarlyForDays - ( minNumDays * millisInDay ) <= firstRunTime) {
								allowedToRun = false;
							} else {
								allowedToRun = true;
							}
							
						}
						
						if (allowedToRun) { 
	
							consiaAPI = ConsiaAPIUtil.getConsiaAPI(this);
	
							handleNetwork(consiaAPI, new NetworkHandlerImpl(getApplicationContext(), db), db.getPropertyDao());
							
						} else {
							logger.d("NetworkService not running network engine, NETWORK_ENGINE_FIRST_RUN_TIME: " + firstRunTime + " is greater than now: " + tooEarlyForDays +" less NETWORK_MIN_NUM_DAYS_DATA days: " + minNumDays);
						}
					}
	
				} catch (ConsiaNotAvailableException e) { 
					
					logger.i("Consia service is not available, skiping current iteration of network engine");
	
				} catch (NetworkManagerServiceUnavailableException e) {
					
					logger.e("NetworkService.doWakefulWork error, shutting down network service, canceling alarm:" 
							+ e.getMessage(), e);
					
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					
					// AlarmManager.cancel removes any alarm whose PendingIntent matches this
					// broadcast to NetworkServiceReceiver, so the service stops being woken.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, 
							                                                 new Intent(getApplicationContext(), NetworkServiceReceiver.class), 0);
					alarmManager.cancel(pendingIntent);
					
				} catch (Exception e) {
	
					logger.e("NetworkService.doService error:" + e.getMessage(), e);
	
				} finally {
	
					// Runs on every path. consiaAPI is still null here when the engine was never
					// reached.
					BatteryAppDatabaseFactory.getInstance().release();
	
					ConsiaAPIUtil.close(consiaAPI);
	
				}
			} else {
				logger.d("NetworkService not running, Google's location service is disabled");
			}
	}

	/**
	 * Any exception from the handler or the engine is logged here and not passed back to
	 * doWakefulWork.
	 */
	static void handleNetwork(ConsiaAPI consiaAPI, NetworkHandler networkHandler, PropertyDao propertyDao) {
		try {
			networkHandler.handleNetwork(new NetworkEngineImpl(consiaAPI, propertyDao), consiaAPI, propertyDao);
		} catch (Exception e) {
			logger.e("NetworkService.handleNetwork error:" + e.getMessage(), e);
		}

	}

}
