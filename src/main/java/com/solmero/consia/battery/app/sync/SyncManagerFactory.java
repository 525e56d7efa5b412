/*
 * Builds the app-level and global sync managers once it has decided whether the background data
 * API can be used. The static entry points first read a stored flag. Only when that flag is true
 * do they try to open the API, and they keep it only if it reports itself available; otherwise
 * they pass null. The private factory instance holds the chosen API or null, the database, the two
 * cache flags, and the packages whose default refresh state is NEVER. getAppSyncManager wraps a
 * new AccountSyncManager in a FullSyncManager when the API is present and uses it on its own
 * otherwise. In both cases it pairs the result with a GlobalSyncManagerImpl that gets the same API
 * reference.
 */
package com.solmero.consia.battery.app.sync;

import android.content.Context;

import com.google.common.collect.Lists;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;
import com.solmero.consia.battery.app.sync.account.AccountSyncFactory;
import com.solmero.consia.battery.app.sync.account.AccountSyncManager;
import com.solmero.consia.battery.app.sync.account.AccountSyncableApps;
import com.solmero.consia.battery.app.sync.full.FullSyncManager;
import com.solmero.consia.battery.app.sync.global.GlobalSyncManagerImpl;
import com.solmero.consia.data.DatabaseBase;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.server.common.AppRefreshStateType;
import com.solmero.snapdragon.app.system.api.bgdata.BatteryGuruBgDataAPI;
import com.solmero.snapdragon.app.system.api.client.BatteryGuruSystemAPIFactory;

import java.util.Collection;

public class SyncManagerFactory {

	private final Context context;

	private final BatteryGuruBgDataAPI bgDataAPI;
	private static final Logger logger = LoggerFactory.getLogger();
	private final BatteryAppDatabase db;
	private boolean useOverriddenProvidersCache = true;
	/**
	 * Filled once by the constructor and passed by reference to every AccountSyncManager this
	 * instance builds.
	 */
	private final Collection<String> ignorePackages = Lists.newArrayList();
	private boolean useAppToProviderCache = true;

	/**
	 * A null bgDataAPI here makes every manager built by this instance accounts-only, and the
	 * constructor already queries the database through getIgnorePackages.
	 */
	SyncManagerFactory(final Context context, final BatteryGuruBgDataAPI bgDataAPI,
					   final BatteryAppDatabase db,
					   final boolean useOverriddenProvidersCache, final boolean useAppToProviderCache) {
		this.context = context;
		this.bgDataAPI = bgDataAPI;
		this.db = db;
		this.useOverriddenProvidersCache = useOverriddenProvidersCache;
		this.useAppToProviderCache = useAppToProviderCache;

		getIgnorePackages();
	}

	/**
	 * A PersistenceException is logged at debug level and treated as false, so a failed read sends
	 * the caller down the path with no API.
	 */
	private static boolean isSystemServiceInstalled(final BatteryAppDatabase db) {
		boolean result = false;
		try {
			result = db.getPropertyDao().getBooleanValue("SDA_SYSTEM_SERVICE_AVAILABLE");
		} catch (PersistenceException e) {
			logger.d("SyncManagerFactory.isSystemServiceInstalled() %s", e.getMessage());
		}

		return result;
	}

	/**
	 * Create a SyncManager instance. A full AppSyncManager will be returned if the background data API is available, otherwise an accounts only AppSyncManager will be created.
	 * @param context application context
	 * @param db battery guru database
	 * @param useOverriddenProvidersCache whether or not to use the overridden app/providers cache
	 * @param useAppToProviderCache whether or not to use the app/provider cache
	 * @return The appropriate SyncManager instance based on background data API availability
	 */
	public static AppSyncManager createAppSyncManager(final Context context,
													  final BatteryAppDatabase db,
													  final boolean useOverriddenProvidersCache,
													  final boolean useAppToProviderCache) {
		// Each call builds a new factory, so the flag read, the API connection attempt and the
		// ignore-package query all run again.
		SyncManagerFactory syncManagerFactory = getSyncManagerFactoryInternal(context, db, useOverriddenProvidersCache, useAppToProviderCache);

		return syncManagerFactory.getAppSyncManager();
	}

	public static GlobalSyncManager createGlobalSyncManager(final Context context,
													  final BatteryAppDatabase db) {
		// Both cache flags are false here because the global path builds no AppSyncManagerImpl,
		// which is the only consumer of those flags.
		SyncManagerFactory syncManagerFactory = getSyncManagerFactoryInternal(context, db, false, false);

		return syncManagerFactory.getGlobalSyncManager();
	}

