package com.solmero.consia.client.benefit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.inject.Stage;
import com.solmero.consia.app.common.recalibration.RecalibrateStatus;
import com.solmero.consia.app.common.recalibration.RecalibrationConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.client.ConsiaCommonModule;
import com.solmero.consia.client.receivers.RecalibrationServiceReceiver;
import com.solmero.consia.client.services.RecalibrationService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseRule;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.snapdragon.app.receivers.RecalibrationReceiver;
import com.solmero.snapdragon.app.services.RecalibrationStateService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import roboguice.RoboGuice;

// recalibration needs no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecalibrationTest {

	private static final long MINUTE = 60 * 1000L;

	@Rule
	public ConsiaDatabaseRule database = new ConsiaDatabaseRule();

	@After
	public void resetInjector() {
		RoboGuice.util.reset();
	}

	private static void event(ConsiaDatabase db, EventTypeEntity type, long start, long duration, int charge) throws Exception {
		db.getEventDao().insert(new EventEntity(null, start, duration, 1, type, charge, 0, 0, 0, 0));
	}

	private void enable(Application app, Class<?> receiver) {
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, receiver),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	@Test
	public void screenOffDrainSinceTheRecalibrationStartedIsReportedAsASaving() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConsiaDatabase db = database.db();
		BatteryAppDatabaseFactory.initDb(app, null);
		long now = System.currentTimeMillis();
		db.getPropertyDao().setUserValue("BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE", "0.06");
		// mobile data on all along; the screen off for 40 minutes while the charge drops from 80% to 77%
		event(db, db.getEventTypeDao().getOrCreate("MOBILE_DATA", "CONNECTED"), now - 58 * MINUTE, 0, 80);
		EventTypeEntity screen = db.getEventTypeDao().getOrCreate("SCREEN", "");
		event(db, screen, now - 55 * MINUTE, 5 * MINUTE, 80);
		event(db, screen, now - 10 * MINUTE, 2 * MINUTE, 77);
		RoboGuice.setBaseApplicationInjector(app, Stage.DEVELOPMENT, RoboGuice.newDefaultRoboModule(app),
				new ConsiaCommonModule());
		enable(app, RecalibrationReceiver.class);
		enable(app, RecalibrationServiceReceiver.class);

		// the start, an hour ago, sets the hourly alarm of the recalibration
		app.sendBroadcast(new Intent(RecalibrationConstants.RECALIBRATION_INTENT_START));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildService(RecalibrationStateService.class, start).create().get().doWakefulWork(start, now - 60 * MINUTE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(RecalibrationService.class, started).create().get().doWakefulWork(started, now);

		// 3% over 40 minutes against 0.06%/min while active: 20% saved
		assertEquals(0.075f, db.getPropertyDao().getFloatValue("BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE"), 0.001f);
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent finished = broadcasts.get(broadcasts.size() - 1);
		assertEquals(RecalibrationConstants.RECALIBRATION_INTENT_FINISH, finished.getAction());
		assertEquals(RecalibrateStatus.SUCCESS.ordinal(), finished.getIntExtra(RecalibrationConstants.RECALIBRATION_STATUS, -1));
		assertEquals(20, finished.getIntExtra(RecalibrationConstants.BATTERY_SAVINGS, -1));
	}
}
