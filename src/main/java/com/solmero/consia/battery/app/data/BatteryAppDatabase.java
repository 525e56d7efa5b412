/*
 * Opens, creates and upgrades the battery app's SQLite database through OrmLite, at schema version
 * 133. A fresh database gets its tables and default rows in onCreate. An existing one goes through
 * onUpgrade, a chain of blocks each gated on oldVersion, so an old database passes through every
 * later block in ascending order. DAOs come from a GenericDaoFactory that addDaoBindings rebuilds
 * at construction and again whenever initialiseCache installs a new shared cache. Migration code
 * that must work on the schema as it stands mid-upgrade uses NoCryptoSqlExecutor, which wraps the
 * SQLiteDatabase being opened, so the Sql* DAOs run on that same database. Both onCreate and
 * onUpgrade write a VERSION row to BELog and turn any uncaught failure into a RuntimeException, so
 * opening the database fails.
 */
package com.solmero.consia.battery.app.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.dao.AppRefreshInfoDao;
import com.solmero.consia.battery.app.data.dao.AppRefreshStateDao;
import com.solmero.consia.battery.app.data.dao.AppRefreshSyncProviderToAppDao;
import com.solmero.consia.battery.app.data.dao.BEConsiaCallLogDao;
import com.solmero.consia.battery.app.data.dao.BEFileKeyValueDao;
import com.solmero.consia.battery.app.data.dao.BELogDao;
import com.solmero.consia.battery.app.data.dao.BaseDao;
import com.solmero.consia.battery.app.data.dao.GlobalRefreshStateDao;
import com.solmero.consia.battery.app.data.dao.LPMFeaturesDao;
import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;
import com.solmero.consia.battery.app.data.entities.AppRefreshSyncProviderToAppEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.LPMFeaturesEntity;
import com.solmero.consia.battery.app.data.stats.DefaultKeyValues;
import com.solmero.consia.data.DatabaseBase;
import com.solmero.consia.data.GenericDaoFactory;
import com.solmero.consia.data.SQLExecutor;
import com.solmero.consia.data.cache.OrmLiteCacheWrapper;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.file.FileKeyValueDao;
import com.solmero.consia.data.jpa.AbstractPropertyDao;
import com.solmero.consia.data.jpa.JpaKeyValueDao;
import com.solmero.consia.data.jpa.JpaPropertyDao;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.data.property.AbstractPropertyProvider;
import com.solmero.consia.data.sql.SqlKeyValueDao;
import com.solmero.consia.data.sql.SqlPropertyDao;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

public class BatteryAppDatabase extends OrmLiteSqliteOpenHelper implements DatabaseBase {
	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Key used both in the key-value store and as a Property name; migrateStatsToProperties copies
	 * it across at the version 81 step, and the version 107 step renames the Property row to
	 * ILM_ENABLED.
	 */
	private static String FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS = "FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS";
	/**
	 * Companion time key; it follows the same path as the flag above and is renamed to
	 * ILM_EXIT_TIME_ACTUAL at version 107.
	 */
	private static String FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS_TIME = "FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS_TIME";

	/**
	 * Replaced as a whole by addDaoBindings; each getter reads this field on every call, so after
	 * a rebind new getter calls return DAOs from the new factory.
	 */
	private GenericDaoFactory genericDaoFactory;
	private Context context;

	/**
	 * Package-private entry point that opens the database under its default file name.
	 */
	BatteryAppDatabase(Context context) { // Uses the default database name
		this(context, "ConsiaBatteryApp.db");
	}

	public BatteryAppDatabase(Context context, String databaseName) {
		// The last argument is the schema version. Raising it needs a matching oldVersion block in
		// onUpgrade, or existing databases skip the change. The null is the cursor factory.
		super(context, databaseName, null, 133);
		logger.i("Create database:" + databaseName);
		this.context = context;

		// Bindings must exist before onCreate or onUpgrade run, because both call getters such as
		// getGlobalRefreshStateDao and getBELogDao.
		addDaoBindings(this);
	}

	/**
	 * Installs a new shared object cache on BaseDao, backed by BEPropertyProvider, and then
	 * rebuilds the DAO factory so DAOs it builds from now on see the new cache. DAO references
	 * callers got from the old factory stay as they were.
	 */
	public void initialiseCache(long maxSize, long expiry) {
		BaseDao.setDefaultObjectCache(new OrmLiteCacheWrapper(maxSize, expiry,
			new BEPropertyProvider(), PropertyEntity.class));

		logger.d("Initialised new shared cache: " + BaseDao.getDefaultObjectCache());
		addDaoBindings(this);
		logger.d("Rebound DAOs to use new cache where configured");
	}

	/**
	 * Each getter asks the current factory for the interface bound in addDaoBindings; lazy
	 * bindings are built on first request.
	 */
	public BEConsiaCallLogDao getBEConsiaCallLogDao() { return genericDaoFactory.getDao(BEConsiaCallLogDao.class); }
	public BELogDao getBELogDao() { return genericDaoFactory.getDao(BELogDao.class); }
	public GlobalRefreshStateDao getGlobalRefreshStateDao() { return genericDaoFactory.getDao(GlobalRefreshStateDao.class); }
	public AppRefreshStateDao getAppRefreshStateDao() { return genericDaoFactory.getDao(AppRefreshStateDao.class); }

	@Override
	public PropertyDao getPropertyDao() { return genericDaoFactory.getDao(PropertyDao.class); }

	public AppRefreshInfoDao getAppRefreshInfoDao() { return genericDaoFactory.getDao(AppRefreshInfoDao.class); }
	public KeyValueDao getKeyValueDao() { return genericDaoFactory.getDao(KeyValueDao.class); }
	public LPMFeaturesDao getLPMFeaturesDao() { return genericDaoFactory.getDao(LPMFeaturesDao.class); }
  	public AppRefreshSyncProviderToAppDao getAppRefreshSyncProviderToAppDao() { return genericDaoFactory.getDao(AppRefreshSyncProviderToAppDao.class); }

