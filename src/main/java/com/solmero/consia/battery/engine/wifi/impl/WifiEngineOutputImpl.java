/*
 * Holds the values of one Wi-Fi engine run. The constructor copies its sixteen arguments into
 * fields, and each getter returns its field as stored, with no checks and no derived values. The
 * two log collections are kept by reference, so changes made through another handle show through
 * the getters. toString is the only method that does more than return a field.
 */
package com.solmero.consia.battery.engine.wifi.impl;

import com.solmero.consia.battery.app.data.entities.BEConsiaApiLogEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.engine.wifi.WifiEngineOutput;

import java.util.Collection;
import java.util.Date;

public class WifiEngineOutputImpl implements WifiEngineOutput {

	/**
	 * Timestamps are longs. toString treats arriveCurrentPlaceTime as milliseconds since the epoch
	 * when it formats the value as a Date.
	 */
	private final long arriveCurrentPlaceTime;
	private final GlobalRefreshStateEntity globalRefreshStateEntity;
	private final Collection<BEConsiaApiLogEntity> BEConsiaApiLogs;
	private final Collection<BELogEntity> beLogs;
	private final long ignorePredictionsOnVisit;
	private final long predictionsTrueSince;
	private final boolean lastWifiOnConnectedLogged;
	/**
	 * These fields are not final, but only the constructor assigns them and the class has no
	 * setters, so every field keeps its constructed value.
	 */
	private boolean lastWifiAvailableInAllowedDurationLogged;
	private final boolean lastWifiOnPredictAvailNoVisitLogged;
	private final long lastConnectedTime;
	private final String lastConnectedSSID;
	private boolean lastConnectedToInternet;
	private boolean takenBackControl;
	private boolean wifiUserOverrideTriggeredOff;
	private long wifiUserOverrideTriggeredTimestamp;
	private String wifiServiceAlarmMode;

	/**
	 * Takes sixteen positional arguments, and the first eleven include four longs and four
	 * booleans, so swapped arguments still compile. takenBackControl comes before
	 * lastConnectedSSID here, while in the field and getter order it comes after
	 * lastConnectedToInternet, so match arguments by name, not by position.
	 */
	public WifiEngineOutputImpl( long arriveCurrentPlaceTime,
			GlobalRefreshStateEntity globalRefreshStateEntity,
			Collection<BEConsiaApiLogEntity> beConsiaApiLogs,
			Collection<BELogEntity> beLogs, long ignorePredictionsOnVisit,
			long predictionsTrueSince, boolean lastWifiOnConnectedLogged,
			boolean lastWifiAvailableInAllowedDurationLogged,
			boolean lastWifiOnPredictAvailNoVisitLogged, long lastConnectedTime, boolean takenBackControl, String lastConnectedSSID, boolean lastConnectedToInternet, boolean wifiUserOverrideTriggeredOff, long wifiUserOverrideTriggeredTimestamp, String wifiServiceAlarmMode) {
		this.arriveCurrentPlaceTime = arriveCurrentPlaceTime;
		this.globalRefreshStateEntity = globalRefreshStateEntity;
		this.BEConsiaApiLogs = beConsiaApiLogs;
		this.beLogs = beLogs;
		this.ignorePredictionsOnVisit = ignorePredictionsOnVisit;
		this.predictionsTrueSince = predictionsTrueSince;
		this.lastWifiOnConnectedLogged = lastWifiOnConnectedLogged;
		this.lastWifiAvailableInAllowedDurationLogged = lastWifiAvailableInAllowedDurationLogged;
		this.lastWifiOnPredictAvailNoVisitLogged = lastWifiOnPredictAvailNoVisitLogged;
		this.lastConnectedTime = lastConnectedTime;
		this.lastConnectedSSID = lastConnectedSSID;
		this.lastConnectedToInternet = lastConnectedToInternet;
		this.takenBackControl = takenBackControl;
		this.wifiUserOverrideTriggeredOff = wifiUserOverrideTriggeredOff;
		this.wifiUserOverrideTriggeredTimestamp = wifiUserOverrideTriggeredTimestamp;
		this.wifiServiceAlarmMode = wifiServiceAlarmMode;
	}

