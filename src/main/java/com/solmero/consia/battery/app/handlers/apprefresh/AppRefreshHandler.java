/*
 * Declares two operations of an app refresh handler: one refresh pass, given the sync managers,
 * engine and query API, that reports a boolean and may throw, and inactivity shutdown handling
 * from three global refresh states, a timeout and a mobile-data re-enable flag.
 */
package com.solmero.consia.battery.app.handlers.apprefresh;

import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.sync.AppSyncManager;
import com.solmero.consia.battery.app.sync.GlobalSyncManager;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshEngine;
import com.solmero.consia.client.queryapi.ConsiaAPI;

public interface AppRefreshHandler {

    boolean handleAppRefresh(AppSyncManager appSyncMgr, GlobalSyncManager globalSyncMgr,
            AppRefreshEngine appRefreshEngine, ConsiaAPI consiaAPI,  boolean stopAppSyncIfMobileDataDisabled)
            throws Exception;

    void handleInactivityShutdown(GlobalRefreshStateEntity globalAppRefreshState,
            GlobalRefreshStateEntity globalAsRefreshState,
            GlobalRefreshStateEntity globalRbdRefreshState,
            GlobalSyncManager globalSyncMgr, long appRefreshInactivityTimeout,
            boolean reEnableMobileDataRadio) throws Exception;
}
