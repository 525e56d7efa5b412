/*
 * Builds, when constructed, one package-keyed map of pausable apps by joining the apps the parent
 * provider reports with user apps that rbd says used background data between from and to. The
 * constructor fills bgDataApps and the packageToUid cache first, then mergeApps reads them, so
 * that order must stay. Afterwards the map is only read, and packages missing from it are resolved
 * on demand. Sync reads and writes for providers flagged as RBD go to rbd by uid, and all other
 * providers are handed to the parent class.
 */
package com.solmero.consia.battery.app.sync.full;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.solmero.consia.battery.app.sync.account.AccountSync;
import com.solmero.consia.battery.app.sync.account.AccountSyncProvider;
import com.solmero.consia.battery.app.sync.account.AccountSyncableApps;
import com.solmero.consia.battery.app.sync.rbd.RBD;
import com.solmero.consia.battery.app.sync.rbd.RBDException;
import com.solmero.consia.sync.AppSyncException;
import com.solmero.consia.sync.BgDataApp;
import com.solmero.consia.sync.SyncableApp;
import com.solmero.consia.sync.SyncableApp.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides list of apps with mobile data usage that can be paused/resumed
 */
public class FullSyncProviderImpl extends AccountSyncProvider {
    private final PackageManager packageManager;
    private final RBD rbd;


    /**
     * Package-to-uid cache, filled by the background-data scan and lazily by uidFromAndroid.
     * Entries are only added, never removed.
     */
    private final Map<String, Integer> packageToUid = Maps.newHashMap();
    /**
     * Keyed by uid and filled only during construction; mergeApps reads it once.
     */
    private final Map<Integer, BgDataApp> bgDataApps = Maps.newHashMap();
    /**
     * The merged result served by getSyncableApps and getProviders.
     */
    private final Map<String, SyncableApp> syncableAppMap = Maps.newConcurrentMap();
    /**
     * Window passed to rbd.getBgDataAppUids; the public constructor uses 0 up to the time of
     * construction.
     */
    private final long from;
    private final long to;

    FullSyncProviderImpl(Context context, final AccountSyncableApps accountSyncableApps,
            final AccountSync accountSync, RBD rbd, long from, long to, Collection<String> ignorePackages) {
        super(context, accountSyncableApps, accountSync, ignorePackages);

        this.packageManager = context.getPackageManager();
        this.rbd = rbd;

        this.from = from;
        this.to = to;

        long startRbd = System.currentTimeMillis();
        getBgDataAppsFromOS();
        logger.d("FullSyncProviderImpl: getBgDataAppsFromOS() took: " + (System
                .currentTimeMillis() - startRbd) + "ms");

        startRbd = System.currentTimeMillis();
        // Must follow getBgDataAppsFromOS, because it iterates bgDataApps and relies on
        // packageToUid already holding the scanned packages.
        mergeApps();
        logger.d("FullSyncProviderImpl: mergeApps() took: " + (System
                .currentTimeMillis() - startRbd) + "ms");
    }

    public FullSyncProviderImpl(Context context, AccountSyncableApps syncableApps, AccountSync accountSync, RBD
            rbd, Collection<String> ignorePackages) {
        // Window runs from 0 to now, so the whole recorded history is asked for.
        this(context, syncableApps, accountSync, rbd, 0L, System.currentTimeMillis(), ignorePackages);
    }

