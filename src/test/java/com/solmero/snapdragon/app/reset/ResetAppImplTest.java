package com.solmero.snapdragon.app.reset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabaseFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// reset needs the databases only: a plain Application keeps Consia and BE from starting their own work
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResetAppImplTest {

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@Test
	public void resetWipesTheDataButKeepsTheRetainedPropertiesAndTheChipsetCheck() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		db.getPropertyDao().setUserValue("LPM_PERCENTAGE_THRESHOLD", "42");
		db.getPropertyDao().setUserValue("SDA_CONFLICTING_APPS_WARNING_DELAY", "5");
		db.getKeyValueDao().setValue("VALID_CHIPSET", "true");
		db.getKeyValueDao().setValue("SDA_LAST_UPLOADED_EVENT_ID", "500");

		new ResetAppImpl(app).doResetApp();

		assertEquals("42", db.getPropertyDao().getStringValue("LPM_PERCENTAGE_THRESHOLD"));
		assertEquals("3600000", db.getPropertyDao().getStringValue("SDA_CONFLICTING_APPS_WARNING_DELAY"));
		assertEquals("true", db.getKeyValueDao().getStringValue("VALID_CHIPSET"));
		// the events are wiped: the next upload starts from the first new one (an absent id reads as -1)
		assertEquals(-1, db.getKeyValueDao().getLongValue("SDA_LAST_UPLOADED_EVENT_ID"));
		assertTrue(db.getPropertyDao().getBooleanValue("SDA_APP_EVER_RESET"));
		assertFalse(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}
}
