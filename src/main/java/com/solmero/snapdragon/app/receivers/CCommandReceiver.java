/*
 * Handles Consia client command broadcasts. The two logcat actions store LOG_TO_LOGCAT and rebind
 * the process-wide logger. The cache action posts INVALIDATE_CACHES on the injected EventBus. As a
 * RoboBroadcastReceiver, its work runs in handleReceive, and eventBus is filled in by RoboGuice
 * injection. Each broadcast opens a database handle that is released in finally, even for the
 * cache action, which never uses it. Exceptions are logged and swallowed.
 */
package com.solmero.snapdragon.app.receivers;

import android.content.Context;
import android.content.Intent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.client.logging.LogCatLogger;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerBinder;
import com.solmero.consia.logging.LoggerFactory;

import roboguice.receiver.RoboBroadcastReceiver;

public class CCommandReceiver extends RoboBroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger();

    @Inject
    private EventBus eventBus;

    private final String LOGCAT_ON = "com.solmero.consia.client.action.LOGCAT_ON";

    private final String LOGCAT_OFF = "com.solmero.consia.client.action.LOGCAT_OFF";

    private final String INVALIDATE_CACHES = "com.solmero.consia.client.action.INVALIDATE_CACHES";

    public CCommandReceiver() {
    }

    @Override
    public void handleReceive(Context context, Intent intent) {
        // The handle is declared outside the try so that finally can release it. It stays null if
        // getDb throws.
        ConsiaDatabase db = null;
        try {
            logger.d("CommandReceiver action: " + intent.getAction());
            db = ConsiaDatabaseFactory.getInstance().getDb();
            if (LOGCAT_ON.equals(intent.getAction())) {
                PropertyEntity entity = db.getPropertyDao().findById("LOG_TO_LOGCAT");
                entity.setUserValue("true");
                // The value is stored with insertOrUpdate before initLogging runs, so the rebound
                // logger reads the new setting.
                db.getPropertyDao().insertOrUpdate(entity);
                initLogging(context, db);
                logger.d("CONSIA Logcat logging turned ON...");
            } else if (LOGCAT_OFF.equals(intent.getAction())) {
                PropertyEntity entity = db.getPropertyDao().findById("LOG_TO_LOGCAT");
                logger.d("CONSIA Turning OFF Logcat logging...");
                entity.setUserValue("false");
                db.getPropertyDao().insertOrUpdate(entity);
                initLogging(context, db);
            } else if (INVALIDATE_CACHES.equals(intent.getAction())) {
                // Only the event is posted; its effect depends on the subscribers. With Guava's
                // default EventBus, they run on this thread before handleReceive continues.
                eventBus.post(AppEnums.ContextChange.INVALIDATE_CACHES);
            }
        } catch (Exception e) {
            logger.e("CommandReceiver: Error: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.release();
            }
        }
    }

    /**
     * The PropertyDao is fetched once and captured by the anonymous logger, which reads LOG_LEVEL
     * and LOG_TO_LOGCAT through it on each call. The level lookup swallows any exception, but the
     * logcat switch catches only PersistenceException. No uncaught exception handler is set up
     * here.
     */
    private  Logger initLogging(final Context context, final ConsiaDatabase db) {
        final PropertyDao propertyDao = db.getPropertyDao();
        Logger logger = new LogCatLogger("CONSIA", false) {

            @Override
            public Level getLevel() {
                Logger.Level logLevel = super.getLevel();
                try
                {
                    String strLogLevel = propertyDao.getStringValue("LOG_LEVEL");
                    // A non-null LOG_LEVEL must exactly match a Level constant name. Otherwise
                    // valueOf throws, and the catch returns the default from super.getLevel().
                    if (strLogLevel != null) {
                        return Logger.Level.valueOf(strLogLevel);
                    }
                }
                catch (Exception exc)
                {
                    // If there was an error retrieving the log level property from the database, just return the level that was obtained
                    // from the super getLevel method. At this point, there is nothing to log the error to since we don't have the
                    // logger variable yet.
                }
                return logLevel;
            }

            @Override
            protected boolean logToLogCat() {
                // Defaults to true, so if reading the property throws PersistenceException,
                // logging to logcat stays on. Any other exception propagates to the caller.
                boolean logToLogCat = true;
                try {
                    logToLogCat = propertyDao.getBooleanValue("LOG_TO_LOGCAT");
                } catch (PersistenceException e) {
                    // keep logging to logcat if the property can't be read
                }
                return logToLogCat;
            }
        };

        LoggerBinder.getSingleton().bindLoggerInstance(logger);

        return logger;
    }
}