	/**
	 * Order matters. Tables come first, then the key-value defaults and global refresh rows, then
	 * the VERSION log row, then the LPM feature toggles. Each insert needs the tables created
	 * before it.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
		try {
			DatabaseManager.createClientDatabaseTables(connectionSource);
			insertDefaults(sqliteDatabase);
			insertVersionBELog();
			insertDefaultsLPMFeatures();
		} catch (Exception ex) {
			logger.e("Can't create database:" + ex.getMessage(), ex);
			// Rethrowing unchecked stops the helper from handing out a half-built database.
			throw new RuntimeException("Can't create database:" + ex.getMessage(), ex);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Wraps the same SQLiteDatabase the helper passed in, so SqlPropertyDao and SqlKeyValueDao
		// read and write the tables in whatever shape the earlier blocks have left them.
		SQLExecutor sqlExecutor = NoCryptoSqlExecutor.create(sqliteDatabase);

		try {
			// Adds userId by rebuilding BELog: rename, create the new shape, copy, then drop the
			// copy. Existing rows get userId 0.
			if(oldVersion < 9){
            //Add new columns to the BELog table
            //userId
            sqliteDatabase.execSQL("ALTER TABLE BELog RENAME TO BELog_temp");
            sqliteDatabase.execSQL("CREATE TABLE `BELog` (`action` VARCHAR , `actionRef` VARCHAR , `actor` VARCHAR , `detail` VARCHAR , `scope` VARCHAR , `packageName` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `lengthOfVisit` BIGINT , `logDate` BIGINT , `firstVisit` SMALLINT , `duration` INTEGER , `wifiAvailable` SMALLINT , `userId` INTEGER )");
            sqliteDatabase.execSQL("INSERT INTO BELog(action, actionRef, actor, detail, scope, packageName, id, lengthOfVisit, logDate, firstVisit, duration, wifiAvailable, userId) SELECT action, actionRef, actor, detail, scope, packageName, id, lengthOfVisit, logDate, firstVisit, duration, wifiAvailable, 0 FROM BELog_temp");
            sqliteDatabase.execSQL("DROP TABLE BELog_temp");
        }
        
        // Second rebuild of the same kind. Existing rows get 0 for noVisit and timeZone. A
        // database at version 8 runs both rebuilds, and the second copies the userId values the
        // first wrote.
        if(oldVersion < 13){
            //Add new columns to the BELog table
            //noVisit and timeZone
            sqliteDatabase.execSQL("ALTER TABLE BELog RENAME TO BELog_temp");
            sqliteDatabase.execSQL("CREATE TABLE `BELog` (`action` VARCHAR , `actionRef` VARCHAR , `actor` VARCHAR , `detail` VARCHAR , `scope` VARCHAR , `packageName` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `lengthOfVisit` BIGINT , `logDate` BIGINT , `firstVisit` SMALLINT , `duration` INTEGER , `wifiAvailable` SMALLINT , `userId` INTEGER , `noVisit` SMALLINT , `timeZone` INTEGER )");
            sqliteDatabase.execSQL("INSERT INTO BELog(action, actionRef, actor, detail, scope, packageName, id, lengthOfVisit, logDate, firstVisit, duration, wifiAvailable, userId, noVisit, timeZone) SELECT action, actionRef, actor, detail, scope, packageName, id, lengthOfVisit, logDate, firstVisit, duration, wifiAvailable, userId, 0, 0 FROM BELog_temp");
            sqliteDatabase.execSQL("DROP TABLE BELog_temp");
        }
        
        // ADD COLUMN leaves gridRef NULL for rows that already exist in both tables.
        if(oldVersion < 15){
            //Add gridRef column to the BELog and BEConsiaApiLog tables
            sqliteDatabase.execSQL("ALTER TABLE `BELog` ADD COLUMN `gridRef` BIGINT");
            sqliteDatabase.execSQL("ALTER TABLE `BEConsiaApiLog` ADD COLUMN `gridRef` BIGINT");
        }
        
        // The table is built from the entity class's ORM annotations, not from literal SQL.
        if(oldVersion < 20){
            //Create table AppRefreshInfo
            TableUtils.createTable(connectionSource, AppRefreshInfoEntity.class);
        }
        
        // Removes the named property row through the executor-backed DAO, which works on the
        // Property table as it exists at this point in the upgrade.
        if(oldVersion < 26){
            SqlPropertyDao sqlPropertyDao = new SqlPropertyDao(sqlExecutor);
            sqlPropertyDao.delete("USE_MOCK_APPSYNCMANAGER");
        }
        
        if(oldVersion < 27){
            sqliteDatabase.execSQL("ALTER TABLE `GlobalRefreshState` ADD COLUMN `actionRef` VARCHAR");
        }
        
        // The three helpers use the same threshold pattern. They sit here so the steps for
        // versions 33 to 54 run in version order, between the version 27 and version 61 blocks.
        upgradeVer30To39(sqliteDatabase, connectionSource, oldVersion, sqlExecutor);
        
        upgradeVer40To49(sqliteDatabase,connectionSource, oldVersion, sqlExecutor);
        
        upgradeVer50To59(sqliteDatabase, oldVersion, sqlExecutor);
        
        if (oldVersion < 61) {
        	   sqliteDatabase.execSQL("Delete from Property where name='GOOGLE_LOCATION_SERVICES_CAPABLE'");
        	   sqliteDatabase.execSQL("Delete from Property where name='RUN_WITHOUT_GOOGLE_LOCATION'");
        }
        if (oldVersion < 62) {
        	   sqliteDatabase.execSQL("Delete from Property where name='NETWORK_SERVICE_ENABLED'");
        }
    	 // All four new columns are NULL for apps already stored.
    	 if (oldVersion < 64) {
    		 sqliteDatabase.execSQL("ALTER TABLE `AppRefreshState` ADD COLUMN `learningExitDate` BIGINT");
    	     sqliteDatabase.execSQL("ALTER TABLE `AppRefreshState` ADD COLUMN `numberMinsAllowedSync` INTEGER");
    	     sqliteDatabase.execSQL("ALTER TABLE `AppRefreshState` ADD COLUMN `benefitGeneratedDate` BIGINT");
    	     sqliteDatabase.execSQL("ALTER TABLE `AppRefreshState` ADD COLUMN `benefit` INTEGER");
    	 }
    	 
    	 // Overwrites the stored value of each named row. A name with no row matches nothing, so
    	 // no row is added.
    	 if (oldVersion < 75) {
    		 sqliteDatabase.execSQL("update Property set value='600001' where name='APP_REFRESH_SERVICE_INTERVAL';");
    		 sqliteDatabase.execSQL("update Property set value='600002' where name='WIFI_SERVICE_INTERVAL_INFREQUENT';");
    		 sqliteDatabase.execSQL("update Property set value='86400001' where name='SYSTEM_UPDATE_SERVICE_INTERVAL';");
    	 }
    	 
    	 // The old flag is read before its row is deleted. Any value other than "true" (any case),
    	 // including a missing row, maps to OFF. For example, "TRUE" gives SUSPEND_AS. The
    	 // IfNotExist setter leaves an INACTIVITY_SHUTDOWN row that is already present as it is.
    	 if (oldVersion < 78) {
    		 SqlPropertyDao sqlPropertyDao = new SqlPropertyDao(sqlExecutor);
    		 String enabled = sqlPropertyDao.getStringValue("INACTIVITY_TIMEOUT_ENABLED");

    		 sqliteDatabase.execSQL("Delete from Property where name='INACTIVITY_TIMEOUT_ENABLED'");
    		 if ("true".equalsIgnoreCase(enabled)) {
    			 sqlPropertyDao.setServerValueIfNotExist("INACTIVITY_SHUTDOWN",
    					 BatteryAppConstants.InactivityShutdownMode.SUSPEND_AS.name());
    		 } else {
    			 sqlPropertyDao.setServerValueIfNotExist("INACTIVITY_SHUTDOWN",
    					 BatteryAppConstants.InactivityShutdownMode.OFF.name());
    		 }
    	 }

    	 if (oldVersion < 79) {
    		 sqliteDatabase.execSQL("Delete from Property where name='PAYWALL_CONSEC_CHECK_FAILURES_TIME_LIMIT'");
    	 }

    	 if (oldVersion < 81) {
    		 migrateStatsToProperties(sqlExecutor);
    	 }

    	 // Backfills the EULA time from the package's first install time when the stored value is
    	 // not positive. A NameNotFoundException from the package lookup reaches the outer catch
    	 // and fails the upgrade.
    	 if(oldVersion < 83) {
    		 SqlPropertyDao sqlPropertyDao = new SqlPropertyDao(sqlExecutor);
    		 long eulaAccepted = sqlPropertyDao.getLongValue("EULA_ACCEPTED_TIME");
    		 if (eulaAccepted <= 0) {
    			 sqlPropertyDao.setServerValue("EULA_ACCEPTED_TIME",
    				 ""+ context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime);
    		 }
    	 }
    	 
    	 // Creates the toggle table by hand, then seeds it with the same defaults a fresh install
    	 // gets in onCreate.
    	 if(oldVersion < 85){
            //LPM feature toggles are stored in the local db
            sqliteDatabase.execSQL("CREATE TABLE `LPMFeatures` (`action` VARCHAR , `enabled` SMALLINT , `lastState` VARCHAR)");
            insertDefaultsLPMFeatures();
        }

    	 if (oldVersion < 93) {
    		 sqliteDatabase.execSQL("update Property set value='2000' where name='SDA_SPLASH_SCREEN_DISPLAY_LENGTH';");
    	 }

    	 if (oldVersion < 102) {
    		 sqliteDatabase.execSQL("Delete from Property where name='ONGOING_N10N_BATT_TIME_REMAINING_UPDATE_INTERVAL'");
    	 }

    	 if (oldVersion < 104) {
    		 sqliteDatabase.execSQL("Delete from Property where name='WIFI_MIN_NUM_DAYS_DATA'");
    		 sqliteDatabase.execSQL("Delete from Property where name='AR_FIRST_TIME_EXIT_FROM_LEARNING'");
    	 }

    	 // Enable event upload for roughly one in ten upgrades
    	 if (oldVersion < 106 && System.currentTimeMillis() % 10 == 0) {
    		 // A database that misses the clock test here does not get another try, since every
    		 // later upgrade starts from oldVersion 106 or above.
    		 SqlPropertyDao propertyDao = new SqlPropertyDao(sqlExecutor);
    		 propertyDao.setUserValue("SDA_DATA_UPLOAD_INCLUDE_EVENTS", "true");
    	 }

    	 if (oldVersion < 107) {
    		 // Relies on the rows migrateStatsToProperties wrote at the version 81 step, which
    		 // runs earlier in the same upgrade for databases older than 81.
    		 sqliteDatabase.execSQL("update Property set name='ILM_ENABLED' where name='" + FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS + "'");
    		 sqliteDatabase.execSQL("update Property set name='ILM_EXIT_TIME_ACTUAL' where name='" + FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS_TIME + "'");
    		 sqliteDatabase.execSQL("update Property set name='ILM_EXIT_TIME_CALC' where name='SDA_LEARNING_MODE_EXIT_TIME'");
    	 }

    	 if (oldVersion < 108) {
    		 sqliteDatabase.execSQL("update Property set value='7200000' where name='CR_REGULAR_PREDICT_DURATION';");
    	 }

    	 if (oldVersion < 110) {
    		 sqliteDatabase.execSQL("update Property set value='90' where name='CR_REGULAR_CHARGE_LEVEL_THRESHOLD';");
    		 sqliteDatabase.execSQL("update Property set value='50' where name='CR_EXTRA_CHARGE_LEVEL_THRESHOLD';");
    	 }

    	 if (( oldVersion < 111 )) {
    		 sqliteDatabase.execSQL("Delete from Property where name='BATTERY_STATS_UPDATE_SERVICE_INTERVAL'");
    	 }

    	 if (( oldVersion < 112 )) {
    		 // Both deletes go through a fresh SqlKeyValueDao on the current executor.
    		 deleteStat("LAST_BLR_UPDATE_TIME", sqlExecutor);
    		 deleteStat("BATTERY_TIME_REMAINING", sqlExecutor);
    	 }

    	 if ( oldVersion < 122 ) {
    		 sqliteDatabase.execSQL("Delete from Property where name='SDA_UTUBE_CHANNEL_SUBSCRIBE_URL'");
    		 sqliteDatabase.execSQL("Delete from Property where name='SDA_UTUBE_VIDEOS_FILE_DOWNLOAD_URL'");
    	 }
    	 
    	 if ( oldVersion < 123 ) {
         sqliteDatabase.execSQL("update Property set value='0' where name='BLR_WARNING_LEVEL';");
       }
    	 
    	 if ( oldVersion < 124 ) {
    	   sqliteDatabase.execSQL("Delete from Property where name='WIMD_ALWAYS_SHOW'");
       }

    	 // Split property values into server and user values
    	 if ( oldVersion < 126 ) {
    		 // Rebuilds Property so the old value column becomes serverValue and userValue is
    		 // carried over. For example, a row (X, '5', NULL) becomes name X, serverValue '5',
    		 // userValue NULL.
    		 sqliteDatabase.execSQL("ALTER TABLE Property RENAME TO Property_Temp");
    		 sqliteDatabase.execSQL("CREATE TABLE Property (name VARCHAR , serverValue VARCHAR, userValue VARCHAR)");
    		 sqliteDatabase.execSQL("INSERT INTO Property (name, serverValue, userValue) "
    				 + "SELECT name, value, userValue FROM Property_Temp");
    		 sqliteDatabase.execSQL("DROP TABLE Property_Temp");

    		 // Move the stats into the new KeyValue table
    		 sqliteDatabase.execSQL("CREATE TABLE KeyValue (name VARCHAR , value VARCHAR)");
    		 // Stats rows are copied before Stats is dropped; reversing the two lines would lose
    		 // them.
    		 sqliteDatabase.execSQL("INSERT INTO KeyValue (name, value) "
    				 + "SELECT name, value FROM Stats");
    		 sqliteDatabase.execSQL("DROP TABLE Stats");

    		 // Must follow the KeyValue creation above, because the file-backed values are written
    		 // into that new table.
    		 copyFileKeyValuesToDb(sqlExecutor);
    	 }
    	 
    	 // After this block only user values survive. The three named rows first take their server
    	 // value when their user value is blank. All rows still blank are then deleted, and every
    	 // serverValue is cleared. For example, (INACTIVITY_SHUTDOWN, 'OFF', NULL) keeps userValue
    	 // 'OFF', and (X, '5', '') is deleted.
    	 if ( oldVersion < 128 ) {
    		 insertMissingDefaultProperties(sqlExecutor);

    		 // Copy server value to user value where the user value is empty
    		 sqliteDatabase.execSQL("Update Property set userValue = serverValue where name='INACTIVITY_SHUTDOWN' and (userValue IS NULL OR trim(userValue) = '')");
    		 sqliteDatabase.execSQL("Update Property set userValue = serverValue where name='SDA_HAS_WARNED_OF_CONFLICTING_APPS' and (userValue IS NULL OR trim(userValue) = '')");
    		 sqliteDatabase.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_RECALIBRATE' and (userValue IS NULL OR trim(userValue) = '')");

    		 // Remove rows with no user value
    		 sqliteDatabase.execSQL("Delete From Property where userValue IS NULL OR trim(userValue) = ''");

    		 // Erase all server values
    		 sqliteDatabase.execSQL("Update Property set serverValue = ''");        
    		 // Sent once server values are blank, through the Context the helper was built with.
    		 context.sendBroadcast(new Intent("com.solmero.consia.battery.action.SYSTEM_UPDATE"));
    	 }

    	 // Converts the two enable flags to '0'/'1'. The version 131 block maps them back, so a
    	 // database older than 129 ends up with 'true'/'false' again.
    	 if (oldVersion < 129) {
    		 sqliteDatabase.execSQL("Update Property set userValue = '0' where name='CR_REGULAR_ENABLED' and userValue = 'false'");
    		 sqliteDatabase.execSQL("Update Property set userValue = '0' where name='CR_EXTRA_ENABLED' and userValue = 'false'");
    		 sqliteDatabase.execSQL("Update Property set userValue = '1' where name='CR_REGULAR_ENABLED' and userValue = 'true'");
    		 sqliteDatabase.execSQL("Update Property set userValue = '1' where name='CR_EXTRA_ENABLED' and userValue = 'true'");
    	 }

    	 // Rebuilds both tables with name as the primary key. Rows are read into memory before
    	 // each DROP because the drop discards them, and they are written back into the new table.
    	 if (oldVersion < 130) {
    		 SqlPropertyDao sqlPropertyDao = new SqlPropertyDao(sqlExecutor);
    		 Collection<PropertyEntity> propList = sqlPropertyDao.get();
    		 sqliteDatabase.execSQL("DROP TABLE Property");
    		 sqliteDatabase.execSQL("CREATE TABLE Property (name VARCHAR PRIMARY KEY, serverValue VARCHAR, userValue VARCHAR)");
    		 sqlPropertyDao.batchUpdate(propList);

    		 SqlKeyValueDao sqlKeyValueDao = new SqlKeyValueDao(sqlExecutor);
    		 Collection<KeyValueEntity> keyValList = sqlKeyValueDao.get();
    		 sqliteDatabase.execSQL("DROP TABLE KeyValue");
    		 sqliteDatabase.execSQL("CREATE TABLE KeyValue (name VARCHAR PRIMARY KEY, value VARCHAR)");
    		 sqlKeyValueDao.batchInsertOrUpdate(keyValList);
    	 }

    	 if (oldVersion < 131) {
          sqliteDatabase.execSQL("Update Property set userValue = 'false' where name='CR_REGULAR_ENABLED' and userValue = '0'");
          sqliteDatabase.execSQL("Update Property set userValue = 'false' where name='CR_EXTRA_ENABLED' and userValue = '0'");
          sqliteDatabase.execSQL("Update Property set userValue = 'true' where name='CR_REGULAR_ENABLED' and userValue = '1'");
          sqliteDatabase.execSQL("Update Property set userValue = 'true' where name='CR_EXTRA_ENABLED' and userValue = '1'");
        }
    	 
    	 // Second pass over the default properties, for databases that already passed the version
    	 // 128 step.
    	 if (oldVersion < 132) {
    		 insertMissingDefaultProperties(sqlExecutor);
    	 }
    	 
    	 if (oldVersion < 133) {
    		 sqliteDatabase.execSQL("Delete from Property where name='PROMOTE_GLANCE_NOTIFICATION_TIME'");
    	 }

    	 // Runs on every upgrade whatever oldVersion is. It goes through the factory's PropertyDao
    	 // rather than the executor.
    	 resetProperties();        
    	 insertVersionBELog();

		} catch(Exception e){
				// Every exception above ends here, including the package lookup failure from the
				// version 83 step. The message carries both versions.
				logger.e("Problem updating database from old version " + oldVersion + " to new version " + newVersion + ". " + e.getMessage(), e );
				throw new RuntimeException( "Problem updating database from old version " + oldVersion + " to new version " + newVersion + ". " + e.getMessage(), e );
		}
	}

	/**
	 * Adds the inactivity-shutdown date columns to GlobalRefreshState and predictSinceDate to
	 * AppRefreshState; existing rows get NULL.
	 */
	private void upgradeVer50To59(SQLiteDatabase sqliteDatabase, int oldVersion,
			SQLExecutor sqlExecutor) throws PersistenceException {
		if (oldVersion < 51) {
			sqliteDatabase.execSQL("ALTER TABLE `GlobalRefreshState` ADD COLUMN `stopInactivityShutdownSinceDate` BIGINT");
			sqliteDatabase.execSQL("ALTER TABLE `GlobalRefreshState` ADD COLUMN `enterInactivityShutdownSinceDate` BIGINT");
		}
		if (oldVersion < 54) {
			sqliteDatabase.execSQL("ALTER TABLE `AppRefreshState` ADD COLUMN `predictSinceDate` BIGINT");
		}
	}

