package com.solmero.snapdragon.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.snapdragon.app.notifications.TransientNotification;
import com.solmero.snapdragon.app.receivers.NotificationUpdateReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

// the service needs the databases only: a plain Application keeps Consia and BE from starting their own work
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationUpdateServiceTest {

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void initDatabases() {
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
	}

	@Test
	public void lowPowerModeOnBroadcastPostsItsTransientNotification() throws Exception {
		Intent broadcast = new Intent("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE");
		broadcast.putExtra("INTENT_NOTIFICATION_EXTRA_ID", 4447);
		broadcast.putExtra("INTENT_NOTIFICATION_EXTRA_DISPALY_MODE", "SHOW");
		new NotificationUpdateReceiver().onReceive(app, broadcast);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(NotificationUpdateService.class, started).create().get()
				.doWakefulWork(started, System.currentTimeMillis());

		Notification posted = shadowOf(notifications).getNotification(4447);
		assertEquals("Low power mode on", shadowOf(posted).getContentTitle());
	}

	@Test
	public void snoozingAChargeReminderClearsItAndShowsItAgainFromAnAlarmAfterTheSnooze() throws Exception {
		TransientNotification.displayNotification(app, 4450, new Bundle());
		Intent snooze = shadowOf(shadowOf(notifications).getNotification(4450).actions[0].actionIntent).getSavedIntent();

		new NotificationUpdateReceiver().onReceive(app, snooze);
		Intent started = shadowOf(app).getNextStartedService();
		long now = System.currentTimeMillis();
		Robolectric.buildService(NotificationUpdateService.class, started).create().get().doWakefulWork(started, now);

		assertNull(shadowOf(notifications).getNotification(4450));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime >= now + 900000); // the shipped snooze of 15 minutes
		Intent again = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("SHOW", again.getStringExtra("INTENT_NOTIFICATION_EXTRA_DISPALY_MODE"));
		assertEquals(4450, again.getIntExtra("INTENT_NOTIFICATION_EXTRA_ID", 0));
		assertTrue(again.getBooleanExtra("INTENT_NOTIFICATION_EXTRA_FROM_ALARM", false));
	}

	@Test
	public void withBothChargeRemindersShowingSnoozeOnTheRegularOneSnoozesThatOneOnly() throws Exception {
		TransientNotification.displayNotification(app, 4450, new Bundle());
		TransientNotification.displayNotification(app, 4451, new Bundle());

		shadowOf(notifications).getNotification(4450).actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		long now = System.currentTimeMillis();
		Robolectric.buildService(NotificationUpdateService.class, started).create().get().doWakefulWork(started, now);

		assertNull(shadowOf(notifications).getNotification(4450));
		assertNotNull(shadowOf(notifications).getNotification(4451));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime >= now + 900000);
		assertEquals(4450, shadowOf(alarm.operation).getSavedIntent().getIntExtra("INTENT_NOTIFICATION_EXTRA_ID", 0));
	}
}
