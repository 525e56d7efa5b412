/*
 * Keeps each app's device sync settings in step with its stored refresh state. Each
 * AppRefreshStateEntity stores its providers in its managedAccounts string, with one
 * "name::type::authority::syncEnabled::lastManageTime" entry per provider and entries joined by
 * ";". enableSync, manualSetUserOverride and manualUndoUserOverride change device sync through
 * SyncManager, write each provider's flag and time back, and persist the entity.
 * getOverriddenProviders uses those stored flags to work out which providers the user holds, and
 * enableSync leaves those providers alone. Parsed providers and the overridden set can be cached;
 * clearCachedProvidersInfo drops both caches.
 */
package com.solmero.consia.battery.app.sync;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.sync.SyncableApp.Provider;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class AppSyncManagerImpl implements AppSyncManager {
	private static final String ADAPTERS_DELIM = ";";
	private static final String ADAPTER_PROPS_DELIM = "::";
	private final SyncManager syncManager;
	private final GlobalSyncManager globalSyncManager;
	private final BatteryAppDatabase db;
	private static final Logger logger = LoggerFactory.getLogger();
	
	/**
	 * Both flags stay false under the three-argument constructor, so getOverriddenProviders and
	 * getProviders then rebuild their results on every call.
	 */
	private boolean useOverriddenProvidersCache;
	private boolean useAppToProviderCache;
	
	public SyncManager getSyncManager() {
		return syncManager;
	}
	
	/**
	 * Null until first built; it is set back to null by clearCachedProvidersInfo.
	 */
	private Collection<SyncableApp.Provider> overriddenProviders;
	
	/**
	 * Caches providers per app package
	 */
	final private Map<String, Collection<SyncableApp.Provider>> appProviders = Collections.synchronizedMap(new HashMap<String, Collection<SyncableApp.Provider>>());
	
	/**
	 * Orders providers by ascending hashCode.
	 */
	private static final Comparator<SyncableApp.Provider> SYNC_ADAPTER_COMPARATOR = new Comparator<SyncableApp.Provider>() {
		@Override
		public int compare(SyncableApp.Provider e1, SyncableApp.Provider e2) {
			final Integer e1hash = new Integer(e1.hashCode());
			final Integer e2hash = Integer.valueOf(e2.hashCode());
			return e1hash.compareTo(e2hash);
		}
	};
	
	/**
	 * Compares e2 to e1, so the most recently managed provider comes first: lastManageTime values
	 * 100 and 300 sort as 300, then 100.
	 */
	private static final Comparator<SyncableApp.Provider> SYNC_ADAPTER_LAST_MANAGE_TIME_COMPARATOR = new Comparator<SyncableApp.Provider>() {
		@Override
		public int compare(SyncableApp.Provider e1, SyncableApp.Provider e2) {
			return new Long(e2.getLastManageTime()).compareTo(e1.getLastManageTime());
		}
	};
	
	AppSyncManagerImpl(final SyncManager syncManager, final BatteryAppDatabase db, final GlobalSyncManager asManager) {
		super();
		this.syncManager = syncManager;
		this.db = db;
		this.globalSyncManager = asManager;
	}
	
	AppSyncManagerImpl(final SyncManager syncManager, final BatteryAppDatabase db, 
										 final GlobalSyncManager asManager, final boolean useOverriddenProvidersCache, 
										 final boolean useAppToProviderCache) {
		this(syncManager, db, asManager);
		this.useOverriddenProvidersCache = useOverriddenProvidersCache;
		this.useAppToProviderCache = useAppToProviderCache;
	}
	
	/**
	 * Returns a read-only view of the sync manager's map values, not a copy.
	 */
	@Override
	public synchronized Collection<SyncableApp> getSyncableApps() {
		return Collections.unmodifiableCollection(syncManager.getSyncableApps().values());
	}
	
	@Override
	public Map<String, SyncableApp> getUnSyncableApps() {
		return Collections.unmodifiableMap(syncManager.getUnSyncableApps());
	}
	
	/**
	 * Runs the two-argument enableSync on each stored entity, with no protected authorities, no
	 * entity list and keepGCMProviders false. An AppSyncException from one entity stops the loop,
	 * and the entities already handled keep their changes.
	 */
	@Override
	public synchronized void enableSyncForAll(final boolean enable) throws AppSyncException {
		Collection<AppRefreshStateEntity> refreshStates = null;
		try {
			refreshStates = db.getAppRefreshStateDao().get();
			for(final AppRefreshStateEntity refreshStateEntity : refreshStates) {
				enableSync(refreshStateEntity, enable);
			}
		} catch (PersistenceException e) {
			throw new AppSyncException("AppSyncManagerImpl.enableSyncForAll(): " +
					"Failed to read list of refresh apps from the db.", e);
		}
	}
	
	/**
	 * With the cache off, or before the first build, the set is rebuilt from allEntities. With the
	 * cache on, later calls return the cached set and ignore their argument. An empty allEntities
	 * gives an empty set, so no provider is treated as overridden.
	 */
	@Override
	public synchronized Collection<SyncableApp.Provider> getOverriddenProviders(final Collection<AppRefreshStateEntity> allEntities) {
		if(overriddenProviders == null || !useOverriddenProvidersCache) {
			overriddenProviders = new HashSet<SyncableApp.Provider>();
			populateOverriddenProviders(overriddenProviders, allEntities);
		}
		return overriddenProviders;
	}
	
	private void populateOverriddenProviders(final Collection<SyncableApp.Provider> overriddenProviders, 
	  final Collection<AppRefreshStateEntity> allEntities) {
		final List<SyncableApp.Provider> providers = new ArrayList<>();
		for(final AppRefreshStateEntity entity : allEntities) {
			for(final SyncableApp.Provider provider : getProviders(entity)) {
				providers.add(provider);
			}
		}
		
		// sort the list by descending lastManageTime
		Collections.sort(providers, SYNC_ADAPTER_LAST_MANAGE_TIME_COMPARATOR);
		// HashSet.add ignores an element equal to one already held, so after the descending sort
		// any duplicate that survives is the one with the latest lastManageTime.
		for(final SyncableApp.Provider provider : providers) {
			overriddenProviders.add(provider);
		}

		final Iterator<Provider> iterator = overriddenProviders.iterator();
		while (iterator.hasNext()) {
			final SyncableApp.Provider provider = iterator.next();
			try {
				// The stored flag is true when this class last set sync on, or when
				// manualSetUserOverride marked the provider. Such a provider stays overridden only
				// while device sync is off and the matching global switch allows toggling: RBD
				// providers need background data unrestricted, others need global auto-sync on. A
				// provider stored as false stays only if it was never managed (lastManageTime <=
				// 0) and device sync is off. A provider whose state can't be read is dropped.
				if(provider.isSyncEnabled()) { // if it was considered for toggling
					if(provider.isRBD()) {
						//keep as overridden only if sync is off on device and RBD is not globally restricted
						if(syncManager.isSyncEnabled(provider) || globalSyncManager.isRestrictAllBackgroundData()) {
							iterator.remove();
						}
					} else {
						//keep as overridden only if sync is off on device while global auto-sync is on
						if(syncManager.isSyncEnabled(provider) || !globalSyncManager.isASGlobalEnabled()) {
							iterator.remove();
						}
					}
				} else { 
					//if it was not considered for toggling
					//remove from overridden if we did not put something there or we did not enable it on device
					if(provider.getLastManageTime() <= 0L && !syncManager.isSyncEnabled(provider)) {
						//keep it in the list
					} else {
						iterator.remove();
					}
				}
			} catch(final AppSyncException e) {
				logger.e("AppSyncManagerImpl.populateOverriddenProviders(): cannot determine sync setting of provider " +
						provider.getAccountName() + ADAPTER_PROPS_DELIM + provider.getAccountType() + ADAPTER_PROPS_DELIM + provider.getAuthority());
				iterator.remove();
			}
		}
	}
	
	/**
	 * True only when every stored provider of the entity is in the overridden set. For example,
	 * with 3 providers of which 2 are overridden, the counts 3 and 2 differ and the result is
	 * false. An entity with no stored providers gives false.
	 */
	@Override
	public boolean isAppOverridden(final AppRefreshStateEntity refreshStateEntity, final Collection<AppRefreshStateEntity> allEntities) {
		boolean isOverridden = false;
		final Collection<Provider> providers = getProviders(refreshStateEntity);
		final int totalProviders = providers.size();
		if(totalProviders > 0) {
			int overriddenCount = 0;
			final Collection<Provider> overriddenCollection = getOverriddenProviders(allEntities);
			for(final SyncableApp.Provider provider : overriddenCollection) {
				if(providers.contains(provider)) {
					overriddenCount++;
				}
			}
			if(totalProviders == overriddenCount) {
				isOverridden = true;
			}
		}
		return isOverridden;
	}
	
	@Override
	public synchronized void enableSync(final AppRefreshStateEntity refreshStateEntity, final boolean enable) throws AppSyncException {
		enableSync(refreshStateEntity, enable, Collections.<String>emptySet(), 
							 Collections.<AppRefreshStateEntity>emptyList(), false);
	}
	
	@Override
	public synchronized void enableSync(final AppRefreshStateEntity refreshStateEntity, final boolean enable, 
			final Collection<String> contentProvidersToProtect) throws AppSyncException {
		enableSync(refreshStateEntity, enable, contentProvidersToProtect, 
				Collections.<AppRefreshStateEntity>emptyList(), false);
	}
	
	/**
	 * Turns device sync off but records syncEnabled as true with a fresh time.
	 * populateOverriddenProviders then keeps this provider as overridden while device sync stays
	 * off, so enableSync won't turn it back on. With managedAccounts null, the app's live
	 * providers are used instead of the stored ones.
	 */
	@Override
	public void manualSetUserOverride(final AppRefreshStateEntity refreshStateEntity) throws AppSyncException {
		final Collection<SyncableApp.Provider> list;
		if(refreshStateEntity.getManagedAccounts() == null) {
			list = syncManager.getProviders(refreshStateEntity.getPkg());	
		} else {
			list = getProviders(refreshStateEntity); //user has selected some accounts
		}
		final long updateTime = System.currentTimeMillis();
		for (final SyncableApp.Provider provider : list) {
			syncManager.enableSync(provider, false);
			provider.setSyncEnabled(true);
			provider.setLastManageTime(updateTime);
		}
		refreshStateEntity.setUserRefreshOverride(true);
		updateManagedAdapters(refreshStateEntity, list);
		
		logOverrideState("STARTED", BatteryAppConstants.GlobalRefreshAction.PER_APP_USER_OVERRIDE.name(), 
				refreshStateEntity.getPkg(), "APP");
	}
	
	/**
	 * Reverses manualSetUserOverride. Device sync is turned on and the stored flag is set false
	 * with a positive time, so populateOverriddenProviders drops these providers from the
	 * overridden set.
	 */
	@Override
	public synchronized void manualUndoUserOverride(final AppRefreshStateEntity refreshStateEntity) 
	throws AppSyncException {
		final Collection<SyncableApp.Provider> list;
		if(refreshStateEntity.getManagedAccounts() == null) {
			list = syncManager.getProviders(refreshStateEntity.getPkg());	
		} else {
			list = getProviders(refreshStateEntity); //user has selected some accounts
		}
		final long updateTime = System.currentTimeMillis();
		for (final SyncableApp.Provider provider : list) {
			syncManager.enableSync(provider, true);
			provider.setSyncEnabled(false);
			provider.setLastManageTime(updateTime);
		}
		refreshStateEntity.setUserRefreshOverride(false);
		updateManagedAdapters(refreshStateEntity, list);
		
		logOverrideState("ENDED", BatteryAppConstants.GlobalRefreshAction.PER_APP_USER_OVERRIDE.name(), 
				refreshStateEntity.getPkg(), "APP");
	}
	
	/**
	 * Writes a log row only when the LOG_BE_ACTIONS property is true. Any failure is logged and
	 * swallowed, so a logging error never undoes or aborts the override that was just persisted.
	 */
	private void logOverrideState(final String overrideState, final String refreshActionName, 
			final String pkg, final String context) {
		try {
			if (db.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS")) {
				long timestamp = System.currentTimeMillis();
				
				final BELogEntity beLogEntity = new BELogEntity(timestamp, 
						"BE", "APP_REFRESH", 
						overrideState, refreshActionName, false, 0L, false, 
						pkg, context, 0, false, DateUtil.offsetFromUTC(Calendar.getInstance()), 0L);
				
				db.getBELogDao().create(beLogEntity);
			}
		} catch (Exception e) {
			logger.e("AppSyncManagerImpl.logOverrideState(): Failed to create BE Log entry: " +
					e.getMessage(), e);
		}
	}
	
	/**
	 * Every failure, including an AppSyncException from a helper, is rethrown wrapped in a new
	 * AppSyncException.
	 */
	@Override
	public synchronized void enableSync(final AppRefreshStateEntity refreshStateEntity, 
				final boolean enable, final Collection<String> contentProvidersToProtect, 
				final Collection<AppRefreshStateEntity> allEntities, 
				final boolean keepGCMProviders) throws AppSyncException {
		boolean passThrough = false;
		try {
			final Collection<SyncableApp.Provider> overriddenCollection = getOverriddenProviders(allEntities);
			final List<SyncableApp.Provider> list = Lists.newArrayList();
			final Collection<SyncableApp.Provider> updateCache = Lists.newArrayList();
			// For a user-controlled app nothing is toggled, and its stored provider list is
			// cleared to null.
			if(refreshStateEntity.isUserControl()) {
				passThrough = true;
			} else {
				// With no stored list, the live providers are read. Without keepGCMProviders, only
				// providers whose device sync is on are toggled; the rest are recorded unchanged
				// through updateCache.
				if(refreshStateEntity.getManagedAccounts() == null) {
					final List<Provider> providers = syncManager.getProviders(refreshStateEntity.getPkg());
					for(final SyncableApp.Provider provider : providers) {
						if(!keepGCMProviders) {
							if(syncManager.isSyncEnabled(provider)) {
								list.add(provider);
							} else {
								updateCache.add(provider);
							}
						} else {
							list.add(provider);
						}
					}
				} else { //user has selected some accounts
				
					// With a stored list, the stored providers are toggled. Live providers not yet
					// stored are recorded without toggling, and stored providers no longer live
					// are left out.
					list.addAll(getProviders(refreshStateEntity));
					
					final List<Provider> providers = new ArrayList<Provider>(
												syncManager.getProviders(refreshStateEntity.getPkg()));
					
					updateCache.addAll(getNotYetManagedProviders(list, providers));
					
					// Remove the adapters that no longer exist. 
					// Could be adapters that are part of managedAdapters
					// but no longer in the adapters for the given app
					removeNonExistentProviders(list, providers);
				}
				// A non-RBD provider is toggled only while global auto-sync is on, and an RBD
				// provider only while background data is not globally restricted. Every provider
				// in the list is recorded either way.
				for(int i = 0; i < list.size(); i++) {
					SyncableApp.Provider provider = list.get(i);
					
					if(!provider.isRBD()) {
						if(globalSyncManager.isASGlobalEnabled()) {
							toggleSync(provider, enable, contentProvidersToProtect,
									allEntities, overriddenCollection);
						} else {
							logger.d("AppSyncManagerImpl.enableSync(): AS global disabled, " +
									"not toggling sync for account %s and provider %s", 
									provider.getAccountName(), provider.getAuthority());
						}
					} else {
						if(!globalSyncManager.isRestrictAllBackgroundData()) {
							toggleSync(provider, enable, contentProvidersToProtect,
									allEntities, overriddenCollection);
						} else {
							logger.d("AppSyncManagerImpl.enableSync(): RBD global enabled, " +
									"not toggling RBD for %s", refreshStateEntity.getPkg());
						}
					}
					updateCache.add(provider);
				}
				// An empty updateCache persists managedAccounts as null.
				if(updateCache.size() > 0) {
					updateManagedAdapters(refreshStateEntity, updateCache);
				} else {
					updateManagedAdapters(refreshStateEntity, null);
				}
			}
			if(passThrough) {
				updateManagedAdapters(refreshStateEntity, null);
			}
		} catch (final Exception e) {
			throw new AppSyncException("AppSyncManagerImpl.enableSync(): Problem enabling/disabling sync: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the live providers that are not in the stored list. Sets.difference gives a view
	 * whose order follows allProviders; the caller copies it at once with addAll.
	 */
	private Collection<Provider> getNotYetManagedProviders(final List<Provider> providers,
													final List<Provider> allProviders) {
		final Collection<Provider> notYetManaged;
		// Add the new adapters to providers
		// These are the adapters already part of managedAdapters
		final Set<Provider> set1 = new HashSet<Provider>(providers);
		
		// These are all the adapters
		final Set<Provider> set2 = new CopyOnWriteArraySet<Provider>(allProviders);
		
		// These are the adapters that are newly added (created so far)
		// Difference of the set of all adapters and the set of adapters
		// that are part of managedAdapters
		notYetManaged = Sets.difference(set2, set1);
		return notYetManaged;
	}
	
	/**
	 * Removes, by equals, each stored provider that has no match among the live providers.
	 */
	private void removeNonExistentProviders(final List<Provider> providers,
															final List<Provider> allProviders) {
		final Iterator<Provider> it = providers.iterator();
		while(it.hasNext()) {
			boolean found = false;
			final Provider p = it.next();
			for(final Provider provider : allProviders) {
				if(p.equals(provider)) {
					found = true;
				}
			}
			if(!found) {
				it.remove();
			}
		}
	}
	
	/**
	 * Skips an overridden provider. When disabling, it also skips an authority in
	 * contentProvidersToProtect; enabling ignores the protected list.
	 */
	private void toggleSync(final SyncableApp.Provider provider, final boolean enable, 
			final Collection<String> contentProvidersToProtect, 
			final Collection<AppRefreshStateEntity> allEntities, 
			final Collection<SyncableApp.Provider> overriddenProviders) 
	throws AppSyncException {
		boolean toggleSync = true;
		if(overriddenProviders.contains(provider)) {
			toggleSync = false;
			logger.d("AppSyncManagerImpl.toggleSync(): sync adapter %s%s%s%s%s is user overridden, " +
					"not toggling", provider.getAccountName(), ADAPTER_PROPS_DELIM, 
					provider.getAccountType(), ADAPTER_PROPS_DELIM, provider.getAuthority());
		} else if(!enable && !isContentProviderBlockable(provider.getAuthority(), contentProvidersToProtect)) {
			toggleSync = false;
			logger.d("AppSyncManagerImpl.toggleSync(): content provider %s is allowed sync, not blocking", 
					provider.getAuthority());
		} 
		if(toggleSync) {
			syncManager.enableSync(provider, enable);
			// The device state is read back after the change, and the time and flag are stored
			// only if the change took effect. The stored flag therefore matches the last state
			// this class actually set.
			if(enable == syncManager.isSyncEnabled(provider)) {
				provider.setLastManageTime(System.currentTimeMillis());
				provider.setSyncEnabled(enable);
			} else {
				logger.d("AppSyncManagerImpl.toggleSync(): could not %s sync for account %s and provider %s", 
						(enable ? "enable" : "disable"), provider.getAccountName(), 
						provider.getAuthority());
			}
		}
	}
	
	private boolean isContentProviderBlockable(final String contentProvider, final Collection<String> contentProvidersToProtect) {
		return !contentProvidersToProtect.contains(contentProvider);
	}
	
	private boolean isSyncEnabled(final SyncableApp.Provider provider) throws AppSyncException {
		return syncManager.isSyncEnabled(provider);
	}
	
	/**
	 * With matchAll, every live provider must be enabled; otherwise one is enough. For example,
	 * with 3 providers and 1 enabled, matchAll gives false and the other mode gives true. No
	 * providers, or a null list, gives false.
	 */
	@Override
	public boolean isAndroidSyncEnabled(final AppRefreshStateEntity entity, final boolean matchAll) throws AppSyncException {
		boolean syncedEnabled = false;
		final Collection<Provider> providers = syncManager.getProviders(entity.getPkg());
		if(providers != null && providers.size() > 0) {
			int enabledCount = 0;
			for(final SyncableApp.Provider provider : providers) {
				if(isSyncEnabled(provider)) {
					enabledCount++;
				}
			}
			if(matchAll) {
				if(enabledCount == providers.size()) {
					syncedEnabled = true;
				}
			} else {
				if(enabledCount > 0) {
					syncedEnabled = true;
				}
			}
		}
		return syncedEnabled;
	}
	
	/**
	 * Collects the authorities of the app's live providers, leaving out the "RBD" authority; the
	 * set removes authorities repeated across accounts.
	 */
	@Override
	public Collection<String> getContentProviders(final AppRefreshStateEntity entity) {
		final Collection<String> contentProviders;
		
		contentProviders = Sets.newHashSet();
		final Collection<Provider> providers = syncManager.getProviders(entity.getPkg());
		for(final SyncableApp.Provider provider : providers) {
			
			if(!"RBD".equals(provider.getAuthority())) {
				contentProviders.add(provider.getAuthority());
			}
		}
		return contentProviders;
	}
	
	/**
	 * Locks on the map itself so that the get, rebuild and put happen as one step. An empty result
	 * is rebuilt on every call, even with the cache on. Callers share the returned mutable set.
	 */
	private Collection<SyncableApp.Provider> getProviders(final AppRefreshStateEntity entity) {
		synchronized (appProviders) {
			Collection<SyncableApp.Provider> list = appProviders.get(entity.getPkg());
			if(list == null || list.isEmpty() || !useAppToProviderCache) {
				list = Sets.newHashSet();
				populateAppProviders(list, entity);
				appProviders.put(entity.getPkg(), list);
			}
			return list;
		}
	}
	
	/**
	 * An app is linked when it shares at least one stored provider with the entity. A database
	 * failure is logged, and the apps found so far are returned.
	 */
	@Override
	public List<AppRefreshStateEntity> getLinkedApps(final AppRefreshStateEntity entity) {
		final List<AppRefreshStateEntity> linkedApps = new ArrayList<>();
		final Set<Provider> selfProviders = new HashSet<>(getProviders(entity));
		
		final Collection<Provider> linkedProviders = new HashSet<>();
		try {
			final Collection<AppRefreshStateEntity> otherEntities = db.getAppRefreshStateDao().get();
			for(final AppRefreshStateEntity otherEntity : otherEntities) {
				if(otherEntity.getId() != entity.getId()) {
					linkedProviders.clear();
					linkedProviders.addAll(getProviders(otherEntity));
					if(!Collections.disjoint(selfProviders, linkedProviders)) {
						linkedApps.add(otherEntity);
					}
				}
			}
		} catch (Exception e) {
			logger.e("AppSyncManagerImpl.getLinkedApps(): Failed to get apps linked to: " + 
					entity.getPkg(), e);
		}
		return linkedApps;
	}
	
	/**
	 * Each entry needs at least four fields, or indexing data[3] throws. For example,
	 * "acct::type::auth::true::500" gives syncEnabled true and lastManageTime 500, and without the
	 * fifth field the time is -1. Boolean.valueOf reads anything other than "true" (ignoring case)
	 * as false.
	 */
	private static void populateAppProviders(final Collection<SyncableApp.Provider> list, final AppRefreshStateEntity entity) {
		final String[] adapters;
		if(entity.getManagedAccounts() != null) {
			adapters = entity.getManagedAccounts().split(ADAPTERS_DELIM);
		} else {
			adapters = new String[]{};
		}
		for(final String str : adapters) {
			if(str != null && str.length() != 0) {
				final String[] data = str.split(ADAPTER_PROPS_DELIM);
				if(data != null && data.length != 0) {				
					final String accountName = data[0];
					final String accountType = data[1];
					final String authority = data[2];
					final boolean isSyncEnabled = Boolean.valueOf(data[3]);
					final long lastManageTime = (data.length > 4) ? Long.valueOf(data[4]) : -1L;
					final Provider provider = 
						new Provider(accountName, accountType, authority, entity.getPkg(), 
								isSyncEnabled, -1L, lastManageTime);
					list.add(provider);
				}
			}
		}
	}
	
	/** 
	 * refresh state from the Sync Manager
	 */
	@Override
	public void setManagedAdapters(final AppRefreshStateEntity refreshStateEntity) {
		setProvidersInternal(refreshStateEntity, syncManager.getProviders(refreshStateEntity.getPkg()));
	}
	
	/**
	 * Writes the same format that populateAppProviders reads. Null or empty input stores null,
	 * which enableSync later treats as "use the live providers".
	 */
	private static void setProvidersInternal(final AppRefreshStateEntity refreshStateEntity, 
																	final Collection<SyncableApp.Provider> providers) {
		if(providers == null || providers.isEmpty()) {
			refreshStateEntity.setManagedAccounts(null);
		} else {
			final StringBuilder builder = new StringBuilder();
			for(final SyncableApp.Provider p : providers) {
				builder.append(p.getAccountName()).append(ADAPTER_PROPS_DELIM).
								append(p.getAccountType()).append(ADAPTER_PROPS_DELIM).
								append(p.getAuthority()).append(ADAPTER_PROPS_DELIM).
								append(p.isSyncEnabled()).append(ADAPTER_PROPS_DELIM).
								append(p.getLastManageTime()).
								append(ADAPTERS_DELIM);
			}
			// Each entry ends with ";", so cutting at the last ";" drops only the trailing one;
			// for example, "a::t::c::true::5;b::t::d::false::-1;" becomes
			// "a::t::c::true::5;b::t::d::false::-1".
			refreshStateEntity.setManagedAccounts(builder.toString().substring(0, builder.toString().lastIndexOf(ADAPTERS_DELIM)));
		}
	}
	
	private void updateManagedAdapters(final AppRefreshStateEntity entity, final Collection<Provider> providers) 
	throws AppSyncException {
		setProvidersInternal(entity, providers);
		persistRefreshState(entity);
	}
	
	private void persistRefreshState(final AppRefreshStateEntity entity) throws AppSyncException {
		try {
			db.getAppRefreshStateDao().update(entity);
		} catch (Exception e) {
			throw new AppSyncException("AppSyncManagerImpl.enableSync(): Failed to persist account sync state to the db.", e);
		}
	}
	
	/**
	 * Holds the instance lock for the overridden set and the map lock for the per-app cache, the
	 * same locks their readers use.
	 */
	@Override
	public synchronized void clearCachedProvidersInfo() {
		this.overriddenProviders = null;
		synchronized (appProviders) {
			appProviders.clear();
		}
	}
}
