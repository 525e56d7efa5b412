/*
 * Dispatches command broadcasts by action string. Two action pairs switch logcat output for the
 * CONSIA and battery-app loggers, one posts a cache-invalidation event on the injected EventBus,
 * one resets battery-app settings to first-time use, and one starts SystemUpdateService.
 * handleReceive opens both databases for every command, runs at most one branch, and releases both
 * in finally whether or not the branch threw. Each initLogging overload builds a LogCatLogger that
 * reads its level and logcat switch from the property table on every query, then binds it as the
 * global logger.
 */
package com.solmero.snapdragon.app.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.UncaughtExceptionHandler;
import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.AppRefreshStateDao;
import com.solmero.consia.battery.app.data.dao.GlobalRefreshStateDao;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.services.SystemUpdateService;
import com.solmero.consia.client.logging.LogCatLogger;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerBinder;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.services.OngoingNotificationUpdateService;

import java.util.Collection;
import java.util.List;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Receives command broadcasts that switch logcat logging, invalidate caches,
 * reset the app or start a system update.
 * 
 */
public class CommandReceiver extends RoboBroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Filled in by RoboGuice injection before handleReceive runs; only the INVALIDATE_CACHES
	 * branch uses it.
	 */
	@Inject private EventBus eventBus;

	private final String LOGCAT_ON_CONSIA = "com.solmero.consia.client.action.LOGCAT_ON";
	private final String LOGCAT_OFF_CONSIA = "com.solmero.consia.client.action.LOGCAT_OFF";

	private final String INVALIDATE_CACHES = "com.solmero.consia.client.action.INVALIDATE_CACHES";

	private final String ACTION_RESET = "com.solmero.consia.battery.action.RESET";
	private final String SYSTEM_UPDATE = "com.solmero.consia.battery.action.SYSTEM_UPDATE";

	private final String LOGCAT_ON_BE = "com.solmero.consia.battery.action.LOGCAT_ON";
	private final String LOGCAT_OFF_BE = "com.solmero.consia.battery.action.LOGCAT_OFF";

	@Override
	public void handleReceive(Context context, Intent intent) {
		// Both handles start as null so that finally releases only what was actually obtained; if
		// the first getDb throws, neither is released.
		ConsiaDatabase db = null;
		BatteryAppDatabase beDb = null;
		try{
			logger.d("CommandReceiver action: " + intent.getAction());
			// Both databases are opened for every action, although each branch uses at most one.
			// An action that matches none of the constants does nothing beyond this open and the
			// release in finally.
			db = ConsiaDatabaseFactory.getInstance().getDb();
			beDb = BatteryAppDatabaseFactory.getInstance().getDb();
			
			//Handle CONSIA Commands
			if (LOGCAT_ON_CONSIA.equals(intent.getAction())) {
				// The new logger reads LOG_TO_LOGCAT from this property store whenever it is
				// queried, so writing the flag is what switches the output. initLogging then binds
				// a logger backed by this database.
				db.getPropertyDao().setUserValue(
						"LOG_TO_LOGCAT", "true");
				initLogging(context, db);
				logger.d("CONSIA Logcat logging turned ON...");
			} else if (LOGCAT_OFF_CONSIA.equals(intent.getAction())) {
				logger.d("CONSIA Turning OFF Logcat logging...");
				db.getPropertyDao().setUserValue(
						"LOG_TO_LOGCAT", "false");
				initLogging(context, db);

			} else if (INVALIDATE_CACHES.equals(intent.getAction())) {
				eventBus.post(AppEnums.ContextChange.INVALIDATE_CACHES);
			}
			//Handle BE Commands
			else if (ACTION_RESET.equals(intent.getAction())) {
				resetBatteryExtender(context, beDb);
			} else if (SYSTEM_UPDATE.equals(intent.getAction())) {
				systemUpdate(context);
			} else if (LOGCAT_ON_BE.equals(intent.getAction())) {
				beDb.getPropertyDao().setUserValue(
						"LOG_TO_LOGCAT", "true");
				initLogging(context, beDb);
				logger.d("BE Logcat logging turned ON...");
			} else if (LOGCAT_OFF_BE.equals(intent.getAction())) {
				beDb.getPropertyDao().setUserValue(
						"LOG_TO_LOGCAT", "false");
				logger.d("BE Turning OFF Logcat logging...");
				initLogging(context, beDb);
			}
		} catch (Exception e) {
			// Any failure in a branch, including a failed property write, is only logged, so a
			// failed command ends with this log entry alone.
			logger.e("CommandReceiver: Error: " + e.getMessage(), e);
		} finally {
			if(db != null) {
				db.release();
			}
			if(beDb != null) {
				beDb.release();
			}
		}
	}

	/**
	 * The CONSIA logger starts from LogCatLogger's own level and replaces it with the Level
	 * constant named by the LOG_LEVEL property. A missing property keeps the default, and so does
	 * a name that is not a Level constant, because valueOf throws and the exception is swallowed.
	 * Logcat output defaults to true when LOG_TO_LOGCAT cannot be read.
	 */
	private Logger initLogging(Context con, ConsiaDatabase db) {
		final PropertyInterface propertyDao = db.getPropertyDao();
		Logger logger = null;
		logger = new LogCatLogger("CONSIA", false) {
			@Override
			public Logger.Level getLevel() {
				Logger.Level level = super.getLevel();
				try {
					String userLevel = propertyDao.getStringValue("LOG_LEVEL");
					if (userLevel != null) {
						level = Logger.Level.valueOf(userLevel);
					}
				} catch (Exception e) {
				}
				return level;
			}

			@Override
			protected boolean logToLogCat() {
				boolean retval = true;
				try {
					retval = propertyDao.getBooleanValue("LOG_TO_LOGCAT");
				} catch (PersistenceException e) {
				}
				return retval;
			}
		};
		LoggerBinder.getSingleton().bindLoggerInstance(logger);
		return logger;
	}

	private void systemUpdate(Context context){
		logger.d("CommandReceiver: Received broadcast to start SystemUpdateService.");
		WakeLockManager.startWakeLockService(context, SystemUpdateService.class);
		// getResultExtras(true) creates the result Bundle if the broadcast has none. The sender of
		// an ordered broadcast can then read RECEIVED_BROADCAST back.
		Bundle results = getResultExtras(true);
		results.putBoolean("RECEIVED_BROADCAST", true);
		logger.d("CommandReceiver: Finished handleReceive to start SystemUpdateService.");
	}
	
	/**
	 * The battery-app logger differs from the CONSIA one in four ways. It tags output
	 * CONSIA_BATTERY_APP, falls back to no logcat output when LOG_TO_LOGCAT cannot be read,
	 * fetches the property dao from db on each query, and also registers itself with
	 * UncaughtExceptionHandler.
	 */
	private Logger initLogging(Context con, final BatteryAppDatabase db) {
		Logger logger = new LogCatLogger("CONSIA_BATTERY_APP", false) {
			@Override
			protected boolean logToLogCat() {
				boolean retval = false;
				try {
					retval = db.getPropertyDao().getBooleanValue("LOG_TO_LOGCAT");
				} catch (PersistenceException e) {
				}
				return retval;
			}
			@Override
			public Logger.Level getLevel() {
				Logger.Level level = super.getLevel();
				try {
					String userLevel = db.getPropertyDao().getStringValue("LOG_LEVEL");
					if (userLevel != null) {
						level = Logger.Level.valueOf(userLevel);
					}
				} catch (Exception e) {
				}
				return level;
			}
		};
		LoggerBinder.getSingleton().bindLoggerInstance(logger);
		UncaughtExceptionHandler.getInstance().init(con, logger);
		return logger;
	}
	
	/**
	 * Resets to first-time use. It sets GLOBAL_ENABLED and WIFI_MGMT_ENABLED to "True", sets
	 * inactivity shutdown to OFF and marks FIRST_TIME_USE, then clears user control and zeroes the
	 * dates on every app and global refresh-state row. Last it hides the ongoing notification,
	 * broadcasts an update request and shows a toast. Its own catch means a failure at any step
	 * keeps the earlier writes and skips every later step, the toast included.
	 */
	private void resetBatteryExtender(Context context, BatteryAppDatabase db){
		try{
			PropertyDao propertyDao = db.getPropertyDao();
			Collection<PropertyEntity> propList = Lists.newArrayList();
			propList.add(new PropertyEntity("GLOBAL_ENABLED", "True", null));
			propList.add(new PropertyEntity("WIFI_MGMT_ENABLED", "True", null));
			propList.add(new PropertyEntity("INACTIVITY_SHUTDOWN", BatteryAppConstants.InactivityShutdownMode.OFF.name(), null));
			// The three properties are written together in a single batchUpdate call.
			propertyDao.batchUpdate(propList);
			db.getKeyValueDao().setValue("FIRST_TIME_USE", "TRUE");
			
			//Clear user control on all AppRefreshState entries
			AppRefreshStateDao appRefreshStateDao = db.getAppRefreshStateDao();
			List<AppRefreshStateEntity> appRefreshStateEntities = appRefreshStateDao.queryForAll();
			// A null or empty query result skips the loop, leaving nothing to clear.
			if(appRefreshStateEntities != null && !appRefreshStateEntities.isEmpty()){
				for(AppRefreshStateEntity entity : appRefreshStateEntities){
					entity.setUserControl(false);
					entity.setUserControlSinceDate(0);
					entity.setUserControlUntilDate(0);
					appRefreshStateDao.update(entity);
				}
			}
			//Clear user control on all GlobalRefreshState entries
			GlobalRefreshStateDao globalRefreshStateDao = db.getGlobalRefreshStateDao();
			List<GlobalRefreshStateEntity> globalRefreshStateEntities = globalRefreshStateDao.queryForAll();
			if(globalRefreshStateEntities != null && !globalRefreshStateEntities.isEmpty()){
				for(GlobalRefreshStateEntity entity : globalRefreshStateEntities){
					entity.setUserControl(false);
					entity.setUserControlUntilMove(false);
					entity.setUserControlSinceDate(0);
					entity.setUserControlUntilDate(0);
					globalRefreshStateDao.update(entity);
				}
			}
			//Hide ongoing notification
			OngoingNotificationUpdateService.removeNotification(context);
			//Broadcast to update the ongoing notification
			context.sendBroadcast(new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE"));
			//Toast the reset message
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.app_name) + " successfully reset to first time use phase.", Toast.LENGTH_LONG).show();		
		} catch (Exception e){
			logger.e("CommandReceiver: Error: " + e.getMessage(), e);
		}
	}
}
