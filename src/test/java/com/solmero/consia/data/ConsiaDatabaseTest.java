package com.solmero.consia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmero.consia.data.constants.DefaultKeyValues;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.jpa.entities.LogApiEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// the databases need no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConsiaDatabaseTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private ConsiaDatabaseFactory factory;

	@Before
	public void initDb() {
		ConsiaDatabaseFactory.initDb(RuntimeEnvironment.getApplication(), 0L, null);
		factory = ConsiaDatabaseFactory.getInstance();
	}

	@After
	public void closeDb() {
		while (factory.getInstanceCount() > 0) {
			factory.release(true);
		}
	}

	@Test
	public void newDeviceGetsTheSchemaAndDefaultKeyValues() throws Exception {
		ConsiaDatabase db = factory.getDb();

		assertTrue(db.getDbVersionInfo().startsWith("174("));
		assertEquals(DefaultKeyValues.VALID_CHIPSET_DFT, db.getKeyValueDao().getValue("VALID_CHIPSET"));
	}

	@Test
	public void propertiesComeFromTheTableOrTheDefaultsFile() throws Exception {
		PropertyDao properties = factory.getDb().getPropertyDao();
		properties.setServerValue("APP_ON", "true");

		assertTrue(properties.getBooleanValue("APP_ON"));
		assertEquals(200L, properties.getLongValue("CACHE_PROPERTY_SIZE").longValue());
		assertEquals(".consia", properties.getStringValue("DEBUG_DIR"));
	}

	@Test
	public void keyValuesAreStoredAndReadBack() throws Exception {
		ConsiaDatabase db = factory.getDb();
		db.getKeyValueDao().setValue("LAST_HOUSEKEEPING_TIME", "1234");

		assertEquals(1234L, db.getKeyValueDao().getLongValue("LAST_HOUSEKEEPING_TIME"));
	}

	@Test
	public void housekeepingPurgesLogApiRowsOlderThanTheirMaxAge() throws Exception {
		ConsiaDatabase db = factory.getDb();
		long now = System.currentTimeMillis();
		db.getLogApiDao().insert(new LogApiEntity(now - 3 * DAY, 200, null, "ping", null, null, null, null, null, null));
		db.getLogApiDao().insert(new LogApiEntity(now, 200, null, "ping", null, null, null, null, null, null));
		db.getPropertyDao().setServerValue("PURGE_LOGAPI_MAX_AGE", "2");

		db.getLogApiDao().performTableHouseKeeping();

		assertEquals(1, db.getLogApiDao().get().size());
	}

	@Test
	public void userValueWinsOverServerValueWhichWinsOverTheDefault() throws Exception {
		PropertyDao properties = factory.getDb().getPropertyDao();
		assertFalse(properties.getBooleanValue("LOG_API"));

		properties.setServerValue("LOG_API", "true");
		assertTrue(properties.getBooleanValue("LOG_API"));

		properties.setUserValue("LOG_API", "false");
		properties.setServerValue("LOG_API", "true");
		assertFalse(properties.getBooleanValue("LOG_API"));
	}

	@Test
	public void longValueOfAKeyWithNoRowAndNoDefaultIsMinusOne() throws Exception {
		assertEquals(-1L, factory.getDb().getPropertyDao().getLongValue("NO_SUCH_PROPERTY").longValue());
	}

	@Test
	public void databaseIsSharedUntilTheLastReleaseClosesIt() {
		ConsiaDatabase first = factory.getDb();
		assertSame(first, factory.getDb());
		assertEquals(2, factory.getInstanceCount());

		factory.release(true);
		assertTrue(first.getDbHelper().isOpen());
		factory.release(true);
		assertFalse(first.getDbHelper().isOpen());

		assertNotSame(first, factory.getDb());
	}

	@Test
	public void upgradeFrom172KeepsPropertiesAndKeyValuesUnderTheNewPrimaryKeys() throws Exception {
		factory.getDb();
		factory.release(true);
		String path = RuntimeEnvironment.getApplication().getDatabasePath("consia.db").getPath();
		SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		old.execSQL("DROP TABLE Property");
		old.execSQL("CREATE TABLE Property (name VARCHAR, serverValue VARCHAR, userValue VARCHAR)");
		old.execSQL("INSERT INTO Property VALUES ('APP_ON', '', 'true')");
		old.execSQL("DROP TABLE KeyValue");
		old.execSQL("CREATE TABLE KeyValue (name VARCHAR, value VARCHAR)");
		old.execSQL("INSERT INTO KeyValue VALUES ('VALID_CHIPSET', 'true')");
		old.setVersion(172);
		old.close();

		ConsiaDatabase db = factory.getDb();

		assertTrue(db.getDbVersionInfo().startsWith("174("));
		assertTrue(db.getPropertyDao().getBooleanValue("APP_ON"));
		assertEquals("true", db.getKeyValueDao().getValue("VALID_CHIPSET"));
		Cursor pk = db.getDbHelper().rawQuery("SELECT pk FROM pragma_table_info('KeyValue') WHERE name = 'name'");
		assertTrue(pk.moveToFirst());
		assertEquals(1, pk.getInt(0));
		pk.close();
	}
}
