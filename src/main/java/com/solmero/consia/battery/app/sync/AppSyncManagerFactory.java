/*
 * Builds an AppSyncManager from the app database: the constructor reads the APP_SYNC_MANAGER
 * property to pick a manager type, collects the packages whose default refresh state is NEVER, and
 * wires an AccountSyncProvider with those packages and a ContentResolver-backed AccountSync. The
 * static create method is the only way in, because the constructor is private and the factory
 * instance is not kept after getAppSyncManager returns. getAccountSync is also called from other
 * classes as a thin adapter that forwards each AccountSync method to the static ContentResolver
 * call of the same purpose.
 */
package com.solmero.consia.battery.app.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncInfo;
import android.os.Bundle;

import com.google.common.collect.Lists;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;
import com.solmero.consia.battery.app.sync.account.AccountSync;
import com.solmero.consia.battery.app.sync.account.AccountSyncProvider;
import com.solmero.consia.battery.app.sync.account.AccountSyncableApps;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.server.common.AppRefreshStateType;

import java.util.Collection;
import java.util.List;

public class AppSyncManagerFactory {

  private final static Logger logger = LoggerFactory.getLogger();

  private final int appSyncManagerType;
  private final Context context;
  private final BatteryAppDatabase db;

  /**
   * Both cache flags default to true, but the only constructor always overwrites them with the
   * caller's values.
   */
  private boolean useOverriddenProvidersCache = true;
  /**
   * Filled by getIgnorePackages during construction and then handed to the AccountSyncProvider, so
   * its contents must be complete before that provider is built.
   */
  private Collection<String> ignorePackages = Lists.newArrayList();

  private AccountSyncableApps accountSyncableApps;
  private AccountSyncProvider accountSyncProvider;

  private boolean useAppToProviderCache = true;

  /**
   * Each call returns a new stateless adapter, so callers work against the AccountSync interface
   * instead of the static ContentResolver methods.
   */
  public static AccountSync getAccountSync() {
    return new AccountSync() {
      public boolean getSyncAutomatically(Account account, String authority) {
        return ContentResolver.getSyncAutomatically(account, authority);
      }

      public boolean getMasterSyncAutomatically() {
        return ContentResolver.getMasterSyncAutomatically();
      }

      public List<SyncInfo> getCurrentSyncs() {
        return ContentResolver.getCurrentSyncs();
      }

      public void setSyncAutomatically(Account account, String authority, boolean sync) {
        ContentResolver.setSyncAutomatically(account, authority, sync);
      }

      public void requestSync(Account account, String authority, Bundle extras) {
        ContentResolver.requestSync(account, authority, extras);
      }

      public void cancelSync(Account account, String authority) {
        ContentResolver.cancelSync(account, authority);
      }

      // Returns the same master auto-sync value as getMasterSyncAutomatically, boxed and
      // synchronized on this adapter instance.
      public synchronized Boolean isASGlobalEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
      }

      // Inverts the flag: restrictSync true turns the device-wide master auto-sync off, and false
      // turns it back on.
      public void restrictGlobalAS(boolean restrictSync) {
        final boolean enable = !restrictSync;
        ContentResolver.setMasterSyncAutomatically(enable);
      }

      // Passes through ContentResolver's int result: greater than zero means syncable, zero means
      // not syncable, and below zero means unknown.
      public int getIsSyncable(final Account account, final String authority) {
        return ContentResolver.getIsSyncable(account, authority);
      }
    };
  }

  /**
   * All database reads and provider wiring happen in the constructor, so an unavailable database
   * or an unsupported manager type fails here and no manager is returned.
   */
  public static AppSyncManager create(Context context, BatteryAppDatabase db,
      boolean useOverriddenProvidersCache, boolean useAppToProviderCache) {
    return new AppSyncManagerFactory(context, db, useOverriddenProvidersCache, useAppToProviderCache)
        .getAppSyncManager();
  }

  private AppSyncManagerFactory(Context context, BatteryAppDatabase db,
      boolean useOverriddenProvidersCache, boolean useAppToProviderCache) {
    this.context = context;
    this.db = db;
    this.useOverriddenProvidersCache = useOverriddenProvidersCache;
    this.useAppToProviderCache = useAppToProviderCache;
    // The stored long is narrowed to an int and later picks the branch: 1 gives the downloadable
    // manager, 2 throws, and any other value, such as 0, also gives the downloadable manager but
    // logs a warning.
    appSyncManagerType = Long.valueOf(db.getPropertyDao().getLongValue("APP_SYNC_MANAGER")).intValue();
    // Must run before the AccountSyncProvider is created at the end of the constructor, because
    // that provider receives this same ignorePackages collection.
    getIgnorePackages();

    accountSyncableApps = AccountSyncableApps.create(context, db);
    accountSyncProvider = new AccountSyncProvider(context, accountSyncableApps, getAccountSync(),
        ignorePackages);
  }

  private AppSyncManager getAppSyncManager() {
    switch (appSyncManagerType) {
      case 1:
        logger.d("AppSyncManagerFactory: Using Downloadable AppSyncManager");
        return initDownloadableAppSyncManager();
      case 2:
        // Type 2 throws an unchecked exception that propagates out of create to the caller.
        throw new RuntimeException("Embedded ASM not available");
      default:
        logger.w("AppSyncManagerFactory: Using Downloadable AppSyncManager as no other " +
            "seems to be defined!");
        return initDownloadableAppSyncManager();
    }
  }

  private AppSyncManager initDownloadableAppSyncManager() {
    // The global manager is built from the same type value read in the constructor, so both
    // managers follow one property read.
    return new AppSyncManagerImpl(accountSyncProvider, db, GlobalSyncManagerFactory.create(appSyncManagerType),
        useOverriddenProvidersCache, useAppToProviderCache);
  }

  /**
   * Adds the package of each entry whose default state is NEVER. A PersistenceException is logged
   * and not rethrown, so construction carries on with whatever was added before the failure, which
   * is nothing if the query itself fails.
   */
  private void getIgnorePackages() {
    try {
      final Collection<AppRefreshInfoEntity> apps = db.getAppRefreshInfoDao().get();
      if (apps.size() > 0) {
        for (AppRefreshInfoEntity appRefreshInfo : apps) {
          if (appRefreshInfo.getDefaultState() == AppRefreshStateType.NEVER) {
            ignorePackages.add(appRefreshInfo.getPkg());
          }
        }
      }
    } catch (PersistenceException e) {
      logger.e("AppSyncManagerFactory: Failed to get list of ignored packages from the db", e);
    }
  }
}
