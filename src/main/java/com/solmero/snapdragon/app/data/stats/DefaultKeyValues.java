/*
 * Supplies seed rows for three key-value entries and writes them into the battery app database.
 * get() builds a new list each call, and insertMissingDefaultStats() hands that list to the
 * key-value DAO, logging and swallowing any failure.
 */
package com.solmero.snapdragon.app.data.stats;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;

public class DefaultKeyValues implements KeyValueConstants {
	
	public static Collection<KeyValueEntity> get() {
		// Double-brace initialisation: an anonymous ArrayList subclass fills itself in its
		// instance initialiser. The serialVersionUID is there because ArrayList is Serializable.
		return new ArrayList<KeyValueEntity>() {
			private static final long serialVersionUID = 1L;
			{
				add(new KeyValueEntity(SDA_LAST_DATA_UPLOAD_TIME, SDA_LAST_DATA_UPLOAD_TIME_DEFAULT));
				// The event id defaults to the int 0 and the schedule time to the long 0L, while
				// the upload time uses -1L.
				add(new KeyValueEntity(SDA_LAST_UPLOADED_EVENT_ID, 0));
				add(new KeyValueEntity(SDA_LAST_SERVICES_SCHEDULE_TIME, 0L));
			}
		};
	}

	public static void insertMissingDefaultStats() {
		BatteryAppDatabase db = null;
		try {
			db = BatteryAppDatabaseFactory.getInstance().getDb();
			// Any exception, including one from getDb(), is only logged. The release in finally
			// runs only if a handle was actually obtained.
			db.getKeyValueDao().createNewOnly(get());
		}
		catch (Exception e) {
			LoggerFactory.getLogger().e("DefaultStats: Error inserting default stats", e);
		}
		finally {
			if (db != null) {
				db.release();
			}
		}
	}

}
