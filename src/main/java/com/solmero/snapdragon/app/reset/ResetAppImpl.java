/*
 * Returns the app to a first-run state while keeping a fixed set of user-facing properties and
 * stats. doResetApp cancels all scheduled services, deletes the ML sample files, and wipes and
 * reseeds both databases. It then logs a reset event and reschedules services. resetDb clears
 * tables, rebuilds properties and stats from the retained lists and defaults, clears the DAO
 * object caches, and re-parses settings files. It also writes the learning-mode exit time plus a
 * reset event and log entry that share one start time.
 */
package com.solmero.snapdragon.app.reset;

import android.app.AlarmManager;
import android.content.Context;

import com.google.common.collect.Lists;
import com.solmero.consia.AppEnums;
import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.app.common.CalendarUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.BELogDao;
import com.solmero.consia.battery.app.data.dao.BaseDao;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.property.impl.BESystemUpdateImpl;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.client.predict.impl.MLPredictUtils;
import com.solmero.consia.client.property.impl.ConsiaSystemUpdateImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.DatabaseSchemaManager;
import com.solmero.consia.data.constants.DefaultKeyValues;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.dao.jpa.SPBaseDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;
import com.solmero.snapdragon.app.BootStrapper;
import com.solmero.snapdragon.app.services.OngoingNotificationUpdateService;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;

public class ResetAppImpl {
  private static final Logger logger = LoggerFactory.getLogger();

  private Context context;

  /**
   * Property keys read before the property table is cleared and written back afterwards. A key
   * with no stored row is simply not restored.
   */
  static String RETAINED_PROPERTIES[] = { "APP_INSTALL_DATE", "APP_ON",
      "EULA_ACCEPTED_TIME", "LOCATION_SERVICE_CHECK_FOR_WIFI_IN_PROXIMITY",
      "SDA_FIRST_INSTALL_EULA_ACCEPTED", "SDA_DATA_UPLOAD_USER_OPT_IN",
      "SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG", "SDA_CIID",
      "SDA_APP_REFRESH_SHOW_CONNECTED_STATE", "LPM_ENABLED",
			"LPM_PERCENTAGE_THRESHOLD", "GLOBAL_ENABLED", "WIFI_MGMT_ENABLED", "REFRESH_MGMT_ENABLED",
      "INACTIVITY_SHUTDOWN", "ONGOING_NOTIFICATION", "AR_BGDATA_OFF_INACTIVE_LONG_DURATION",
      "APP_REFRESH_SKIP_CONNECTED_CHARGING_RULE",
			"WIFI_USER_OVERRIDE_MINIMUM_DURATION", "SDA_PRELOADED_DO_EXPERIENCE", "APP_PRELOADED_ON_DEVICE",
			"SDA_SYSTEM_SERVICE_AVAILABLE"};

  /**
   * Key/value stats whose stored rows replace the defaults when resetStats rebuilds the table.
   */
  static String RETAINED_STATS[] = { "VALID_CHIPSET" };

  public ResetAppImpl(Context context) {
    this.context = context;
  }

  /**
   * Do the actual db reset.
   */
  public void doResetApp() {
    long startTime = System.currentTimeMillis();
    logger.d("Reset SBG started...");
		boolean airplaneModeOn;


    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Scheduler sched = new Scheduler(am);
		// Services are cancelled before the databases are touched, so none of them run against
		// half-cleared tables. They are scheduled again after the finally block.
		sched.cancelServices(context, "RESET", "SBG", "USER");

		com.solmero.consia.scheduler.Scheduler coreSched = new com.solmero.consia.scheduler.Scheduler(am);
		coreSched.cancelAllCoreServices(context);

		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		BatteryAppDatabase batteryAppDatabase = BatteryAppDatabaseFactory.getInstance().getDb();

    	try {
			// Must run before resetDb, because it reads SAMPLES_FILE_EXTENSION from the property
			// table. That key is not in RETAINED_PROPERTIES and would be gone after the reset.
			cleanMLFeatureFiles(db);
			/**
			 * here we are resetting everything.
			 */
			resetDb(db, batteryAppDatabase);

			// Only reached when the reset succeeded. On an exception the ongoing-notification
			// service is not rescheduled here.
			OngoingNotificationUpdateService
					.scheduleSelf(context);
		} catch (Exception e) {
			// don't return
			logger.e("Failed to reset app", e);
		} finally {
			if(db != null) db.release();
			if(batteryAppDatabase != null) batteryAppDatabase.release();
		}

		// The negated airplane-mode result is what is passed to scheduleCoreServices below.
		airplaneModeOn = !AndroidSystemUtils.isInAirplaneMode(context);
		// Runs whether or not the reset threw, because the catch block logs and falls through.
		sched.scheduleServices(context, "RESET", "SBG", "USER");
    	coreSched.scheduleCoreServices(context, airplaneModeOn);
		logger.d("Reset is done, took ms " + (System.currentTimeMillis() - startTime));

	}

