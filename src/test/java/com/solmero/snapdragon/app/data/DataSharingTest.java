package com.solmero.snapdragon.app.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// opting in needs the databases only: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataSharingTest {

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@Test
	public void optInSetsTheChoiceAndSamplesEventAndMlUploads() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
		// seeds of 1: every time is sampled
		db.getPropertyDao().setUserValue("SDA_DATA_UPLOAD_INCLUDE_EVENTS_SEED", "1");
		consiaDb.getPropertyDao().setUserValue("PREDICT_ML_DATA_CAPTURE_SAMPLE_SEED", "1");

		DataSharing.enable(true, app);

		assertEquals(true, db.getPropertyDao().getBooleanValue("SDA_DATA_UPLOAD_USER_OPT_IN"));
		assertEquals(true, db.getPropertyDao().getBooleanValue("SDA_DATA_UPLOAD_INCLUDE_EVENTS"));
		assertEquals(true, consiaDb.getPropertyDao().getBooleanValue("PREDICT_ML_UPLOAD_DATA_ENABLED"));

		DataSharing.enable(false, app);
		assertEquals(false, db.getPropertyDao().getBooleanValue("SDA_DATA_UPLOAD_USER_OPT_IN"));
	}
}
