package com.solmero.consia.battery.app;

import android.content.Context;

import com.google.common.base.Supplier;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.sync.AppSyncManager;
import com.solmero.consia.battery.app.sync.SyncManagerFactory;
import com.solmero.consia.data.cache.SingleItemCache;
import com.solmero.consia.data.exception.PersistenceException;

import java.util.concurrent.TimeUnit;

/**
 * Guice bindings of the battery engine (named in roboguice_modules).
 */
public class BatteryAppModule extends AbstractModule {

	@Override
	protected void configure() {
	}

	/**
	 * The app sync manager AppRefreshService works with, rebuilt as often as the AppRefreshState rows are reloaded.
	 */
	@Provides @Singleton
	SingleItemCache<AppSyncManager> provideAppSyncManagerCache(final Context context) throws PersistenceException {
		final BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		try {
			return SingleItemCache.build(db.getPropertyDao().getLongValue("RELOAD_APPREFRESHSTATE_INTERVAL"),
					TimeUnit.MILLISECONDS, "App Sync Manager Cache", new Supplier<AppSyncManager>() {
						@Override
						public AppSyncManager get() {
							return SyncManagerFactory.createAppSyncManager(context,
									BatteryAppDatabaseFactory.getInstance().getDb(), true, true);
						}
					});
		} finally {
			db.release();
		}
	}
}
