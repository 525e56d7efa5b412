/*
 * Builds and migrates the app's SQLite schema and seed rows when the database is first created or
 * opened at a newer schema version. onCreate makes the tables, seeds default key-value stats, the
 * unknown place with its grid and a VERSION event type. onUpgrade runs version-gated steps in
 * ascending order, so a database moving from any old version gets every step from there up to the
 * newest. The private helpers rebuild tables, set or delete Property rows, and move values from
 * the key-value store into Property. Most helpers catch and log their own errors, while a failure
 * directly in onUpgrade's body is rethrown.
 */
package com.solmero.consia.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.solmero.consia.AppEnums;
import com.solmero.consia.data.constants.DefaultKeyValues;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.dao.file.ConsiaFileKeyValueDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.file.FileKeyValueDao;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.data.jpa.entities.GridTransitionsEntity;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.data.sql.SqlKeyValueDao;
import com.solmero.consia.data.sql.SqlPropertyDao;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no schema state of its own; each call works through the SQLExecutor, ConnectionSource and
 * ConsiaDatabase passed in, building new DAO wrappers over the executor as needed.
 */
public class DatabaseSchemaManager {
	private final Logger logger;
	private final Context context;
	static long appInstallDate = -1;

	public DatabaseSchemaManager(Context context, Logger logger) {
		this.logger = logger;
		this.context = context;
	}