	/**
	 * Steps for versions 43 to 47. Which of the two SyncProviderToApp branches runs depends on
	 * oldVersion. At 42 or below the old table is dropped and the new one starts empty. At 43 or
	 * 44 the rows are copied across.
	 */
	private void upgradeVer40To49(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource, int oldVersion,
			SQLExecutor sqlExecutor) throws SQLException {
		if(oldVersion < 43) {
			sqliteDatabase.execSQL("DROP TABLE SyncProviderToApp");
            TableUtils.createTable(connectionSource, AppRefreshSyncProviderToAppEntity.class);
		}
		if(oldVersion < 44) {
			sqliteDatabase.execSQL("ALTER TABLE `AppRefreshState` ADD COLUMN `mode` VARCHAR");
			sqliteDatabase.execSQL("ALTER TABLE `AppRefreshState` ADD COLUMN `installDate` BIGINT");
		}
		// SELECT * copies by column position, so the old and new tables need the same column count
		// and order.
		if (oldVersion >= 43 && oldVersion < 45) {
			TableUtils.createTable(connectionSource, AppRefreshSyncProviderToAppEntity.class);
			sqliteDatabase.execSQL("INSERT INTO AppRefreshSyncProviderToApp SELECT * FROM SyncProviderToApp");
			sqliteDatabase.execSQL("DROP TABLE SyncProviderToApp");
		}
		if(oldVersion < 46){
			sqliteDatabase.execSQL("ALTER TABLE `AppRefreshState` ADD COLUMN `userRefreshOverride` SMALLINT");
		}
		if(oldVersion < 47) { 
			sqliteDatabase.execSQL("ALTER TABLE `GlobalRefreshState` ADD COLUMN `pollingUntilDate` BIGINT");
		}
	}

