/*
 * Runs the app refresh engine once, turning an input snapshot into an output or throwing
 * EngineException.
 */
package com.solmero.consia.battery.engine.apprefresh;

import com.solmero.consia.battery.engine.EngineException;

public interface AppRefreshEngine {

	public AppRefreshEngineOutput run(AppRefreshEngineInput appRefreshEngineInput) throws EngineException;
}
