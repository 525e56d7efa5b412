/*
 * Supplies the app refresh engine with its inputs. Device state comes from Android services, flags
 * from a key-value store, global refresh states and per-app info from DAOs, and sync settings from
 * the app and global sync managers. Four values are passed to the constructor and returned
 * unchanged. The three global states and the app info list are loaded on first request and kept in
 * fields for the life of the instance. Several readers catch lookup failures, log them and fall
 * back to false or null.
 */
package com.solmero.consia.battery.app.handlers.apprefresh.impl;

import android.content.Context;
import android.os.PowerManager;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.dao.AppRefreshInfoDao;
import com.solmero.consia.battery.app.data.dao.GlobalRefreshStateDao;
import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.sync.AppSyncManager;
import com.solmero.consia.battery.app.sync.GlobalSyncManager;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshEngineInput;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Collection;

/**
 * Implements inputs to the app refresh engine.
 */
public class AppRefreshEngineInputImpl implements AppRefreshEngineInput {

    private static final Logger logger = LoggerFactory.getLogger();

    private final Context context;
    /**
     * Holds the engine-handling-charging and inactivity-timeout flags.
     */
    private final KeyValueInterface keyValueDao;
    private final GlobalRefreshStateDao globalRefreshStateDao;
    private final AppSyncManager appSyncManager;
    private final GlobalSyncManager globalSyncManager;
    private final AppRefreshInfoDao appRefreshInfoDao;

    /**
     * Cache fields, each set by its getter and never cleared, so later calls on one instance
     * return the first value loaded even if stored state changes.
     */
    private GlobalRefreshStateEntity globalAppRefreshState;
    private GlobalRefreshStateEntity globalAsRefreshState;
    private GlobalRefreshStateEntity globalRbdRefreshState;
    private Collection<AppRefreshInfoEntity> appRefreshInfoList;

    /**
     * Boxed so the caller can pass null; isMobileDataRadioEnabled returns it as given.
     */
    private Boolean mobileDataRadioEnabled;
    private boolean reEnableMobileRadioAfterIs;
    private boolean lockScreenDisabled;
    private boolean reprieveManagedApps;

    public AppRefreshEngineInputImpl(Context context, KeyValueInterface keyValueDao,
            GlobalRefreshStateDao globalRefreshStateDao, AppSyncManager appSyncManager,
            GlobalSyncManager globalSyncManager, AppRefreshInfoDao appRefreshInfoDao,
            Boolean mobileDataRadioEnabled, boolean reEnableMobileRadioAfterIs,
            boolean lockScreenDisabled, boolean reprieveManagedApps) {
        this.context = context;
        this.keyValueDao = keyValueDao;
        this.globalRefreshStateDao = globalRefreshStateDao;
        this.appSyncManager = appSyncManager;
        this.globalSyncManager = globalSyncManager;
        this.appRefreshInfoDao = appRefreshInfoDao;
        this.mobileDataRadioEnabled = mobileDataRadioEnabled;
        this.reEnableMobileRadioAfterIs = reEnableMobileRadioAfterIs;
        this.lockScreenDisabled = lockScreenDisabled;
        this.reprieveManagedApps = reprieveManagedApps;
    }

    @Override
    public boolean isCharging() {
        return AndroidSystemUtils.isCharging(context);
    }

    @Override
    public boolean isEngineHandlingCharging() {
        boolean engineHandlingCharging = false;
        try {
            // Any exception from the store, not only persistence errors, is logged and reported as
            // false.
            engineHandlingCharging = keyValueDao
                    .getBooleanValue("APP_REFRESH_ENGINE_HANDLING_CHARGING");
            logger.d("AppRefresh: Engine handling charging = " + engineHandlingCharging);
        } catch (Exception e) {
            logger.e("AppRefresh: Problem checking if engine is handling charging: " + e.getMessage(), e);
        }
        return engineHandlingCharging;
    }

    @Override
    public boolean isRBDEnabled() {
        boolean rbdEnabled = false;
        // A null reading from the global sync manager counts as RBD disabled; a non-null reading
        // is fetched a second time for the value.
        if (globalSyncManager.isRestrictAllBackgroundData() != null) {
            rbdEnabled = globalSyncManager.isRestrictAllBackgroundData();
        } else {
            logger.d("AppRefresh: Problem querying rbdEnabled");
        }
        return rbdEnabled;
    }

    @Override
    public GlobalRefreshStateEntity getGlobalRefreshState() {
        // Loaded only while the cache is null; on PersistenceException null is returned and
        // nothing is stored, so the next call queries again. The AS and RBD getters below follow
        // the same pattern.
        if (globalAppRefreshState == null) {
            try {
                globalAppRefreshState = globalRefreshStateDao
                        .getByFeature("APP_REFRESH");
            } catch (PersistenceException e) {
                logger.e("AppRefresh: Problem querying global refresh state: " + e.getMessage(), e);
                return null;
            }
        }
        return globalAppRefreshState;
    }

