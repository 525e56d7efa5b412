package com.solmero.consia.battery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.SyncAdapterType;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.os.BatteryManager;
import android.os.Looper;

import com.solmero.consia.app.common.services.WakefulWorker;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.BaseDao;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.AppRefreshSyncProviderToAppEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.benefit.BenefitConstants;
import com.solmero.consia.battery.app.benefit.impl.AppRefreshBenefit;
import com.solmero.consia.battery.app.benefit.impl.AppRefreshBenefitSql;
import com.solmero.consia.battery.app.benefit.impl.GlobalChargeTime;
import com.solmero.consia.battery.app.handlers.apprefresh.impl.AppRefreshHandlerImpl;
import com.solmero.consia.battery.app.handlers.apprefresh.impl.AppRefreshSuperRunImpl;
import com.solmero.consia.battery.app.property.impl.BESystemUpdateImpl;
import com.solmero.consia.battery.app.receivers.CheckPowerConnectedServiceReceiver;
import com.solmero.consia.battery.app.services.AppRefreshService;
import com.solmero.consia.battery.app.services.CRService;
import com.solmero.consia.battery.app.services.CheckPowerConnectedService;
import com.solmero.consia.battery.app.services.ILMService;
import com.solmero.consia.battery.app.services.InactivityShutdownService;
import com.solmero.consia.battery.app.services.WhatsNewService;
import com.solmero.consia.battery.app.services.WifiService;
import com.solmero.consia.battery.app.services.LPMService;
import com.solmero.consia.battery.app.sync.AppSyncManager;
import com.solmero.consia.battery.app.sync.SyncManagerFactory;
import com.solmero.consia.battery.app.sync.cache.ProviderToPackageCache;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.client.queryapi.impl.aidl.ConsiaAidlService;
import com.solmero.consia.data.ConsiaDatabaseRule;
import com.solmero.shadows.ShadowXml;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// BE is started as the app starts it (BatteryApp.create); a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowXml.class)
public class BatteryEngineTest {

	// Consia is up before BE, as in SnapdragonApplication.onCreate
	@Rule
	public ConsiaDatabaseRule consia = new ConsiaDatabaseRule();

	private Application app;
	private BatteryAppDatabase db;

