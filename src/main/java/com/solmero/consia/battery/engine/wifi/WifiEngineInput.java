/*
 * Snapshot of Wi-Fi and location state for WifiEngine.run: hotspot and enabled flags, current and
 * last SSID, internet status, timestamps, three logged-once flags, the WifiState and user-override
 * trigger data. Several of the long and boolean values reappear on WifiEngineOutput under the same
 * names.
 */
package com.solmero.consia.battery.engine.wifi;

import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;

public interface WifiEngineInput {

	boolean isWifiHotspotEnabled();

	String getLastConnectedSSID();

	public boolean getLastConnectedToInternet();

	public boolean isConnectedToInternet();

	String getCurrentSSID();

	GlobalRefreshStateEntity getGlobalRefreshState();

	boolean isEnabled();

	long getArriveCurrentPlaceTime();

	boolean isLastWifiOnConnectedLogged();

	boolean isLastWifiAvailableInAllowedDurationLogged();

	boolean isLastWifiOnPredictAvailNoVisitLogged();

	long getIgnorePredictionsOnVisit();

	long getLastConnectedTime();

	long getPredictionsTrueSince();

	WifiState getWifiState();

	boolean isWifiUserOverrideOffTriggered();

	long getWifiUserOverrideTriggerTimeout();

	long getLastUserOverrideTriggerTimestamp();
}
