package com.solmero.snapdragon.app.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.shadows.ShadowSyncStatusContentResolver;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.ui.appwidget.AppWidgetController;
import com.solmero.snapdragon.app.ui.appwidget.BatteryAppWidgetProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

// drawing the widgets needs the databases only: a plain Application keeps Consia and BE from starting their own work
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowSyncStatusContentResolver.class)
public class AppWidgetUpdateServiceTest {

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@Test
	public void updateAllWidgetsDrawsThePlacedBatteryWidgetWithTheBatteryLevel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(BatteryAppWidgetProvider.class, R.layout.widget_battery);

		AppWidgetController.updateAllWidgets(app, null);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(AppWidgetUpdateService.class, started).create().get().onHandleIntent(started);

		assertEquals("50%", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.current)).getText().toString());
	}
}
