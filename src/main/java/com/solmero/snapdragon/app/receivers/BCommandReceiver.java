/*
 * Handles battery app command broadcasts, choosing the work by action string. A reset puts
 * settings and refresh states back to their first-use values. A system update asks WakeLockManager
 * to start SystemUpdateService. The two logcat actions store LOG_TO_LOGCAT and rebind the
 * process-wide logger. Each broadcast gets its own database handle, which onReceive releases in a
 * finally block, so the helpers only borrow it and must not release it. Exceptions are logged and
 * swallowed, so a failed command never escapes onReceive.
 */
package com.solmero.snapdragon.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.AppRefreshStateDao;
import com.solmero.consia.battery.app.data.dao.GlobalRefreshStateDao;
import com.solmero.consia.battery.app.data.dao.PropertyDao;
import com.solmero.consia.battery.app.data.dao.StatsDao;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.PropertyEntity;
import com.solmero.consia.battery.app.data.entities.StatsEntity;
import com.solmero.consia.battery.app.services.SystemUpdateService;
import com.solmero.consia.client.logging.LogCatLogger;
import com.solmero.consia.client.logging.UncaughtExceptionHandler;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerBinder;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.notifications.OnGoingNotification;

import java.util.List;

public class BCommandReceiver extends BroadcastReceiver {
    private static Logger logger = LoggerFactory.getLogger();

    /**
     * The four action strings are compared with equals against the intent action. An unmatched or
     * null action falls through, so only the database open and release take place.
     */
    private final String ACTION_RESET = "com.solmero.consia.battery.action.RESET";

    private final String SYSTEM_UPDATE = "com.solmero.consia.battery.action.SYSTEM_UPDATE";

    private final String LOGCAT_ON = "com.solmero.consia.battery.action.LOGCAT_ON";

    private final String LOGCAT_OFF = "com.solmero.consia.battery.action.LOGCAT_OFF";