	private static SyncManagerFactory getSyncManagerFactoryInternal(final Context context, final BatteryAppDatabase db,
																	final boolean useOverriddenProvidersCache, final boolean useAppToProviderCache) {
		SyncManagerFactory syncManagerFactory = null;

		if(isSystemServiceInstalled(db)){
			BatteryGuruBgDataAPI api = null;
			try {
				// If creation throws, or returns null so that isAvailable throws, the catch below
				// builds a factory without the API.
				api = BatteryGuruSystemAPIFactory.newBackgroundDataAPI(context, false, 5368709120L, 2147483648L);
				if(api.isAvailable()){
					syncManagerFactory = new SyncManagerFactory(context, api, db, useOverriddenProvidersCache, useAppToProviderCache);
				} else {
					logger.d("SyncManagerFactory.connectSystemServiceAPI(): RBD API unavailable.");
					syncManagerFactory = new SyncManagerFactory(context, null, db, useOverriddenProvidersCache, useAppToProviderCache);
				}
			} catch (Exception e) {
				logger.d("SyncManagerFactory.connectSystemServiceAPI(): RBD unavailable. %s", e.getMessage());
				syncManagerFactory = new SyncManagerFactory(context, null, db, useOverriddenProvidersCache, useAppToProviderCache);
			} finally {
				// Releases the API when it was created but not kept. For example, if isAvailable
				// returns false, the factory holds null, null differs from api, and release runs.
				// When the factory keeps it, ownership passes on and it stays open.
				if(api != null && (syncManagerFactory == null || syncManagerFactory.bgDataAPI != api)){
					api.release();
				}
			}
		} else {
			syncManagerFactory = new SyncManagerFactory(context, null, db, useOverriddenProvidersCache, useAppToProviderCache);
		}

		return syncManagerFactory;
	}

	/**
	 * Every call creates a new AccountSyncableApps from the database and a new Android account
	 * sync, so managers from repeated calls share no state except ignorePackages.
	 */
	AppSyncManager getAppSyncManager(){
		AccountSyncableApps accountSyncableApps = AccountSyncableApps.create(context, db);
		AccountSyncManager accountSyncManager = new AccountSyncManager(accountSyncableApps, AccountSyncFactory.newAndroidAccountSync(), ignorePackages);
		AppSyncManager appSyncManager = null;

		if(bgDataAPI != null){
			logger.d("SyncManagerFactory.getAppSyncManager(): RBD available. Using Full AppSyncManager.");
			appSyncManager = initFullAppSyncManager(bgDataAPI, accountSyncManager);
		} else {
			logger.d("SyncManagerFactory.getAppSyncManager(): Using Accounts only AppSyncManager.");
			appSyncManager = initAccountsAppSyncManager(accountSyncManager);
		}
		return appSyncManager;
	}



	private AppSyncManager initAccountsAppSyncManager(final AccountSyncManager accountSyncManager){
		// Passing null makes the global manager accounts-only as well.
		return new AppSyncManagerImpl(accountSyncManager, db, initGlobalSyncManager(null), useOverriddenProvidersCache, useAppToProviderCache);
	}

	private AppSyncManager initFullAppSyncManager(final BatteryGuruBgDataAPI dataAPI, final AccountSyncManager accountSyncManager) {
		// The full and global managers receive the same API instance.
		FullSyncManager fullSyncManager = new FullSyncManager(context, accountSyncManager, dataAPI);
		return new AppSyncManagerImpl(fullSyncManager, db, initGlobalSyncManager(dataAPI), useOverriddenProvidersCache, useAppToProviderCache);
	}

	/**
	 * On a PersistenceException the error is logged and the list stays empty, so no package is
	 * ignored. Repeated package entries in the table are added repeatedly.
	 */
	private void getIgnorePackages(){
		try {
			Collection<AppRefreshInfoEntity> refreshInfoForApps = db.getAppRefreshInfoDao().get();
			if(refreshInfoForApps.size() > 0){
				for(AppRefreshInfoEntity appRefreshInfo : refreshInfoForApps){
					if(appRefreshInfo.getDefaultState() == AppRefreshStateType.NEVER){
						ignorePackages.add(appRefreshInfo.getPkg());
					}
				}
			}
		} catch (PersistenceException e) {
			logger.e("SyncManagerFactory.getIgnorePackages(): Failed to get list of ignored packages from the db", e);
		}
	}

	private static long getDataLimitValuesFromDb(final DatabaseBase databaseBase, final String key) {

		// -1 is returned whenever the read throws any exception.
		long dataLimit = -1;

		try{
			dataLimit = databaseBase.getPropertyDao().getLongValue(key);
		} catch(Exception e){
			logger.e("SyncManagerFactory.getDataLimitValuesFromDb(): Failed to get values from db.", e);
		}

		return dataLimit;
	}

	GlobalSyncManager getGlobalSyncManager(){
		// Uses whatever API this instance holds, so the result may be built with null.
		return initGlobalSyncManager(bgDataAPI);
	}

	private static GlobalSyncManager initGlobalSyncManager(final BatteryGuruBgDataAPI dataAPI) {
		// A new Android account sync is created on each call, and it is not shared with the
		// AccountSyncManager.
		return new GlobalSyncManagerImpl(AccountSyncFactory.newAndroidAccountSync(), dataAPI);
	}
}
