package com.solmero.snapdragon.app.timecapsule;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.BELogDao;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.snapdragon.app.timecapsule.data.ActivityData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

// the Activity tab's data comes from the databases and ML files only: a plain Application keeps Consia and BE from starting
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityDataTest {

	private static final long MINUTE = 60000L;

	@Rule
	public final CloseDatabasesRule databases = new CloseDatabasesRule();

	private static BELogEntity global(long logDate, String action, String detail, String actionRef) {
		return new BELogEntity(logDate, "BE", action, detail, actionRef, false, 0L, false, "", "GLOBAL", 0);
	}

	@Test
	public void lowPowerModeAndInactivityBoostRowsOfTheLast24HoursMakeTheHourlySeries() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		ActivityData data = new ActivityData();
		Calendar hour = Calendar.getInstance(); // the current full hour, as ActivityData takes it
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		hour.set(Calendar.MILLISECOND, 0);
		long end = hour.getTimeInMillis();
		BELogDao logs = BatteryAppDatabaseFactory.getInstance().getDb().getBELogDao();
		logs.create(global(end - 25 * 60 * MINUTE, "LPM", "ENTER", "LPM")); // before the timeline
		logs.create(global(end - 90 * MINUTE, "LPM", "ENTER", "LPM"));
		logs.create(global(end - 300 * MINUTE, "APP_REFRESH", "OFF", "C4"));
		logs.create(global(end - 280 * MINUTE, "APP_REFRESH", "ON", "C4"));
		logs.create(global(end - 270 * MINUTE, "APP_REFRESH", "OFF", "C9")); // not an inactivity boost rule

		data.loadData();

		assertEquals(90, data.getLpmSummary());
		List<Integer> lpm = data.getLpmSeries();
		assertEquals(24, lpm.size());
		assertEquals(Arrays.asList(0, 30, 60), lpm.subList(21, 24));
		assertEquals(20, data.getIpbSummary());
		assertEquals(Arrays.asList(0, 20, 0), data.getIpbSeries().subList(18, 21));
	}
}