	/**
	 * Order matters: the tables must exist before the default stats, the unknown place and its
	 * grid, and the VERSION event type are inserted into them.
	 */
	public void onCreate(ConsiaDatabase presageDatabase,
			SQLExecutor sqlExecutor, ConnectionSource connectionSource) {
		try {
			DatabaseManager.createClientDatabaseTables(connectionSource);

			insertDefaultStats(sqlExecutor);

			insertUnknownPlace(presageDatabase);

			insertVersionEvent(presageDatabase, context, logger);
		} catch (Exception e) {
			logger.e("Can't create database:" + e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each block runs when oldVersion is below its threshold, so the steps stack up. For example,
	 * from version 165 only the 166 and 167 steps inside upgradeVer160To169 run, then the 170,
	 * 171, 173 and 174 blocks, and every step gated below 165 is skipped.
	 */
	public void onUpgrade(Context context, SQLExecutor sqlExecutor,
			ConsiaDatabase presageDatabase,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// SQLite cannot change an existing table's column or key definitions in place, so
			// Event is renamed, recreated with the new definition, refilled from the renamed copy
			// and the copy dropped. The explicit column lists keep each row's id.
			if (oldVersion < 97) {

				sqlExecutor.execSQL("ALTER TABLE Event RENAME TO Event_Temp");

				sqlExecutor
						.execSQL("CREATE TABLE Event (timeLineId INTEGER , placeId BIGINT , network VARCHAR , importance VARCHAR , eventTypeId INTEGER , wifiData BIGINT , count BIGINT , endMobileData BIGINT , endWifiData BIGINT , endDate BIGINT , startWifiData BIGINT , endCpuTime BIGINT , mobileData BIGINT , startMobileData BIGINT , startDate BIGINT , duration BIGINT , startCpuTime BIGINT , startCharge INTEGER , reasonPid INTEGER , pid INTEGER , startDateTz INTEGER , endCharge INTEGER , id INTEGER PRIMARY KEY AUTOINCREMENT , endDateTz INTEGER , userId INTEGER)");

				// Names the same columns on both sides, so the copy works only if Event_Temp still
				// has every one of them.
				sqlExecutor
						.execSQL("INSERT INTO Event (timeLineId, placeId, network, importance, eventTypeId, wifiData, count, endMobileData, endWifiData, endDate, startWifiData, endCpuTime, mobileData, startMobileData, startDate, duration, startCpuTime, startCharge, reasonPid, pid, startDateTz, endCharge, id, endDateTz, userId) SELECT timeLineId, placeId, network, importance, eventTypeId, wifiData, count, endMobileData, endWifiData, endDate, startWifiData, endCpuTime, mobileData, startMobileData, startDate, duration, startCpuTime, startCharge, reasonPid, pid, startDateTz, endCharge, id, endDateTz, userId FROM  Event_Temp");

				sqlExecutor.execSQL("DROP TABLE Event_Temp");
			}

			// Same rename, create, copy, drop sequence, here to give CubeEvent's cubeId and
			// eventID foreign keys with ON DELETE CASCADE.
			if (oldVersion < 98) {

				sqlExecutor
						.execSQL("ALTER TABLE CubeEvent RENAME TO CubeEvent_Temp");

				sqlExecutor
						.execSQL("CREATE TABLE CubeEvent (cubeId INTEGER REFERENCES cube(id) ON DELETE CASCADE, eventID INTEGER REFERENCES event(id) ON DELETE CASCADE, endTime INTEGER, id INTEGER PRIMARY KEY AUTOINCREMENT, startTime INTEGER)");

				sqlExecutor
						.execSQL("INSERT INTO CubeEvent (cubeId, eventID, endTime, id, startTime) SELECT cubeId, eventID, endTime, id, startTime FROM  CubeEvent_Temp");

				sqlExecutor.execSQL("DROP TABLE CubeEvent_Temp");
			}

			// The ranged helpers must run in this order. The 109 step reads PlaceGrid before the
			// 115 step drops it, and the pre-170 steps write the Property.value column that the
			// 170 block renames to serverValue.
			upgradeVer101To109(sqlExecutor, presageDatabase, connectionSource,
					oldVersion);

			upgradeVer110To119(sqlExecutor, presageDatabase, oldVersion);

			upgradeVer120To129(sqlExecutor, presageDatabase, oldVersion);

			upgradeVer130To139(sqlExecutor, presageDatabase, oldVersion);

			upgradeVer140To149(sqlExecutor, presageDatabase, oldVersion);

			upgradeVer150To159(sqlExecutor, presageDatabase, oldVersion);

			upgradeVer160To169(sqlExecutor, presageDatabase, oldVersion);

			// Version 170 splits the old single Property value into serverValue and userValue and
			// replaces the Stats table with KeyValue.
			if (oldVersion < 170) {

				// Upgrade Property table
				sqlExecutor
						.execSQL("ALTER TABLE Property RENAME TO Property_Temp");

				sqlExecutor
						.execSQL("CREATE TABLE Property (name VARCHAR "
								+ ", serverValue VARCHAR"
								+ ", userValue VARCHAR)");

				// Old value rows become serverValue, and userValue is carried over unchanged.
				sqlExecutor
						.execSQL("INSERT INTO Property (name, serverValue, userValue) SELECT name, value, userValue FROM Property_Temp");

				sqlExecutor.execSQL("DROP TABLE Property_Temp");

				// Create KeyValue table and insert Stats table contents into it
				sqlExecutor
						.execSQL("CREATE TABLE KeyValue (name VARCHAR , value VARCHAR)");
				// KeyValue must be created and filled from Stats before copyFileKeyValuesToDb,
				// which writes file-stored pairs into that table.
				sqlExecutor
						.execSQL("INSERT INTO KeyValue (name, value) SELECT name, value FROM Stats");
				sqlExecutor
						.execSQL("DROP TABLE Stats");

				copyFileKeyValuesToDb(sqlExecutor);

			}

			// Keeps only user-owned settings. The listed names get their server value promoted to
			// userValue when userValue is null or blank, then every row whose userValue is still
			// blank is deleted. For example, APP_ON with serverValue 'true' and empty userValue
			// survives with userValue 'true', while an unlisted name with no user value is
			// removed.
			if (oldVersion < 171) {
				// For the following properties, set userValue from the serverValue
				// only if userValue is null or empty
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='PREDICT_ML_BATTERY_AVERAGE_DRAIN_RATE' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='PREDICT_ML_BATTERY_DRAIN_FEATURES' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='PREDICT_ML_BATTERY_DRAIN_FEATURES_VALID' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_LEARNING_MODE_COMPLETE' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='PREDICT_ML_PREDICTMANGER_ENABLED' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='PREDICT_ML_UPLOAD_DATA_ENABLED' and (userValue IS NULL OR trim(userValue) = '')");

				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_FILTER_WITH_MOBILE_DATA' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_MIN_CHARGE_DROP' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_MIN_NUM_IDLE_TIMES' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_MIN_TIME_IDLE_GAP_IN_MINS' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_ILM_DISCHARGE_RATE' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_UNLIMTED_DISCHARGE_RATE' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_SAVINGS' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_SAVINGS_GENERATED_TIME' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_DISCHARGE_RATE_GENERATED_TIME' and (userValue IS NULL OR trim(userValue) = '')");

				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_CURRENT_MODE' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='BATTERY_BENEFIT_SAVINGS_GENERATED_TIME' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='APP_ON' and (userValue IS NULL OR trim(userValue) = '')");
				sqlExecutor.execSQL("Update Property set userValue = serverValue where name='LAST_SWITCH_TIME' and (userValue IS NULL OR trim(userValue) = '')");

				sqlExecutor.execSQL("Delete From Property where userValue IS NULL OR trim(userValue) = ''");

				// Set all serverValues to empty to discard previous default settings.
				sqlExecutor.execSQL("Update Property set serverValue = ''");
			}

			// Create primary key on Property table --> name,
			// and update KeyValue table with primary key of name
			if (oldVersion < 173) {
				SqlPropertyDao sqlPropertyDao = new SqlPropertyDao(sqlExecutor);
				Collection<PropertyEntity> prop = sqlPropertyDao.get();
				sqlExecutor.execSQL("DROP TABLE Property");
				sqlExecutor.execSQL("CREATE TABLE Property (name VARCHAR PRIMARY KEY" +
 ", serverValue VARCHAR" + ", userValue VARCHAR)");
                sqlPropertyDao.batchUpdate(prop);

				// KeyValue gets the same load, drop, recreate and reload treatment so that name
				// becomes its primary key.
				SqlKeyValueDao skvd = new SqlKeyValueDao(sqlExecutor);
				Collection<KeyValueEntity> kvent = skvd.get();
				sqlExecutor.execSQL("DROP TABLE KeyValue");
				sqlExecutor.execSQL("CREATE TABLE KeyValue (name VARCHAR PRIMARY KEY, value VARCHAR)");
				skvd.batchInsertOrUpdate(kvent);
			}

			// The subquery picks the EventType ids whose type is CALL or SMS, and all Event rows
			// with those ids are deleted.
			if (oldVersion < 174) {
				// Delete all SMS and Calls related to the eventTypeId in Event table
				sqlExecutor.execSQL("Delete from Event where eventTypeId " +
						"in (select id from EventType where type = 'CALL' or type = 'SMS')");
			}

			// Always set new default stats that we do not already have
			insertOnlyNewDefaultStats(sqlExecutor);
			// Runs on every upgrade whatever oldVersion was, together with the default-stat insert
			// before it, so new default keys and the current app version are recorded after each
			// upgrade.
			insertVersionEvent(presageDatabase, context, logger);
		} catch (Exception e) {
			// Any exception that escapes the steps above is printed and rethrown with both version
			// numbers. Failures caught inside helpers such as updatePropertyValues or
			// updateGridPlaceId are only logged and do not reach here.
			System.err
					.println("Problem updating database from old version "
							+ oldVersion + " to new version " + newVersion
							+ ". " + e.getMessage());
			throw new RuntimeException(
					"Problem updating database from old version " + oldVersion
							+ " to new version " + newVersion + ". "
							+ e.getMessage(), e);
		}
	}

    /**
     * Each block sets or deletes specific Property rows through helpers that catch and log their
     * own errors. The 166 step calls execSQL directly, so a failure there propagates to onUpgrade.
     */
    private void upgradeVer160To169(SQLExecutor sqlExecutor, ConsiaDatabase presageDatabase, int oldVersion) {
        if (oldVersion < 160) {
			// Turn off call event logging
            Map<String, String> props = new HashMap<String, String>();
            props.put("CALL_EVENT_HISTORY_LOG_LIMIT", "0");
            updatePropertyValues(props, sqlExecutor);
        }

        // These values go in as user values through SqlPropertyDao.setUserValue.
        if (oldVersion < 161) {
            // Update RF parameters
            Map<String, String> props = new HashMap<String, String>();
            props.put("RF_MIN_NUM_RECORDS_PER_CLASS_BATTERYCHARGE", "1500");
            props.put("RF_MAX_NUM_RECORDS_PER_CLASS_BATTERYCHARGE", "1500");
            updatePropertyValues(props, sqlExecutor);
        }

        if (oldVersion < 162) {
            // Update warning level
            Map<String, String> props = new HashMap<String, String>();
            props.put("PREDICT_ML_BATTERY_WARNING_LEVEL", "5");
            updatePropertyValues(props, sqlExecutor);
        }

        if (oldVersion < 163) {
            // Update RF parameters
            Map<String, String> props = new HashMap<String, String>();
            props.put("RF_MAX_NUM_RECORDS_PER_CLASS_APP", "600");
            props.put("RF_MIN_NUM_RECORDS_PER_CLASS_APP", "500");
            props.put("RF_CLASS1_WEIGHT_APP", "0.8");
            props.put("RF_CLASS2_WEIGHT_APP", "0.2");
            props.put("RF_CLASS1_WEIGHT_PHONEON", "0.7");
            props.put("RF_CLASS2_WEIGHT_PHONEON", "0.3");
            updatePropertyValues(props, sqlExecutor);
        }

        // deleteProperties is handed a one-element list here and logs instead of throwing if the
        // delete fails.
        if (oldVersion < 164) {
			// Remove obsolete CALL_EVENT_INTERVAL property
            List<String> props = new ArrayList<String>();
            props.add("CALL_EVENT_INTERVAL");
            deleteProperties(props, sqlExecutor, presageDatabase);
        }

        if (oldVersion < 166) {
            sqlExecutor.execSQL("Delete from Property where name='PREVIOUS_VERSION_CODE'");
        }

		// Reverses the 160 step for databases older than 160, leaving CALL_EVENT_HISTORY_LOG_LIMIT
		// at 30 once both have run.
		if (oldVersion < 167) {
            // Turn on call event logging
            Map<String, String> props = new HashMap<String, String>();
            props.put("CALL_EVENT_SERVICE_ENABLED", "TRUE");
            props.put("CALL_EVENT_HISTORY_LOG_LIMIT", "30");
            updatePropertyValues(props, sqlExecutor);
        }
    }

    /**
     * Mixes property changes with one column addition on Event; the ALTER TABLE runs directly, so
     * its failure aborts the upgrade.
     */
    private void upgradeVer150To159(SQLExecutor sqlExecutor, ConsiaDatabase presageDatabase, int oldVersion) throws PersistenceException {
        if (oldVersion < 150) {
			// Remove obsolete BATTERY_BENEFIT_RECALIBRATE property
            List<String> props = new ArrayList<String>();
            props.add("BATTERY_BENEFIT_RECALIBRATE");
            deleteProperties(props, sqlExecutor, presageDatabase);
        }

        if (oldVersion < 153) {
			// Add default discharge rates to the table
            Map<String, String> props = new HashMap<String, String>();
            // String.valueOf(Float.MAX_VALUE) stores "3.4028235E38" as the starting discharge
            // rate. The same three values were already written by the 134 step and are written
            // again for databases older than 153.
            props.put("BATTERY_BENEFIT_ILM_DISCHARGE_RATE", String.valueOf(Float.MAX_VALUE));
            props.put("BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE", String.valueOf(Float.MAX_VALUE));
            props.put("BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE", String.valueOf(Float.MAX_VALUE));
            updatePropertyValues(props, sqlExecutor);
        }

		if (oldVersion < 154) {
			sqlExecutor.execSQL("ALTER TABLE `Event` ADD COLUMN `phoneNumber` VARCHAR");
		}

        // The row is created with a false value only if absent, then its userValue is overwritten
        // with PREDICT_ML_DATA_CAPTURE_ENABLED's userValue. If that source row is missing, the
        // scalar subquery yields NULL and userValue becomes NULL.
        if (oldVersion < 156) {
			// Set new PREDICT_ML_UPLOAD_DATA_ENABLED property to whatever
			// the value of PREDICT_ML_DATA_CAPTURE_ENABLED was
            SqlPropertyDao propertyDao = new SqlPropertyDao(sqlExecutor);
            // Insert new property
            propertyDao.insertIfNotExist(
                    new PropertyEntity("PREDICT_ML_UPLOAD_DATA_ENABLED", false));

            sqlExecutor.execSQL("update Property set userValue = " +
							"(select userValue from Property where name='PREDICT_ML_DATA_CAPTURE_ENABLED') " +
					        "where name='PREDICT_ML_UPLOAD_DATA_ENABLED'");
        }

        // ImmutableMap.of cannot hold null keys or values, so every entry here passes
        // updatePropertyValues' null checks.
        if (oldVersion < 157) {
            // Turn on all the services
            updatePropertyValues(ImmutableMap.of("PREDICT_ML_DATA_CAPTURE_ENABLED", "TRUE",
                    "FEATURE_CAPTURE_SERVICE_ENABLED", "TRUE",
                    "ML_MODEL_BUILDER_SERVICE_ENABLED", "TRUE"),
                    sqlExecutor);
        }

        if (oldVersion < 159) {
            // Update RF parameters
            Map<String, String> props = new HashMap<String, String>();
            props.put("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_APP", "20");
            props.put("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_PHONEON", "20");
            props.put("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_PLACE", "20");
            props.put("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_BATTERY", "20");
            props.put("RF_NUM_TREES_APP", "5");
            props.put("RF_NUM_TREES_PHONEON", "5");
            props.put("RF_NUM_TREES_PLACE", "5");
            props.put("RF_NUM_TREES_PLACEMOVE", "5");
            props.put("RF_NUM_TREES_BATTERYCHARGE", "5");
            props.put("RF_NUM_TREES_BATTERYDRAIN", "5");
            updatePropertyValues(props, sqlExecutor);
        }
    }

    /**
     * Runs before the 170 block renames value, so the direct update against the value column still
     * matches the schema at this point.
     */
    private void upgradeVer140To149(SQLExecutor sqlExecutor, ConsiaDatabase presageDatabase, int oldVersion) {
        if (oldVersion < 143) {
			// Reset PREDICT_ML_DATA_CAPTURE_SAMPLE_SEED to 100
            sqlExecutor.execSQL("update Property set value='100' where name='PREDICT_ML_DATA_CAPTURE_SAMPLE_SEED';");
        }

        if (oldVersion < 145) {
			// Remove obsolete BATTERY_BENEFIT_MAX_NUM_HOURS property
            List<String> props = new ArrayList<String>();
            props.add("BATTERY_BENEFIT_MAX_NUM_HOURS");
            deleteProperties(props, sqlExecutor, presageDatabase);
        }
    }

    /**
     * Migrates a stat to Property, adds data-level columns to RawEvent and seeds discharge-rate
     * defaults.
     */
    private void upgradeVer130To139(SQLExecutor sqlExecutor, ConsiaDatabase presageDatabase, int oldVersion) throws PersistenceException {
        if (oldVersion < 130) {
            // Migrate install date from Stats table to Property table i.e., write it as a user property
            Set<String> statKeys = Sets.newHashSet();
            statKeys.add("APP_INSTALL_DATE");

            // Moves APP_INSTALL_DATE out of the key-value store only if a stored entry exists;
            // otherwise nothing is written.
            migrateStatsToProperties(statKeys, sqlExecutor);
        }

		if (oldVersion < 133) {
			// Each ALTER TABLE adds one nullable column, since SQLite adds only a single column
			// per statement; existing rows read NULL for them.
			sqlExecutor.execSQL("ALTER TABLE `RawEvent` ADD COLUMN `mobileDataLevel` BIGINT");
			sqlExecutor.execSQL("ALTER TABLE `RawEvent` ADD COLUMN `wifiDataLevel` BIGINT");
			sqlExecutor.execSQL("ALTER TABLE `RawEvent` ADD COLUMN `batteryCharge` INTEGER");
			sqlExecutor.execSQL("ALTER TABLE `RawEvent` ADD COLUMN `cpuTime` BIGINT");
		}

		if (oldVersion < 134) {
			// Add default discharge rates to the table
			Map<String, String> props = new HashMap<String, String>();
			props.put("BATTERY_BENEFIT_ILM_DISCHARGE_RATE", String.valueOf(Float.MAX_VALUE));
			props.put("BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE", String.valueOf(Float.MAX_VALUE));
			props.put("BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE", String.valueOf(Float.MAX_VALUE));
			updatePropertyValues(props, sqlExecutor);
		}
    }

    /**
     * Like the other pre-170 helpers, the direct SQL here writes the Property.value column that
     * exists only until version 170.
     */
    private void upgradeVer120To129(SQLExecutor sqlExecutor, ConsiaDatabase presageDatabase, int oldVersion) throws PersistenceException {
        if (oldVersion < 121) {
            // Update default power mode values to latest default
            sqlExecutor
                    .execSQL("update Property set value='false' where name='LOCATION_SERVICE_POWER_MODE_SAME_WIFI';");
            sqlExecutor
                    .execSQL("update Property set value='true' where name='LOCATION_SERVICE_POWER_MODE_INFREQUENT_ALARM';");
        }

        // The row is renamed first so the following update finds it under its new name, then it is
        // given 1200000 ms, which is 20 minutes.
        if (oldVersion < 123) {
            // Rename LOCATION_SERVICE_RUN_INTERVAL_FREQUENT to LOCATION_SERVICE_RUN_INTERVAL_INFREQUENT and
            // set default value
            sqlExecutor
                    .execSQL("update Property set name='LOCATION_SERVICE_RUN_INTERVAL_INFREQUENT' where name='LOCATION_SERVICE_RUN_INTERVAL_FREQUENT';");
            sqlExecutor
                    .execSQL("update Property set value='1200000' where name='LOCATION_SERVICE_RUN_INTERVAL_INFREQUENT';");
        }

        // 1800000 ms is 30 minutes.
        if (oldVersion < 124) {
            // update PLACE_GENERATION_INTERVAL to 30 minutes
            sqlExecutor
                    .execSQL("update Property set value='1800000' where name='PLACE_GENERATION_INTERVAL';");
        }

        // After this moves APP_ON, the 129 step finds no APP_ON stat and keeps the value now in
        // Property, but only if the Property row has a non-blank userValue.
        if (oldVersion < 127) {
            // Migrate APP_ON and LAST_SWITCH_TIME from Stats table to Property table i.e., write them as user properties
            Set<String> statKeys = Sets.newHashSet();
            statKeys.add("APP_ON");
            statKeys.add("LAST_SWITCH_TIME");

            migrateStatsToProperties(statKeys, sqlExecutor);
        }

        // From below 127 both steps run, so setAppOn here acts only when the 127 move found
        // nothing to copy.
        if (oldVersion < 129) {
            // Migrate APP_ON from Stats table to Property table i.e., write it as a user property
            setAppOn(sqlExecutor);
        }
    }

    /**
     * Deletes two properties, then moves each grid's place link from PlaceGrid into Grid.
     */
    private void upgradeVer110To119(SQLExecutor sqlExecutor, ConsiaDatabase presageDatabase, int oldVersion) throws PersistenceException {
        if (oldVersion < 112) {
            // remove obsolete RUN_WITHOUT_GOOGLE_LOCATION property
            sqlExecutor
                    .execSQL("Delete from Property where name='RUN_WITHOUT_GOOGLE_LOCATION'");

            // remove obsolete GOOGLE_LOCATION_SERVICES_CAPABLE property
            sqlExecutor
                    .execSQL("Delete from Property where name='GOOGLE_LOCATION_SERVICES_CAPABLE'");
        }

        if (oldVersion < 115) {
            // Move data from PlaceGrid table to Grid table
            // This changes our data model to store a grid's most-visited place directly in the Grid table
            updateGridPlaceId(sqlExecutor);
        }

        // The 115 and 117 steps both call updateGridPlaceId, so a database older than 115 runs it
        // twice. Any error is caught and logged inside that method.
        if (oldVersion < 117) {
            // Repeat the upgrade 115 migration
            updateGridPlaceId(sqlExecutor);
        }
    }

    /**
     * Throws SQLException from TableUtils and PersistenceException, and onUpgrade wraps both into
     * its RuntimeException.
     */
    private void upgradeVer101To109(SQLExecutor sqlExecutor, ConsiaDatabase presageDatabase, ConnectionSource connectionSource,
            int oldVersion)
            throws SQLException, PersistenceException {
        if (oldVersion < 101) {
            // Uses ORMLite's annotations on GridTransitionsEntity to build the table instead of
            // hand-written SQL.
            TableUtils.createTable(connectionSource,
                    GridTransitionsEntity.class);
        }

        // remove obsolete LOCATION_SERVICE_CHECK_WIFI_BEFORE_POLL and LOCATION_SERVICE_WIFI_POLL_THRESHOLD properties
        if (oldVersion < 104) {
            sqlExecutor
                    .execSQL("Delete from Property where name='LOCATION_SERVICE_CHECK_WIFI_BEFORE_POLL'");
            sqlExecutor
                    .execSQL("Delete from Property where name='LOCATION_SERVICE_WIFI_POLL_THRESHOLD'");
        }

        // Add firstVisitDate and firstVisitDateTz fields to Place table
        // and fill it with the oldest visit
        if (oldVersion < 109) {
            // Needs PlaceGrid, which the 115 step later drops, so it must stay ahead of
            // upgradeVer110To119.
            updatePlaceAndPlaceGrid(sqlExecutor, presageDatabase);
        }
    }

    /**
     * The unknown place is inserted before its grid because the grid row is linked to that place
     * through setPlace.
     */
    private static void insertUnknownPlace(ConsiaDatabase database) throws PersistenceException {
            database.getPlaceDao().insert(PlaceEntity.UNKNOWN);

        // The grid takes the unknown place's id and fix count from Place.UNKNOWN, so it shares
        // that place's id.
        GridEntity g = new GridEntity(Place.UNKNOWN.getId(), Place.UNKNOWN.getNumFixes());
        g.setPlace(PlaceEntity.UNKNOWN);
        database.getGridDao().insert(g);
    }

    /**
     * Runs only when the executor reports a database path and a file-based key-value store
     * instance exists. The file pairs are written to KeyValue with batchInsertOrUpdate, and the
     * files are deleted only after that write returns, so a failed write leaves them on disk.
     */
    private void copyFileKeyValuesToDb(SQLExecutor sqlExecutor) throws IOException, PersistenceException {
        String dbPath = getDatabasePath(sqlExecutor);
        if (dbPath != null) {
            FileKeyValueDao dao = ConsiaFileKeyValueDao.getInstance();
            if (dao != null) {
                SqlKeyValueDao ssd = new SqlKeyValueDao(sqlExecutor);
                ssd.batchInsertOrUpdate(dao.get());

                // Delete any existing stats from file system since now they're all in the database
                dao.deleteFiles();
            }
        }
    }

    /**
     * Skips the insert when DefaultKeyValues gives null or an empty collection. batchInsert is
     * used because on creation the KeyValue table starts empty.
     */
    private void insertDefaultStats(SQLExecutor sqlExecutor) throws PersistenceException {
        Collection<KeyValueEntity> defaultKeyValues = DefaultKeyValues.get();
        if (defaultKeyValues != null && !defaultKeyValues.isEmpty()) {
            SqlKeyValueDao ssd = new SqlKeyValueDao(sqlExecutor);
            ssd.batchInsert(DefaultKeyValues.get());
        }
    }

    /**
     * Returns the directory containing the database file, or null when the executor has no path.
     * Callers use it only to decide whether to run the file-related migrations.
     */
    private static String getDatabasePath(SQLExecutor sqlExecutor) {
        String dbPath = sqlExecutor.getDbPath();
        return dbPath == null ? null : new File(dbPath).getParent();
    }

    /**
     * Same guard as insertDefaultStats, but createNewOnly is called so that on upgrade existing
     * stats keep their stored values.
     */
    private void insertOnlyNewDefaultStats(SQLExecutor sqlExecutor) throws PersistenceException {
        Collection<KeyValueEntity> defaultKeyValues = DefaultKeyValues.get();
        if (defaultKeyValues != null && !defaultKeyValues.isEmpty()) {
            SqlKeyValueDao ssd = new SqlKeyValueDao(sqlExecutor);
            ssd.createNewOnly(DefaultKeyValues.get());
        }
    }

    /**
     * Adds two columns to Place and fills each place's first visit from its earliest PlaceGrid
     * row. Any failure is logged rather than thrown, so the upgrade goes on even if the columns
     * were added but the values not written.
     */
    private void updatePlaceAndPlaceGrid(SQLExecutor sqlExecutor, ConsiaDatabase presageDatabase) {
        Cursor cursor = null;
        try {
            // Update Place table: first add the fields
            sqlExecutor.execSQL("ALTER TABLE `Place` ADD COLUMN `firstVisitDate` BIGINT");
            sqlExecutor.execSQL("ALTER TABLE `Place` ADD COLUMN `firstVisitDateTz` INTEGER");

            // Loop through all Place objects and save them with their updated fields
            Collection<PlaceEntity> places = presageDatabase.getPlaceDao().get();
            // Every place is added, so the batch update at the end rewrites all of them.
            HashSet<PlaceEntity> dirtyPlaces = Sets.newHashSet();
            for (PlaceEntity place : places) {
                // One query per place; the cursor is kept in the outer variable so the finally
                // block can close it if the loop throws midway.
                cursor = sqlExecutor.rawQuery("SELECT firstVisitDate, " +
                        "firstVisitDateTz FROM PlaceGrid WHERE placeId = ?", new String[] {
                        String.valueOf(place.getId())
                });

                // -1 stands for "no visit found". A place with no PlaceGrid rows keeps -1 for both
                // date and time zone.
                long firstVisitDate = -1;
                int firstVisitDateTz = -1;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long cursorFirstVisitDate = cursor.getLong(0);
                    // The -1 check makes the first row always win, and after that only strictly
                    // earlier dates replace it. For example, rows dated 500 then 300 then 300 end
                    // with 300 and the time zone from the first 300 row.
                    if (firstVisitDate == -1 || cursorFirstVisitDate < firstVisitDate) {
                        firstVisitDate = cursorFirstVisitDate;
                        firstVisitDateTz = cursor.getInt(1);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                // Cleared after closing so the finally block does not close this cursor a second
                // time.
                cursor = null;

                place.setFirstVisitDate(firstVisitDate);
                place.setFirstVisitDateTz(firstVisitDateTz);
                dirtyPlaces.add(place);
            }

            presageDatabase.getPlaceDao().batchUpdate(dirtyPlaces);
        } catch (Exception e) {
            logger.e("Failed to update Place and PlaceGrid tables: "
                    + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The DEFAULT -1 gives existing Grid rows -1 before the copy. Any error is logged and
     * swallowed, so onUpgrade continues.
     */
    private void updateGridPlaceId(SQLExecutor sqlExecutor) {
        try {
            // Update the database schema
            sqlExecutor
                    .execSQL("ALTER TABLE Grid ADD COLUMN placeId BIGINT DEFAULT -1");

            // Migrate data
            sqlExecutor
                    .execSQL("UPDATE Grid SET placeId = (SELECT placeId FROM PlaceGrid WHERE Grid.id = PlaceGrid.gridId)");

            // Make sure placeId isn't NULL or blank
            sqlExecutor
                    .execSQL("UPDATE Grid SET placeId = -1 WHERE placeId IS NULL");
            sqlExecutor
                    .execSQL("UPDATE Grid SET placeId = -1 WHERE placeId = ''");

            // Delete old table
            sqlExecutor
                    .execSQL("DROP TABLE IF EXISTS PlaceGrid");
        } catch (Exception e) {
            logger.e("Failed to update Grid and PlaceGrid tables: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Public and static so that both creation and upgrade can record the running app's versionName
     * as a VERSION event type. A missing package or a persistence failure is only logged, so
     * neither stops the caller.
     */
    public static void insertVersionEvent(ConsiaDatabase presageDatabase, Context context, Logger logger) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = packageInfo.versionName;
			// getOrCreate creates the type only when this name and version pair is not already
			// stored.
			presageDatabase.getEventTypeDao().getOrCreate(AppEnums.EventType.VERSION.name(), version);
		} catch (PersistenceException e) {
			logger.e("Error inserting version Event", e);
		} catch (PackageManager.NameNotFoundException e) {
			logger.e("Could not find version string", e);
		}
	}

	/**
	 * Moves each named stat that exists into Property as a user value and then deletes it from the
	 * key-value store. Names with no stored entry are skipped. An exception stops the loop at that
	 * name and is logged, so names after it stay unmigrated.
	 */
	private void migrateStatsToProperties(Set<String> set, SQLExecutor sqlExecutor) {
        String dbPath = getDatabasePath(sqlExecutor);
        if (dbPath != null) {
			// During an upgrade the stats may still be in files, so the store is picked by
			// initKeyValueDao.
			KeyValueDao kvd = initKeyValueDao(sqlExecutor);
			SqlPropertyDao spd = new SqlPropertyDao(sqlExecutor);
			try {
				for (String statName : set) {
					KeyValueEntity stat = kvd.findById(statName);
					if (stat != null) {
						spd.setUserValue(statName, kvd.getStringValue(statName));
						kvd.delete(statName);
					}
				}
			} catch (Exception e) {
				logger.e("Error migrating stats to properties", e);
			}
		}
	}

	/**
	 * Returns the file-based singleton when getInstance gives one, and a SqlKeyValueDao over the
	 * same executor otherwise.
	 */
	private KeyValueDao initKeyValueDao(SQLExecutor sqlExecutor){
        // Prefer the file-based KeyValueDao during an upgrade
        KeyValueDao fileKeyValueDao = ConsiaFileKeyValueDao.getInstance();

        // Fall back to the database when no file-based KeyValueDao is available
        return fileKeyValueDao == null ? new SqlKeyValueDao(sqlExecutor) :
                fileKeyValueDao;
	}

    /**
     * Entries with a null key or null value are skipped. Any exception stops the remaining
     * entries, which are left unwritten, and is logged rather than thrown.
     */
    private void updatePropertyValues(Map<String, String> propsToUpdate, SQLExecutor sqlExecutor) {
        SqlPropertyDao spd = new SqlPropertyDao(sqlExecutor);
        try {
            for (String propName : propsToUpdate.keySet()) {
                if (propName != null) {
                    String propValue = propsToUpdate.get(propName);
                    if (propValue != null) {
                        spd.setUserValue(propName, propValue);
                    }
                }
            }
        } catch (Exception e) {
            logger.e("Error updating property values", e);
        }
    }

    /**
     * Three outcomes for APP_ON. A stored stat is moved into Property as its boolean text and then
     * deleted. With no stat, an existing non-blank user value in Property is left alone. With
     * neither, APP_ON is set to "true".
     */
    private void setAppOn(SQLExecutor sqlExecutor) {
        String dbPath = getDatabasePath(sqlExecutor);
        if (dbPath != null) {
            KeyValueDao kvd = initKeyValueDao(sqlExecutor);
            SqlPropertyDao spd = new SqlPropertyDao(sqlExecutor);
            try {
                KeyValueEntity appOn = kvd.findById("APP_ON");
                if (appOn != null) {
                    spd.setUserValue("APP_ON", String.valueOf(kvd.getBooleanValue("APP_ON")));
                    kvd.delete("APP_ON");
                }
                else {
                    // Checks for a usable user value with the same null-or-blank test the 171 step
                    // uses, so a blank string counts as missing.
                    Cursor cursor = sqlExecutor.rawQuery("SELECT userValue FROM Property WHERE name = ? " +
                            "AND userValue IS NOT NULL AND trim(userValue) != ''", new String[] {"APP_ON"});
                    try {
                        if (!cursor.moveToFirst()) {
                            spd.setUserValue("APP_ON", String.valueOf(true));
                        }
                    } finally {
                        // The cursor is closed in its own finally block, because the outer catch
                        // only logs and would otherwise leave it open.
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                logger.e("Error migrating stat to property", e);
            }
        }
    }

    /**
     * Takes presageDatabase but deletes only through SqlPropertyDao over the executor. Errors are
     * logged, so a failed delete does not stop the upgrade.
     */
    private void deleteProperties(List<String> props, SQLExecutor sqlExecutor, ConsiaDatabase presageDatabase) {
        SqlPropertyDao spd = new SqlPropertyDao(sqlExecutor);

        try {
            spd.deleteProperties(props);
        } catch (Exception e) {
            logger.e("Error deleting properties", e);
        }
    }
}
