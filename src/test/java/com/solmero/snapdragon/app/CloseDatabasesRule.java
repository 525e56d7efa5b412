package com.solmero.snapdragon.app;

import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.BaseDao;
import com.solmero.consia.data.ConsiaDatabaseFactory;

import org.junit.rules.ExternalResource;

/**
 * Closes both databases after a test, however often the test and the app opened them, and drops the DAOs' object
 * cache that stays tied to the closed BE database.
 */
public class CloseDatabasesRule extends ExternalResource {

	@Override
	protected void after() {
		while (BatteryAppDatabaseFactory.getInstance().getInstanceCount() > 0) {
			BatteryAppDatabaseFactory.getInstance().release(true);
		}
		while (ConsiaDatabaseFactory.getInstance().getInstanceCount() > 0) {
			ConsiaDatabaseFactory.getInstance().release(true);
		}
		BaseDao.setDefaultObjectCache(null);
	}
}