	/**
	 * Steps for versions 33 to 38. The version 38 step writes through the factory's DAO, which
	 * works because the constructor bound the DAOs before any upgrade runs.
	 */
	private void upgradeVer30To39(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, 
			int oldVersion, SQLExecutor sqlExecutor) throws PersistenceException, SQLException {
		if(oldVersion < 33) {
			//Add new column to the AppRefreshState table
			//managedAccounts
			sqliteDatabase.execSQL("ALTER TABLE `AppRefreshState` ADD COLUMN `managedAccounts` VARCHAR");
		}
		if (oldVersion < 37) {
			TableUtils.createTable(connectionSource,AppRefreshSyncProviderToAppEntity.class);
		}
		if(oldVersion < 38){
			// The same two rows onCreate seeds through insertGlobalRefreshStates, added here for
			// databases made before they existed.
			GlobalRefreshStateEntity globalRefreshStateEntity1 = new GlobalRefreshStateEntity("AS_GLOBAL",false,-1,-1,false,-1,
					"AS_GLOBAL_ENABLE",-1, false); 
			getGlobalRefreshStateDao().create(globalRefreshStateEntity1);

			GlobalRefreshStateEntity globalRefreshStateEntity2 = new GlobalRefreshStateEntity("RBD_GLOBAL",false,-1,-1,false,-1,
					"RBD_UNCHECK",-1, false);
			getGlobalRefreshStateDao().create(globalRefreshStateEntity2);
		}
	}