    /**
     * Turns each non-ignored background-data app into an RBD SyncableApp, then lays these over the
     * parent's apps. When a package is in both, its RBD providers are appended to the existing
     * entry, so one package can carry both kinds of provider.
     */
    private void mergeApps() {
        final Map<String, SyncableApp> rbdApps = Maps.newHashMap();

        // Ignoring works by uid, so an ignored package also drops any background-data app sharing
        // its uid. For example, if ignored package A resolves to uid 10050, a scanned app with
        // package B and uid 10050 is skipped.
        Set<Integer> ignoredUids = Sets.newHashSet();
        for (String pkg : this.ignoreList) {
            Integer uid = this.uidFromAndroid(pkg);
            if (uid != null) {
                ignoredUids.add(uid);
            }
        }

        for (final BgDataApp app : this.bgDataApps.values()) {
            if (ignoredUids.contains(app.getUid())) {
                continue;
            }

            try {
                // The current sync state is read once per app here; an RBDException leaves that
                // app out of the result rather than failing the merge.
                rbdApps.put(app.getPackageName(), SyncableApp.RBD(app.getPackageName(), app.getLabel(), app.getIcon(),
                        this.rbd.isSyncEnabledForApp(app.getUid())));
            }
            catch (final RBDException e) {
                logger.d("FullSyncProvider.mergeApps(): Not adding app bgDataApp " + e.getMessage());
            }
        }

        // Parent apps go in first so they form the base that the RBD entries are merged into.
        this.syncableAppMap.putAll(super.getSyncableApps());

        for (final Iterator<SyncableApp> it = rbdApps.values().iterator(); it.hasNext();) {
            final SyncableApp rbdApp = it.next();
            if (this.syncableAppMap.containsKey(rbdApp.getPackageName())) {
                this.syncableAppMap.get(rbdApp.getPackageName()).getProviders().addAll(rbdApp.getProviders());
                // Removal only touches the local rbdApps map, once its providers have been moved
                // to the existing entry.
                it.remove();
            } else {
                this.syncableAppMap.put(rbdApp.getPackageName(), rbdApp);
            }
        }
    }

    /**
     * Asks rbd for the uids that used background data in the window, keeps only user-app uids
     * whose package resolves, and records them in both maps. Any exception stops the scan, keeps
     * whatever was added so far and is only logged.
     */
    private void getBgDataAppsFromOS() {
        try {
            final int[] bgDataAppUids = this.rbd.getBgDataAppUids(this.from, this.to);
            // A null array means no stats; an empty array simply adds nothing.
            if (bgDataAppUids == null) {
                logger.d("FullSyncProvider.getBgDataAppsFromOS(): OS returned no network stats");
            } else {
                for (final int uid : bgDataAppUids) {
                    if (!isUserApp(uid)) {
                        // Excluding system apps/processes that are not user visible
                        continue;
                    }

                    final BgDataApp bgDataApp = getBgDatAppInfoByUid(uid);

                    // getBgDatAppInfoByUid returns null when a package lookup fails, and an app
                    // with no package name when no package was chosen; both are skipped.
                    if (bgDataApp != null && bgDataApp.getPackageName() != null) {
                        this.bgDataApps.put(uid, bgDataApp);
                        this.packageToUid.put(bgDataApp.getPackageName(), uid);
                    }
                }
            }
        }
        catch (final Exception e) {
            logger.d("FullSyncProvider.getBgDataAppsFromOS(): Failed to retrieve list of BG Data Apps. " + e
                    .getMessage());
        }
    }