    @Override
    public GlobalRefreshStateEntity getGlobalAsRefreshState() {
        if (globalAsRefreshState == null) {
            try {
                globalAsRefreshState = globalRefreshStateDao
                        .getByFeature("AS_GLOBAL");
            } catch (PersistenceException e) {
                logger.e("AppRefresh: Problem querying global AS refresh state: " + e.getMessage(), e);
                return null;
            }
        }
        return globalAsRefreshState;
    }

    @Override
    public GlobalRefreshStateEntity getGlobalRbdRefreshState() {
        if (globalRbdRefreshState == null) {
            try {
                globalRbdRefreshState = globalRefreshStateDao
                        .getByFeature("RBD_GLOBAL");
            } catch (PersistenceException e) {
                logger.e("AppRefresh: Problem querying global RBD refresh state: " + e.getMessage(), e);
                return null;
            }
        }
        return globalRbdRefreshState;
    }
    
    @Override
    public Collection<AppRefreshInfoEntity> getAppRefreshInfoList() {
        // A failed load is logged and the still-null field is returned. A non-null result, even an
        // empty collection, is cached.
        if (appRefreshInfoList == null) {
            try {
                appRefreshInfoList = appRefreshInfoDao.get();
            } catch (PersistenceException e) {
                logger.e("AppRefresh: Problem loading apprefreshinfo ", e);
            }
        }
        return appRefreshInfoList;
    }

    @Override
    public boolean isUserOverridingAsGlobal() {
        // True only when the last recorded AS action was AS_GLOBAL_ENABLE and AS global now reads
        // false. Example: last action AS_GLOBAL_ENABLE with asGlobal false gives true, and any
        // other last action gives false whatever the setting. A missing state entity or any other
        // exception is caught and gives false.
        boolean userOverride = false;
        try {
            Boolean asGlobal = globalSyncManager.isASGlobalEnabled();
            GlobalRefreshStateEntity globalRefreshStateEntity = getGlobalAsRefreshState();
            String lastRanAction = globalRefreshStateEntity.getLastRanAction();
            if (BatteryAppConstants.GlobalRefreshAction.AS_GLOBAL_ENABLE.name().equals(lastRanAction)) {
                // We enabled AS Global. If the user has disabled it then the user is overriding
                userOverride = asGlobal.equals(false);
            }
        } catch (Exception e) {
            logger.e("AppRefresh: Problem calculating whether user is overriding AS global", e);
        }

        return userOverride;
    }

    @Override
    public boolean isUserOverridingRbdGlobal() {
        boolean userOverride = false;
        // Matches the AS check for RBD: true only when the last recorded RBD action was
        // RBD_UNCHECK and RBD now reads true. A null RBD reading gives false.
        if (globalSyncManager.isRestrictAllBackgroundData() != null) {
            Boolean rbdGlobal = globalSyncManager.isRestrictAllBackgroundData();
            GlobalRefreshStateEntity globalRefreshStateEntity = getGlobalRbdRefreshState();
            String lastRanAction = globalRefreshStateEntity.getLastRanAction();
            if (BatteryAppConstants.GlobalRefreshAction.RBD_UNCHECK.name().equals(lastRanAction)) {
                // We unchecked RBD. If the user has enabled RBD then the user is overriding
                userOverride = rbdGlobal.equals(true);
            }
        } else {
            logger.d("AppRefresh: Problem calculating whether user is overriding RBD global");
        }

        return userOverride;
    }

    @Override
    public boolean isInInactivityTimeout() {
        boolean inactivityTimeout = false;
        try {
            // Only PersistenceException is caught; in that case the flag reads as false.
            inactivityTimeout = keyValueDao.getBooleanValue("APP_REFRESH_IN_INACTIVITY_TIMEOUT");
        } catch (PersistenceException e) {
            logger.e("AppRefresh: Problem reading inactivity timeout flag", e);
        }
        return inactivityTimeout;
    }

    @Override
    public boolean isAsGlobalEnabled() {
        boolean asGlobalEnabled = false;
        try {
            // Any exception is logged and reported as false, so a failed query looks the same as
            // AS global being off.
            asGlobalEnabled = globalSyncManager.isASGlobalEnabled();
        } catch (Exception e) {
            logger.e("AppRefresh: Problem querying AS global enabled", e);
        }

        return asGlobalEnabled;
    }

    @Override
    public boolean isUserOverridingAppSync(AppRefreshStateEntity appRefreshStateEntity,
            Collection<AppRefreshStateEntity> changedApps) {
        // The app sync manager decides; changedApps is passed through unchanged.
        return appSyncManager.isAppOverridden(appRefreshStateEntity, changedApps);
    }

    @Override
    public Collection<String> getContentProviders(AppRefreshStateEntity appRefreshStateEntity) {
        return appSyncManager.getContentProviders(appRefreshStateEntity);
    }

    @Override
    public boolean isScreenOn() {
        // Reads the screen state from PowerManager on every call; the result is not cached.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    @Override
    public Boolean isMobileDataRadioEnabled() {
        return mobileDataRadioEnabled;
    }

    @Override
    public boolean isReEnableMobileRadioAfterIs() {
        return reEnableMobileRadioAfterIs;
    }

    @Override
    public boolean isLockScreenDisabled() {
        return lockScreenDisabled;
    }

    @Override
    public boolean isReprieveManagedApps() {
        return reprieveManagedApps;
    }

}
