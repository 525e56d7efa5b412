package com.solmero.consia.battery.app.sync.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.common.collect.Maps;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.AppRefreshSyncProviderToAppEntity;
import com.solmero.consia.battery.app.sync.SyncableApp;
import com.solmero.consia.battery.app.sync.cache.ProviderToPackageCache;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Map;

/**
 * The apps that sync through the phone's accounts: each account's sync adapters, mapped to their app
 * by the authority's content provider or by the AppRefreshSyncProviderToApp table. Adapters that map
 * to no app are unsyncable, keyed by authority.
 */
public class AccountSyncableApps {

	private static final Logger logger = LoggerFactory.getLogger();

	private final Map<String, SyncableApp> syncable = Maps.newHashMap();
	private final Map<String, SyncableApp> unSyncable = Maps.newHashMap();

	public static AccountSyncableApps create(final Context context, final BatteryAppDatabase db) {
		final AccountSyncableApps apps = new AccountSyncableApps();
		final PackageManager pm = context.getPackageManager();
		final Map<String, String> providerToPackages = Maps.newHashMap(ProviderToPackageCache.getInstance().getInstalledProviders(pm));
		try {
			for (AppRefreshSyncProviderToAppEntity entity : db.getAppRefreshSyncProviderToAppDao().get()) {
				providerToPackages.put(entity.getSyncProvider(), entity.getAppPackages());
			}
		} catch (PersistenceException e) {
			logger.e("AccountSyncableApps.create(): Failed to read the sync provider to app table", e);
		}
		final Account[] accounts = AccountManager.get(context).getAccounts();
		for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes()) {
			if (!type.isUserVisible()) {
				continue;
			}
			for (Account account : accounts) {
				if (!account.type.equals(type.accountType) || ContentResolver.getIsSyncable(account, type.authority) <= 0) {
					continue;
				}
				final boolean enabled = ContentResolver.getSyncAutomatically(account, type.authority);
				final String packages = providerToPackages.get(type.authority);
				if (packages == null) {
					apps.add(apps.unSyncable, pm, type.authority, account, type.authority, enabled);
					continue;
				}
				for (String pkg : packages.split(AppRefreshSyncProviderToAppEntity.PACKAGE_DELIMITER)) {
					apps.add(apps.syncable, pm, pkg.trim(), account, type.authority, enabled);
				}
			}
		}
		return apps;
	}

	private void add(final Map<String, SyncableApp> apps, final PackageManager pm, final String key,
					 final Account account, final String authority, final boolean enabled) {
		SyncableApp app = apps.get(key);
		if (app == null) {
			app = new SyncableApp(key);
			try {
				final ApplicationInfo info = pm.getApplicationInfo(key, 0);
				app.setLabel(String.valueOf(pm.getApplicationLabel(info)));
				app.setIcon(pm.getApplicationIcon(info));
			} catch (PackageManager.NameNotFoundException e) {
				app.setLabel(key);
			}
			apps.put(key, app);
		}
		app.getProviders().add(new SyncableApp.Provider(account.name, account.type, authority, key,
				app.getLabel(), app.getIcon(), enabled, -1, -1));
	}

	public Map<String, SyncableApp> getSyncable() {
		return syncable;
	}

	public Map<String, SyncableApp> getUnSyncable() {
		return unSyncable;
	}
}
