package com.solmero.consia.battery.app.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solmero.consia.battery.app.data.dao.BaseDao;
import com.solmero.consia.battery.app.data.entities.BEConsiaApiLogEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// the databases need no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatteryAppDatabaseTest {

	private BatteryAppDatabaseFactory factory;

	@Before
	public void initDb() {
		BatteryAppDatabaseFactory.initDb(RuntimeEnvironment.getApplication(), null);
		factory = BatteryAppDatabaseFactory.getInstance();
	}

	@After
	public void closeDb() {
		while (factory.getInstanceCount() > 0) {
			factory.release(true);
		}
		// the next test is a new device: drop the process-wide cache that reads the closed database
		BaseDao.setDefaultObjectCache(null);
	}

	@Test
	public void newDeviceGetsTheSchemaAndItsSeeds() throws Exception {
		BatteryAppDatabase db = factory.getDb();

		assertEquals(133, db.getReadableDatabase().getVersion());
		assertEquals("true", db.getKeyValueDao().getValue("FIRST_TIME_USE"));
		assertEquals(7, db.getLPMFeaturesDao().countOf());
		assertEquals(1, db.getBELogDao().queryForEq("action", "VERSION").size());
	}

	@Test
	public void consiaApiCallsAreLoggedOnlyWhenLogApiIsOn() throws Exception {
		BatteryAppDatabase db = factory.getDb();
		BEConsiaApiLogEntity call = new BEConsiaApiLogEntity(1L, "OK", "ping", null, null, null, null, null, null, 0L);

		assertEquals(0, db.getBEConsiaCallLogDao().create(call));
		db.getPropertyDao().setUserValue("LOG_API", "true");
		assertEquals(1, db.getBEConsiaCallLogDao().create(call));
		assertEquals(1, db.getBEConsiaCallLogDao().countOf());
	}
}
