/*
 * Holds the values of one app refresh engine run: the constructor stores its arguments in fields,
 * and each getter returns its field unchanged, with no setters and no derived values. Collections
 * are kept by reference, not copied, so changes made through any other handle to the same
 * collection show through the getters. No argument is checked, so a null passed in comes back out
 * as null.
 */
package com.solmero.consia.battery.engine.apprefresh.impl;

import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.BEConsiaApiLogEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshEngineOutput;

import java.util.Collection;

public class AppRefreshEngineOutputImpl implements AppRefreshEngineOutput {

	private final GlobalRefreshStateEntity globalRefreshStateEntity;
	private final Collection<BEConsiaApiLogEntity> BEConsiaApiLogs;
	private final Collection<BELogEntity> BELogs;
	private final Collection<AppRefreshStateEntity> appRefreshStateList;
	private boolean powerSavingNowActiveForApps;
	private final GlobalRefreshStateEntity globalAsRefreshStateEntity;
	private final GlobalRefreshStateEntity globalRbdRefreshStateEntity;

	/**
	 * These fields are not final, but only the constructor assigns them and the class has no
	 * setters, so they stay fixed for the life of the object.
	 */
	private boolean inInactivityTimeout;
	private final Collection<AppRefreshStateEntity> activeNalmAppList;
	private Collection<String> allowRefreshProviders;
	private boolean turnISOff;
	private boolean engineHandlingCharging;

	/**
	 * Arguments are positional and several share a type. The AS state comes before the RBD state,
	 * the reverse of their getter order in the interface. The three booleans (inactivity timeout,
	 * pTurnISOff, charging) are separated by two collections. Swapping two arguments of the same
	 * type still compiles and silently mixes up the values.
	 */
	public AppRefreshEngineOutputImpl(
			GlobalRefreshStateEntity globalRefreshStateEntity,
			Collection<BEConsiaApiLogEntity> beConsiaApiLogs,
			Collection<BELogEntity> beLogs,
			Collection<AppRefreshStateEntity> appRefreshStateList,
			GlobalRefreshStateEntity globalAsRefreshStateEntity,
			GlobalRefreshStateEntity globalRbdRefreshStateEntity,
			boolean inInactivityTimeout,
			Collection<AppRefreshStateEntity> activeNalmAppList,
			Collection<String> allowRefreshProviders,
			boolean pTurnISOff,
			boolean engineHandlingCharging) {
		this.globalRefreshStateEntity = globalRefreshStateEntity;
		this.BEConsiaApiLogs = beConsiaApiLogs;
		this.BELogs = beLogs;
		this.appRefreshStateList = appRefreshStateList;
		this.powerSavingNowActiveForApps = powerSavingNowActiveForApps;
		this.globalAsRefreshStateEntity = globalAsRefreshStateEntity;
		this.globalRbdRefreshStateEntity = globalRbdRefreshStateEntity;
		this.inInactivityTimeout = inInactivityTimeout;
		this.activeNalmAppList = activeNalmAppList;
		this.allowRefreshProviders = allowRefreshProviders;
		this.turnISOff = pTurnISOff;
		this.engineHandlingCharging = engineHandlingCharging;
	}

	@Override
	public GlobalRefreshStateEntity getGlobalRefreshState() {
		return globalRefreshStateEntity;
	}

	@Override
	public Collection<AppRefreshStateEntity> getAppRefreshState() {
		return appRefreshStateList;
	}

	@Override
	public Collection<BEConsiaApiLogEntity> getBEConsiaApiLogs() {
		return BEConsiaApiLogs;
	}

	@Override
	public Collection<BELogEntity> getBELogs() {
		return BELogs;
	}

	@Override
	public GlobalRefreshStateEntity getGlobalRbdRefreshState() {
		return globalRbdRefreshStateEntity;
	}

	@Override
	public GlobalRefreshStateEntity getGlobalAsRefreshState() {
		return globalAsRefreshStateEntity;
	}

	@Override
	public boolean isInInactivityTimeout() {
		return inInactivityTimeout;
	}

	/**
	 * Builds a one-line debug string with each listed field as name='value', using each
	 * collection's and entity's own toString. StringBuilder.append prints a null reference as the
	 * text null, so a missing entity shows as globalRefreshStateEntity='null'.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("AppRefreshEngineOutputImpl:");
		sb.append(", globalRefreshStateEntity='").append(
				globalRefreshStateEntity).append('\'');
		sb.append(", appRefreshStateEntity='").append(appRefreshStateList).append(
				'\'');
		sb.append(", activeNalmAppList='").append(activeNalmAppList).append('\'');
		sb.append(", BELog='").append(BELogs).append('\'');
		sb.append(", BEConsiaApiLogs='").append(BEConsiaApiLogs).append('\'');
		sb.append(", powerSavingNowActiveForApps='").append(
				powerSavingNowActiveForApps).append('\'');
		sb.append(", globalAsRefreshStateEntity='").append(
				globalAsRefreshStateEntity).append('\'');
		sb.append(", globalRbdRefreshStateEntity='").append(
				globalRbdRefreshStateEntity).append('\'');
		sb.append(", inInactivityTimeout='").append(
				inInactivityTimeout).append('\'');
		sb.append(", allowRefreshProviders='").append(
				allowRefreshProviders).append('\'');
		sb.append(", engineHandlingCharging='").append(
				engineHandlingCharging).append('\'');
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Kept apart from getAppRefreshState. Both collections are returned exactly as passed, with no
	 * check of how the two relate to each other.
	 */
	@Override
	public Collection<AppRefreshStateEntity> getActiveNalmAppList() {
		return activeNalmAppList;
	}

	@Override
	public Collection<String> getAllowRefreshProviders() {
		return allowRefreshProviders;
	}

	@Override
	public boolean isTurnISOff() {
		return turnISOff;
	}

	@Override
	public boolean isEngineHandlingCharging() {
		return engineHandlingCharging;
	}
}
