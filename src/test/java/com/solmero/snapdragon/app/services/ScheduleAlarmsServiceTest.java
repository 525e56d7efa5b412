package com.solmero.snapdragon.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.consia.app.common.ShadowDexFile;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.snapdragon.app.receivers.AirplaneModeReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// the service needs the databases only: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowDexFile.class)
public class ScheduleAlarmsServiceTest {

	private Application app;
	private BatteryAppDatabase db;

	@Before
	public void eulaAccepted() throws Exception {
		app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		db = BatteryAppDatabaseFactory.getInstance().getDb();
		db.getPropertyDao().setUserValue("SDA_FIRST_INSTALL_EULA_ACCEPTED", "TRUE");
		db.getKeyValueDao().setValue("VALID_CHIPSET", "true");
		db.getPropertyDao().setUserValue("GLOBAL_ENABLED", "TRUE");
	}

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@Test
	public void reArmsTheAlarmsAndEnablesTheReceiversOncePerDay() throws Exception {
		long now = System.currentTimeMillis();
		db.getKeyValueDao().setValue("SDA_LAST_SERVICES_SCHEDULE_TIME", String.valueOf(now - 86400001L));

		run(now);

		assertEquals(now, db.getKeyValueDao().getLongValue("SDA_LAST_SERVICES_SCHEDULE_TIME"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, AirplaneModeReceiver.class)));
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size() > 0);

		// within the next 24 hours nothing is rescheduled
		run(now + 1000);
		assertEquals(now, db.getKeyValueDao().getLongValue("SDA_LAST_SERVICES_SCHEDULE_TIME"));
	}

	private void run(long startTime) {
		Robolectric.buildService(ScheduleAlarmsService.class).create().get().doWakefulWork(new Intent(), startTime);
	}
}
