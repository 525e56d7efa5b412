/*
 * Compares the charger state in the most recent APP_REFRESH B2 GLOBAL BE log row with the current
 * charging state and replays the plug event that does not match. If the row says ON but the device
 * is not charging, a plug-out is handled. If it says OFF while charging, a plug-in is handled.
 * Matching states, any other detail or a missing row leave everything unchanged.
 */
package com.solmero.consia.battery.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.handlers.apprefresh.PlugInOutHandler;
import com.solmero.consia.battery.app.handlers.apprefresh.impl.PlugInOutHandlerImpl;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class BootService extends IntentService {

	private static final Logger logger = LoggerFactory.getLogger();

	public BootService() {
		super("BootService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		logger.d("BootService: handleIntent");
		
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();

		try {

			// Any exception from the lookup or the handlers is only logged below.
			handlePlugInOut(getApplicationContext(), db);

		} catch (Exception e) {

			logger.e("BE BootService: Error: " + e.getMessage(), e);

		} finally {

			// The null check keeps release from being called when the factory returned no
			// database.
			if (db != null) db.release();

		}
		
	}

	private void handlePlugInOut(Context applicationContext, BatteryAppDatabase db) throws Exception{

		BELogEntity b2 = db.getBELogDao().getMostRecent("APP_REFRESH", "B2", "GLOBAL");
		
		if (b2 != null) {

			boolean isCharging = AndroidSystemUtils.isCharging(applicationContext);
			
			PlugInOutHandler plugInOutHandler = new PlugInOutHandlerImpl();
			
			if ("ON".equals(b2.getDetail())) {
				
				if (!isCharging) {
					
					plugInOutHandler.handlePlugOut(db);
					
				}
				
			} else if ("OFF".equals(b2.getDetail())) {
				
				if (isCharging) {
					
					plugInOutHandler.handlePlugIn(db);
					
				}
				
			}
			
		} else {
			
			logger.d("Found no B2 log.");
			
		}

	}

}
