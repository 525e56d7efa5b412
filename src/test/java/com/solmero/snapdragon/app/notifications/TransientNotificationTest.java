package com.solmero.snapdragon.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.AppVersionUpdateActivity;
import com.solmero.snapdragon.app.activities.PromoteGlanceActivity;
import com.solmero.snapdragon.app.activities.WhatsNewActivity;
import com.solmero.snapdragon.app.ui.StartActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

// the notifications read the databases only: a plain Application keeps Consia and BE from starting their own work
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransientNotificationTest {

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void databases() {
		app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private Notification display(int id, Bundle bundle) {
		TransientNotification.displayNotification(app, id, bundle);
		return notifications.getNotification(id);
	}

	private static Intent target(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private static String title(Notification notification) {
		return String.valueOf(shadowOf(notification).getContentTitle());
	}

	@Test
	public void eachIdPostsItsTitleAndOpensItsScreen() {
		Notification saving = display(4443, new Bundle());
		assertEquals(app.getString(R.string.notification_power_saving_on_for_apps), title(saving));
		assertEquals(StartActivity.class.getName(), target(saving).getComponent().getClassName());
		assertEquals("sbg://com.solmero.snapdragon.app.activities.main.MainActivity", target(saving).getDataString());
		assertEquals("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE",
				shadowOf(app).getBroadcastIntents().get(0).getAction());

		Notification location = display(4445, new Bundle());
		assertEquals(app.getString(R.string.notification_location_service_needed), title(location));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, target(location).getAction());

		PackageInfo mail = new PackageInfo();
		mail.packageName = "com.example.mail";
		mail.applicationInfo = new android.content.pm.ApplicationInfo();
		mail.applicationInfo.packageName = mail.packageName;
		mail.applicationInfo.nonLocalizedLabel = "Mail";
		shadowOf(app.getPackageManager()).installPackage(mail);
		Bundle newApp = new Bundle();
		newApp.putString("INTENT_NOTIFICATION_EXTRA_APP_PACKAGE", "com.example.mail");
		assertTrue(title(display(5001, newApp)).contains("Mail"));

		assertEquals("sbg://com.solmero.snapdragon.app.activities.settings.LPMSettingsActivity",
				target(display(4447, new Bundle())).getDataString());
		Intent lpmOff = target(display(4448, new Bundle()));
		assertNull(lpmOff.getComponent());
		assertNull(lpmOff.getAction());

		assertEquals(WhatsNewActivity.class.getName(), target(display(4452, new Bundle())).getComponent().getClassName());

		// recalibration has no text of its own: the app's name, opening the app
		Notification recalibrated = display(4000, new Bundle());
		assertEquals(app.getString(R.string.app_name), title(recalibrated));
		assertEquals("sbg://com.solmero.snapdragon.app.activities.main.MainActivity", target(recalibrated).getDataString());
	}

	@Test
	public void onlyTheLaterChargeRemindersHaveASnoozeButton() {
		Notification initial = display(4449, new Bundle());
		assertEquals("com.solmero.consia.battery.intent.action.CR_INITIAL", target(initial).getAction());
		assertNull(initial.actions);

		for (int id : new int[] { 4450, 4451 }) {
			Notification reminder = display(id, new Bundle());
			assertEquals(id == 4450 ? "com.solmero.consia.battery.intent.action.CR_REGULAR"
					: "com.solmero.consia.battery.intent.action.CR_EXTRA", target(reminder).getAction());
			Intent snooze = shadowOf(reminder.actions[0].actionIntent).getSavedIntent();
			assertEquals("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE", snooze.getAction());
			assertEquals("SNOOZE", snooze.getStringExtra("INTENT_NOTIFICATION_EXTRA_DISPALY_MODE"));
			assertEquals(id, snooze.getIntExtra("INTENT_NOTIFICATION_EXTRA_ID", 0));
		}
	}

	@Test
	public void appUpdateOpensTheStoreOrTheUpdateScreen() {
		Bundle store = new Bundle();
		store.putString("storeName", "Play");
		store.putString("downloadUrl", "market://details?id=com.solmero.snapdragon.app");
		TransientNotification.displayNotification(app, 4446, store); // posted under id 0, as the code has it
		Notification update = notifications.getNotification(0);
		assertTrue(String.valueOf(update.tickerText).contains("Play"));
		assertEquals("market://details?id=com.solmero.snapdragon.app", target(update).getDataString());

		TransientNotification.displayNotification(app, 4446, new Bundle());
		assertEquals(AppVersionUpdateActivity.class.getName(),
				target(notifications.getNotification(0)).getComponent().getClassName());
	}

	@Test
	public void glanceIsPromotedOnlyOnce() {
		assertEquals(PromoteGlanceActivity.class.getName(), target(display(4453, new Bundle())).getComponent().getClassName());
		TransientNotification.cancelNotification(app, 4453);
		assertNull(display(4453, new Bundle()));
	}
}
