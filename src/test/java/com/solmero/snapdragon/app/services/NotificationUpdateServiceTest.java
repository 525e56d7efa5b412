package com.solmero.snapdragon.app.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.snapdragon.app.receivers.NotificationUpdateReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// the service needs the databases only: a plain Application keeps Consia and BE from starting their own work
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationUpdateServiceTest {

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@Test
	public void lowPowerModeOnBroadcastPostsItsTransientNotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);

		Intent broadcast = new Intent("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE");
		broadcast.putExtra("INTENT_NOTIFICATION_EXTRA_ID", 4447);
		broadcast.putExtra("INTENT_NOTIFICATION_EXTRA_DISPALY_MODE", "SHOW");
		new NotificationUpdateReceiver().onReceive(app, broadcast);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(NotificationUpdateService.class, started).create().get()
				.doWakefulWork(started, System.currentTimeMillis());

		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(4447);
		assertEquals("Low power mode on", shadowOf(posted).getContentTitle());
	}
}