    /**
     * uid % 100000 gives the per-user app id, and 10000 to 19999 is Android's application range.
     * For example, 1010123 gives 10123, which is true; 1000 gives false; 0 and negative uids give
     * false.
     */
    private static boolean isUserApp(final int bgDataAppUid) {
        if (bgDataAppUid > 0) {
            int appUid = bgDataAppUid % 100000;
            if (appUid >= 10000 && appUid <= 19999) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the cache first, then PackageManager. A failed lookup returns null and is not cached,
     * so unknown packages query PackageManager on every call.
     */
    private Integer uidFromAndroid(String packageName) {
        if (this.packageToUid.containsKey(packageName)) {
            return this.packageToUid.get(packageName);
        }

        Integer uid;

        try {
            ApplicationInfo appInfo = this.packageManager.getApplicationInfo(packageName, PackageManager
                    .GET_META_DATA);

            uid = appInfo.uid;

            this.packageToUid.put(packageName, uid);
        }
        catch (final Exception e) {
            uid = null;
        }

        return uid;
    }

    @Override
    public List<Provider> getProviders(String packageName) {
        // get providers from syncable app map
        if (!this.syncableAppMap.isEmpty() && this.syncableAppMap.containsKey(packageName)) {
            return this.syncableAppMap.get(packageName).getProviders();
        }

        // if not found, try to find the app on the device and to create a new syncable app
        Integer uid = this.uidFromAndroid(packageName);
        if (uid != null) {
            boolean syncEnabled;
            try {
                syncEnabled = this.rbd.isSyncEnabledForApp(uid);
            }
            catch (RBDException ignored) {
                // An unreadable state is reported as disabled instead of failing the lookup.
                syncEnabled = false;
            }
            return SyncableApp.RBD(packageName, syncEnabled).getProviders();
        } else {
            logger.d("FullSyncProvider.getProviders(): " + packageName + " not found");
            // Packages the device doesn't know get an empty list, not null.
            return Collections.emptyList();
        }
    }

    @Override
    public synchronized Map<String, SyncableApp> getSyncableApps() {
        // Read-only view over the live map, not a copy.
        return Collections.unmodifiableMap(this.syncableAppMap);
    }

    @Override
    public synchronized void enableSync(Provider provider, boolean isEnabled) throws AppSyncException {
        logger
                .d("FullSyncProvider.enableSync(): " + (isEnabled ? "Enabling" : "Disabling") + " sync for app: pkg: ["
                        + provider.getPackage() + "] name: [" + provider.getLabel() + "]");

        if (provider.isRBD()) {
            final Integer uid = uidFromAndroid(provider.getPackage());

            if (uid == null) {
                throw new AppSyncException("FullSyncProvider.enableSync(): Can't determine sync state for: "
                        + provider.getPackage() + " Failed to find uid");
            }

            if (isUserApp(uid)) {
                try {
                    this.rbd.enableSyncForApp(uid, isEnabled);
                    // The provider's own flag is updated only after rbd accepts the change, so a
                    // failure leaves it as it was.
                    provider.setSyncEnabled(isEnabled);
                }
                catch (final RBDException e) {
                    throw new AppSyncException(e);
                }
            } else {
                logger.d(
                        "FullSyncProvider.enableSync(): Can't enable sync for non user app: uid: [" + uid + "] pkg: ["
                                + provider.getPackage() + "] name: [" + provider.getLabel() + "]");
            }
        } else {
            super.enableSync(provider, isEnabled);
        }
    }

    @Override
    public synchronized boolean isSyncEnabled(Provider provider) throws AppSyncException {
        boolean enabled;
        if (provider.isRBD()) {
            final Integer uid = uidFromAndroid(provider.getPackage());

            if (uid == null) {
                throw new AppSyncException("FullSyncProvider.isSyncEnabled(): Can't determine sync state for: "
                        + provider.getPackage() + " Failed to find uid");
            }

            if (!isUserApp(uid)) {
                throw new AppSyncException(
                        "FullSyncProvider.isSyncEnabled(): Can't determine sync state for non user app: uid: [" + uid
                                + "] pkg: [" + provider.getPackage() + "] name: [" + provider.getLabel() + "]");
            }

            try {
                enabled = rbd.isSyncEnabledForApp(uid);
            }
            catch (final RBDException e) {
                throw new AppSyncException(e);
            }
        } else {
            enabled = super.isSyncEnabled(provider);
        }

        logger.d("FullSyncProvider.isSyncEnabled(): Sync for app: pkg: [" + provider.getPackage() + "] name: ["
                + provider.getLabel() + "] is: " + (enabled ? "enabled" : "disabled"));

        return enabled;
    }

    @Override
    public synchronized void syncNow(Provider provider) throws AppSyncException {
        // Syncing means enabling sync; non-RBD providers therefore reach super.enableSync, not the
        // parent's syncNow.
        enableSync(provider, true);
    }

    /**
     * Picks one package for the uid: the only one if there is one, otherwise the last one with a
     * nonzero sharedUserLabel. For example, for packages [a, b, c] with labels set on a and c, the
     * result is c. If none qualifies, the package name stays null; a NameNotFoundException returns
     * null.
     */
    BgDataApp getBgDatAppInfoByUid(int uid) {
        final BgDataApp bgDataApp = new BgDataApp(uid);
        final String[] pkg = packageManager.getPackagesForUid(uid);

        try {
            // A null package array counts as zero packages, which yields an app with no package
            // name.
            final int len = pkg != null ? pkg.length : 0;

            if (len == 1) {
                bgDataApp.setPackageName(pkg[0]);

            } else if (len > 1) {
                for (int i = 0; i < len; i++) {
                    String pkgName = pkg[i];
                    PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
                    // check if sharedUserLabel is set
                    if (packageInfo.sharedUserLabel != 0) {
                        bgDataApp.setPackageName(pkgName);
                    }

                }
            }

            return bgDataApp;
        }
        catch (final NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

}
