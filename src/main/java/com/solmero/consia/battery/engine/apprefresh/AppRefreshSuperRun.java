/*
 * Single-method hook that returns a collection of app refresh states when executed.
 */
package com.solmero.consia.battery.engine.apprefresh;

import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;

import java.util.Collection;

public interface AppRefreshSuperRun {
	
	Collection<AppRefreshStateEntity> execute();

}
