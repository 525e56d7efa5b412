package com.solmero.snapdragon.app.ui.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.solmero.consia.app.common.services.WakefulWorker;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.receivers.LPMServiceReceiver;
import com.solmero.consia.battery.app.services.LPMService;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.shadows.ShadowSyncStatusContentResolver;
import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.receivers.AppWidgetToggleReceiver;
import com.solmero.snapdragon.app.services.AppWidgetUpdateWakeLockService;
import com.solmero.snapdragon.app.ui.EulaNotAcceptedActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

// the toggles need the databases only: a plain Application keeps Consia and BE from starting their own work
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowSyncStatusContentResolver.class)
public class WidgetTogglesTest {

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private Application app;
	private ShadowAppWidgetManager widgets;

	@Before
	public void startedApp() {
		app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// as Receivers.enableReceivers does after the EULA
		for (Class<?> receiver : new Class<?>[] { AppWidgetToggleReceiver.class, LPMServiceReceiver.class }) {
			app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, receiver),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		}
	}

	/** Places a switch-5 widget and draws it as the update service does. */
	private int placeSwitch5() {
		int widgetId = widgets.createWidget(Switch5AppWidgetProvider.class, R.layout.widget_switch_5);
		new AppWidgetUpdateController(app, new Intent()).startUpdates();
		return widgetId;
	}

	/** Taps the drawn widget's button, as the home screen does, and runs the service that the toggle starts. */
	private View tap(int widgetId, int button, Class<? extends IntentService> service) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices();
		widgets.getViewFor(widgetId).findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		((WakefulWorker) Robolectric.buildService(service, started).create().get()).doWakefulWork(started, System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idle();
		return widgets.getViewFor(widgetId);
	}

	@Test
	public void wifiAndSyncButtonsSwitchTheirSettingAndTheWidgetShowsIt() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		ContentResolver.setMasterSyncAutomatically(false);
		int widgetId = placeSwitch5();

		View widget = tap(widgetId, R.id.wifi, AppWidgetUpdateWakeLockService.class);
		assertEquals(false, wifi.isWifiEnabled());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.wifi_off).getVisibility());

		widget = tap(widgetId, R.id.global_sync, AppWidgetUpdateWakeLockService.class);
		assertEquals(true, ContentResolver.getMasterSyncAutomatically());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.global_sync_on).getVisibility());
	}

	@Test
	public void brightnessButtonCyclesLowMidHighAuto() throws Exception {
		ContentResolver settings = app.getContentResolver();
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 30);
		int widgetId = placeSwitch5();

		tap(widgetId, R.id.brightness, AppWidgetUpdateWakeLockService.class);
		assertEquals(128, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
		tap(widgetId, R.id.brightness, AppWidgetUpdateWakeLockService.class);
		assertEquals(255, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
		View widget = tap(widgetId, R.id.brightness, AppWidgetUpdateWakeLockService.class);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.brightness_auto).getVisibility());
		tap(widgetId, R.id.brightness, AppWidgetUpdateWakeLockService.class);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(30, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void lpmWidgetTurnsLowPowerModeOnByHand() throws Exception {
		int widgetId = widgets.createWidget(LPMWidgetProvider.class, R.layout.widget_lpm);

		View widget = tap(widgetId, R.id.lpm_widget, LPMService.class);

		assertEquals("LPM_STATE_ACTIVE_MANUAL", BatteryAppDatabaseFactory.getInstance().getDb().getKeyValueDao().getStringValue("LPM_STATE"));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.lpm_off).getVisibility());
	}

	@Test
	public void eachWidgetsConfigureScreenReturnsTheWidgetIdOnceTheEulaIsAccepted() throws Exception {
		PackageManager pm = app.getPackageManager();
		for (Class<?> provider : new Class<?>[] { BatteryAppWidgetProvider.class, MobileRadioAppWidgetProvider.class,
				Switch5AppWidgetProvider.class, LPMWidgetProvider.class }) {
			XmlResourceParser info = pm.getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA)
					.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			while (info.next() != XmlPullParser.START_TAG) {
			}
			assertEquals(EulaNotAcceptedActivity.class.getName(), info.getAttributeValue(ANDROID_NS, "configure"));
		}
		// the home screen, another app, starts it by its component
		assertTrue(pm.getActivityInfo(new ComponentName(app, EulaNotAcceptedActivity.class), 0).exported);
		BatteryAppDatabaseFactory.getInstance().getDb().getPropertyDao().setUserValue("SDA_FIRST_INSTALL_EULA_ACCEPTED", "TRUE");

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		Activity screen = Robolectric.buildActivity(EulaNotAcceptedActivity.class, configure).create().get();

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(7, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(screen.isFinishing());
	}
}
