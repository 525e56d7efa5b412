package com.solmero.snapdragon.app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.utils.DeviceInfoProvider;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.server.BackendServer;
import com.solmero.snapdragon.app.CloseDatabasesRule;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import roboguice.RoboGuice;

// analytics needs the databases and the backend only: a plain Application keeps Consia and BE from starting their own work
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BackendServer server;

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void firstLaunchTakesTheServersAnalyticsChoice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		server = new BackendServer(0, folder.getRoot());
		File properties = new File(folder.getRoot(), "be/system/property.json");
		properties.getParentFile().mkdirs();
		Files.write("{\"properties\":[{\"name\":\"SDA_ANALYTICS\",\"data\":\"GA,GS\"}]}", properties, Charsets.UTF_8);
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		db.getPropertyDao().setUserValue("SERVER_URL_BE", server.url("/be"));
		DeviceInfoProvider.init((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE), app, null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// as BootStrapper runs it after the EULA
		Analytics analytics = new Analytics(app);
		RoboGuice.injectMembers(app, analytics);
		analytics.doAnalytics(true);

		assertEquals("GA,GS", db.getPropertyDao().getStringValue("SDA_ANALYTICS"));
		assertTrue(new File(folder.getRoot(), "be/system/property/1.json").exists());
	}
}
