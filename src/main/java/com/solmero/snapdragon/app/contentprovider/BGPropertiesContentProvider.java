/*
 * Supplies property values to PropertiesContentProvider by reading them as strings from the local
 * property table. Each lookup takes a pooled database handle and releases it in a finally block. A
 * PersistenceException is logged and the method returns null.
 */
package com.solmero.snapdragon.app.contentprovider;

import com.solmero.consia.app.common.remoteproperties.PropertiesContentProvider;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class BGPropertiesContentProvider extends PropertiesContentProvider {
	
	private static Logger logger = LoggerFactory.getLogger();

	@Override
	protected String getValue (String key) {
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		try {
			return db.getPropertyDao().getStringValue(key);
		} catch (PersistenceException e) {
			logger.e("BGPropertiesContentProvider/getValue() failed", e, new Object[0]);
		} finally {
			if(db != null) {
				db.release();
			}
		}
		
		return null;
	}

}
