/*
 * Stores the user's data-sharing choice in the battery app database and, when sharing is switched
 * on, triggers a sample upload and may also flag events for upload. Any failure is logged and
 * swallowed, and the factory is released whether or not the write succeeded.
 */
package com.solmero.snapdragon.app.data;

import android.content.Context;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.client.data.collection.impl.DataCollectionMasterSwitchImpl;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class DataSharing {
	private static final Logger logger =
			LoggerFactory.getLogger();

	public static void enable(boolean enable, Context context) {
		logger.d("DataSharing.enable(): setting data sharing to: "+enable);
		BatteryAppDatabase db;
		try {
			db = BatteryAppDatabaseFactory.getInstance().getDb();
			db.getPropertyDao().setUserValue("SDA_DATA_UPLOAD_USER_OPT_IN", String.valueOf(enable));
			if(enable){
				DataCollectionMasterSwitchImpl mml = new DataCollectionMasterSwitchImpl(context);
				mml.sampleMLDataUpload(context);
				enableUploadEvents(db);
			}
		} catch(Exception e){
			logger.e("DataSharing.enable(): Failed to set data sharing value: "+e.getMessage(), e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}
	
	private static void enableUploadEvents(BatteryAppDatabase db) throws PersistenceException{		
		long ms = System.currentTimeMillis();
		//include events 1 in x times
		int x = db.getPropertyDao().getIntValue("SDA_DATA_UPLOAD_INCLUDE_EVENTS_SEED");
		// The flag is set only when the current time is an exact multiple of the seed. With x = 4,
		// a time of 1000 leaves remainder 0 and sets it, while 1001 does not. A seed of zero or
		// less skips the step and also avoids a division by zero.
		if(x > 0 && (ms % x) == 0) {
			db.getPropertyDao().setUserValue("SDA_DATA_UPLOAD_INCLUDE_EVENTS", String.valueOf(true));		
		}
	}

}
