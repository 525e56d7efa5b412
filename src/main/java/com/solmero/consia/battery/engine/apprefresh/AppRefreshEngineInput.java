/*
 * Read-only view of device and user state handed to AppRefreshEngine.run: screen, charging,
 * inactivity timeout, feature flags, user overrides, and three global refresh states for the
 * general, RBD and AS scopes. Most members are plain getters, while two take an app refresh state
 * entity and answer for that one app.
 */
package com.solmero.consia.battery.engine.apprefresh;

import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;

import java.util.Collection;

public interface AppRefreshEngineInput {

	boolean isScreenOn();

	boolean isCharging();

	boolean isInInactivityTimeout();

	boolean isRBDEnabled();

	boolean isAsGlobalEnabled();

	boolean isReprieveManagedApps();

	boolean isReEnableMobileRadioAfterIs();

	boolean isLockScreenDisabled();

	boolean isUserOverridingAppSync(AppRefreshStateEntity appData,
			Collection<AppRefreshStateEntity> allActiveApps);

	boolean isUserOverridingRbdGlobal();

	boolean isUserOverridingAsGlobal();

	/**
	 * Returns a boxed Boolean, so a null result is possible and must be checked before it is
	 * unboxed into a boolean.
	 */
	Boolean isMobileDataRadioEnabled();

	GlobalRefreshStateEntity getGlobalRefreshState();

	GlobalRefreshStateEntity getGlobalRbdRefreshState();

	GlobalRefreshStateEntity getGlobalAsRefreshState();

	Collection<AppRefreshInfoEntity> getAppRefreshInfoList();

	Collection<String> getContentProviders(AppRefreshStateEntity appData);

	boolean isEngineHandlingCharging();
}
