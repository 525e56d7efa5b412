/*
 * Result of one AppRefreshEngine run: updated global refresh states for the general, RBD and AS
 * scopes, per-app refresh states, two log collections, the active app list, allowed refresh
 * providers and several flags. The inactivity-timeout and engine-handling-charging flags have the
 * same names as on AppRefreshEngineInput.
 */
package com.solmero.consia.battery.engine.apprefresh;

import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.BEConsiaApiLogEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;

import java.util.Collection;

public interface AppRefreshEngineOutput {

	GlobalRefreshStateEntity getGlobalRefreshState();

	Collection<AppRefreshStateEntity> getAppRefreshState();

	Collection<BEConsiaApiLogEntity> getBEConsiaApiLogs();

	Collection<BELogEntity> getBELogs();

	GlobalRefreshStateEntity getGlobalRbdRefreshState();

	GlobalRefreshStateEntity getGlobalAsRefreshState();

	boolean isInInactivityTimeout();

	Collection<AppRefreshStateEntity> getActiveNalmAppList();

	Collection<String> getAllowRefreshProviders();

	boolean isTurnISOff();

	boolean isEngineHandlingCharging();

}
