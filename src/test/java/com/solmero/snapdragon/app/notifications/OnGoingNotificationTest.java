package com.solmero.snapdragon.app.notifications;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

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

// the notification reads the databases only: a plain Application keeps Consia and BE from starting their own work
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnGoingNotificationTest {

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@Test
	public void titleFollowsTheState() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");

		db.getPropertyDao().setUserValue("GLOBAL_ENABLED", "FALSE");
		assertEquals("Battery saving off", title(app));

		db.getPropertyDao().setUserValue("GLOBAL_ENABLED", "TRUE");
		db.getPropertyDao().setUserValue("ILM_ENABLED", "FALSE");
		db.getPropertyDao().setUserValue("WIFI_MGMT_ENABLED", "TRUE");
		db.getPropertyDao().setUserValue("REFRESH_MGMT_ENABLED", "FALSE");
		assertEquals("Saving battery", title(app));

		db.getKeyValueDao().setValue("LPM_STATE", "LPM_STATE_ACTIVE");
		assertEquals("Low power mode", title(app));

		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
		assertEquals("Location services off", title(app));
	}

	private static String title(Application app) {
		return String.valueOf(OnGoingNotification.create(app).tickerText);
	}
}
