package com.solmero.consia.client.queryapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.common.io.ByteStreams;
import com.google.inject.Injector;
import com.google.inject.Stage;
import com.solmero.consia.battery.app.utils.ConsiaAPIUtil;
import com.solmero.consia.client.ConsiaCommonModule;
import com.solmero.consia.client.capture.MLFeatureCapture;
import com.solmero.consia.client.queryapi.ConsiaResponse.ConsiaResponseCode;
import com.solmero.consia.client.queryapi.aidl.AppResultParcelable;
import com.solmero.consia.client.queryapi.aidl.BatteryChargeResultParcelable;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.client.queryapi.aidl.ContactResultParcelable;
import com.solmero.consia.client.queryapi.aidl.LocationDetailsParcelable;
import com.solmero.consia.client.queryapi.aidl.PhoneResultParcelable;
import com.solmero.consia.client.queryapi.aidl.StatusParcelable;
import com.solmero.consia.client.queryapi.impl.aidl.ConsiaAidlService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseRule;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.location.LocationTimeLineManager;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.attribute.lists.BatteryChargeAttributeList;
import com.solmero.consia.ml.data.attribute.lists.BatteryDrainAttributeList;
import com.solmero.consia.ml.data.builder.MLModelBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.Random;

import roboguice.RoboGuice;

