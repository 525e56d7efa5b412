/*
 * Snapshot of state handed to NetworkEngine.run: boolean flags for charging, LTE, Wi-Fi, mobile
 * data and inactivity shutdown, long timestamps such as the last LTE connection, LTE turn-off and
 * skip-until times, and the current global refresh state.
 */
package com.solmero.consia.battery.engine.network;

import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;

public interface NetworkEngineInput {

    public boolean isCharging();

    public boolean isLTEEnabled();

    public boolean isLTEConnected();

    public boolean isWifiConnected();

    public boolean isMobileInternetEnabled();

    public long getLastTimeConnectedToLTE();

    public long getLastTimeLTETurnedOff();

    public GlobalRefreshStateEntity getGlobalRefreshState();

    public long getSkipD7D4UntilTime();

    public long getSkipD5UntilTime();

    public long getArriveCurrentPlaceTime();

    public boolean isNetworkInactivityShutdownActive();
}
