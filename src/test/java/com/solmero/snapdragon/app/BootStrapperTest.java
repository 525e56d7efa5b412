package com.solmero.snapdragon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.solmero.consia.app.common.ShadowDexFile;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.receivers.ILMServiceReceiver;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.snapdragon.app.receivers.AirplaneModeReceiver;
import com.solmero.snapdragon.app.receivers.ConflictingAppReceiver;

import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// the task needs the databases only: a plain Application keeps Consia and BE from starting their own work
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowDexFile.class)
public class BootStrapperTest {

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@Test
	public void firstRunEnablesReceiversLoadsSettingsTurnsConsiaAndBeOnAndSchedulesTheirServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);

		// the analytics step asks a backend that refuses at once; the tasks run to their end within the test
		BatteryAppDatabaseFactory.getInstance().getDb().getPropertyDao().setUserValue("SERVER_URL_BE", "http://127.0.0.1:1/be");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		new BootStrapper.BootStrapAppTask(app).execute();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, AirplaneModeReceiver.class)));
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
		assertTrue(db.getAppRefreshInfoDao().countOf() > 0);
		assertFalse(consiaDb.getEventBlacklistDao().get().isEmpty());
		assertTrue(db.getPropertyDao().getBooleanValue("GLOBAL_ENABLED"));
		assertTrue(consiaDb.getPropertyDao().getBooleanValue("APP_ON"));
		assertTrue(db.getPropertyDao().getBooleanValue("SDA_FIRST_INSTALL_EULA_ACCEPTED"));
		assertTrue(db.getPropertyDao().getBooleanValue("SDA_HAS_WARNED_OF_CONFLICTING_APPS"));

		Set<String> alarmed = new HashSet<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			Intent target = shadowOf(alarm.operation).getSavedIntent();
			alarmed.add(target.getComponent() != null ? target.getComponent().getClassName() : target.getAction());
		}
		assertTrue(alarmed.contains(ConflictingAppReceiver.class.getName()));
		assertTrue(alarmed.contains(ILMServiceReceiver.class.getName()));
	}
}