  /**
   * Delete the ML feature files and samples.
   *
   * @throws PersistenceException
   */
  private void cleanMLFeatureFiles(ConsiaDatabase db) throws PersistenceException {
    File sourceDir = MLPredictUtils.getRootDir();
    String ext = db.getPropertyDao().getStringValue("SAMPLES_FILE_EXTENSION");
    // A leading dot is stripped so the filter can add its own. For example, ".csv" becomes "csv"
    // and matches names ending in ".csv".
    if (ext != null && ext.startsWith(".")) {
      ext = ext.substring(1, ext.length());
    }
    // With no samples directory there is nothing to delete, and the reset continues normally.
    if (!sourceDir.exists()) {
      logger.d("Source dir " + sourceDir.getPath() + " does not exist");
      return;
    }
    final String fileExt = ext;
    File[] files = sourceDir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        // The file name is lowercased before the suffix check, while the extension is used exactly
        // as stored.
        return name.toLowerCase().endsWith("." + fileExt);
      }
    });
    if (files != null && files.length > 0) {
      for (int i = 0; i < files.length; i++) {
        // The delete result is not checked, so a file that cannot be removed is left without any
        // log entry.
        files[i].delete();
      }
    }
  }

  /**
   * Initialize the ILM (initial learning mode) for BatteryAppDb
   *
   * @throws PersistenceException
   */
  private void initLearningMode(long startTime, ConsiaDatabase db,
                                BatteryAppDatabase appDatabaseFactory) throws PersistenceException {

    // The day count comes from PREDICT_MIN_NUM_DAYS_DATA and is narrowed to int. CalendarUtils
    // then derives the date from startTime and that count, and two hours are added before storing
    // it as epoch milliseconds.
    Calendar date = CalendarUtils.getActualDateAfter(startTime, Long.valueOf(db.getPropertyDao().getLongValue("PREDICT_MIN_NUM_DAYS_DATA")).intValue());
    date.add(Calendar.HOUR, 2);
    appDatabaseFactory.getPropertyDao().setUserValue("ILM_EXIT_TIME_CALC", String.valueOf(date.getTimeInMillis()));
  }

  /**
   * Reset the db tables.
   *
   * @throws Exception
   */
  private void resetDb(ConsiaDatabase db, BatteryAppDatabase batteryAppDatabase)
      throws Exception {
    // Event blacklist rows are removed with deleteAll. They are refilled later by
    // ConsiaSystemUpdateImpl when it parses the settings file.
    db.getEventBlacklistDao().deleteAll();

    db.getEventDao().delete();
    db.getEventTypeDao().delete();
    db.getGridDao().delete();
    db.getGridHistoryDao().delete();
    db.getGridTransitionsDao().delete();
    db.getLogApiDao().delete();
    db.getPlaceDao().delete();
    // Properties are rebuilt in the middle of the table deletes. Only the retained keys survive
    // until the settings files are parsed further down.
    resetProperties(db.getPropertyDao());
    db.getRawEventDataDao().delete();
    db.getRawEventDao().delete();
    resetStats(db.getKeyValueDao(), DefaultKeyValues.get());

    batteryAppDatabase.getAppRefreshInfoDao().delete();
    batteryAppDatabase.getAppRefreshSyncProviderToAppDao().delete();
    // Only managed refresh states are deleted, unlike the full deletes on the other battery app
    // tables.
    batteryAppDatabase.getAppRefreshStateDao().deleteManaged();
    batteryAppDatabase.getBEConsiaCallLogDao().delete();
    batteryAppDatabase.getBELogDao().delete();

    batteryAppDatabase.getGlobalRefreshStateDao().delete();
      batteryAppDatabase.getLPMFeaturesDao().delete();
    resetProperties(batteryAppDatabase.getPropertyDao());
    resetStats(batteryAppDatabase.getKeyValueDao(), com.solmero.consia.battery.app.data.stats.DefaultKeyValues.get());

    // Clears both DAO object caches after all deletes, so entities cached before the reset are not
    // handed out by later reads.
    SPBaseDao.getDefaultObjectCache().clearAll();
    BaseDao.getDefaultObjectCache().clearAll();

    // This single timestamp feeds both the learning-mode exit time and the reset event, so the two
    // line up.
    long startTime = System.currentTimeMillis();
    initLearningMode(startTime, db, batteryAppDatabase);

    // Reseeds the global refresh states and LPM feature defaults after their tables were emptied
    // above.
    batteryAppDatabase.insertGlobalRefreshStates();
    batteryAppDatabase.insertDefaultsLPMFeatures();
    DatabaseSchemaManager.insertVersionEvent(db, context, logger);

    batteryAppDatabase.getPropertyDao().setUserValue("SDA_APP_EVER_RESET", "TRUE");

    BESystemUpdateImpl beParser = new BESystemUpdateImpl();
    // Re-parsing the settings files restores the non-retained properties and the app refresh
    // tables that were just cleared.
    beParser.parseSettingsFileAndSave(this.context, batteryAppDatabase.getPropertyDao(), batteryAppDatabase.getAppRefreshInfoDao(), batteryAppDatabase.getAppRefreshSyncProviderToAppDao());

    ConsiaSystemUpdateImpl systemUpdate = new ConsiaSystemUpdateImpl();
    systemUpdate.parseSettingsFileAndSave(this.context, db.getPropertyDao(), db.getEventBlacklistDao());

		insertResetEvent(startTime, db);
    insertResetBELog(batteryAppDatabase.getBELogDao());

		BootStrapper.updateFirstTimeUse(batteryAppDatabase);
		// Written after the stats table was rebuilt, so the value is not lost when resetStats
		// replaces the table contents.
		batteryAppDatabase.getKeyValueDao().setValue("SDA_LAST_SERVICES_SCHEDULE_TIME", ""+ System.currentTimeMillis());
	}

  private void insertResetBELog(BELogDao belogDao) {
		Calendar cal = Calendar.getInstance();
		// Both offsets are in milliseconds. For example, a zone one hour ahead of UTC during
		// daylight time gives 3,600,000 + 3,600,000 = 7,200,000.
		int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar .DST_OFFSET));
		BELogEntity belog = new BELogEntity(System.currentTimeMillis(), "USER", "RESET", "", "", true, 0, false, "", "GLOBAL", 0, true, offset, 0);
		try {
			belogDao.create(belog);
		} catch (SQLException e) {
			logger.e("Error inserting version Log", e);
		}
	}

	/**
   * Reset the key/value stats to the given defaults, keeping the retained
   * stats.
   *
   * @throws PersistenceException
   */
  private void resetStats(KeyValueDao dao, Collection<KeyValueEntity> defaults) throws PersistenceException {
    // Mutates the defaults collection passed in. For each retained key with a stored row, a
    // default equal to a key-with-null-value entity is removed and the stored row is added in its
    // place.
    for (String key : RETAINED_STATS) {
      KeyValueEntity entity = dao.findById(key);
      if (entity != null) {
        defaults.remove(new KeyValueEntity(key, null));
        defaults.add(entity);
      }
    }
    // All rows are deleted before the rebuilt defaults are inserted in one batch.
    dao.delete();
    dao.batchInsert(defaults);
  }

  /**
   * Insert a reset event at an unknown place.
   *
   * @param startTime
   *            -- Start time for the event
   */
  private void insertResetEvent(long startTime, ConsiaDatabase db) throws PersistenceException {
    EventTypeEntity resetEventType = db.getEventTypeDao()
        .getOrCreate(AppEnums.EventType.RESET.name(), "");
    int zoneoffset = DateUtil.offsetFromUTC(Calendar.getInstance());
    // The event is attached to Place.UNKNOWN and starts at startTime. The start and end time-zone
    // offsets both take the current UTC offset.
    EventEntity resetEvent = new EventEntity(new PlaceEntity(Place.UNKNOWN.getId(),
        Place.UNKNOWN.getName(), Place.UNKNOWN.getNumFixes()), startTime, 0, 0, resetEventType, 0, 0L, 0L,
        zoneoffset, 0);
    resetEvent.setEndDateTz(zoneoffset);
    db.getEventDao().insert(resetEvent);
  }

  /**
   * Reset the system properties.
   *
   * @throws PersistenceException
   */
  private void resetProperties(PropertyDao dao) throws PersistenceException {

    // Retained rows must be read into memory before the delete below, or they would be lost.
    Collection<PropertyEntity> propertiesToRetain = Lists.newArrayList();

    for (String item : RETAINED_PROPERTIES) {
      PropertyEntity field = dao.findById(item);
      if (field != null) {
        propertiesToRetain.add(field);
      }
    }

    dao.delete();
    dao.batchInsert(propertiesToRetain);

  }

}
