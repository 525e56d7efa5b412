/*
 * Defines the operations a sync backend offers: separate package-keyed maps of apps with and
 * without sync providers, plus per-provider calls to switch automatic sync, read it, or request an
 * immediate sync.
 */
package com.solmero.consia.battery.app.sync;

import com.solmero.consia.sync.AppSyncException;
import com.solmero.consia.sync.SyncableApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SyncProvider {

  /**
   * A double-brace ArrayList subclass, so this shared interface constant is mutable; it holds one
   * package prefix.
   */
  static final Collection<String> DEFAULT_IGNORED_PACKAGES = new ArrayList<String>() {{
    add("com.solmero.consia");
  }};

  Map<String, SyncableApp> getSyncableApps();

  Map<String, SyncableApp> getUnSyncableApps();

  void enableSync(SyncableApp.Provider syncProvider, boolean enable) throws AppSyncException;

  boolean isSyncEnabled(SyncableApp.Provider syncProvider) throws AppSyncException;

  void syncNow(SyncableApp.Provider syncProvider) throws AppSyncException;

  /**
   * Lists the sync providers registered under one package name.
   */
  List<SyncableApp.Provider> getProviders(final String pkgName);

}