	@Override
	public void release(boolean isDeleted) {
		// Release goes to the factory singleton, not to this helper.
		BatteryAppDatabaseFactory.getInstance().release(isDeleted);
	}

	@Override
	public void release() {
		BatteryAppDatabaseFactory.getInstance().release();
	}

	/**
	 * A failure is logged and not rethrown, so the upgrade still completes.
	 */
	private void resetProperties() {
		try {
				getPropertyDao().setUserValue("APP_PRELOADED_ON_DEVICE", "NOT_CHECKED");
		} catch (PersistenceException e) {
			logger.e("BatteryAppDatabase.resetProperties() error",e);
		}
	}

	/**
	 * Runs only from onCreate. The key-value defaults are written through a raw executor, and the
	 * refresh rows through the ORM DAO.
	 */
	private void insertDefaults(SQLiteDatabase sqliteDatabase) throws SQLException, PersistenceException {
		SQLExecutor sqlExecutor = NoCryptoSqlExecutor.create(sqliteDatabase);
		insertDefaultStats(sqlExecutor);
		insertGlobalRefreshStates();
	}

	/**
	 * Seeds five GlobalRefreshState rows. Only the last two get a non-empty action value.
	 */
	public void insertGlobalRefreshStates() throws SQLException {
		GlobalRefreshStateDao dao = getGlobalRefreshStateDao();

		// Used for every numeric field of the seeded rows.
		int DO_NOT_USE_ROW_ID = -1;

    GlobalRefreshStateEntity globalRefreshStateEntity1 = new GlobalRefreshStateEntity(
    		"WIFI",false,DO_NOT_USE_ROW_ID,DO_NOT_USE_ROW_ID,
    		false,DO_NOT_USE_ROW_ID,"",DO_NOT_USE_ROW_ID,false);
    dao.create(globalRefreshStateEntity1);

    GlobalRefreshStateEntity globalRefreshStateEntity2 = new GlobalRefreshStateEntity(
    		"NETWORK",false,DO_NOT_USE_ROW_ID,DO_NOT_USE_ROW_ID,
    		false,DO_NOT_USE_ROW_ID,"",DO_NOT_USE_ROW_ID,false);
    dao.create(globalRefreshStateEntity2);

    GlobalRefreshStateEntity globalRefreshStateEntity3 = new GlobalRefreshStateEntity(
    		"APP_REFRESH",false,DO_NOT_USE_ROW_ID,DO_NOT_USE_ROW_ID,
    		false,DO_NOT_USE_ROW_ID,"",DO_NOT_USE_ROW_ID,false);
    dao.create(globalRefreshStateEntity3);

    GlobalRefreshStateEntity globalRefreshStateEntity4 = new GlobalRefreshStateEntity(
			"AS_GLOBAL", false, DO_NOT_USE_ROW_ID,
			DO_NOT_USE_ROW_ID, false, DO_NOT_USE_ROW_ID,
			"AS_GLOBAL_ENABLE",
			DO_NOT_USE_ROW_ID, false);
    dao.create(globalRefreshStateEntity4);

    GlobalRefreshStateEntity globalRefreshStateEntity5 = new GlobalRefreshStateEntity(
			"RBD_GLOBAL", false, DO_NOT_USE_ROW_ID,
			DO_NOT_USE_ROW_ID, false, DO_NOT_USE_ROW_ID,
			"RBD_UNCHECK",
			DO_NOT_USE_ROW_ID, false);
    dao.create(globalRefreshStateEntity5);
	}

