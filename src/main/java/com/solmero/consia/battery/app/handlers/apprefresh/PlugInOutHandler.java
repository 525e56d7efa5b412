package com.solmero.consia.battery.app.handlers.apprefresh;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;

/**
 * Interface to handle plug-in and plug-out events.
 *
 */
public interface PlugInOutHandler {

    /**
     * Both callbacks get the database per call and may throw any exception to the caller.
     */
    public void handlePlugIn(BatteryAppDatabase db) throws Exception;

    public void handlePlugOut(BatteryAppDatabase db) throws Exception;

}