    public BCommandReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The handle is declared outside the try so that finally can reach it. It stays null if
        // getDb throws, which is why the release is guarded.
        BatteryAppDatabase db = null;
        try {
            logger.d("CommandReceiver action: " + intent.getAction());
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            if (ACTION_RESET.equals(intent.getAction())) {
                resetBatteryExtender(context, db);
            } else if (SYSTEM_UPDATE.equals(intent.getAction())) {
                systemUpdate(context);
            } else if (LOGCAT_ON.equals(intent.getAction())) {
                // The property is saved before updateLogging runs. The new logger queries
                // LOG_TO_LOGCAT on every log call, so it sees the value just written.
                PropertyEntity entity = db.getPropertyDao().findById("LOG_TO_LOGCAT");
                entity.setUserValue("true");
                db.getPropertyDao().createOrUpdate(entity);
                updateLogging(context, db);
                logger.d("BE Logcat logging turned ON...");
            } else if (LOGCAT_OFF.equals(intent.getAction())) {
                PropertyEntity entity = db.getPropertyDao().findById("LOG_TO_LOGCAT");
                // This message is written before the property changes and before the logger is
                // rebound.
                logger.d("BE Turning OFF Logcat logging...");
                entity.setUserValue("false");
                db.getPropertyDao().createOrUpdate(entity);
                updateLogging(context, db);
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
     * getResultExtras(true) creates the result bundle if the broadcast carried none. Setting
     * RECEIVED_BROADCAST lets the sender of an ordered broadcast see that the command reached this
     * receiver.
     */
    private void systemUpdate(final Context context) {
        logger.d("CommandReceiver: Received broadcast to start SystemUpdateService.");
        WakeLockManager.startWakeLockService(context,
                SystemUpdateService.class);
        getResultExtras(true).putBoolean("RECEIVED_BROADCAST", true);
        logger.d("CommandReceiver: Finished handleReceive to start SystemUpdateService.");
    }

    /**
     * Restores first-use values in a fixed sequence: GLOBAL_ENABLED, WIFI_MGMT_ENABLED,
     * INACTIVITY_SHUTDOWN set to OFF, the FIRST_TIME_USE stat, and then every app and global
     * refresh state. The method catches its own exceptions. A failure at any step skips the
     * remaining steps, including the notification and the toast, and writes already made stay in
     * place. The error is logged here rather than in onReceive.
     */
    private void resetBatteryExtender(Context context, BatteryAppDatabase db) {
        try {
            PropertyDao propDao = db.getPropertyDao();
            propDao.insertOrUpdate(new PropertyEntity(
                    "GLOBAL_ENABLED", "True", null));
            propDao.insertOrUpdate(new PropertyEntity(
                    "WIFI_MGMT_ENABLED", "True", null));
            propDao.insertOrUpdate(new PropertyEntity(
                    "INACTIVITY_SHUTDOWN",
                    BatteryAppConstants.InactivityShutdownMode.OFF.name(), null));
            StatsDao statsDao = db.getStatsDao();
            StatsEntity firstTimeUseStats = statsDao.queryForId("FIRST_TIME_USE");
            firstTimeUseStats.setValue("TRUE");
            statsDao.update(firstTimeUseStats);

            AppRefreshStateDao appDao = db.getAppRefreshStateDao();
            List<AppRefreshStateEntity> listAppRefreshStates = appDao.queryForAll();
            // A null or empty list skips the loop. Each state has user control cleared and its
            // since and until dates set to 0, then is written back with its own update call.
            if (listAppRefreshStates != null && !listAppRefreshStates.isEmpty()) {
                for (AppRefreshStateEntity state : listAppRefreshStates) {
                    state.setUserControl(false);
                    state.setUserControlSinceDate(0);
                    state.setUserControlUntilDate(0);
                    appDao.update(state);
                }
            }
            GlobalRefreshStateDao globalRefreshStateDao = db.getGlobalRefreshStateDao();
            List<GlobalRefreshStateEntity> listGlobalRefreshStates = globalRefreshStateDao.queryForAll();
            if (listGlobalRefreshStates != null && !listGlobalRefreshStates.isEmpty()) {
                for (GlobalRefreshStateEntity state : listGlobalRefreshStates) {
                    state.setUserControl(false);
                    // Global states also have the until-move flag cleared, which app states do not
                    // have.
                    state.setUserControlUntilMove(false);
                    state.setUserControlSinceDate(0);
                    state.setUserControlUntilDate(0);
                    globalRefreshStateDao.update(state);
                }
            }
            // The ongoing notification is cancelled and then updated so that it is rebuilt after
            // the reset. The toast is shown only if every earlier step succeeded.
            OnGoingNotification.cancel(context);
            OnGoingNotification.update(context);
            Toast.makeText(context.getApplicationContext(),
                    context.getString(R.string.app_name) + " successfully reset to first time use phase.",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            logger.e("CommandReceiver: Error: " + e.getMessage(), e);
        }
    }

    /**
     * Creates a LogCatLogger that reads its logcat switch and level from the property DAO on each
     * call. It binds that logger process-wide and gives it to the UncaughtExceptionHandler, which
     * is switched to silent mode after init. The returned logger is the same instance that was
     * bound.
     */
    private Logger updateLogging(final Context context, final BatteryAppDatabase db) {
        Logger logger = new LogCatLogger("CONSIA_BATTERY_APP", false) {
            @Override
            protected boolean logToLogCat() {
                // The switch is read on each call rather than once, so a later change to
                // LOG_TO_LOGCAT affects this logger without rebinding.
                return db.getPropertyDao().getBooleanValue("LOG_TO_LOGCAT");
            }

            @Override
            public Level getLevel() {
                // The stored LOG_LEVEL wins only if it is non-null and exactly matches a Level
                // constant name, since valueOf is case-sensitive. A null value falls back to the
                // default from super.getLevel(). An unknown name makes valueOf throw, and a failed
                // read also throws; both are caught and fall back to the same default.
                Level logLevel = super.getLevel();
                try
                {
                    String strLogLevel = db.getPropertyDao().getStringValue("LOG_LEVEL");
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
        };

        LoggerBinder.getSingleton().bindLoggerInstance(logger);
        final UncaughtExceptionHandler ueh = UncaughtExceptionHandler.getInstance();
        ueh.init(context, logger);
        ueh.setSilentMode(true);

        return logger;
    }
}
