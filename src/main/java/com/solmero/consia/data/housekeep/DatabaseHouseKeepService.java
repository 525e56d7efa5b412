package com.solmero.consia.data.housekeep;

import android.content.Intent;

import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Base for services that run database housekeeping, but only when the device is connected to
 * power.
 */
public abstract class DatabaseHouseKeepService extends RoboWakefulIntentService {
    
    private static final Logger logger = LoggerFactory.getLogger();

    public DatabaseHouseKeepService(String name) {
        super(name);
    }

    @Override
    public void doWakefulWork(Intent intent, long time) {

    	// When power is connected, we want to check whether Database house keeping is necessary, and perform it if so.
		if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            long startTime = System.currentTimeMillis();
			// Subclasses decide whether cleanup is needed; any other intent action is ignored.
			// Elapsed time is logged in milliseconds.
			performDatabaseCleanUpIfRequired();
            logger.d("DatabaseHouseKeepService took " + (System.currentTimeMillis() - startTime));
		}	

    }
    
    protected abstract void performDatabaseCleanUpIfRequired();

}
