/*
 * Brings the stored per-app refresh state table in line with the apps the sync manager reports,
 * then optionally re-blocks BLOCK-mode apps and registers MANAGE-mode packages with the Consia
 * API. execute() drives the run. updateAppState compares the reported apps with the stored states
 * and with the default-state info table. It inserts new entries, deletes NEVER and uninstalled
 * entries, then refreshes every label from PackageManager. Most loops call Thread.interrupted()
 * and throw InterruptedException, which execute turns into an empty result.
 */
package com.solmero.consia.battery.app.handlers.apprefresh.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.dao.AppRefreshInfoDao;
import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.sync.AppSyncException;
import com.solmero.consia.battery.app.sync.AppSyncManager;
import com.solmero.consia.battery.app.sync.SyncableApp;
import com.solmero.consia.battery.app.sync.cache.ProviderToPackageCache;
import com.solmero.consia.battery.app.utils.ConsiaAPIUtil;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshSuperRun;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppRefreshSuperRunImpl implements AppRefreshSuperRun {

    private final Logger logger = LoggerFactory.getLogger();

    private final BatteryAppDatabase db;
    private final AppSyncManager appSyncManager;
    private final AppRefreshInfoDao appRefreshInfoDao;
    private final PackageManager packageManager;
    private final Context context;
    /**
     * When true, each execute() call re-applies sync disabling to every stored app whose mode is
     * BLOCK.
     */
    private final boolean blockNewlyAddedAccounts;
    
    public AppRefreshSuperRunImpl(Context context, BatteryAppDatabase db, AppSyncManager appSyncManager, boolean blockNewlyAddedAccounts) {
        this.db = db;
        this.blockNewlyAddedAccounts = blockNewlyAddedAccounts;
        this.appSyncManager = appSyncManager;
        this.appRefreshInfoDao = db.getAppRefreshInfoDao();
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public synchronized Collection<AppRefreshStateEntity> execute() {

        Collection<AppRefreshStateEntity> refreshStates = Lists.newArrayList();
        try {

            updateAppState();

            if (blockNewlyAddedAccounts) {
                // Reads the states after updateAppState, so entries just inserted in BLOCK mode by
                // the override check are blocked in the same run.
                blockNewlyAddedAccounts(db.getAppRefreshStateDao().get());
            }

            // Re-read after blocking so the returned entities reflect the database as it stands
            // now, not the snapshot passed to blockNewlyAddedAccounts.
            refreshStates.addAll(db.getAppRefreshStateDao().get());
            registerApps(refreshStates);
        } catch (InterruptedException e) {
            logger.d("SuperRunImpl.execute(): Was interrupted.");
            refreshStates.clear();
        } catch (Exception e) {
            logger.e("SuperRunImpl.execute(): Failed: " + e.getMessage(), e);
        }
        return refreshStates;
    }

    private void updateAppState() throws PersistenceException, SQLException, InterruptedException, AppSyncException {

        Set<SyncableApp> appsFromSystem = getSyncableApps();
        // With no reported apps the whole state table is wiped, and the NEVER, deletion and
        // relabel steps below are skipped.
        if (appsFromSystem == null || appsFromSystem.size() == 0) {
            logger.d("SuperRunImpl.execute(): No accounts found on device.");
            // no account is found on device
            db.getAppRefreshStateDao().delete();
        } else {

            Stopwatch watch = new Stopwatch().start();

            // pkg, label
            Set<SyncableApp> apps_NEVER = Sets.newHashSet();
            Set<SyncableApp> apps_USERCTRL = Sets.newHashSet();

            populateSyncableAppSets(apps_NEVER, apps_USERCTRL);

            // get existing states
            // pkg, label
            Set<SyncableApp> states = Sets.newHashSet();
            Map<String, AppRefreshStateEntity> states_entity = Maps.newHashMap();
            // states holds (package, name) pairs for set arithmetic, while states_entity maps the
            // package name to its stored entity for lookups during deletion.
            populateAppRefreshState(states, states_entity);

            // compute difference
            Set<SyncableApp> diff = Sets.difference(appsFromSystem, states);
            // Both differences are live Guava views. For example, with reported apps {A, B, C},
            // stored {A} and NEVER {C}, diff is {B, C} and only B is inserted. The existing
            // entities are copied into a new list so insertNewApps can append the new ones for the
            // override check.
            Collection<SyncableApp> newSyncableApps = Sets.difference(diff, apps_NEVER);

            // insert new apps
            insertNewApps(newSyncableApps,
                    apps_USERCTRL,
                    apps_NEVER,
                    new ArrayList<>(states_entity.values())
            );

            // cleanup removed apps
            Set<SyncableApp> removalCandidates = Sets.difference(states, appsFromSystem);
            // Candidates are stored apps the sync manager no longer reports. They are only deleted
            // if PackageManager also cannot find the package.
            deleteRemovedApps(states_entity,
                    states, // all app refresh state
                    apps_NEVER,
                    removalCandidates // can be removed
            );

            // The state table has changed, so the cached provider-to-package mapping is dropped
            // before later lookups.
            ProviderToPackageCache.getInstance().invalidateCache();
            getAppNames();

            logger.d("SuperRunImpl.updateAppState(): took: " + watch.elapsedMillis() + "ms.");
        }
    }

    /**
     * Overwrites each stored name with the label PackageManager returns, replacing the label the
     * sync manager supplied at insert time. A state whose package PackageManager cannot resolve is
     * deleted instead of updated.
     */
    private void getAppNames() throws InterruptedException, PersistenceException, SQLException {
        // assign name for all app
        for (AppRefreshStateEntity refreshState : db.getAppRefreshStateDao().get()) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            try {
                ApplicationInfo app = packageManager.getApplicationInfo(refreshState.getPkg(), PackageManager.GET_META_DATA);
                refreshState.setName(packageManager.getApplicationLabel(app).toString());
                db.getAppRefreshStateDao().update(refreshState);
            } catch (PackageManager.NameNotFoundException nnfe) {
                logger.v("SuperRunImpl.getAppNames(): name not found for app: " + refreshState.getPkg() + " Skipping.");
                db.getAppRefreshStateDao().delete(refreshState);
            }
        }
    }

    /**
     * If two stored entities share a package, both pairs enter the set but the map keeps only the
     * later entity.
     */
    private void populateAppRefreshState(Collection<SyncableApp> states, Map<String, AppRefreshStateEntity> states_entity) throws PersistenceException, InterruptedException {
        for (AppRefreshStateEntity entity : db.getAppRefreshStateDao().get()) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            states.add(new SyncableApp(entity.getPkg(), entity.getName()));
            states_entity.put(entity.getPkg(), entity);
        }
    }

    /**
     * Only NEVER and FALSE defaults are collected. Any other default state leaves the app in
     * neither set, so it is inserted as a normal managed app.
     */
    private void populateSyncableAppSets(Collection<SyncableApp> apps_NEVER, Collection<SyncableApp> apps_USERCTROL) throws InterruptedException, PersistenceException {
        for (AppRefreshInfoEntity entity : appRefreshInfoDao.get()) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            SyncableApp app = new SyncableApp(entity.getPkg(), entity.getName());
            switch (entity.getDefaultState()) {

                case NEVER:
                    apps_NEVER.add(app);
                    break;
                case FALSE:
                    apps_USERCTROL.add(app);
                    break;
            }
        }
    }

    /**
     * Copies the sync manager's collection into a HashSet, dropping duplicates by SyncableApp
     * equality and checking for interruption on each element.
     */
    private Set<SyncableApp> getSyncableApps() throws InterruptedException {
        Collection<SyncableApp> result = appSyncManager.getSyncableApps();
        Set<SyncableApp> resultMap = Sets.newHashSet();
        for (SyncableApp app : result) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            resultMap.add(app);
        }
        return resultMap;
    }

    /**
     * @param newSyncableApps should be in the accounts set on the device
     * @param apps_USERCTRL   shows the defaults for user control mode apps
     * @param apps_NEVER      filters out the never manage apps
     * @param allStates       existing refresh states, new entities are added to it
     * @throws PersistenceException issue saving the db
     * @throws InterruptedException the running thread was interrupted
     * @throws AppSyncException issue in the app sync manager
     */
    private void insertNewApps(Collection<SyncableApp> newSyncableApps,
            Collection<SyncableApp> apps_USERCTRL,
            Collection<SyncableApp> apps_NEVER,
            Collection<AppRefreshStateEntity> allStates) throws PersistenceException, InterruptedException, AppSyncException {

        // A hash set, so entities equal by their own equals are stored once.
        Collection<AppRefreshStateEntity> newEntities = Sets.newHashSet();

        // Every new app starts in MANAGE mode; setAppMode may later change it to BLOCK or ALLOW.
        String active = BatteryAppConstants.AppRefreshMode.MANAGE.name();
        for (SyncableApp app : newSyncableApps) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (apps_NEVER.contains(app)) {
                logger.d("SuperRunImpl.insertNewApps(): app " + app.getPackageName() + " is set to NEVER manage. SKIPPING APP");
            } else {

                // try to get time app was first installed on the device
                long firstInstallTime = getAppFirstInstallTime(app.getPackageName());

                // Counters and times start at zero and refreshErrors at null, so a new entry
                // carries no history until the engine records activity.
                AppRefreshStateEntity e = new AppRefreshStateEntity(
                        app.getLabel(), // label
                        app.getPackageName(), // pkg
                        false, // hasWakelock - placeholder
                        0L, // activityCount
                        0L, // lastActivityTime
                        0L, // lastRefreshTime
                        "", // appSettingName
                        0L, // activeTime
                        0L, // inactiveTime
                        null, // refreshErrors
                        active, // mode - managed by default
                        firstInstallTime, // first install time
                        false, // userRefreshOverride
                        0L    // alarmActivityCount
                );

                // set to default to learning mode
                e.setLearning(true);

                // Apps whose default state in the info table is FALSE are flagged for user
                // control.
                if (apps_USERCTRL.contains(app)) {
                    e.setUserControl(true);
                }

                appSyncManager.setManagedAdapters(e);
                newEntities.add(e);
            }
        }

        // New entities are appended before the override loop, so isAppOverridden sees the existing
        // and the newly added states together.
        allStates.addAll(newEntities);

        // setting the user override
        for (AppRefreshStateEntity na : newEntities) {
            // Modes must be settled before the create call below, because only this in-memory copy
            // is changed.
            setAppMode(na, allStates);
        }

        // All new entities are written in one create call. If the run is interrupted earlier in
        // the loop, nothing from this batch is saved.
        db.getAppRefreshStateDao().create(newEntities);
    }

    /**
     * An overridden app becomes BLOCK with userRefreshOverride set. Otherwise, if the first linked
     * app is in ALLOW mode, the entity copies ALLOW. Any other linked modes leave it in MANAGE.
     */
    private void setAppMode(AppRefreshStateEntity entity, Collection<AppRefreshStateEntity> stateEntities) throws AppSyncException, PersistenceException {
        if (appSyncManager.isAppOverridden(entity, stateEntities)) {
            entity.setUserRefreshOverride(true);
            entity.setMode(BatteryAppConstants.AppRefreshMode.BLOCK.name());
        } else {
            List<AppRefreshStateEntity> linkApps = appSyncManager.getLinkedApps(entity);
            if (linkApps != null && !linkApps.isEmpty() && BatteryAppConstants.AppRefreshMode.ALLOW.name().equals(linkApps.get(0).getMode())) {
                entity.setMode(BatteryAppConstants.AppRefreshMode.ALLOW.name());
            }
        }
    }

    private void deleteRemovedApps(Map<String, AppRefreshStateEntity> states_entity,
            Set<SyncableApp> states,
            Set<SyncableApp> apps_NEVER,
            Set<SyncableApp> removalCandidates) throws SQLException, InterruptedException {

        // delete apps that are set to NEVER but exist in the database from the database
        Collection<SyncableApp> difference = Sets.intersection(apps_NEVER, states);
        for (SyncableApp pkg : difference) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            AppRefreshStateEntity refreshStateEntity = states_entity.get(pkg.getPackageName());
            if (refreshStateEntity != null) {
                db.getAppRefreshStateDao().delete(refreshStateEntity);
            }
        }

        // delete apps that are removed
        for (SyncableApp pkg : removalCandidates) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            AppRefreshStateEntity refreshStateEntity = states_entity.get(pkg.getPackageName());
            if (refreshStateEntity != null) {
                boolean appRemoved = false;
                try {
                    // Flags 0 request no extra data; the call only tests whether the package still
                    // exists.
                    packageManager.getPackageInfo(refreshStateEntity.getPkg(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    appRemoved = true;
                }

                if (appRemoved) {
                    db.getAppRefreshStateDao().delete(refreshStateEntity);
                    // Keeps the map in step with the table, so a package deleted here is not
                    // looked up again later in the same run.
                    states_entity.remove(pkg.getPackageName());
                } else {
                    logger.d("SuperRunImpl.deleteRemovedApps(): not deleting app " + refreshStateEntity.getPkg() + " from list, PackageManager look-up succeeded");
                }
            }
        }
    }

    /**
     * Each failure is caught and logged per app, so one failed enableSync call does not stop the
     * remaining BLOCK apps from being processed.
     */
    private void blockNewlyAddedAccounts(Collection<AppRefreshStateEntity> entities) {
        // disable sync for all apps in BLOCK mode
        for (AppRefreshStateEntity app : entities) {
            if (BatteryAppConstants.AppRefreshMode.BLOCK.name().equals(app.getMode())) {
                // block the app from the phone.
                try {
                    appSyncManager.enableSync(app, false, Collections.emptyList(), entities, true);
                } catch (Exception e) {
                    logger.e("SuperRunImpl.blockNewlyAddedAccounts(): error: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Any exception, not only NameNotFoundException, yields -1.
     */
    private long getAppFirstInstallTime(String pkg) {
        long flag = -1;
        try {
            flag = packageManager.getPackageInfo(pkg, 0).firstInstallTime;
        } catch (Exception e) {
            logger.d("SuperRunImpl.getAppFirstInstallTime(): error: " + e.getMessage());
        }
        return flag;
    }

    /**
     * The API client is obtained only when at least one MANAGE package exists. close runs in
     * finally even when consiaAPI is still null. Only ConsiaException is caught here; other
     * exceptions reach execute().
     */
    private void registerApps(Collection<AppRefreshStateEntity> entities) {
        // filter to get the manage apps
        ConsiaAPI consiaAPI = null;
        try {
            List<String> list = new ArrayList<String>();
            for (AppRefreshStateEntity entity : entities) {
                if (BatteryAppConstants.AppRefreshMode.MANAGE.name().equals(entity.getMode())) {
                    list.add(entity.getPkg());
                }
            }
            // The count is passed as a format argument to the %d placeholder.
            logger.d("SuperRunImpl.registerApps(): num of apps to register: %d", list.size());

            if (list.size() > 0) {
                consiaAPI = ConsiaAPIUtil.getConsiaAPI(context);
                consiaAPI.registerApps(list);
            }
        } catch (ConsiaException e) {
            logger.e("SuperRunImpl.registerApps error:", e);
        } finally {
            ConsiaAPIUtil.close(consiaAPI);
        }
    }
}
