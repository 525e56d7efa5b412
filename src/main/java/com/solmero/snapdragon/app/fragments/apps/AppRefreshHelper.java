/*
 * Static helpers that read the global app refresh state, switch the refresh mode of an app and its
 * linked apps, match stored modes to Android's sync settings, and write BE log entries when the
 * LOG_BE_ACTIONS property is true. updateAppMode handles one app at a time: it sets the mode,
 * applies it through the AppSyncManager, stores it and logs it. detectUserOverride moves an app to
 * BLOCK when the sync manager reports an override, and back to MANAGE when Android sync is on
 * again.
 */
package com.solmero.snapdragon.app.fragments.apps;

import android.content.Context;

import com.google.common.base.Strings;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.sync.AppSyncException;
import com.solmero.consia.battery.app.sync.AppSyncManager;
import com.solmero.consia.battery.app.sync.SyncableApp;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;
import com.solmero.snapdragon.app.utils.Util;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class AppRefreshHelper {

	private static final Logger logger = LoggerFactory.getLogger();

	public static boolean isAppRefreshEnabled(BatteryAppDatabase db) {
		boolean appRefreshEnabled = false;
		try {
			List<GlobalRefreshStateEntity> state = db
					.getGlobalRefreshStateDao().queryForEq("feature",
							"APP_REFRESH");
			GlobalRefreshStateEntity entity = state == null || state.isEmpty() ? null
					: state.get(0);
			boolean isGlobalEnabled = db.getPropertyDao().getBooleanValue(
					"GLOBAL_ENABLED");
			boolean isRefreshMgmtEnabled = db.getPropertyDao()
					.getBooleanValue("REFRESH_MGMT_ENABLED");
			// All three conditions must hold: an APP_REFRESH row exists and both properties are
			// true. Any exception gives false.
			appRefreshEnabled = entity != null && isGlobalEnabled
					&& isRefreshMgmtEnabled;
		} catch (Exception e) {
			logger.e("AppRefreshHelper.isAppRefreshEnabled(): Error: %s",
					e.getMessage(), e);
		}
		return appRefreshEnabled;
	}

	public static boolean isAppInAllowMode(AppRefreshStateEntity app) {
		// True only for an app without a user override whose last action was ALLOW_REFRESH.
		return !app.isUserRefreshOverride()
				&& BatteryAppConstants.AppRefreshAction.ALLOW_REFRESH.name().equals(
						app.getLastRanAction());
	}

	private static void logAppMode(BatteryAppDatabase db, String mode,
			String packageName) throws PersistenceException {

		if (db.getPropertyDao().getBooleanValue(
				"LOG_BE_ACTIONS")) {
			try {
				long now = System.currentTimeMillis();
				int utcOffset = DateUtil
						.offsetFromUTC(Calendar.getInstance());
				// The entry records USER as the source and MODE_CHANGE as the message, with the
				// current time and the local UTC offset; a failed insert is logged and not thrown.
				BELogEntity logEntry = new BELogEntity(now,
						"USER",
						"APP_REFRESH", mode,
						"MODE_CHANGE", false, 0, false, packageName, "APP",
						0, false, utcOffset, 0);
				db.getBELogDao().create(logEntry);
			} catch (SQLException ex) {
				logger.e(
						"AppRefreshHelper.logAppMode(): error creating BE Log for " + packageName + " mode: " + mode, ex);
			}
		}
	}

	/**
	 * Updates the app's mode when the user blocked it or re-enabled its sync in Android.
	 * 
	 * @param db
	 * @param appSyncMgr
	 * @param app
	 * @param preDetectedApps
	 */
	public static void detectUserOverride(BatteryAppDatabase db,
			AppSyncManager appSyncMgr, AppRefreshStateEntity app,
			Collection<AppRefreshStateEntity> preDetectedApps) {
		try {
			// Both checks run in turn. An app that is overridden and also sync-enabled can
			// therefore be set to BLOCK and then back to MANAGE within one call.
			boolean isUserOverriden = appSyncMgr.isAppOverridden(app,
					preDetectedApps);
			if (isUserOverriden) {
				if (!app.getMode().equals(BatteryAppConstants.AppRefreshMode.BLOCK.name())) {
					app.setUserRefreshOverride(true);
					app.setMode(BatteryAppConstants.AppRefreshMode.BLOCK.name());
					db.getAppRefreshStateDao().update(app);
				}
			}
			// undo the block in case the user re-enabled sync from Android
			boolean willSync = appSyncMgr.isAndroidSyncEnabled(app, false);
			if (willSync) {
				if (BatteryAppConstants.AppRefreshMode.BLOCK.name().equals(app.getMode())) {
					app.setUserRefreshOverride(false);
					app.setMode(BatteryAppConstants.AppRefreshMode.MANAGE.name());
					db.getAppRefreshStateDao().update(app);
				}
			}

		} catch (Exception ex) {
			// Failures are only logged, and the entity keeps whatever changes were made before the
			// failure.
			logger.e(
					"AppRefreshHelper.detectUserOverride(): Failed to determine UO status of: "
							+ app.getPkg());
		}
	}

	public static void logAppRefreshAction(Context context, BatteryAppDatabase db, AppRefreshStateEntity app,
			String msg, BatteryAppConstants.AppRefreshAction action, String mode, boolean shouldlog, long batchId) throws PersistenceException {
		logger.d("AppRefreshHelper.logAppRefreshAction(): for app: " + app.getPkg());
		logger.d(msg);
		// These fields are changed in memory only and are not stored here. batchId serves as the
		// run date, the last-allowed-sync date and the time of the log entry.
		app.setLastRanAction(action.name());
		app.setLastRanDate(batchId);
		app.setLastAllowedToSyncDate(batchId);
		if (shouldlog && db.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS")) {
			int utcOffset = DateUtil.offsetFromUTC(Calendar.getInstance());
			BELogEntity logEntry = new BELogEntity(batchId, "BE",
					"APP_REFRESH", mode, msg, false,
					0, false, app.getPkg(), "APP", 0, false, utcOffset, 0);
			
			if(!Strings.isNullOrEmpty(app.getPkg())) {
				int uid =  Util.getUidForPackage(context, app.getPkg());
				// The uid is set on the entry only when the lookup returns something other than
				// -1.
				if(uid != -1) {
					logEntry.setUserId(uid);
				}
			}
			try {
				db.getBELogDao().create(logEntry);
			} catch (SQLException ex) {
				logger.e("AppRefreshHelper.logAppRefreshAction(): Failed: " + ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * The method is synchronized on the class, so concurrent mode changes run one at a time.
	 */
	public static synchronized void updateAppMode(BatteryAppDatabase db, AppSyncManager appSyncMgr, AppRefreshStateEntity app, BatteryAppConstants.AppRefreshMode appMode) throws Exception {
		Collection<AppRefreshStateEntity> linkedApps = appSyncMgr.getLinkedApps(app);
		// The selected app is added to the collection that the sync manager returned, and that
		// collection is changed in place.
		linkedApps.add(app);
		for(AppRefreshStateEntity linkedApp : linkedApps) {
			logger.v("AppRefreshHelper.updateAppMode(): setting " + linkedApp.getPkg() + " mode to " + appMode);
			linkedApp.setMode(appMode.name());
			// Sync runs before the database update. An AppSyncException leaves the current app and
			// the rest unsaved, although earlier apps are already stored.
			syncApp(appSyncMgr, appMode, linkedApp);
			db.getAppRefreshStateDao().update(linkedApp);
			logAppMode(db, linkedApp.getMode(), linkedApp.getPkg());
		}
	}

	/**
	 * Sync app according to appMode.
	 * 
	 * @param appSyncManager
	 * @param appMode
	 * @param app
	 * @throws AppSyncException
	 */
	private static void syncApp(AppSyncManager appSyncManager, BatteryAppConstants.AppRefreshMode appMode, AppRefreshStateEntity app)
			throws AppSyncException {
		// MANAGE only undoes an existing override, ALLOW undoes an override or otherwise enables
		// sync, and BLOCK always sets an override. For example, an overridden app switched to
		// ALLOW only has its override undone, and enableSync is not called.
		if (BatteryAppConstants.AppRefreshMode.MANAGE == appMode) {
			if (app.isUserRefreshOverride()) {
				appSyncManager.manualUndoUserOverride(app);
			}
		}
		if (BatteryAppConstants.AppRefreshMode.ALLOW == appMode) {
			if (app.isUserRefreshOverride()) {
				appSyncManager.manualUndoUserOverride(app);
			} else {
				appSyncManager.enableSync(app, true, Collections.<String> emptyList(), Collections
						.<AppRefreshStateEntity> emptyList(), true);
			}
		}
		if (BatteryAppConstants.AppRefreshMode.BLOCK == appMode) {
			appSyncManager.manualSetUserOverride(app);
		}
	}
}
