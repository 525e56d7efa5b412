package com.solmero.consia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.solmero.consia.ConsiaApplication;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.client.property.impl.ConsiaSystemUpdateImpl;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.client.queryapi.impl.RemoteServiceImpl;
import com.solmero.consia.client.observer.SmsObserver;
import com.solmero.consia.client.receivers.CallEventServiceReceiver;
import com.solmero.consia.client.receivers.CaptureEventServiceReceiver;
import com.solmero.consia.client.receivers.CaptureFeatureServiceReceiver;
import com.solmero.consia.client.receivers.ChargingReceiver;
import com.solmero.consia.client.receivers.ControlConsiaReceiver;
import com.solmero.consia.client.receivers.EventCaptureReceiver;
import com.solmero.consia.client.receivers.InternalRebootReceiver;
import com.solmero.consia.client.receivers.MLModelBuilderServiceReceiver;
import com.solmero.consia.client.receivers.LocationServiceReceiver;
import com.solmero.consia.client.receivers.LocationUpdateServiceReceiver;
import com.solmero.consia.client.receivers.PlaceGenerationServiceReceiver;
import com.solmero.consia.client.receivers.ProcessEventServiceReceiver;
import com.solmero.consia.client.receivers.WiFiEventServiceReceiver;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseRule;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;
import com.solmero.consia.location.GridSquare;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.ml.data.attribute.AttributeConstants;
import com.solmero.shadows.ShadowXml;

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
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import roboguice.RoboGuice;

