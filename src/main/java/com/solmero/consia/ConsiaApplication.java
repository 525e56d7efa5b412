package com.solmero.consia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;

import com.solmero.consia.client.logging.LogCatLogger;
import com.solmero.consia.client.observer.CallLogObserver;
import com.solmero.consia.client.observer.SmsObserver;
import com.solmero.consia.client.receivers.ScreenStateReceiver;
import com.solmero.consia.client.services.CallEventService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.constants.DefaultKeyValues;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerBinder;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.attribute.AttributeConstants;
import com.solmero.consia.ml.data.upgrade.MLFeatureFileUpgradeService;

public class ConsiaApplication extends Application {
	private static final String LOG_TAG = "CONSIA";
	protected static Logger logger = LoggerFactory.getLogger();
	private Context context = null;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		ConsiaApplication.create(context, true);
		insertMissingDefaultStats();
	}

	public static void create(Context context, boolean initLogging) {
		ConsiaDatabaseFactory.initDb(context, AppConstants.APP_INSTALL_TIME,
				null);
		if (initLogging) {
			initLogging(context, AppConstants.TAG);
		}

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		context.registerReceiver(new ScreenStateReceiver(), filter);

		AttributeConstants.featureUpgradeSignals.turnOnSignals();
		Log.d("CONSIA", "turn on feature upgrade signals");

		context.startService(new Intent(context,
				MLFeatureFileUpgradeService.class));

		if (isSmsCallServiceEnabled()) {
			// SMS
			registerForIncomingAndOutgoingSmsCallAlerts(context);
			context.startService(new Intent(context, CallEventService.class));
		}
	}

	public static Logger initLogging(final Context context, final String tag) {
		ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
		final PropertyInterface dao = consiaDb.getPropertyDao();

		LogCatLogger logger;
		try {
			logger = new LogCatLogger(tag, false) {
				@Override
				public Level getLevel() {
					Level level = super.getLevel();
					try {
						String levelString = dao.getStringValue("LOG_LEVEL");
						if (levelString != null) {
							level = Level.valueOf(levelString);
						}
					} catch (Exception e) {
					}
					return level;
				}

				@Override
				protected boolean logToLogCat() {
					boolean logToLogCat = true;
					try {
						logToLogCat = dao.getBooleanValue("LOG_TO_LOGCAT");
					} catch (PersistenceException exception) {
					}
					return logToLogCat;
				}
			};
			LoggerBinder.getSingleton().bindLoggerInstance(logger);
		} finally {
			if (consiaDb != null) {
				consiaDb.release();
			}
		}
		return logger;
	}

	private void insertMissingDefaultStats() {
		KeyValueDao dao = ConsiaDatabaseFactory.getInstance().getDb().getKeyValueDao();
		try {
			dao.createNewOnly(DefaultKeyValues.get());
			dao.setValue("CONSIA_STATS_RECOVERY_ON_STARTUP_TIME",
					String.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
			LoggerFactory.getLogger().e(
					"ConsiaApplication: Error inserting missing default stats",
					e);
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
	}

	private static boolean isSmsCallServiceEnabled() {
		ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
		boolean enabled = false;
		try {
			enabled = consiaDb.getPropertyDao().getBooleanValue(
					"CALL_EVENT_SERVICE_ENABLED");
		} catch (Exception e) {
			Log.e(AppConstants.TAG,
					"Unable to get property CALL_EVENT_SERVICE_ENABLED", e);
		} finally {
			if (consiaDb != null) {
				consiaDb.release();
			}
		}
		return enabled;
	}

	private static void registerForIncomingAndOutgoingSmsCallAlerts(
			Context context) {
		Handler smsHandler = new Handler();
		SmsObserver smsObserver = new SmsObserver(smsHandler, context);
		context.getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smsObserver);
		
		Handler callLogHandler= new Handler();
		CallLogObserver callLogObserver = new CallLogObserver(callLogHandler, context);
		context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
		
	}
}
