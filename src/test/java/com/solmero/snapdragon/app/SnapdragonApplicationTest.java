package com.solmero.snapdragon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.solmero.consia.UncaughtExceptionHandler;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.apprefresh.impl.AppRefreshHandlerImpl;
import com.solmero.consia.battery.app.services.VideosFileDownloadService;
import com.solmero.consia.client.receivers.SystemUpdateServiceReceiver;
import com.solmero.consia.client.services.SystemUpdateService;
import com.solmero.consia.ml.data.attribute.AttributeConstants;
import com.solmero.snapdragon.app.receivers.SBGScreenStateReceiver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

// the manifest's application, started as Android starts it
@RunWith(RobolectricTestRunner.class)
public class SnapdragonApplicationTest {

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@After
	public void releaseConsiaStart() {
		// Consia's start holds these until its upgrade and model builder services run; later tests capture samples
		AttributeConstants.featureUpgradeSignals.getFeatureFilesAvailableSignal().countDown();
		AttributeConstants.featureUpgradeSignals.getModelFilesAvailableSignal().countDown();
	}

	@Test
	public void startRegistersReceiversStartsConsiaAndBeAndListensOnTheEventBus() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof SnapdragonApplication);

		boolean screenReceiver = false;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			screenReceiver |= wrapper.getBroadcastReceiver() instanceof SBGScreenStateReceiver;
		}
		assertTrue(screenReceiver);
		assertFalse(shadowOf(app.getContentResolver()).getContentObservers(
				Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED)).isEmpty());
		assertNotNull(AppRefreshHandlerImpl.getInstance());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandler);

		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		assertEquals(0L, db.getKeyValueDao().getLongValue("SDA_LAST_SERVICES_SCHEDULE_TIME"));
		assertEquals("false", db.getPropertyDao().getStringValue("SDA_SYSTEM_SERVICE_AVAILABLE"));

		// Consia's system update, as its alarm runs it, reaches the listener the application registered on the one bus
		while (shadowOf(app).getNextStartedService() != null) {
		}
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, SystemUpdateServiceReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		app.sendBroadcast(new Intent(app, SystemUpdateServiceReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		Intent update = shadowOf(app).getNextStartedService();
		Robolectric.buildService(SystemUpdateService.class, update).create().get().doWakefulWork(update, System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(VideosFileDownloadService.class.getName(), started.getComponent().getClassName());
	}
}
