/*
 * Result of one WifiEngine run: updated timestamps, the global refresh state, two log collections,
 * logged-once flags, last-connection details, user-override trigger data and an alarm mode string.
 * Ten of its sixteen getters share names with WifiEngineInput. Others, such as hasTakenBackControl
 * and getWifiServiceAlarmMode, appear only here.
 */
package com.solmero.consia.battery.engine.wifi;

import com.solmero.consia.battery.app.data.entities.BEConsiaApiLogEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;

import java.util.Collection;

public interface WifiEngineOutput {

	long getArriveCurrentPlaceTime();

	GlobalRefreshStateEntity getGlobalRefreshState();

	Collection<BEConsiaApiLogEntity> getBEConsiaApiLogs();

	Collection<BELogEntity> getBELogs();

	long getIgnorePredictionsOnVisit();

	long getPredictionsTrueSince();

	boolean isLastWifiOnConnectedLogged();

	boolean isLastWifiAvailableInAllowedDurationLogged();

	boolean isLastWifiOnPredictAvailNoVisitLogged();

	long getLastConnectedTime();

	String getLastConnectedSSID();

	boolean getLastConnectedToInternet();

	boolean hasTakenBackControl();

	boolean isWifiUserOverrideTriggeredOff();

	long getWifiUserOverrideTriggeredTimestamp();

	String getWifiServiceAlarmMode();

	public static enum Action { DISABLE, DISABLE_PRESERVE, ENABLE, ENABLE_PRESERVE}

}