// the query API needs no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConsiaServiceTest {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	@Rule
	public ConsiaDatabaseRule database = new ConsiaDatabaseRule();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private ConsiaDatabase db;
	private Injector injector;

	@Before
	public void startConsia() throws Exception {
		app = RuntimeEnvironment.getApplication();
		db = database.db();
		database.set("ML_DATA_DIR_PATH", folder.getRoot().getPath());
		db.getPropertyDao().setUserValue("APP_ON", "TRUE");
		db.getPropertyDao().setUserValue("APP_INSTALL_DATE", String.valueOf(System.currentTimeMillis() - 30 * DAY));
		injector = RoboGuice.setBaseApplicationInjector(app, Stage.DEVELOPMENT, RoboGuice.newDefaultRoboModule(app),
				new ConsiaCommonModule());
	}

	@After
	public void stopConsia() {
		ShadowBinder.reset();
		RoboGuice.util.reset();
	}

	/** The service as a client in another process binds it: each call is marshalled through the binder. */
	private ConsiaService bind() {
		final IBinder service = Robolectric.buildService(ConsiaAidlService.class).create().get()
				.onBind(new Intent(ConsiaService.class.getName()));
		return ConsiaService.Stub.asInterface(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return service.transact(code, data, reply, flags);
			}
		});
	}

	/** Calls come from another app, uid 10099, signed with the given certificate. */
	private void callFromApp(String packageName, String certificate) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = new Signature[] {new Signature(ByteStreams.toByteArray(getClass().getResourceAsStream(certificate)))};
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).setPackagesForUid(10099, packageName);
		ShadowBinder.setCallingUid(10099);
		ShadowBinder.setCallingPid(Process.myPid() + 1);
	}

	@Test
	public void sameProcessCallerIsTrustedAndEachCallIsLogged() throws Exception {
		db.getPropertyDao().setUserValue("LOG_API", "true");
		StatusParcelable status = new StatusParcelable();

		ConsiaService consia = bind();

		assertTrue(consia.ping(status));
		assertTrue(status.isOk());
		assertEquals(1, db.getLogApiDao().get().size());
		assertArrayEquals(new int[] {1, 2, 3, 4, 5}, consia.getSupportedClientVersions());
	}

	@Test
	public void debugSignedAppIsAcceptedWithItsKey() throws Exception {
		callFromApp("com.example.debug", "debug.der");
		ConsiaService consia = bind();
		StatusParcelable status = new StatusParcelable();

		assertTrue(consia.authenticate("any key", status));
		assertTrue(consia.ping(status));
		assertTrue(status.isOk());
	}

	@Test
	public void otherAppWithAnInvalidKeyIsRefused() throws Exception {
		callFromApp("com.example.other", "other.der");
		ConsiaService consia = bind();
		StatusParcelable status = new StatusParcelable();

		assertFalse(consia.authenticate("bm90IGEga2V5", status));
		assertEquals(HttpURLConnection.HTTP_FORBIDDEN, status.getCode());
		assertFalse(consia.ping(status));
		assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, status.getCode());
	}

	@Test
	public void callsAreRefusedWhileConsiaIsOff() throws Exception {
		db.getPropertyDao().setUserValue("APP_ON", "FALSE");
		StatusParcelable status = new StatusParcelable();

		assertFalse(bind().ping(status));
		assertEquals(HttpURLConnection.HTTP_NOT_FOUND, status.getCode());
	}
	@Test
	public void phoneWifiAndEventQueriesAnswerFromCapturedEvents() throws Exception {
		long now = System.currentTimeMillis();
		EventTypeEntity mail = db.getEventTypeDao().getOrCreate("APP", "com.example.mail");
		db.getEventDao().insert(new EventEntity(null, now - 5 * MINUTE, 2 * MINUTE, 1, mail, 0));
		ConsiaService consia = bind();
		StatusParcelable status = new StatusParcelable();
		PhoneResultParcelable phone = new PhoneResultParcelable();

		assertEquals(Boolean.TRUE, consia.queryEvent("APP:com.example.mail", 10 * MINUTE, status).response());
		assertEquals(Boolean.FALSE, consia.queryEvent("APP:com.example.maps", 10 * MINUTE, status).response());
		assertEquals(ConsiaResponseCode.SUCCESS, consia.usePhoneInNext(30 * MINUTE, phone, status).code());
		assertTrue(phone.getUse());
		// no place has been learnt yet: no wifi ahead
		assertEquals(Boolean.FALSE, consia.wifiAvailableInNext(30 * MINUTE, status).response());
		assertEquals(Boolean.TRUE, consia.wifiUnavailableInNext(30 * MINUTE, status).response());
		assertTrue(status.isOk());
		assertEquals(HttpURLConnection.HTTP_MULT_CHOICE, statusOf(consia, "BLUETOOTH"));
	}

	private static int statusOf(ConsiaService consia, String eventType) throws RemoteException {
		StatusParcelable status = new StatusParcelable();
		consia.queryEvent(eventType, MINUTE, status);
		return status.getCode();
	}

	@Test
	public void locationAndAppCallsAnswerFromRecordedFixes() throws Exception {
		database.set("GOOGLE_LOCATION_SERVICES_CAPABLE", "TRUE");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
		LatLng home = new LatLng(51.5, -0.12);
		home.setAccuracy(20f);
		LocationTimeLineManager timeline = injector.getInstance(LocationTimeLineManager.class);
		long time = System.currentTimeMillis() - 20 * 2 * MINUTE;
		for (int i = 0; i < 20; i++) {
			timeline.updateForFix(home, 1L, time += 2 * MINUTE);
		}
		ConsiaService consia = bind();
		StatusParcelable status = new StatusParcelable();
		LocationDetailsParcelable here = new LocationDetailsParcelable();
		List<AppResultParcelable> apps = new ArrayList<AppResultParcelable>();

		assertEquals(ConsiaResponseCode.SUCCESS, consia.getCurrentLocationDetails(here, status).code());
		assertEquals(51.5, here.getLatitude(), 0.01);
		assertEquals(-0.12, here.getLongitude(), 0.01);
		assertFalse(here.isNoVisit());
		assertEquals(ConsiaResponseCode.SUCCESS, consia.useAppsInNext(Arrays.asList("com.example.mail"), 30 * MINUTE, apps, status).code());
		assertEquals("com.example.mail", apps.get(0).getPackageName());
		assertEquals(ConsiaResponseCode.SUCCESS, consia.getMostLikelyApps(3, Arrays.<String>asList(), apps, status).code());
		assertEquals(ConsiaResponseCode.SUCCESS, consia.getMostLikelyContacts(3, Arrays.<String>asList(), "ALL",
				new ArrayList<ContactResultParcelable>(), status).code());
		assertEquals(ConsiaResponseCode.UNKNOWN, consia.getNextLocation(HOUR, 51.5, -0.12, new LocationDetailsParcelable(), status).code());
		assertTrue(status.isOk());
	}

	@Test
	public void batteryCallsAnswerFromTheLearntDrain() throws Exception {
		long now = System.currentTimeMillis();
		database.set("BATTERY_LEARNING_MODE_COMPLETE", "true");
		database.set("PREDICT_ML_BATTERY_WARNING_LEVEL", "15");
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		db.getKeyValueDao().setValue("ML_LAST_BATTERY_CHARGE_TIME", String.valueOf(now - 120 * MINUTE));
		db.getKeyValueDao().setValue("ML_BATTERY_PERCENT_AT_LAST_CHARGE", "100");
		injector.getInstance(MLFeatureCapture.class).captureBatteryDrainFeatureData(now, now + 10 * MINUTE);
		Random random = new Random(3);
		for (int i = 0; i < 200; i++) {
			long t = now - (200 - i) * 10 * MINUTE;
			String drain = String.valueOf(0.6 + random.nextInt(3) / 10.0);
			new BatteryDrainAttributeList(t, t + 10 * MINUTE, drain, "1", 90 - i / 4, 1, -0.5, -0.05, 10 * i)
					.writeToFile(folder.getRoot(), "BatteryDrain.qff");
		}
		assertTrue(injector.getInstance(MLModelBuilder.class).buildModels(EnumSet.of(PredictionType.BATTERYDRAIN), now));
		ConsiaService consia = bind();
		StatusParcelable status = new StatusParcelable();

		long untilHalf = (Long) consia.timeUntilBatteryAtPercent(50, status).response();
		assertTrue("ms until 50%: " + untilHalf, untilHalf > 5 * 60 * MINUTE && untilHalf < 12 * 60 * MINUTE);
		assertEquals(Boolean.TRUE, consia.batteryLifeWarning(24 * 60 * MINUTE, status).response());
		assertEquals(Boolean.FALSE, consia.batteryLifeWarning(MINUTE, status).response());
		BatteryChargeResultParcelable charge = new BatteryChargeResultParcelable();
		assertEquals(ConsiaResponseCode.SUCCESS, consia.significantCharge(now, 60 * MINUTE, now, charge, status).code());
		assertFalse(charge.willCharge());
		// charges at this hour on the last two days: the forest built from them finds the charge under way within the
		// spans BE's regular reminder asks about, so the reminder becomes due
		for (long t = now - 2 * DAY; t < now; t += 10 * MINUTE) {
			boolean charging = (now - t) % DAY < HOUR || (now - t) % DAY > DAY - HOUR;
			new BatteryChargeAttributeList(t, t + 10 * MINUTE, charging ? "yes" : "no", "1", 50, 60, "AC")
					.writeToFile(folder.getRoot(), "BatteryCharge.qff");
		}
		assertTrue(injector.getInstance(MLModelBuilder.class).buildModels(EnumSet.of(PredictionType.BATTERYCHARGE), now));
		long back = db.getPropertyDao().getLongValue("CR_REGULAR_PREDICT_DURATION_BACK");
		consia.significantCharge(now, db.getPropertyDao().getLongValue("CR_REGULAR_PREDICT_DURATION"), back, charge, status);
		assertTrue(charge.willCharge());
		assertTrue(charge.getChargeStart() > now - back);
		database.set("ML_MODEL_BUILDER_SERVICE_ENABLED", "true");
		assertEquals(Boolean.TRUE, consia.registerApps(Arrays.asList("com.example.mail"), status).response());
		assertTrue(status.isOk());
	}
	@Test
	public void inProcessClientBindsChecksTheVersionAndThrowsWhileConsiaIsOff() throws Exception {
		IBinder service = Robolectric.buildService(ConsiaAidlService.class).create().get().onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ConsiaService.class.getName()).setPackage(app.getPackageName()),
				new ComponentName(app, ConsiaAidlService.class), service);
		Future<ConsiaAPI> binding = Executors.newSingleThreadExecutor().submit(new Callable<ConsiaAPI>() {
			@Override
			public ConsiaAPI call() throws Exception {
				return ConsiaAPIUtil.getConsiaAPI(app); // as the battery engine opens it
			}
		});
		while (!binding.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		ConsiaAPI consia = binding.get();

		assertTrue(consia.ping());
		assertEquals(Long.valueOf(-1), consia.timeUntilBatteryAtPercent(50).response()); // battery not learnt yet
		db.getPropertyDao().setUserValue("APP_ON", "FALSE");
		try {
			consia.ping();
			fail();
		} catch (ConsiaNotAvailableException expected) {
		}
		ConsiaAPIUtil.close(consia);
	}
}
