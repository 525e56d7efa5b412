package com.solmero.snapdragon.app.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabaseFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// the receiver reads the databases only: a plain Application keeps Consia and BE from starting their own work
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SnapdragonAppBootReceiverTest {

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	@Test
	public void bootRefreshesTheWidgetsOnlyAfterTheEulaOnAValidChipset() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();

		db.getKeyValueDao().setValue("VALID_CHIPSET", "true");
		assertEquals(0, widgetRefreshesAfterBoot(app));

		db.getPropertyDao().setUserValue("SDA_FIRST_INSTALL_EULA_ACCEPTED", "TRUE");
		db.getKeyValueDao().setValue("VALID_CHIPSET", "false");
		assertEquals(0, widgetRefreshesAfterBoot(app));

		db.getKeyValueDao().setValue("VALID_CHIPSET", "true");
		assertEquals(1, widgetRefreshesAfterBoot(app));
	}

	private int widgetRefreshesAfterBoot(Application app) {
		shadowOf(app).clearBroadcastIntents();
		new SnapdragonAppBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		int refreshes = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.solmero.snapdragon.app.ui.appwidget.ACTION_REFRESH_VIEWS".equals(sent.getAction())) {
				refreshes++;
			}
		}
		return refreshes;
	}
}
