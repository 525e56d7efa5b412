/*
 * Sets up the application's shared services at startup. The database factory is initialised first.
 * Next comes a logcat logger whose output switch and level are read from the property store on
 * every call. Then the app refresh handler and device info provider are set up, and both receive
 * the same database. After this setup, onCreate adds the missing default key values and records
 * the startup time. The static create methods let other entry points run the same setup with a
 * chosen log tag, database name and file logging flag.
 */
package com.solmero.consia.battery.app;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.stats.DefaultKeyValues;
import com.solmero.consia.battery.app.data.utils.DeviceInfoProvider;
import com.solmero.consia.battery.app.handlers.apprefresh.impl.AppRefreshHandlerImpl;
import com.solmero.consia.client.logging.FileLoggingDecorator;
import com.solmero.consia.client.logging.LogCatLogger;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerBinder;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;

public class BatteryApp extends Application{
    private static final String LOG_TAG = "CONSIA_BATTERY_APP";
    /**
     * Starts as the factory logger and is replaced by the logger that create builds; subclasses
     * log through it.
     */
    protected static Logger logger = LoggerFactory.getLogger();

    @Override
    public void onCreate() {
        super.onCreate();

        create(getApplicationContext(), LOG_TAG, false);

        insertMissingDefaultStats();
    }

    /**
     * Creates the BatteryApp service and its dependencies.
     *
     * @param context : Context
     * @param logTag : String for use in logging
     * @param fileLogging : boolean - log output to file
     */
    public static void create(Context context, String logTag, boolean fileLogging) {
        // Must run first, because the logger and the handlers below all get the database through
        // the factory instance. This overload passes a null name; the overload below passes an
        // explicit one.
        BatteryAppDatabaseFactory.initDb(context, null);

        logger = initialiseLogging(context, logTag, fileLogging); // depends on database factory

        // now we can perform any other needed initializations:

        BatteryAppDatabaseFactory dbFactory = BatteryAppDatabaseFactory.getInstance();

        AppRefreshHandlerImpl.initInstance(context, dbFactory.getDb());
        DeviceInfoProvider.init((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE), 
                context, dbFactory.getDb());
    }

    /**
     * Same steps as the three-argument version, except that the database is opened under the given
     * name.
     */
    public static void create(Context context, String dbName, String logTag, boolean fileLogging) {
        BatteryAppDatabaseFactory.initDb(context, dbName);

        logger = initialiseLogging(context, logTag, fileLogging); // depends on database factory

        // now we can perform any other needed initializations:

        BatteryAppDatabaseFactory dbFactory = BatteryAppDatabaseFactory.getInstance();

        AppRefreshHandlerImpl.initInstance(context, dbFactory.getDb());
        DeviceInfoProvider.init((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE), 
                context, dbFactory.getDb());
    }

    public static Logger initialiseLogging(Context context, String logTag, boolean fileLogging) {
        final BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();

        LogCatLogger logger = new LogCatLogger(logTag, false) {
            @Override
            protected boolean logToLogCat() {
                // Read on every check, so a change to LOG_TO_LOGCAT takes effect without
                // rebuilding the logger. A persistence failure turns logcat output off.
                try {
                    return db.getPropertyDao().getBooleanValue("LOG_TO_LOGCAT");
                }
                catch (PersistenceException e) {
                    return false;
                }
            }

            @Override
            public Logger.Level getLevel() {
                Logger.Level defaultLevel = super.getLevel();

                // If LOG_LEVEL is missing, the base level is kept. If it holds a string that names
                // no Level constant, valueOf throws, the exception is swallowed, and the base
                // level is kept as well.
                try {
                    String levelString = db.getPropertyDao().getStringValue("LOG_LEVEL");
                    if (levelString != null) {
                        defaultLevel = Logger.Level.valueOf(levelString);
                    }
                }
                catch (Exception e) {
                }

                return defaultLevel;
            }
        };

        // The logger returned here is the undecorated one, because bindLogger wraps only its own
        // parameter. The file-writing wrapper can be reached only through the binder.
        bindLogger(context, logger, fileLogging);

        return logger;
    }

    /*
     * Binds the given logger as the application's logger. When fileLogging is
     * set, the logger is wrapped so that output is also written to a file on
     * external storage.
     */
    private static void bindLogger(Context context, Logger logger, boolean fileLogging) {
        if (fileLogging) {
            File logFile = new File(Environment.getExternalStorageDirectory() + File.separator + ".consia", 
                "xiam-log.log");
            // Logged through the unwrapped logger, before the file wrapper is created.
            logger.i("Writing log output to file(%s)", logFile.getAbsolutePath());
            logger = FileLoggingDecorator.create(logger, logFile);
        }

        LoggerBinder.getSingleton().bindLoggerInstance(logger);
    }

    private void insertMissingDefaultStats() {
        KeyValueDao keyValueDao = BatteryAppDatabaseFactory.getInstance().getDb().getKeyValueDao();

        try {
            // Errors here are logged and not rethrown, so a failed insert does not stop the
            // application from starting. The startup time is stored as epoch milliseconds in text
            // form.
            keyValueDao.createNewOnly(DefaultKeyValues.get());
            keyValueDao.setValue("BE_STATS_RECOVERY_ON_STARTUP_TIME", String.valueOf(System.currentTimeMillis()));
        }
        catch (Exception exc) {
            LoggerFactory.getLogger().e("BatteryApp: Error inserting missing default stats", exc);
        }
        finally {
            // Releases the database handle obtained above, whether or not the writes succeeded.
            BatteryAppDatabaseFactory.getInstance().release();
        }
    }
}
