package com.solmero.snapdragon.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.settings.SettingsHelper;
import com.solmero.snapdragon.app.notifications.OnGoingNotification;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

// the chain needs the databases only: a plain Application keeps Consia and BE from starting their own work
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OngoingNotificationUpdateServiceTest {

	private Application app;
	private BatteryAppDatabase db;

	@Before
	public void eulaAcceptedAndBatteryAtHalf() throws Exception {
		app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		db = BatteryAppDatabaseFactory.getInstance().getDb();
		db.getPropertyDao().setUserValue("SDA_FIRST_INSTALL_EULA_ACCEPTED", "TRUE");
		db.getPropertyDao().setUserValue("GLOBAL_ENABLED", "TRUE");
		db.getPropertyDao().setUserValue("ONGOING_NOTIFICATION", "TRUE");
		db.getPropertyDao().setUserValue("SDA_ONGOING_NOTIFICATION_ANIM_ENABLED", "TRUE");
		// the stored time left is fresh, so Consia is not asked again
		db.getPropertyDao().setUserValue("BLR_UPDATE_INTERVAL", "3600000");
		db.getKeyValueDao().setValue("BLR_LAST_UPDATE_TIME", String.valueOf(System.currentTimeMillis()));
		db.getKeyValueDao().setValue("BLR_TIME", String.valueOf((5 * 60 + 30) * 60000L));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@Test
	public void screenOnUpdatePostsTheAnimatedNotificationWithStateLevelAndTimeLeftUntilTheUserTurnsItOff() throws Exception {
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		OngoingNotificationUpdateService.animateFromScreenOn(app);
		runStartedService();

		Notification posted = notifications.getNotification(10000);
		assertEquals("Managing apps and Wi-Fi. Battery 50%. About 5h 30m left.", text(posted));
		// the animation ends on its first frame
		assertEquals(R.drawable.sg_batt_notif_anim_1, posted.icon);

		// the user turns it off in the settings: it goes, and later updates do not bring it back
		db.getPropertyDao().setUserValue("ONGOING_NOTIFICATION", "false");
		new SettingsHelper(app).enableNotification(false);
		assertNull(notifications.getNotification(10000));
		app.sendBroadcast(new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE"));
		runStartedService();
		assertNull(notifications.getNotification(10000));
	}

	@Test
	public void timeLeftIsRoundedDownAndShownAsMoreThanTheCeilingAboveIt() throws Exception {
		db.getPropertyDao().setUserValue("BLR_ROUND_MINS", "15");
		Notification notification = OnGoingNotification.create(app);

		OnGoingNotification.appendBatteryTimeRemaining(app, notification, (5 * 60 + 44) * 60000L);
		assertEquals("Managing apps and Wi-Fi. Battery 50%. About 5h 30m left.", text(notification));

		OnGoingNotification.appendBatteryTimeRemaining(app, notification, (24 * 60 + 15) * 60000L);
		assertEquals("Managing apps and Wi-Fi. Battery 50%. More than 24h left.", text(notification));
	}

	private String text(Notification notification) {
		TextView text = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.text);
		return text.getText().toString();
	}

	private void runStartedService() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(OngoingNotificationUpdateService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(OngoingNotificationUpdateService.class, started).create().get().onHandleIntent(started);
	}
}
