package com.solmero.snapdragon.app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.solmero.consia.AppEnums;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.services.SystemUpdateService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.LoggerBinder;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.CloseDatabasesRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

// the receiver needs the databases and the app-wide bus only: a plain Application keeps Consia and BE from starting
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandReceiverTest {

	private Application app;
	private BatteryAppDatabase beDb;
	private ConsiaDatabase consiaDb;
	private Logger logger;
	private Thread.UncaughtExceptionHandler crashHandler;

	@Before
	public void initDbs() {
		app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		beDb = BatteryAppDatabaseFactory.getInstance().getDb();
		consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
		logger = LoggerFactory.getLogger();
		crashHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@After
	public void restoreLogger() {
		// the logcat commands bind a logger over this test's databases
		LoggerBinder.getSingleton().bindLoggerInstance(logger);
	}

	@Test
	public void logcatCommandsSwitchLogcatInTheirOwnDatabaseAndInvalidateCachesIsPostedOnTheAppWideBus() throws Exception {
		send("com.solmero.consia.client.action.LOGCAT_ON");
		send("com.solmero.consia.battery.action.LOGCAT_OFF");
		assertTrue(consiaDb.getPropertyDao().getBooleanValue("LOG_TO_LOGCAT"));
		assertFalse(beDb.getPropertyDao().getBooleanValue("LOG_TO_LOGCAT"));

		send("com.solmero.consia.client.action.LOGCAT_OFF");
		send("com.solmero.consia.battery.action.LOGCAT_ON");
		assertFalse(consiaDb.getPropertyDao().getBooleanValue("LOG_TO_LOGCAT"));
		assertTrue(beDb.getPropertyDao().getBooleanValue("LOG_TO_LOGCAT"));

		// the bus on which the application registers its EventBusListener
		final List<Object> posted = new ArrayList<Object>();
		RoboGuice.getInjector(app).getInstance(EventBus.class).register(new Object() {
			@Subscribe
			public void contextChange(AppEnums.ContextChange change) {
				posted.add(change);
			}
		});
		send("com.solmero.consia.client.action.INVALIDATE_CACHES");
		assertEquals(Arrays.<Object>asList(AppEnums.ContextChange.INVALIDATE_CACHES), posted);
	}

	@Test
	public void resetReturnsBeToFirstUseAndSystemUpdateStartsItsServiceAndAnswers() throws Exception {
		beDb.getPropertyDao().setUserValue("GLOBAL_ENABLED", "FALSE");
		beDb.getPropertyDao().setUserValue("INACTIVITY_SHUTDOWN", "ON");
		beDb.getKeyValueDao().setValue("FIRST_TIME_USE", "FALSE");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(10000, new Notification());

		send("com.solmero.consia.battery.action.RESET");
		assertTrue(beDb.getPropertyDao().getBooleanValue("GLOBAL_ENABLED"));
		assertEquals("OFF", beDb.getPropertyDao().getStringValue("INACTIVITY_SHUTDOWN"));
		assertTrue(beDb.getKeyValueDao().getBooleanValue("FIRST_TIME_USE"));
		assertNull(shadowOf(notifications).getNotification(10000));
		assertEquals("BatteryGuru successfully reset to first time use phase.", ShadowToast.getTextOfLatestToast());

		final List<Bundle> answers = new ArrayList<Bundle>();
		shadowOf(app).clearStartedServices();
		app.sendOrderedBroadcast(new Intent("com.solmero.consia.battery.action.SYSTEM_UPDATE"), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(getResultExtras(true));
			}
		}, null, 0, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answers.get(0).getBoolean("RECEIVED_BROADCAST"));
		assertEquals(SystemUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		// BE's logcat commands install the app's crash handler, with this test's logger, for the whole JVM
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}
}
