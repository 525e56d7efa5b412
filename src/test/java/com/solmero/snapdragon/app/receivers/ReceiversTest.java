package com.solmero.snapdragon.app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.receivers.WifiServiceReceiver;
import com.solmero.consia.battery.app.services.BatteryDbHouseKeepService;
import com.solmero.consia.battery.app.services.LPMService;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.snapdragon.app.activities.ConflictingAppActivity;
import com.solmero.snapdragon.app.services.AirplaneModeChangeService;
import com.solmero.snapdragon.app.services.ConflictingAppService;
import com.solmero.snapdragon.app.services.DataUploadService;
import com.solmero.snapdragon.app.services.NotificationUpdateService;
import com.solmero.snapdragon.app.services.ScheduleAlarmsService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// each receiver gets its broadcast as Android delivers it, through the manifest's receivers; they and their services
// need the databases only: a plain Application keeps Consia and BE from starting their own work
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceiversTest {

	private Application app;
	private BatteryAppDatabase db;
	private NotificationManager notifications;

	@Before
	public void initDbs() {
		app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		db = BatteryAppDatabaseFactory.getInstance().getDb();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@Test
	public void chargerPluggedInStartsTheChargeTimeServicesAndClearsTheChargeReminders() throws Exception {
		notifications.notify(4450, new Notification());
		notifications.notify(4451, new Notification());

		List<String> started = deliver(new Intent(Intent.ACTION_POWER_CONNECTED));
		for (Intent service : shadowOf(app).getAllStartedServices()) {
			if (NotificationUpdateService.class.getName().equals(service.getComponent().getClassName())) {
				run(NotificationUpdateService.class, service);
			}
		}

		assertTrue(started.containsAll(Arrays.asList(DataUploadService.class.getName(), ScheduleAlarmsService.class.getName(),
				BatteryDbHouseKeepService.class.getName(), LPMService.class.getName())));
		assertNull(shadowOf(notifications).getNotification(4450));
		assertNull(shadowOf(notifications).getNotification(4451));
	}

	@Test
	public void airplaneModeOnCancelsTheBeServicesAndOffSchedulesThemAgain() throws Exception {
		db.getKeyValueDao().setValue("VALID_CHIPSET", "true");
		db.getPropertyDao().setUserValue("GLOBAL_ENABLED", "TRUE");

		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		runStartedAirplaneModeChangeService(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		assertFalse(db.getKeyValueDao().getBooleanValue("BE_SERVICES_ON"));

		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		runStartedAirplaneModeChangeService(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
		assertTrue(db.getKeyValueDao().getBooleanValue("BE_SERVICES_ON"));
	}

	@Test
	public void eachWifiDisconnectAsksTheWifiServiceForFrequentChecks() throws Exception {
		db.getPropertyDao().setUserValue("GLOBAL_ENABLED", "TRUE");
		db.getPropertyDao().setUserValue("WIFI_MGMT_ENABLED", "TRUE");
		db.getKeyValueDao().setValue("WIFI_SERVICE_ALARM_MODE", "INFREQUENT");
		NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);

		assertEquals("WIFI_DISCONNECT", wifiServiceRequest(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)));
		assertEquals("WIFI_DISCONNECT", wifiServiceRequest(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, disconnected)));
		assertEquals("WIFI_DISCONNECT", wifiServiceRequest(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED)));
	}

	@Test
	public void wifiDisconnectAsksNothingInLearningModeOrWhenTheChecksAreAlreadyFrequent() throws Exception {
		db.getPropertyDao().setUserValue("GLOBAL_ENABLED", "TRUE");
		db.getPropertyDao().setUserValue("WIFI_MGMT_ENABLED", "TRUE");
		db.getKeyValueDao().setValue("WIFI_SERVICE_ALARM_MODE", "INFREQUENT");
		Intent disconnect = new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);

		db.getPropertyDao().setUserValue("ILM_ENABLED", "TRUE");
		assertNull(wifiServiceRequest(disconnect));

		db.getPropertyDao().setUserValue("ILM_ENABLED", "FALSE");
		db.getKeyValueDao().setValue("WIFI_SERVICE_ALARM_MODE", "FREQUENT");
		assertNull(wifiServiceRequest(disconnect));
	}

	@Test
	public void conflictingAppsAlarmOpensTheWarningOnlyWhenAConflictingAppIsInstalled() throws Exception {
		Intent alarm = new Intent(app, ConflictingAppReceiver.class);

		run(ConflictingAppService.class, startedBy(alarm));
		assertNull(shadowOf(app).getNextStartedActivity());

		PackageInfo juiceDefender = new PackageInfo();
		juiceDefender.packageName = "com.latedroid.juicedefender";
		juiceDefender.applicationInfo = new ApplicationInfo();
		juiceDefender.applicationInfo.packageName = juiceDefender.packageName;
		shadowOf(app.getPackageManager()).installPackage(juiceDefender);
		run(ConflictingAppService.class, startedBy(alarm));
		assertEquals(ConflictingAppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Sends the broadcast and answers the services it started. */
	private List<String> deliver(Intent broadcast) {
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> started = new ArrayList<String>();
		for (Intent service : shadowOf(app).getAllStartedServices()) {
			started.add(service.getComponent().getClassName());
		}
		return started;
	}

	private Intent startedBy(Intent broadcast) {
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	private void runStartedAirplaneModeChangeService(Intent broadcast) {
		run(AirplaneModeChangeService.class, startedBy(broadcast));
	}

	private <T extends WakeLockIntentService> void run(Class<T> service, Intent started) {
		assertEquals(service.getName(), started.getComponent().getClassName());
		Robolectric.buildService(service, started).create().get().doWakefulWork(started, System.currentTimeMillis());
	}

	/** The frequent-checks request the broadcast makes of BE's WifiServiceReceiver, null if none. */
	private String wifiServiceRequest(Intent broadcast) {
		shadowOf(app).clearBroadcastIntents();
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getComponent() != null && WifiServiceReceiver.class.getName().equals(sent.getComponent().getClassName())) {
				return sent.getStringExtra("scheduleWifiService");
			}
		}
		return null;
	}
}
