package com.solmero.snapdragon.app.system.api.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.battery.app.sync.global.GlobalSyncManagerImpl;
import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceException;
import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceUnavailableException;
import com.solmero.snapdragon.app.system.api.Status;
import com.solmero.snapdragon.app.system.api.Version;
import com.solmero.snapdragon.app.system.api.VersionUtils;
import com.solmero.snapdragon.app.system.api.aidl.ResponseParcel;
import com.solmero.snapdragon.app.system.api.bgdata.BatteryGuruBgDataAPI;
import com.solmero.snapdragon.app.system.api.preload.PreLoadAPI;
import com.solmero.snapdragon.app.system.api.settings.BatteryGuruSystemSettingsAPI;
import com.solmero.snapdragon.app.system.service.SnapdragonSystemService;
import com.solmero.snapdragon.app.utils.BrandingLogo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

// the system-service client needs no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatteryGuruSystemAPIFactoryTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs a job off the main thread, as the app must, while the main looper delivers the service connection. */
	private static void offMainThread(Callable<Void> job) throws Throwable {
		FutureTask<Void> task = new FutureTask<Void>(job);
		new Thread(task).start();
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		try {
			task.get();
		} catch (ExecutionException e) {
			throw e.getCause();
		}
	}

	@Test
	public void systemServiceIsInstalledOnceItsComponentIsThere() {
		assertFalse(BatteryGuruSystemAPIFactory.isSystemServiceApkInstalled(app));
		SnapdragonSystemService.install(app);
		assertTrue(BatteryGuruSystemAPIFactory.isSystemServiceApkInstalled(app));
	}

	@Test
	public void backgroundDataIsSetPerAppAndForAllApps() throws Throwable {
		SnapdragonSystemService.install(app);
		offMainThread(() -> {
			BatteryGuruBgDataAPI api = BatteryGuruSystemAPIFactory.newBackgroundDataAPI(app, false, 5368709120L, 2147483648L);
			api.enableBackgroundDataForApp(10001, false);
			api.enableBackgroundDataForApp(10002, true);
			assertFalse(api.isBackgroundDataEnabledForApp(10001));
			assertTrue(api.isBackgroundDataEnabledForApp(10002));
			int[] apps = api.getBackgroundDataApps();
			Arrays.sort(apps);
			assertArrayEquals(new int[] { 10001, 10002 }, apps);

			assertFalse(api.isRestrictAllBackgroundData());
			api.restrictAllBackgroundData(true);
			assertTrue(api.isRestrictAllBackgroundData());
			api.release();
			return null;
		});
	}

	@Test
	public void preLoadEndsWhenTheMainAppIsLaunchedAndTheBrandingLogoIsSaved() throws Throwable {
		SnapdragonSystemService.install(app);
		offMainThread(() -> {
			PreLoadAPI api = BatteryGuruSystemAPIFactory.newPreLoadAPI(app);
			assertTrue(api.isPreLoad());
			api.notifyMainAppLaunched();
			assertFalse(api.isPreLoad());
			return null;
		});

		File logo = new File(app.getFilesDir(), "brand_logo.png");
		new BrandingLogo(app).retrieve();
		for (int i = 0; i < 400 && !logo.exists(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(logo.exists());
	}

	@Test
	public void settingsToggleGpsAndAirplaneMode() throws Throwable {
		SnapdragonSystemService.install(app);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		offMainThread(() -> {
			BatteryGuruSystemSettingsAPI api = BatteryGuruSystemAPIFactory.newSettingsAPI(app);
			api.toggleAirplaneMode(true);
			assertTrue(AndroidSystemUtils.isInAirplaneMode(app));
			api.toggleGPS(false);
			assertFalse(location.isProviderEnabled(LocationManager.GPS_PROVIDER));
			api.toggleGPS(true);
			assertTrue(location.isProviderEnabled(LocationManager.GPS_PROVIDER));
			return null;
		});
	}

	@Version(2)
	private interface NextAPI {
	}

	private abstract static class TwoVersions implements PreLoadAPI, NextAPI {
	}

	@Test
	public void eachApiIsAvailableAtItsVersion() throws Throwable {
		SnapdragonSystemService.install(app);
		offMainThread(() -> {
			BatteryGuruSystemSettingsAPI api = BatteryGuruSystemAPIFactory.newSettingsAPI(app);
			assertTrue(api.isAvailable());
			assertEquals(1, api.getVersion());
			return null;
		});
		assertEquals(VersionUtils.VERSION_UNKNOWN, VersionUtils.getMaxSupportedAPIVersion(Object.class).intValue());
		assertEquals(2, VersionUtils.getMaxSupportedAPIVersion(TwoVersions.class).intValue());
	}

	@Test
	public void callsFailWhenTheServiceIsAbsentOrAnswersAnError() throws Throwable {
		offMainThread(() -> {
			try {
				BatteryGuruSystemAPIFactory.newBackgroundDataAPI(app, false, 5368709120L, 2147483648L);
				fail();
			} catch (BatteryGuruSystemServiceUnavailableException expected) {
			}
			return null;
		});

		// a service that answers every call with an internal error
		SnapdragonSystemService.register(app, new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				reply.writeNoException();
				reply.writeInt(1);
				new ResponseParcel(new Status(Status.INTERNAL_SERVICE_ERROR, "service error"), null).writeToParcel(reply, 0);
				return true;
			}
		});
		try {
			BatteryGuruSystemAPIFactory.newBackgroundDataAPI(app, false, 5368709120L, 2147483648L);
			fail("main thread");
		} catch (IllegalStateException expected) {
		}
		offMainThread(() -> {
			BatteryGuruBgDataAPI api = BatteryGuruSystemAPIFactory.newBackgroundDataAPI(app, false, 5368709120L, 2147483648L);
			try {
				api.restrictAllBackgroundData(true);
				fail();
			} catch (BatteryGuruSystemServiceException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("service error"));
			}
			assertNull(new GlobalSyncManagerImpl(null, api).isRestrictAllBackgroundData());
			return null;
		});
	}
}
