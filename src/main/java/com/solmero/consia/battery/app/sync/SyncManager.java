/*
 * Declares the platform-facing sync operations used by AppSyncManagerImpl: listing a package's
 * providers, setting and reading each provider's sync state, starting a sync, and reporting
 * syncable and unsyncable apps.
 */
package com.solmero.consia.battery.app.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SyncManager {
	/**
	 * Filled by an instance initializer in an anonymous ArrayList subclass, so this shared list is
	 * not read-only.
	 */
	public static final Collection<String> DEFAULT_IGNORED_PACKAGES = new ArrayList<String>() {
		{ 
			add("com.solmero.consia"); 
			add("com.solmero.snapdragon.app");
			}
	};

	public List<SyncableApp.Provider> getProviders(String pkg);

	public void enableSync(SyncableApp.Provider provider, boolean enable) throws AppSyncException;
	
	public boolean isSyncEnabled(SyncableApp.Provider provider) throws AppSyncException;
	
	public void syncNow(SyncableApp.Provider provider) throws AppSyncException;

	/**
	 * Returns apps that can be synced
	 */
	public Map<String, SyncableApp> getSyncableApps();

	public Map<String, SyncableApp> getUnSyncableApps();
}
