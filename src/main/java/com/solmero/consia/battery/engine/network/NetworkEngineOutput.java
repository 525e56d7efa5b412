/*
 * Result of a NetworkEngine.run pass. Several getters return the same kinds of values that
 * NetworkEngineInput supplies, namely the LTE timestamps, the inactivity shutdown flag, the global
 * refresh state and the skip-until times. Alongside these it returns the collections of log
 * entities produced during the pass.
 */
package com.solmero.consia.battery.engine.network;

import com.solmero.consia.battery.app.data.entities.BEConsiaApiLogEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;

import java.util.Collection;

public interface NetworkEngineOutput {
    public enum Action {
        /**
         * Four actions: plain enable and disable, plus a preserve variant of each.
         */
        ENABLE, DISABLE, ENABLE_PRESERVE, DISABLE_PRESERVE;
    }

    public long getLastTimeLTEConnected();

    public long getLastTimeLETTurnedOff();

    public boolean isNetworkInactivityShutdownActive();

    public GlobalRefreshStateEntity getGlobalRefreshState();

    public long getSkipD7D4UntilTime();

    public long getSkipD5UntilTime();

    public Collection<BELogEntity> getBELogs();

    public Collection<BEConsiaApiLogEntity> getBEConsiaApiLogs();
}