	 /**
	  * Writes nothing when the default list is null or empty.
	  */
	 private static void insertDefaultStats(SQLExecutor sqlExecutor) throws PersistenceException {
			Collection<KeyValueEntity> list = DefaultKeyValues.get();
			if (list != null && !list.isEmpty()) {
				SqlKeyValueDao dao = new SqlKeyValueDao(sqlExecutor);
				dao.batchInsert(list);
			}
	}

	/**
     * Insert default LPM features for toggling.
     */
    public void insertDefaultsLPMFeatures()  {
		// Every feature starts enabled with a null last state. createIfNotExists skips an entity
		// already present under its id. A SQLException stops the loop, leaving later features
		// unwritten, and is only logged.
		LPMFeaturesDao dao = getLPMFeaturesDao();
	   	String []defLPMFeatures = {"APP_SYNC_FEATURE",
   				"BLUETOOTH_FEATURE",
   				"BRIGHTNESS_FEATURE",
   				"MOBILE_DATA_FEATURE",
   				"SCREEN_TIMEOUT_FEATURE",
   				"VIBRATION_FEATURE",
   				"WIFI_FEATURE"};
        try {
        	for(String feature:defLPMFeatures) {
	            LPMFeaturesEntity dbEntity = new LPMFeaturesEntity(feature, true, null);
	            dbEntity.setAction(feature);
	            dao.createIfNotExists(dbEntity);
        	}
        } catch (SQLException e) {
            logger.e("Failed to insert default properties: " + e.getMessage(), e);
        }
    }