// Consia started as the app starts it (ConsiaApplication.create), in a plain Application that starts nothing else
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowXml.class)
public class ConsiaCoreTest {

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
		database.set("ML_DATA_DIR_PATH", folder.getRoot().getPath());
		ConsiaApplication.create(app, false);
		BatteryAppDatabaseFactory.initDb(app, null);
		injector = RoboGuice.getBaseApplicationInjector(app);
		db = database.db();
		shadowOf(app).clearStartedServices();
	}

	@After
	public void releaseStartSignals() {
		// Consia's start holds these until its upgrade and model builder services run; later tests load models
		AttributeConstants.featureUpgradeSignals.getFeatureFilesAvailableSignal().countDown();
		AttributeConstants.featureUpgradeSignals.getModelFilesAvailableSignal().countDown();
	}

	private void settings() {
		new ConsiaSystemUpdateImpl().parseSettingsFileAndSave(app, db.getPropertyDao(), db.getEventBlacklistDao());
	}

	private void run(Class<? extends RoboWakefulIntentService> service) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(service, intent).create().get().doWakefulWork(intent, System.currentTimeMillis());
	}

	private void handle(Class<? extends IntentService> service) throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		Method onHandleIntent = service.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(Robolectric.buildService(service, intent).create().get(), intent);
	}

	private void foreground(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private boolean rebootBroadcast() {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.solmero.consia.intent.action.INTERNAL_REBOOT".equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void injectorFromRoboguiceModulesBindsWhatTheCodeInjects() {
		assertTrue(injector.getInstance(ConsiaService.class) instanceof RemoteServiceImpl);
		assertEquals(app.getPackageName(), injector.getInstance(Key.get(String.class, Names.named("context_identifier"))));
		assertFalse(injector.getInstance(Key.get(Boolean.class, Names.named("ILM_ENABLED"))));
	}

	@Test
	public void settingsFileFillsPropertiesAndBlacklistAndReschedulesOnChange() throws Exception {
		settings();
		assertEquals(10000L, (long) db.getPropertyDao().getLongValue("CAPTURE_INTERVAL"));
		assertTrue(db.getEventBlacklistDao().getWhereEq("filter", "com.android.systemui").size() == 1);
		assertTrue(rebootBroadcast());

		shadowOf(app).clearBroadcastIntents();
		settings();
		assertFalse(rebootBroadcast());
	}

	@Test
	public void badBlacklistCategoryAbortsTheWholeSettingsFile() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), ".consia");
		dir.mkdirs();
		try (FileWriter out = new FileWriter(new File(dir, "consia_settings.xml"))) {
			out.write("<settings><properties><property><name>CAPTURE_INTERVAL</name><data>5000</data></property></properties>"
					+ "<blacklist><event><name>x</name><category>WEB</category><detail>x</detail></event></blacklist></settings>");
		}
		settings();
		assertEquals(-1L, (long) db.getPropertyDao().getLongValue("CAPTURE_INTERVAL"));
		assertTrue(db.getEventBlacklistDao().getWhereEq("filter", "x").isEmpty());
		assertFalse(rebootBroadcast());
	}

	@Test
	public void internalRebootSchedulesEnabledServicesOnly() throws Exception {
		settings();
		db.getPropertyDao().setUserValue("APP_ON", "true");
		db.getKeyValueDao().setValue("VALID_CHIPSET", "true");
		new InternalRebootReceiver().onReceive(app, new Intent("com.solmero.consia.intent.action.INTERNAL_REBOOT"));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		String scheduled = "";
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			scheduled += shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName() + " ";
		}
		assertTrue(scheduled, scheduled.contains("CaptureEventServiceReceiver"));
		assertTrue(scheduled, scheduled.contains("ProcessEventServiceReceiver"));
		assertTrue(scheduled, scheduled.contains("SystemUpdateServiceReceiver"));
		assertFalse(scheduled, scheduled.contains("PredictTestServiceReceiver"));
		assertFalse(scheduled, scheduled.contains("WiFiEventServiceReceiver"));
	}

	@Test
	public void powerConnectedIsCapturedAsBatteryRawEvent() throws Exception {
		db.getPropertyDao().setUserValue("APP_ON", "true");
		new EventCaptureReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
		run(com.solmero.consia.client.services.CaptureBatteryStateService.class);

		List<RawEventEntity> events = db.getRawEventDao().get("BATTERY");
		assertEquals(1, events.size());
		assertEquals("CONNECTED", events.get(0).getDetail());
	}

	@Test
	public void screenEventIsCapturedThenConsumedByCompression() throws Exception {
		settings();
		db.getPropertyDao().setUserValue("APP_ON", "true");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		run(com.solmero.consia.client.services.CaptureScreenStateService.class);
		assertEquals(1, db.getRawEventDao().get("SCREEN").size());

		new ProcessEventServiceReceiver().onReceive(app, new Intent());
		run(com.solmero.consia.client.services.ProcessEventService.class);
		assertEquals(0, db.getRawEventDao().get("SCREEN").size());
		assertTrue(db.getKeyValueDao().getLongValue("COMPRESS_EVENTS_LAST_RUN_TIME") > 0);
	}

	@Test
	public void masterSwitchOffTurnsCaptureOff() throws Exception {
		db.getPropertyDao().setUserValue("APP_ON", "true");
		Intent off = new Intent("com.solmero.consia.intent.action.CONTROL_CONSIA").putExtra("EXTRA_ACTION", false);
		new ControlConsiaReceiver().onReceive(app, off);
		run(com.solmero.consia.client.services.ControlConsiaService.class);

		assertFalse(db.getPropertyDao().getBooleanValue("APP_ON"));
	}

	@Test
	public void foregroundAppIsCapturedByAlarmAndWrittenWhenTheAppChanges() throws Exception {
		db.getPropertyDao().setUserValue("APP_ON", "true");
		// its app features wait for the feature files, as Consia's upgrade service signals at start
		AttributeConstants.featureUpgradeSignals.getFeatureFilesAvailableSignal().countDown();
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
		foreground("com.example.first");
		new CaptureEventServiceReceiver().onReceive(app, new Intent());
		handle(com.solmero.consia.client.services.CaptureEventService.class);
		assertTrue(db.getRawEventDao().get("APP").isEmpty());

		foreground("com.example.second");
		new CaptureEventServiceReceiver().onReceive(app, new Intent());
		handle(com.solmero.consia.client.services.CaptureEventService.class);
		List<RawEventEntity> events = db.getRawEventDao().get("APP");
		assertEquals(1, events.size());
		assertEquals("com.example.first", events.get(0).getDetail());
	}

	@Test
	public void wifiEventsTurnedOnAreScheduledAndTheirAlarmCapturesRadioOnAsAnOpenEvent() throws Exception {
		db.getPropertyDao().setUserValue("APP_ON", "true");
		db.getKeyValueDao().setValue("VALID_CHIPSET", "true");
		database.set("WIFI_EVENT_SERVICE_ENABLED", "true");
		new InternalRebootReceiver().onReceive(app, new Intent("com.solmero.consia.intent.action.INTERNAL_REBOOT"));
		shadowOf(app).clearStartedServices();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent fired = shadowOf(alarm.operation).getSavedIntent();
			if (WiFiEventServiceReceiver.class.getName().equals(fired.getComponent().getClassName())) {
				assertEquals(60000L, alarm.interval);
				new WiFiEventServiceReceiver().onReceive(app, fired);
			}
		}
		run(com.solmero.consia.client.services.WiFiEventService.class);

		List<EventEntity> events = db.getEventDao().getAllEvents();
		assertEquals("RADIO_ON", events.get(0).getEventType().getDetail());
		assertEquals(0L, events.get(0).getDuration());
		assertFalse(db.getKeyValueDao().getBooleanValue("WIFI_RADIO_ON_EVENT_CLOSED"));
	}

	@Test
	public void featureSampleIsWrittenToQffFiles() throws Exception {
		db.getPropertyDao().setUserValue("APP_ON", "true");
		AttributeConstants.featureUpgradeSignals.getFeatureFilesAvailableSignal().countDown();
		new CaptureFeatureServiceReceiver().onReceive(app, new Intent());
		run(com.solmero.consia.client.services.CaptureFeatureService.class);

		String files = "";
		for (File file : folder.getRoot().listFiles()) {
			files += file.getName() + " ";
		}
		assertTrue(files, files.contains(".qff"));
	}

	@Test
	public void powerConnectedStartsModelBuilderWhichRecordsItsFirstRun() throws Exception {
		settings();
		AttributeConstants.featureUpgradeSignals.getFeatureFilesAvailableSignal().countDown();
		new ChargingReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(app).getNextStartedService();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		new MLModelBuilderServiceReceiver().onReceive(app, broadcasts.get(broadcasts.size() - 1));
		run(com.solmero.consia.client.services.MLModelBuilderService.class);

		assertTrue(db.getPropertyDao().getLongValue("ML_MODEL_BUILDER_FIRST_RUN_TIME") > 0);
		assertEquals(0, AttributeConstants.featureUpgradeSignals.getModelFilesAvailableSignal().getCount());
	}

	@Test
	public void powerConnectedRunsDatabaseHousekeeping() throws Exception {
		db.getPropertyDao().setUserValue("APP_ON", "true");
		new ChargingReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
		run(com.solmero.consia.client.services.ConsiaDbHouseKeepService.class);

		assertTrue(db.getKeyValueDao().getLongValue("LAST_PURGE_TIMESTAMP") > 0);
	}

	@Test
	public void placeGenerationTurnsAGridWithEnoughFixesIntoAPlace() throws Exception {
		settings();
		db.getGridDao().insert(new GridEntity(GridSquare.createFrom(new LatLng(51.5, -0.12)).getId(), 40));
		new PlaceGenerationServiceReceiver().onReceive(app, new Intent());
		run(com.solmero.consia.client.services.PlaceGenerationService.class);

		assertEquals(1, db.getPlaceDao().get().size());
		assertTrue(db.getKeyValueDao().getLongValue("GENERATE_PLACES_LAST_RUN_TIME") > 0);
	}

	@Test
	public void smsChangeSchedulesCallEventCaptureWhichAsksForTheContactsModel() throws Exception {
		settings();
		new SmsObserver(new Handler(Looper.getMainLooper()), app).onChange(false);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		new CallEventServiceReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		run(com.solmero.consia.client.services.CallEventService.class);

		assertTrue(db.getKeyValueDao().getLongValue("LAST_SMS_CAPTURE_TIMESTAMP") > 0);
		Intent builder = shadowOf(app).getNextStartedService();
		assertEquals("CONTACTS", builder.getStringExtra("ML_FEATURE_UPGRADE"));
	}

	@Test
	public void locationFixRequestedByLocationServiceIsRecorded() throws Exception {
		settings();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
		new LocationServiceReceiver().onReceive(app, new Intent());
		run(com.solmero.consia.client.services.LocationService.class);
		assertEquals(1, timeoutAlarms());

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.12);
		fix.setAccuracy(20);
		new LocationUpdateServiceReceiver().onReceive(app, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
		run(com.solmero.consia.client.services.LocationUpdateService.class);

		assertTrue(db.getKeyValueDao().getLongValue("LAST_FIX_TIME") > 0);
		assertTrue(db.getKeyValueDao().getStringValue("CURRENT_LOCATION").contains("51.5"));
		// the fix cancels the request's timeout
		assertEquals(0, timeoutAlarms());
	}

	private int timeoutAlarms() {
		int count = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getBooleanExtra(LocationUpdateServiceReceiver.CANCEL_LOCATION_REQUEST, false)) {
				count++;
			}
		}
		return count;
	}
}
