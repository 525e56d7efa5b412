package com.solmero.snapdragon.app.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.BaseDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// other apps query the provider of an installed app: no app start is needed
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BGPropertiesContentProviderTest {

	@After
	public void closeDb() {
		while (BatteryAppDatabaseFactory.getInstance().getInstanceCount() > 0) {
			BatteryAppDatabaseFactory.getInstance().release(true);
		}
		BaseDao.setDefaultObjectCache(null);
	}

	@Test
	public void queryAnswersTheProjectedBeProperties() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BatteryAppDatabaseFactory.initDb(app, null);
		BatteryAppDatabaseFactory.getInstance().getDb().getPropertyDao().setUserValue("GLOBAL_ENABLED", "TRUE");
		BatteryAppDatabaseFactory.getInstance().release();
		Robolectric.setupContentProvider(BGPropertiesContentProvider.class, "com.solmero.snapdragon.app.properties");

		Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.solmero.snapdragon.app.properties"),
				new String[] { "GLOBAL_ENABLED", "SDA_WIDGET_UPDATE_INTERVAL_BATTERY", "NO_SUCH_PROPERTY" }, null, null, null);

		assertEquals(1, cursor.getCount());
		assertTrue(cursor.moveToFirst());
		assertEquals("TRUE", cursor.getString(0));
		assertEquals("180000", cursor.getString(1));
		assertEquals(null, cursor.getString(2));
	}
}