	 /**
	  * Returns the directory holding the database file, or null when the executor has no path.
	  * Callers use null as a signal to skip file-related migration.
	  */
	 private static String getDatabasePath(SQLExecutor sqlExecutor) {
		 String databasePath = sqlExecutor.getDbPath();
		 if (databasePath == null) {
			 return null;
		 }
		 return new File(databasePath).getParent();
	 }

	 /**
	  * Synchronized because the constructor and initialiseCache both replace the factory. The
	  * anonymous subclass registers bindings in its instance initializer, so they are in place as
	  * soon as the factory is assigned.
	  */
	 private synchronized void addDaoBindings(final BatteryAppDatabase batteryAppDatabase) {
		final ConnectionSource connectionSource = getConnectionSource();

		genericDaoFactory = new GenericDaoFactory(connectionSource, batteryAppDatabase) {
			{
				try {
					// Register the DAO bindings
					bind(BEConsiaCallLogDao.class).lazy(BEConsiaCallLogDao.class);
					bind(BELogDao.class).lazy(BELogDao.class);
					bind(GlobalRefreshStateDao.class).lazy(GlobalRefreshStateDao.class);
					bind(PropertyDao.class).lazy(JpaPropertyDao.class);

					// Unlike the other bindings, this DAO is built right away and bound as an
					// instance.
					LPMFeaturesDao lpmFeaturesDao = new LPMFeaturesDao(connectionSource, batteryAppDatabase);
					bind(LPMFeaturesDao.class).to(lpmFeaturesDao);

					bind(AppRefreshStateDao.class).lazy(AppRefreshStateDao.class);
					bind(AppRefreshInfoDao.class).lazy(AppRefreshInfoDao.class);
					bind(KeyValueDao.class).lazy(JpaKeyValueDao.class);
					bind(AppRefreshSyncProviderToAppDao.class).lazy(AppRefreshSyncProviderToAppDao.class);

				} catch (Exception e) {
					// A binding failure is thrown out of the constructor or out of
					// initialiseCache.
					throw new RuntimeException("Problem encountered while initialising DAO bindings", e);
				} finally {
					try {
						// Runs whether or not binding succeeded; a failure to close is ignored.
						connectionSource.close();
					} catch (SQLException e) {
						// Ignore - not much option if it fails here
					}
				}
			}
		};
	}

	private void insertVersionBELog() {

		// The offset is in milliseconds, zone plus daylight saving. For example, UTC+1 in summer
		// gives 3600000 + 3600000 = 7200000.
		Calendar calendar = Calendar.getInstance();
		int gmtOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
		String version;
		try {
			// A missing package or a failed insert is logged only, so create and upgrade carry on
			// without the VERSION row.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

			BELogEntity beLogEntity = new BELogEntity(System.currentTimeMillis(),
					"USER", "VERSION",
					version, "", true, 0L, false, "","GLOBAL",
					0, true, gmtOffset, 0L);

			BELogDao belogDao = getBELogDao();
			belogDao.create(beLogEntity);
		} catch (PackageManager.NameNotFoundException e) {
			logger.e("Could not find version string", e);
		} catch (SQLException e) {
			logger.e("Error inserting version Log", e);
		}

	}

	/**
	 * Copies the two power-saving keys into Property as user values in their string form, for
	 * example "true" and "1700000000000", then deletes them from the key-value store. It does
	 * nothing when the database has no path, and any error is logged without failing the upgrade.
	 */
	private void migrateStatsToProperties(SQLExecutor sqlExecutor) {
		if (getDatabasePath(sqlExecutor) == null) {
			return;
		}
		KeyValueDao keyValueDao = initKeyValueDao(sqlExecutor);
		SqlPropertyDao propertyDao = new SqlPropertyDao(sqlExecutor);

		try {
			propertyDao.setUserValue(FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS,
					String.valueOf(keyValueDao.getBooleanValue(FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS)));

			propertyDao.setUserValue(FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS_TIME,
					String.valueOf(keyValueDao.getLongValue(FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS_TIME)));

			// Remove these from the KeyValue store once they have been transferred
			removeSomeDefaultStats(keyValueDao);
		} catch (Exception e) {
			logger.e("Error migrating stats to properties", e);
		}
	}
	private void removeSomeDefaultStats(KeyValueDao keyValueDao) throws PersistenceException {
		keyValueDao.delete(FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS);
		keyValueDao.delete(FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS_TIME);
	}

	/**
	 * Uses the file-backed singleton when one exists and falls back to the SQL store otherwise.
	 */
	private KeyValueDao initKeyValueDao(SQLExecutor sqlExecutor) {
		KeyValueDao keyValueDao = BEFileKeyValueDao.getInstance();
		if (keyValueDao == null) {
			keyValueDao = new SqlKeyValueDao(sqlExecutor);
		}
		return keyValueDao;

	}
	private void deleteStat(String statName, SQLExecutor sqlExecutor) throws PersistenceException {
		KeyValueDao keyValueDao = new SqlKeyValueDao(sqlExecutor);
		keyValueDao.delete(statName);
	}

	/**
	 * Does nothing without a database path or a file-backed store. The files are deleted only
	 * after the batch write returns, and any exception propagates to onUpgrade.
	 */
	private void copyFileKeyValuesToDb(SQLExecutor sqlExecutor) throws IOException, PersistenceException {
		if (getDatabasePath(sqlExecutor) == null) {
			return;
		}
		FileKeyValueDao fileKeyValueDao = BEFileKeyValueDao.getInstance();
		Collection<KeyValueEntity> keyValues;
		if (fileKeyValueDao == null) {
			return;
		} else {
			keyValues = fileKeyValueDao.get();
		}
		SqlKeyValueDao sqlKeyvalueDao = new SqlKeyValueDao(sqlExecutor);
		sqlKeyvalueDao.batchInsertOrUpdate(keyValues);
		fileKeyValueDao.deleteFiles();
	}