	@Before
	public void startBatteryEngine() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the handler is a process-wide singleton: an earlier test's leaves it over that test's database
		java.lang.reflect.Field handler = AppRefreshHandlerImpl.class.getDeclaredField("instance");
		handler.setAccessible(true);
		handler.set(null, null);
		BatteryApp.create(app, "SNAPDRAGON", false);
		db = BatteryAppDatabaseFactory.getInstance().getDb();
	}

	@After
	public void closeDb() {
		while (BatteryAppDatabaseFactory.getInstance().getInstanceCount() > 0) {
			BatteryAppDatabaseFactory.getInstance().release(true);
		}
		BaseDao.setDefaultObjectCache(null);
	}

	private void battery(int level, boolean plugged) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
	}

	private String lpmStateAfterAlarm() throws Exception {
		Intent alarm = new Intent(app, LPMService.class);
		Robolectric.buildService(LPMService.class, alarm).create().get().doWakefulWork(alarm, System.currentTimeMillis());
		return db.getKeyValueDao().getStringValue("LPM_STATE");
	}

	/** Runs the alarm's service as a worker thread does, with Consia's query API bound in the same process. */
	private void runWithConsia(final WakefulWorker service) throws Exception {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ConsiaService.class.getName()).setPackage(app.getPackageName()),
				new ComponentName(app, ConsiaAidlService.class), Robolectric.buildService(ConsiaAidlService.class).create().get().onBind(null));
		Future<?> run = Executors.newSingleThreadExecutor().submit(new Runnable() {
			@Override
			public void run() {
				service.doWakefulWork(new Intent(app, service.getClass()), System.currentTimeMillis());
			}
		});
		while (!run.isDone()) { // Consia's binding is delivered on the main thread
			shadowOf(Looper.getMainLooper()).idle();
		}
		run.get();
	}

	@Test
	public void lowPowerModeAlarmEntersAtTheThresholdAndLogsIt() throws Exception {
		db.getPropertyDao().setUserValue("GLOBAL_ENABLED", "true");
		db.getPropertyDao().setUserValue("LPM_ENABLED", "true");
		db.getPropertyDao().setUserValue("LPM_PERCENTAGE_THRESHOLD", "20");
		battery(20, false);

		assertEquals("LPM_STATE_ACTIVE", lpmStateAfterAlarm());
		assertEquals("ENTER", db.getBELogDao().queryForEq("action", "LPM").get(0).getDetail());
	}

	@Test
	public void lowPowerModeStaysOffAboveTheThresholdAndOnCharge() throws Exception {
		db.getPropertyDao().setUserValue("GLOBAL_ENABLED", "true");
		db.getPropertyDao().setUserValue("LPM_ENABLED", "true");
		db.getPropertyDao().setUserValue("LPM_PERCENTAGE_THRESHOLD", "20");
		battery(21, false);
		assertEquals("LPM_STATE_INACTIVE", lpmStateAfterAlarm());
		battery(5, true);
		assertEquals("LPM_STATE_INACTIVE", lpmStateAfterAlarm());
		battery(19, false);
		assertEquals("LPM_STATE_ACTIVE", lpmStateAfterAlarm());
	}

	@Test
	public void settingsFileReschedulesOnlyWhenAScheduleIntervalChanges() throws Exception {
		BESystemUpdateImpl update = new BESystemUpdateImpl();
		db.getPropertyDao().setServerValue("WIFI_SERVICE_INTERVAL", "60000");

		update.parseSettingsFileAndSave(app, db.getPropertyDao(), db.getAppRefreshInfoDao(), db.getAppRefreshSyncProviderToAppDao());
		assertEquals("120000", db.getPropertyDao().getStringValue("WIFI_SERVICE_INTERVAL"));
		assertTrue(shadowOf(app).getBroadcastIntents().get(0).getAction().endsWith("INTERNAL_REBOOT"));

		shadowOf(app).clearBroadcastIntents();
		update.parseSettingsFileAndSave(app, db.getPropertyDao(), db.getAppRefreshInfoDao(), db.getAppRefreshSyncProviderToAppDao());
		assertEquals(0, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void blockingAnAppTurnsOffTheAccountSyncOfTheProvidersMappedToIt() throws Exception {
		Account account = new Account("user@example.com", "com.example");
		shadowOf(AccountManager.get(app)).addAccount(account);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[]{new SyncAdapterType("com.example.mail.provider", "com.example", true, true)});
		ContentResolver.setMasterSyncAutomatically(true);
		ContentResolver.setIsSyncable(account, "com.example.mail.provider", 1);
		ContentResolver.setSyncAutomatically(account, "com.example.mail.provider", true);
		db.getAppRefreshSyncProviderToAppDao().create(new AppRefreshSyncProviderToAppEntity("com.example.mail.provider", "com.example.mail"));

		AppSyncManager appSyncManager = SyncManagerFactory.createAppSyncManager(app, db, false, false);
		AppRefreshStateEntity mail = new AppRefreshStateEntity();
		mail.setPkg("com.example.mail");
		appSyncManager.enableSync(mail, false);

		assertFalse(ContentResolver.getSyncAutomatically(account, "com.example.mail.provider"));
	}

	@Test
	public void unpluggingTheChargerRecordsWhenItHappened() throws Exception {
		// as Receivers.enableReceivers does after the EULA
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, CheckPowerConnectedServiceReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();

		// Consia's capture receivers hear the same broadcast: take BE's service among the started ones
		Intent started = shadowOf(app).getNextStartedService();
		while (!CheckPowerConnectedService.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(app).getNextStartedService();
		}
		Robolectric.buildService(CheckPowerConnectedService.class, started).create().get().doWakefulWork(started, 1234L);
		assertEquals("1234", db.getKeyValueDao().getStringValue("CHARGE_DISCONNECT_TIME"));
	}

	@Test
	public void learningModeAlarmExitsWhenItsTimeHasComeAndNotifies() throws Exception {
		db.getPropertyDao().setUserValue("ILM_ENABLED", "true");
		db.getPropertyDao().setUserValue("ILM_EXIT_TIME_CALC", "1000");
		Intent alarm = new Intent(app, ILMService.class);
		Robolectric.buildService(ILMService.class, alarm).create().get().doWakefulWork(alarm, 2000L);

		assertFalse(db.getPropertyDao().getBooleanValue("ILM_ENABLED"));
		assertEquals("2000", db.getPropertyDao().getStringValue("ILM_EXIT_TIME_ACTUAL"));
		assertEquals(4443, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("INTENT_NOTIFICATION_EXTRA_ID", 0));
	}

	@Test
	public void inactivityAlarmSuspendsMasterSyncUntilTheScreenComesOn() throws Exception {
		db.getPropertyDao().setUserValue("INACTIVITY_SHUTDOWN", "SUSPEND_AS");
		db.getPropertyDao().setUserValue("LOG_BE_ACTIONS", "false");
		battery(50, false);
		ContentResolver.setMasterSyncAutomatically(true);

		Intent alarm = new Intent(app, InactivityShutdownService.class).putExtra(InactivityShutdownService.EXTRA_FROM_IS_ALARM, true);
		Robolectric.buildService(InactivityShutdownService.class, alarm).create().get().doWakefulWork(alarm, System.currentTimeMillis());
		assertFalse(ContentResolver.getMasterSyncAutomatically());

		Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);
		Robolectric.buildService(InactivityShutdownService.class, screenOn).create().get().doWakefulWork(screenOn, System.currentTimeMillis());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
	}

	@Test
	public void whatsNewRecordsTheNewVersionAndNotifiesOnlyWhenItHasNewsForIt() throws Exception {
		Intent start = new Intent(app, WhatsNewService.class);
		Robolectric.buildService(WhatsNewService.class, start).create().get().doWakefulWork(start, 0L);

		// the manifest's versionCode 52 has its whats_new_52 text
		assertEquals("52", db.getKeyValueDao().getStringValue("WHATS_NEW_APP_VERSION"));
		assertEquals("true", db.getKeyValueDao().getStringValue("WHATS_NEW_SHOW_ON_START"));
		assertEquals(4452, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("INTENT_NOTIFICATION_EXTRA_ID", 0));

		// checked again at the same version: no news
		shadowOf(app).clearBroadcastIntents();
		Robolectric.buildService(WhatsNewService.class, start).create().get().doWakefulWork(start, 0L);
		assertEquals(0, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void appRefreshAlarmBlocksTheSyncOfAnAppConsiaDoesNotPredictToBeUsed() throws Exception {
		Account account = new Account("user@example.com", "com.example");
		shadowOf(AccountManager.get(app)).addAccount(account);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[]{new SyncAdapterType("com.example.mail.provider", "com.example", true, true)});
		ContentResolver.setMasterSyncAutomatically(true);
		ContentResolver.setIsSyncable(account, "com.example.mail.provider", 1);
		ContentResolver.setSyncAutomatically(account, "com.example.mail.provider", true);
		db.getAppRefreshSyncProviderToAppDao().create(new AppRefreshSyncProviderToAppEntity("com.example.mail.provider", "com.example.mail"));
		// allowed to sync since a prediction long past
		AppRefreshStateEntity mail = new AppRefreshStateEntity();
		mail.setPkg("com.example.mail");
		mail.setMode("MANAGE");
		mail.setLastRanAction("ALLOW_REFRESH");
		mail.setPredictSinceDate(1L);
		mail.setReprieveSinceDate(-1L);
		db.getAppRefreshStateDao().create(mail);
		db.getKeyValueDao().setValue("LAST_RELOAD_APPREFRESHSTATE_TIME", String.valueOf(System.currentTimeMillis()));
		consia.set("APP_ON", "TRUE");
		db.getPropertyDao().setUserValue("GOOGLE_LOCATION_SERVICES_CAPABLE", "FALSE");
		// as be_settings.xml ships them: refresh management on, app states reloaded every 2 h
		db.getPropertyDao().setUserValue("REFRESH_MGMT_ENABLED", "true");
		db.getPropertyDao().setUserValue("RELOAD_APPREFRESHSTATE_INTERVAL", "7200000");
		battery(50, false);
		runWithConsia(Robolectric.buildService(AppRefreshService.class).create().get());

		assertFalse(ContentResolver.getSyncAutomatically(account, "com.example.mail.provider"));
	}

	@Test
	public void wifiAlarmTurnsOffWifiNotConnectedOutsideAnyVisit() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");
		consia.set("APP_ON", "TRUE");
		db.getPropertyDao().setUserValue("WIFI_MGMT_ENABLED", "true");
		db.getPropertyDao().setUserValue("ILM_ENABLED", "false");
		battery(50, false);

		// Consia has learnt no place: no visit, and wifi never connected (rule A12)
		runWithConsia(Robolectric.buildService(WifiService.class).create().get());
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void regularChargeReminderAlarmShowsTheReminderDueBelowTheChargeLevel() throws Exception {
		db.getPropertyDao().setUserValue("CR_REGULAR_ENABLED", "true");
		db.getPropertyDao().setUserValue("CR_REGULAR_SHOW_COUNT", "1"); // its intro seen
		db.getKeyValueDao().setValue("CR_REGULAR_CHARGE_DUE", "true"); // as the reminder was scheduled
		battery(30, false);
		shadowOf(app).clearBroadcastIntents();

		Intent alarm = new Intent(app, CRService.class).putExtra("CR_SHOW_REGULAR", true);
		Robolectric.buildService(CRService.class, alarm).create().get().doWakefulWork(alarm, System.currentTimeMillis());
		assertEquals(4450, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("INTENT_NOTIFICATION_EXTRA_ID", 0));
	}

	@Test
	public void aManagedAppWithNoSyncDataIsCountedAsAllowedAllDay() throws Exception {
		db.getPropertyDao().setUserValue("BENEFIT_MIN_TIME_CHARGING_IN_MINS", "0");
		AppRefreshStateEntity mail = new AppRefreshStateEntity();
		mail.setPkg("com.example.mail");
		mail.setMode("MANAGE");
		mail.setLearning(false);
		mail.setLearningExitDate(1L);
		db.getAppRefreshStateDao().create(mail);

		new AppRefreshBenefit(db, false).getBenefit();

		AppRefreshStateEntity after = db.getAppRefreshStateDao().get().iterator().next();
		assertEquals(1440, after.getNumberMinsAllowedSync());
		assertEquals(0, after.getBenefit());
	}

	@Test
	public void theChargeStillGoingOnCountsAsChargeTimeAfterATimeWithBothPlugAndUnplug() throws Exception {
		long now = System.currentTimeMillis();
		long hour = BenefitConstants.NUM_MS_IN_HOUR;
		chargeLog(now - 10 * hour, "ON");
		chargeLog(now - 9 * hour, "OFF");
		chargeLog(now - 8 * hour, "ON");
		chargeLog(now - 8 * hour, "OFF");
		chargeLog(now - 2 * hour, "ON");

		GlobalChargeTime gc = new GlobalChargeTime(now, now - 24 * hour, new AppRefreshBenefitSql(db, db.getReadableDatabase(), now));

		assertEquals(24 * 60 - 3 * 60, gc.getTotalTimeOffCharge());
	}

	private void chargeLog(long time, String detail) throws Exception {
		db.getBELogDao().create(new BELogEntity(time, "BE", "APP_REFRESH", detail, "B2", false, 0, false, "", "GLOBAL", 0));
	}

	@Test
	public void anInstalledAppThatNoLongerSyncsKeepsTheModeTheUserChose() throws Exception {
		Account account = new Account("user@example.com", "com.example");
		shadowOf(AccountManager.get(app)).addAccount(account);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[]{new SyncAdapterType("com.example.mail.provider", "com.example", true, true)});
		ContentResolver.setIsSyncable(account, "com.example.mail.provider", 1);
		install("com.example.mail", "com.example.mail.provider");
		install("com.example.notes", null);
		ProviderToPackageCache.getInstance().invalidateCache();
		for (String pkg : new String[]{"com.example.mail", "com.example.notes"}) {
			AppRefreshStateEntity state = new AppRefreshStateEntity();
			state.setPkg(pkg);
			state.setMode("ALLOW");
			db.getAppRefreshStateDao().create(state);
		}

		new AppRefreshSuperRunImpl(app, db, SyncManagerFactory.createAppSyncManager(app, db, false, false), false).execute();

		List<AppRefreshStateEntity> notes = db.getAppRefreshStateDao().queryForEq("pkg", "com.example.notes");
		assertEquals(1, notes.size());
		assertEquals("ALLOW", notes.get(0).getMode());
	}

	private void install(String pkg, String authority) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		if (authority != null) {
			ProviderInfo provider = new ProviderInfo();
			provider.authority = authority;
			provider.packageName = pkg;
			info.providers = new ProviderInfo[]{provider};
		}
		shadowOf(app.getPackageManager()).installPackage(info);
	}
}

