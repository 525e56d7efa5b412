/*
 * Refreshes application settings on each wakeful run. First the settings file is parsed into the
 * property and app-refresh DAOs. Then, unless the injected provider returns a NoOpImpl network
 * API, app refresh info and properties are downloaded through BESystemUpdateImpl. The run ends by
 * recording startedId under LAST_SYSTEM_UPDATE_TIME. Any exception is logged and skips the
 * remaining steps, including that record. The database handle is released in finally.
 */
package com.solmero.consia.battery.app.services;

import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.AppRefreshInfoDao;
import com.solmero.consia.battery.app.data.dao.AppRefreshSyncProviderToAppDao;
import com.solmero.consia.battery.app.data.utils.NetworkApiProvider;
import com.solmero.consia.battery.app.property.SystemUpdate;
import com.solmero.consia.battery.app.property.impl.BESystemUpdateImpl;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.clientapi.network.NoOpImpl;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * System update service - called to get application update info from the settings file.
 */
public class SystemUpdateService extends RoboWakefulIntentService {

    /**
     * The logger object for the service.
     */
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Filled by Guice injection; doWakefulWork calls get() on it on each run to pick the network
     * API.
     */
    @Inject
    private NetworkApiProvider networkApiProvider;
    
	private SystemUpdate systemUpdate = new BESystemUpdateImpl();
    
    /**
	 * Constructor.
	 */
	public SystemUpdateService() {
		super("SystemUpdateService");
	}

	/**
	 * Parses the settings file and, when network access is available,
	 * downloads app refresh info and properties.
	 */
	@Override
	public void doWakefulWork(Intent intent, long startedId) 
	{
    	BatteryAppDatabase bAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
    	
    	try {
            AppRefreshInfoDao appRefreshInfoDao = bAppDb.getAppRefreshInfoDao();
            AppRefreshSyncProviderToAppDao appRefreshSyncProviderToAppDao = bAppDb.getAppRefreshSyncProviderToAppDao();

    		// parse the settings file before any downloads
    		systemUpdate.parseSettingsFileAndSave(getApplicationContext(), bAppDb.getPropertyDao(),
                appRefreshInfoDao,
                appRefreshSyncProviderToAppDao);
    		
    		NetworkApi networkApi = networkApiProvider.get();
    		// A NoOpImpl means network access is not available, so both downloads are skipped. The
    		// settings parse above and the timestamp write below still happen.
    		if (networkApi instanceof NoOpImpl) {
    			logger.d("SystemUpdateService: networkApi was instanceof NoOpImpl so not doing any network touches");
    		} else {

				logger.d("SystemUpdateService: start app refresh download");
                systemUpdate.downloadAppRefreshInfo(appRefreshInfoDao,
                        bAppDb.getPropertyDao(),
                        networkApi);
    			
                logger.d("SystemUpdateService: start properties download");
    			systemUpdate.downloadProperties(getApplicationContext(), bAppDb.getPropertyDao(), networkApi);                	
    		}
    		
    		// Stored as a decimal string; for example, a startedId of 42 becomes "42". It is
    		// written only when every earlier step returned without throwing.
    		bAppDb.getKeyValueDao().setValue("LAST_SYSTEM_UPDATE_TIME", startedId + "");
    		
            logger.d("SystemUpdateService: finished.");
    	} catch (Exception e) {
            logger.e("SystemUpdateService.doWakefulWork error:" + e.getMessage(), e);
    	} 
        finally {
			BatteryAppDatabaseFactory.getInstance().release();
        }   
    }
}
