/*
 * Immutable result of one NetworkEngineImpl run: the refresh state, the two log collections, and
 * the inactivity-shutdown flag, skip times and LTE timestamps that the engine produces. All fields
 * are final and set once in the constructor, and the getters return them unchanged, collections
 * included.
 */
package com.solmero.consia.battery.engine.network.impl;

import com.solmero.consia.battery.app.data.entities.BEConsiaApiLogEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.engine.network.NetworkEngineOutput;

import java.util.Collection;

/**
 * The network engine output.
 */
public class NetworkEngineOutputImpl implements NetworkEngineOutput {

    /**
     * The Global refresh state entity.
     */
    private final GlobalRefreshStateEntity globalRefreshStateEntity;
    /**
     * The Be consia api logs.
     */
    private final Collection<BEConsiaApiLogEntity> BEConsiaApiLogs;
    /**
     * Backend log entries gathered during the run, stored by reference.
     */
    private final Collection<BELogEntity> beLogs;
    /**
     * True while LTE is shut down for inactivity; the engine sets it in
     * start/stopNetworkInactivityShutdown.
     */
    private final boolean networkInactivityShutdownActive;
    /**
     * Epoch-ms time of the last LTE disable; the engine sets it to the current time whenever it
     * decides to turn LTE off.
     */
    private final long lastTimeLETTurnedOff;
    /**
     * Epoch-ms time until which the engine skips its D7/D4 checks.
     */
    private final long skipD7D4UntilTime;
    /**
     * Epoch-ms time until which the engine skips its D5 prediction check.
     */
    private final long skipD5UntilTime;
    /**
     * Epoch-ms time of the last LTE connection; it equals the run time whenever LTE was connected
     * during that run.
     */
    private final long lastTimeLTEConnected;

    /**
     * Instantiates a new network engine output.
     *
     * @param globalRefreshStateEntity the global refresh state entity
     * @param BEConsiaApiLogs          the be consia api logs
     * @param beLogs                   the be logs
     */
    public NetworkEngineOutputImpl(final GlobalRefreshStateEntity globalRefreshStateEntity,
                                final Collection<BEConsiaApiLogEntity> BEConsiaApiLogs,
                                final Collection<BELogEntity> beLogs,
                                final boolean networkInactivityShutdownActive,
                                final long lastTimeLETTurnedOff,
                                final long skipD7D4UntilTime,
                                final long skipD5UntilTime,
                                final long lastTimeLTEConnected) {
        // Each value is stored exactly as passed; collections are not copied, so later changes to
        // them show through the getters.
        this.globalRefreshStateEntity = globalRefreshStateEntity;
        this.BEConsiaApiLogs = BEConsiaApiLogs;
        this.beLogs = beLogs;
        this.networkInactivityShutdownActive = networkInactivityShutdownActive;
        this.lastTimeLETTurnedOff = lastTimeLETTurnedOff;
        this.skipD7D4UntilTime = skipD7D4UntilTime;
        this.skipD5UntilTime = skipD5UntilTime;
        this.lastTimeLTEConnected = lastTimeLTEConnected;
    }

    @Override
    public GlobalRefreshStateEntity getGlobalRefreshState() {
        return globalRefreshStateEntity;
    }

    @Override
    public Collection<BEConsiaApiLogEntity> getBEConsiaApiLogs() {
        return BEConsiaApiLogs;
    }

    @Override
    public Collection<BELogEntity> getBELogs() {
        return beLogs;
    }

    @Override
    public long getLastTimeLETTurnedOff() {
        return lastTimeLETTurnedOff;
    }

    @Override
    public boolean isNetworkInactivityShutdownActive() {
        return networkInactivityShutdownActive;
    }

    @Override
    public long getSkipD7D4UntilTime() {
        return skipD7D4UntilTime;
    }

    @Override
    public long getSkipD5UntilTime() {
        return skipD5UntilTime;
    }

    @Override
    public long getLastTimeLTEConnected() {
        return lastTimeLTEConnected;
    }

    @Override
    public String toString() {
        // Joins each field as name='value' into one string for logging.
        final StringBuilder sb = new StringBuilder();
        sb.append("WifiEngineOutput:");
        sb.append(", globalRefreshStateEntity='").append(globalRefreshStateEntity).append('\'');
        sb.append(", BELog='").append(beLogs).append('\'');
        sb.append(", BEConsiaApiLogs='").append(BEConsiaApiLogs).append('\'');
        sb.append(", networkInactivityShutdownActive='").append(networkInactivityShutdownActive).append('\'');
        sb.append(", lastTimeLETTurnedOff='").append(lastTimeLETTurnedOff).append('\'');
        sb.append(", skipD7D4UntilTime='").append(skipD7D4UntilTime).append('\'');
        sb.append(", skipD5UntilTime='").append(skipD5UntilTime).append('\'');
        sb.append(", lastTimeLTEConnected='").append(lastTimeLTEConnected).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
