/*
 * Gathers apps whose background activity the user can switch, from two sources: apps known to the
 * account sync manager, and user apps the OS reports as having used background data. Results are
 * keyed by package name. The constructor fills bgDataApps and packageToUid from the background
 * data API, then mergeApps builds syncableAppMap from them, so these two steps must run in that
 * order. After that, each provider call is routed by isRBD: RBD providers go to the background
 * data API by uid, and all others go to the account sync manager. packageToUid serves as a shared
 * package-to-uid lookup that grows as packages are resolved.
 */
package com.solmero.consia.battery.app.sync.full;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.solmero.consia.battery.app.sync.AppSyncException;
import com.solmero.consia.battery.app.sync.BgDataApp;
import com.solmero.consia.battery.app.sync.SyncManager;
import com.solmero.consia.battery.app.sync.SyncableApp;
import com.solmero.consia.battery.app.sync.account.AccountSyncManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceException;
import com.solmero.snapdragon.app.system.api.bgdata.BatteryGuruBgDataAPI;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FullSyncManager implements SyncManager {


    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Filled at construction and by each successful uidFromAndroid lookup; entries are never
     * removed.
     */
    private final Map<String, Integer> packageToUid = Maps.newHashMap();
    /**
     * Keyed by uid, holding only user-app uids that resolved to a package name; written only
     * during construction.
     */
    private final Map<Integer,BgDataApp> bgDataApps = Maps.newHashMap();

    private AccountSyncManager accountSyncManager;
    private final PackageManager packageManager;
    private final BatteryGuruBgDataAPI bgDataAPI;
    /**
     * Merged result keyed by package name, with account apps first and background data apps added
     * or folded in.
     */
    private final Map<String, SyncableApp> syncableAppMap = Maps.newConcurrentMap();

    public FullSyncManager(Context context,
                           AccountSyncManager accountSyncManager,
                           BatteryGuruBgDataAPI bgDataAPI) {
        this.accountSyncManager = accountSyncManager;
        this.packageManager = context.getPackageManager();
        this.bgDataAPI = bgDataAPI;
        // Must come before mergeApps, which reads bgDataApps and packageToUid.
        getBgDataAppsFromOS();
        mergeApps();
    }

    /**
     * Put all of the {@link SyncableApp} and {@link BgDataApp} to a single provider map.
     */
    private void mergeApps() {
        long startTime = System.currentTimeMillis();
        Map<String, SyncableApp> bgDataRbd = Maps.newHashMap();
        Set<Integer> packageUids = Sets.newHashSet();
        // Ignored packages are turned into uids so that any matching background data entry can be
        // skipped below; packages that cannot be resolved are simply left out.
        for (String ignoredPackageName : accountSyncManager.getIgnorePackages()) {
            Integer packageUid = uidFromAndroid(ignoredPackageName);
            if (packageUid != null) {
                packageUids.add(packageUid);
            }
        }

        for (BgDataApp bgDataApp : bgDataApps.values()) {
            if (packageUids.contains(bgDataApp.getUid())) {
                continue;
            }
            try {
                // If the per-uid state cannot be read, the app is logged and left out of the merge
                // instead of being added with a guessed state.
                boolean bgDataEnabled = bgDataAPI.isBackgroundDataEnabledForApp(bgDataApp.getUid());
                SyncableApp syncableApp =
                        SyncableApp.RBD(
                                bgDataApp.getPackageName(),
                                bgDataApp.getLabel(),
                                bgDataApp.getIcon(),
                                bgDataEnabled);
                bgDataRbd.put(bgDataApp.getPackageName(), syncableApp);
            } catch (BatteryGuruSystemServiceException e) {
                logger.d("FullSyncManager.mergeApps(): Not adding app bgDataApp %s", e.getMessage());
            }
        }

        //apps from the account sync manager
        syncableAppMap.putAll(accountSyncManager.getSyncableApps());

        //apps that have done background data are merged in
        Iterator<SyncableApp> syncableAppIt = bgDataRbd.values().iterator();
        while(syncableAppIt.hasNext()) {
            SyncableApp rbdApp = syncableAppIt.next();
            //If there is an account app that matches the RBD app then just add its providers to it
            if(syncableAppMap.containsKey(rbdApp.getPackageName())) {
                // For example, if package "a" is both an account app and a background data app,
                // the account entry keeps its label and gains the RBD providers; this relies on
                // that provider list accepting additions.
                syncableAppMap.get(rbdApp.getPackageName()).getProviders().addAll(rbdApp.getProviders());
                syncableAppIt.remove();
            }
            else {
                syncableAppMap.put(rbdApp.getPackageName(), rbdApp);
            }
        }
        long endTime = System.currentTimeMillis();
        logger.d("FullSyncManager: mergeApps() took: %dms ", endTime - startTime);
    }

    /**
     * Populate the background data app map with all of the user apps that have done background data.
     * This does not take into account global restriction on bg data
     */
    private void getBgDataAppsFromOS() {
        long startTime = System.currentTimeMillis();
        try {
            int[] uids = bgDataAPI.getBackgroundDataApps();
            // A null array means there is nothing to add; the early return also skips the timing
            // log.
            if (uids == null) {
                logger.d("FullSyncManager.getBgDataAppsFromOS(): OS returned no apps that have done background data");
                return;
            }
            for (int uid : uids) {
                // Only uids in the user-app range are kept; system uids are never listed.
                if (isUserApp(uid)) {
                    BgDataApp bgDataApp = getBgDatAppInfoByUid(uid);
                    // A uid whose package could not be settled has a null name, and a failed
                    // lookup gives null; both cases are skipped.
                    if (bgDataApp == null || bgDataApp.getPackageName() == null) {
                        continue;
                    }
                    bgDataApps.put(uid, bgDataApp);
                    packageToUid.put(bgDataApp.getPackageName(), uid);
                }
            }
        } catch (Exception e) {
            logger.d("FullSyncManager.getBgDataAppsFromOS(): Failed to retrieve list of BG Data Apps: %s ", e.getMessage());
        }
        long endTime = System.currentTimeMillis();
        logger.d("FullSyncManager: getBgDataAppsFromOS() took: %dms", endTime - startTime);
    }

    private static boolean isUserApp(int uid) {
        // Only the part of the uid below 100000 is tested; for example, 1010123 % 100000 = 10123
        // counts as a user app, while 1000 does not.
        return uid > 0 && (uid % 100000 >= 10000 && uid % 100000 <= 19999);
    }

    private Integer uidFromAndroid(String packageName) {
        // A known package is answered from the map; only misses reach PackageManager.
        if (packageToUid.containsKey(packageName)) {
            return packageToUid.get(packageName);
        } else {
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 128);
                int uid = info.uid;
                // Only found uids are stored, so a package that is not installed is queried again
                // on every call.
                packageToUid.put(packageName, uid);
                return uid;
            } catch (Exception e) {
                //unknown package, no uid
            }
        }
        // Null means the package could not be resolved; every caller checks for it.
        return null;
    }

    @Override
    public List<SyncableApp.Provider> getProviders(String packageName) {
        // Packages from the merged map return the provider list stored with their app.
        if(!syncableAppMap.isEmpty() && syncableAppMap.containsKey(packageName)) {
            SyncableApp app = syncableAppMap.get(packageName);
            return app.getProviders();
        }
        // Any other installed package gets a fresh RBD app built on the spot, even if it is not a
        // user app; that app is not stored.
        Integer appUID = uidFromAndroid(packageName);
        if (appUID != null) {
            boolean enabled = false;
            try {
                // A failed read leaves the provider reported as disabled rather than raising an
                // error.
                enabled = bgDataAPI.isBackgroundDataEnabledForApp(appUID);
            } catch (BatteryGuruSystemServiceException e) {
            }
            SyncableApp app = SyncableApp.RBD(packageName, enabled);
            return app.getProviders();
        }
        else {
            logger.d("FullSyncManager.getProviders(): %s not found", packageName);
        }
        return Collections.emptyList();
    }

    @Override
    public synchronized Map<String,SyncableApp> getSyncableApps() {
        // A read-only view over the live map, so later changes to syncableAppMap show through it.
        return Collections.unmodifiableMap(syncableAppMap);
    }

    @Override
    public Map<String,SyncableApp> getUnSyncableApps() {
        return accountSyncManager.getUnSyncableApps();
    }

    @Override
    public synchronized void enableSync(SyncableApp.Provider provider, boolean enabled) throws AppSyncException {
        logger.d("FullSyncManager.enableSync(): %s sync for app: pkg: [%s] ",
                enabled?"Enabling":"Disabling", provider.getPackage(), provider.getLabel());
        // Providers that are not RBD are handled entirely by the account sync manager.
        if (!provider.isRBD()) {
            accountSyncManager.enableSync(provider, enabled);
        }
        else {
            Integer uid = uidFromAndroid(provider.getPackage());
            if (uid != null) {
                // A uid outside the user range is only logged: no change is made, no exception is
                // thrown, and the provider's flag stays as it was.
                if (isUserApp(uid)) {
                    try {
                        bgDataAPI.enableBackgroundDataForApp(uid, enabled);
                        // The provider's flag is updated only after the OS call succeeds, so a
                        // failure leaves the two in step.
                        provider.setSyncEnabled(enabled);
                    } catch (BatteryGuruSystemServiceException e) {
                        throw new AppSyncException(e);
                    }
                } else {
                    logger.d("FullSyncManager.enableSync(): Can't enable sync for non user app: uid: [%d] pkg: [%s] ", uid,
                            provider.getPackage(), provider.getLabel());
                }
            } else {
                //throw a sync exception because we can't enable sync for a provider that can't be found
                throw new AppSyncException(
                        "FullSyncManager.enableSync(): Can't determine sync state for: " + provider.getPackage() + " Failed to find uid");
            }
        }
    }

    @Override
    public synchronized boolean isSyncEnabled(SyncableApp.Provider provider) throws AppSyncException {
        boolean enabled = false;
        // Unlike enableSync, a uid outside the user range throws here rather than only being
        // logged.
        if(provider.isRBD()) {
            Integer uid = uidFromAndroid(provider.getPackage());
            if (uid != null) {
                if(isUserApp(uid)) {
                    try {
                        enabled = bgDataAPI.isBackgroundDataEnabledForApp(uid);
                    } catch (BatteryGuruSystemServiceException e) {
                        throw new AppSyncException(e);
                    }
                } else {
                    throw new AppSyncException("FullSyncManager.isSyncEnabled(): Can't determine sync state for non user app: uid: ["
                        + uid +"] pkg: [" + provider.getPackage() +"]");
                }
            }
            else {
                throw new AppSyncException("FullSyncManager.isSyncEnabled(): Can't determine sync state for: " + provider.getPackage() + " Failed to find uid");
            }
        }
        else {
            // Account-backed providers take their state from the account sync manager.
            enabled = accountSyncManager.isSyncEnabled(provider);
        }
        logger.d("FullSyncManager.isSyncEnabled(): Sync for app: pkg: [%s] is: %s", provider.getPackage(), provider.getLabel(), enabled?"enabled":"disabled");
        return enabled;
    }

    /**
     * Goes straight to enableSync with true, so for RBD providers it turns background data on and
     * can throw the same exceptions.
     */
    @Override
    public synchronized void syncNow(SyncableApp.Provider provider) throws AppSyncException {
        //syncing now is done by enabling sync for the provider
        enableSync(provider, true);
    }

    @VisibleForTesting
    BgDataApp getBgDatAppInfoByUid(int uid) {
        // The package name stays null unless one of the branches below sets it.
        BgDataApp bgDataApp = new BgDataApp(uid);
        int count = 0;
        String[] packages = packageManager.getPackagesForUid(uid);
        try {
            // A null array from PackageManager is treated like zero packages, which leaves the
            // name null.
            if(packages != null)
                count = packages.length;
            // A uid owned by exactly one package takes that package.
            if(count == 1)
                bgDataApp.setPackageName(packages[0]);
            else if(count > 1) {
                //shared uid: pick the package that has a shared user label
                for(count = 0; count < packages.length; ++count) {
                    // For a shared uid, every package is checked; when several have a nonzero
                    // sharedUserLabel the last one in the array wins, and when none do the name
                    // stays null.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packages[count], 0);
                    if(packageInfo.sharedUserLabel != 0)
                        bgDataApp.setPackageName(packages[count]);
                }
            }
            return bgDataApp;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If any package lookup fails, the whole result is null, and getBgDataAppsFromOS skips
            // it.
            return null;
        }

    }
}
