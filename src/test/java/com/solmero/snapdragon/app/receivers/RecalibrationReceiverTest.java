package com.solmero.snapdragon.app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.client.receivers.RecalibrationServiceReceiver;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.snapdragon.app.services.RecalibrationStateService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

// the receiver and its service need the databases only: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecalibrationReceiverTest {

	private Application app;

	@Before
	public void initDbs() {
		app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
	}

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@Test
	public void startSchedulesTheRecalibrationServiceAndFinishCancelsIt() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		runStateService(new Intent("com.solmero.consia.intent.action.RECALIBRATION_START"));
		Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(RecalibrationServiceReceiver.class.getName(), alarm.getComponent().getClassName());

		runStateService(new Intent("com.solmero.consia.intent.action.RECALIBRATION_FINISH").putExtra("RECALIBRATION_STATUS", 0));
		assertNull(alarms.getNextScheduledAlarm());
	}

	private void runStateService(Intent broadcast) {
		new RecalibrationReceiver().onReceive(app, broadcast);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RecalibrationStateService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(RecalibrationStateService.class, started).create().get()
				.doWakefulWork(started, System.currentTimeMillis());
	}
}
