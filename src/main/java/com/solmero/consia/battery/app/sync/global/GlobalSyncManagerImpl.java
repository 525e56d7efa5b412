/*
 * Puts two global switches behind one interface: account-sync state is passed straight to
 * AccountSync, and the restriction on all background data goes to the background data API. The
 * background data API may be null. When it is, the two RBD methods only log. A service error in
 * either of them is logged and not thrown.
 */
package com.solmero.consia.battery.app.sync.global;

import com.solmero.consia.battery.app.sync.AccountSync;
import com.solmero.consia.battery.app.sync.GlobalSyncManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceException;
import com.solmero.snapdragon.app.system.api.bgdata.BatteryGuruBgDataAPI;

public class GlobalSyncManagerImpl implements GlobalSyncManager {
    
    private static final Logger logger = LoggerFactory.getLogger();

    private final BatteryGuruBgDataAPI bgDataAPI;
    private final AccountSync accountSync;
    
    public GlobalSyncManagerImpl(AccountSync accountSync, BatteryGuruBgDataAPI bgDataAPI) {
        this.bgDataAPI = bgDataAPI;
        this.accountSync = accountSync;
    }

    @Override
    public synchronized Boolean isASGlobalEnabled() {
        return accountSync.isASGlobalEnabled();
    }

    @Override
    public void restrictGlobalAS(boolean enabled) {
        accountSync.restrictGlobalAS(enabled);        
    }

    @Override
    public Boolean isRestrictAllBackgroundData() {
        // Null stands for "unknown", which covers both a missing API and a failed call; it is kept
        // separate from an explicit false.
        Boolean isEnabled = null;
        if(this.bgDataAPI != null) {
            try {
                isEnabled = bgDataAPI.isRestrictAllBackgroundData();
            } catch (BatteryGuruSystemServiceException e) {
                logger.e("GlobalSyncManager.isRestrictAllBackgroundData():", e);
            }
        }
        else {
            logger.d("GlobalSyncManager.isRestrictAllBackgroundData(): Can't get global RBD state. RBD is unavailable");
        }
        return isEnabled;
    }

    @Override
    public void restrictAllBackgroundData(boolean enabled) {
        if(this.bgDataAPI != null) {
            try {
                // A failure here is only logged, so callers cannot tell whether the restriction
                // actually changed.
                bgDataAPI.restrictAllBackgroundData(enabled);
            } catch (BatteryGuruSystemServiceException e) {
                logger.e("GlobalSyncManager.restrictAllBackgroundData():", e);
            }
        }
        else {
            logger.d("GlobalSyncManager.restrictAllBackgroundData(): Can't set global RBD state. RBD is unavailable");
        }

    }
}
