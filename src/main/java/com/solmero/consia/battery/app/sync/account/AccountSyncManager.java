/*
 * Keeps package-keyed maps of apps that have account sync adapters and apps that do not, filtered
 * by a prefix-based ignore list. Through an AccountSync it switches each provider's automatic sync
 * or requests an immediate sync. The constructor takes both maps from AccountSyncableApps once and
 * sets each remaining provider's enabled flag from the live system state; the maps are not
 * reloaded afterwards. The public sync methods are synchronized on the instance.
 */
package com.solmero.consia.battery.app.sync.account;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncInfo;
import android.os.Bundle;

import com.google.common.collect.Maps;
import com.solmero.consia.battery.app.sync.AccountSync;
import com.solmero.consia.battery.app.sync.AppSyncException;
import com.solmero.consia.battery.app.sync.SyncManager;
import com.solmero.consia.battery.app.sync.SyncableApp;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AccountSyncManager implements SyncManager {

  protected final static Logger logger = LoggerFactory.getLogger();

  /**
   * Both maps are keyed by package name and are filled only once, in initApps.
   */
  private final Map<String, SyncableApp> syncableApps = Maps.newHashMap();
  private final Map<String, SyncableApp> unSyncableApps = Maps.newHashMap();

  /**
   * Starts with DEFAULT_IGNORED_PACKAGES, and the constructor appends the caller's packages; a
   * duplicate entry changes nothing because matching is by prefix.
   */
  protected final Collection<String> ignoreList = new ArrayList<>(DEFAULT_IGNORED_PACKAGES);

  private final AccountSyncableApps accountSyncableApps;
  private final AccountSync accountSync;

  public AccountSyncManager(final AccountSyncableApps accountSyncableApps,
      final AccountSync accountSync, final Collection<String> ignoredPackages) {
    this.accountSyncableApps = accountSyncableApps;
    this.accountSync = accountSync;
    // A null or empty ignoredPackages leaves only the default prefixes.
    if (ignoredPackages != null && ignoredPackages.size() > 0) {
      this.ignoreList.addAll(ignoredPackages);
    }
    initApps();
  }

  /**
   * The order matters: ignored packages are removed from the syncable map before the flag refresh,
   * so no system query is made for them; the unsyncable map is filtered last.
   */
  private void initApps() {
    syncableApps.putAll(accountSyncableApps.getSyncable());
    unSyncableApps.putAll(accountSyncableApps.getUnSyncable());

    for (final Iterator<Map.Entry<String, SyncableApp>> iter = syncableApps.entrySet().iterator();
        iter.hasNext(); ) {
      final Map.Entry<String, SyncableApp> entry = iter.next();
      // Removing through the iterator avoids a ConcurrentModificationException while the map is
      // being walked.
      if (ignorePackage(entry.getKey())) {
        iter.remove();
      }
    }

    // Force-set sync flag to actual values for each Sync Provider for each App.
    for (final Iterator<SyncableApp> iter = syncableApps.values().iterator(); iter.hasNext(); ) {
      final SyncableApp value = iter.next();
      final List<SyncableApp.Provider> providers = value.getProviders();
      for (final Iterator<SyncableApp.Provider> providerIterator = providers.iterator();
          providerIterator.hasNext(); ) {
        final SyncableApp.Provider provider = providerIterator.next();
        // Overwrites each provider's cached flag with the system's current automatic-sync setting
        // for its account and authority.
        provider.setSyncEnabled(isSyncEnabledForAcc(provider.getAccountName(),
            provider.getAccountType(), provider.getAuthority()));
      }
    }

    for (final Iterator<Map.Entry<String, SyncableApp>> iter = unSyncableApps.entrySet().iterator();
        iter.hasNext(); ) {
      final Map.Entry<String, SyncableApp> entry = iter.next();
      if (ignorePackage(entry.getKey())) {
        iter.remove();
      }
    }
  }

  /**
   * Matches by prefix, so "com.solmero.consia" ignores "com.solmero.consia.battery" and also any
   * package that merely starts with those characters; a null pkg throws NullPointerException.
   */
  protected boolean ignorePackage(String pkg) {
    for (String pkgName : ignoreList) {
      if (pkg.startsWith(pkgName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Read-only views: callers cannot modify them, but they still reflect the underlying
   * collections.
   */
  public Collection<String> getIgnorePackages() {
    return Collections.unmodifiableCollection(ignoreList);
  }

  public Map<String, SyncableApp> getSyncableApps() {
    return Collections.unmodifiableMap(syncableApps);
  }

  public Map<String, SyncableApp> getUnSyncableApps() {
    return Collections.unmodifiableMap(unSyncableApps);
  }

  /**
   * The system setting is changed first, and the provider's cached flag is mirrored only if that
   * call did not throw. Any exception is wrapped in an AppSyncException.
   */
  public synchronized void enableSync(SyncableApp.Provider appSyncProvider, final boolean backgroundSyncEnable)
      throws AppSyncException {
    try {
      Account account = new Account(appSyncProvider.getAccountName(),
          appSyncProvider.getAccountType());
      if (backgroundSyncEnable) {
        enableSync(account, appSyncProvider.getAuthority(), true);
      } else {
        enableSync(account, appSyncProvider.getAuthority(), false);
      }
      appSyncProvider.setSyncEnabled(backgroundSyncEnable);
    } catch (Exception e) {
      throw new AppSyncException("AccountSyncProvider." +
          "enableSyncForApp(): Setting sync state for adapter: " + appSyncProvider + " failed", e);
    }
  }

  /**
   * Reads the live system setting on each call instead of the provider's cached flag.
   */
  public synchronized boolean isSyncEnabled(SyncableApp.Provider appSyncProvider) throws AppSyncException {
    return isSyncEnabledForAcc(appSyncProvider.getAccountName(),
        appSyncProvider.getAccountType(), appSyncProvider.getAuthority());
  }

  protected boolean isSyncEnabledForAcc(final String name, final String type, final String authority) {
    return accountSync.getSyncAutomatically(new Account(name, type), authority);
  }

  private boolean isSyncing(final Account account, final String authority) {
    final List<SyncInfo> syncs = accountSync.getCurrentSyncs();
    for (SyncInfo sync : syncs) {
      if (sync.account.equals(account) && sync.authority.equals(authority)) {
        return true;
      }
    }
    return false;
  }

  private void enableSync(final Account account, final String authority, final boolean enableSync) {
    accountSync.setSyncAutomatically(account, authority, enableSync);
  }

  /**
   * True requests a sync marked manual through SYNC_EXTRAS_MANUAL, and false cancels any sync for
   * that account and authority.
   */
  private void toggleSync(final Account account, final String authority, boolean sync) {
    if (sync) {
      final Bundle extras = new Bundle();
      extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
      accountSync.requestSync(account, authority, extras);
    } else {
      accountSync.cancelSync(account, authority);
    }
  }

  /**
   * With master sync on, turns on automatic sync and requests a manual sync now. With master sync
   * off, it only turns on automatic sync, so the sync runs once master sync is turned back on.
   * Neither path updates the provider's cached flag.
   */
  public synchronized void syncNow(final SyncableApp.Provider syncProvider) throws AppSyncException {
    Account account = new Account(syncProvider.getAccountName(), syncProvider.getAccountType());
    if (accountSync.getMasterSyncAutomatically()) {
      logger.d("AccountSyncProvider.syncNow(): forcing sync for: " + account +
          " auth: " + syncProvider.getAuthority());
      enableSync(account, syncProvider.getAuthority(), true);
      toggleSync(account, syncProvider.getAuthority(), true);
    } else {
      logger.d("AccountSyncProvider.syncNow(): master sync is off. setting: " + account +
          " auth: " + syncProvider.getAuthority() + " to sync when master sync on again.");
      accountSync.setSyncAutomatically(account, syncProvider.getAuthority(), true);
    }
  }

  /**
   * Only the syncable map is consulted, so ignored, unsyncable or unknown packages get an empty
   * immutable list.
   */
  public List<SyncableApp.Provider> getProviders(final String pkgName) {
    final SyncableApp syncableApp = syncableApps.get(pkgName);
    if (syncableApp != null) {
      return syncableApp.getProviders();
    }
    return Collections.emptyList();
  }
}