	@Override
	public long getArriveCurrentPlaceTime() {
		return arriveCurrentPlaceTime;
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
	public long getIgnorePredictionsOnVisit() {
		return ignorePredictionsOnVisit;
	}

	@Override
	public long getPredictionsTrueSince() {
		return predictionsTrueSince;
	}

	@Override
	public boolean isLastWifiOnConnectedLogged() {
		return lastWifiOnConnectedLogged;
	}

	@Override
	public boolean isLastWifiAvailableInAllowedDurationLogged() {
		return lastWifiAvailableInAllowedDurationLogged;
	}

	@Override
	public boolean isLastWifiOnPredictAvailNoVisitLogged() {
		return lastWifiOnPredictAvailNoVisitLogged;
	}

	@Override
	public long getLastConnectedTime() {
		return lastConnectedTime;
	}

	@Override
	public String getLastConnectedSSID() {
		return lastConnectedSSID;
	}

	@Override
	public boolean getLastConnectedToInternet() {
		return lastConnectedToInternet;
	}

	/**
	 * Reports the takenBackControl argument exactly as passed. Nothing in this class derives or
	 * updates it.
	 */
	@Override
	public boolean hasTakenBackControl() {
		return takenBackControl;
	}

	/**
	 * Prints each field as name='value'. When arriveCurrentPlaceTime is positive it appears twice,
	 * first as raw milliseconds and then as a Date in the default time zone's format. For example,
	 * 0 prints only arriveCurrentPlaceTime='0'.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("WifiEngineOutput:");
		sb.append(", arriveCurrentPlaceTime='").append(arriveCurrentPlaceTime).append('\'');
		// The Date form is skipped for zero or negative values, which would otherwise print as a
		// time at or before the epoch.
		if (arriveCurrentPlaceTime > 0) {
			sb.append(", arriveCurrentPlaceTime='").append(new Date(arriveCurrentPlaceTime)).append('\'');
		}
		sb.append(", globalRefreshStateEntity='").append(
				globalRefreshStateEntity).append('\'');
		sb.append(", BELog='").append(beLogs).append('\'');
		sb.append(", BEConsiaApiLogs='").append(BEConsiaApiLogs).append('\'');
		sb.append(", ignorePredictionsOnVisit='").append(
				ignorePredictionsOnVisit).append('\'');
		sb.append(", predictionsTrueSince='").append(predictionsTrueSince).append('\'');
		sb.append(", lastWifiOnConnectedLogged='").append(
				lastWifiOnConnectedLogged).append('\'');
		sb.append(", lastWifiAvailableInAllowedDurationLogged='").append(
				lastWifiAvailableInAllowedDurationLogged).append('\'');
		sb.append(", lastWifiOnPredictAvailNoVisitLogged='").append(
				lastWifiOnPredictAvailNoVisitLogged).append('\'');
		sb.append(", lastConnectedTime='").append(lastConnectedTime).append('\'');
		sb.append(", lastConnectedSSID='").append(lastConnectedSSID).append('\'');
		sb.append(", lastConnectedToInternet='").append(lastConnectedToInternet).append('\'');
		sb.append(", wifiUserOverrideTriggeredOff='").append(
				wifiUserOverrideTriggeredOff).append('\'');
		sb.append(", wifiUserOverrideTriggeredTimestamp='").append(
				wifiUserOverrideTriggeredTimestamp).append('\'');
		// wifiServiceAlarmMode is a free-form String, so a null value prints as the text null.
		sb.append(", wifiServiceAlarmMode='").append(wifiServiceAlarmMode).append('\'');
		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean isWifiUserOverrideTriggeredOff() {
		return wifiUserOverrideTriggeredOff;
	}

	@Override
	public long getWifiUserOverrideTriggeredTimestamp() {
		return this.wifiUserOverrideTriggeredTimestamp;
	}

	@Override
	public String getWifiServiceAlarmMode() {
		return wifiServiceAlarmMode;
	}
}