	/**
	 * For each default property name that has a key-value row, a non-empty value is queued for
	 * Property and the key-value row is deleted either way. The timezone property is then added
	 * when this run has not queued it. New rows are batch-inserted and existing rows
	 * batch-updated. Any exception is logged and not rethrown.
	 */
	private void insertMissingDefaultProperties(
			SQLExecutor sqlExecutor) {
		try {
			PropertyDao propertyDao = 
				new SqlPropertyDao(sqlExecutor);
			Map<String, PropertyEntity> existingPropertyMap = Maps.newHashMap();
			Map<String, PropertyEntity> saveProps = Maps.newHashMap();
			SqlKeyValueDao sqlKeyvalueDao = new SqlKeyValueDao(sqlExecutor);
			ImmutableMap<String, KeyValueEntity>  existingKeyValues = 
				getAllKeyValues(sqlKeyvalueDao);

			// Move default properties stored as key values into the property table
			for (String key: AbstractPropertyDao.defaultProperties().keySet()) {
				// For example, a key-value row (K, '') for a default name K is deleted without
				// writing K to Property.
				if (existingKeyValues.containsKey(key)) {
					if (!Strings.isNullOrEmpty(existingKeyValues.get(key).getValue())) {
						insertOrUpdatePropIfNoValue(existingKeyValues.get(key), propertyDao, existingPropertyMap, saveProps);    				
					}
					sqlKeyvalueDao.delete(key);
				}
			}

			// Properties whose default value depends on the current device state
			if (!existingPropertyMap.containsKey("SDA_FIRST_INSTALL_TIMEZONE")
					&& !saveProps.containsKey("SDA_FIRST_INSTALL_TIMEZONE") ) {
				String tz = SnapdragonSystemUtils.getCurrentTimeZone();
				// this SDA_FIRST_INSTALL_TIMEZONE property is only set when it has no value
				insertOrUpdatePropIfNoValue(new KeyValueEntity("SDA_FIRST_INSTALL_TIMEZONE", tz), propertyDao, existingPropertyMap, saveProps);
			}

			propertyDao.batchInsert(saveProps.values());
			propertyDao.batchUpdate(existingPropertyMap.values());
		} catch (Exception ex) {
			LoggerFactory.getLogger().e("DefaultStats: Error inserting default stats", ex);
		}
	}

	/**
	 * Indexes every key-value row by name. Guava's builder throws on duplicate names, which the
	 * caller's catch logs.
	 */
	private ImmutableMap<String, KeyValueEntity> getAllKeyValues(
			KeyValueDao keyValueDao) throws PersistenceException {
		Collection<KeyValueEntity> allKeys = keyValueDao.get();
		ImmutableMap.Builder<String, KeyValueEntity> builder =
			ImmutableMap.builder();
		for (KeyValueEntity keyValue: allKeys) {
			builder.put(keyValue.getName(), keyValue);
		}
		return builder.build();
	}

	/**
	 * A name with no Property row is queued as a new entity that holds the key-value's value. A
	 * row whose value is empty gets that value as its user value and is queued for update. A row
	 * with a value is left alone.
	 */
	private void insertOrUpdatePropIfNoValue(KeyValueEntity existing, 
			PropertyDao propertyDao, Map<String, PropertyEntity> existingPropertyMap,
			Map<String, PropertyEntity> saveProps) throws PersistenceException {
		String propName = existing.getName();
		PropertyEntity existingProp = propertyDao.findById(propName);
		if (existingProp == null) {
			// we should create it and save it as a new entity
			saveProps.put(propName, new PropertyEntity(propName, null, existing.getValue()));                               		
		} else {
			// we should update it if there's currently no value set there
			if (Strings.isNullOrEmpty(existingProp.getValue())) {
				existingProp.setUserValue(existing.getValue());
				existingPropertyMap.put(propName, existingProp);
			} 
		}
	}

	/**
	 * Passes every call straight through to the wrapped SQLiteDatabase. The path is captured once
	 * in the constructor.
	 */
	public static final class NoCryptoSqlExecutor implements SQLExecutor {
		private final SQLiteDatabase database;
		private String dbPath;

		private NoCryptoSqlExecutor(final SQLiteDatabase database) {
			this.database = database;
			dbPath = database.getPath();
		}

		@Override
		public void execSQL(final String sql) {
			database.execSQL(sql);
		}

		@Override
		public void execSQL(final String sql, final Object[] bindArgs) {
			database.execSQL(sql, bindArgs);
		}

		@Override
		public Cursor rawQuery(final String sql, final String[] selectionArgs) {
			return database.rawQuery(sql, selectionArgs);
		}

		public static SQLExecutor create(final SQLiteDatabase database) {
			return new NoCryptoSqlExecutor(database);
		}

		@Override
		public String getDbPath() {
			return dbPath;
		}
	}

	/**
	 * Feeds property values to the shared cache through the factory's PropertyDao. A
	 * PersistenceException is printed and null is returned.
	 */
	private final class BEPropertyProvider extends AbstractPropertyProvider {

		@Override
		protected String getPropertyFromDatabase(String propertyName) {
			String propertyValue = null;
			try {
					propertyValue = getPropertyDao().getStringValue(propertyName);
			} catch (PersistenceException e) {
					e.printStackTrace();
			}
			return propertyValue;
		}
	}
}
