/*
 * Gives the invocation handler the connector to check and the last call's status.
 */
package com.solmero.snapdragon.app.system.api.client;

import com.solmero.snapdragon.app.system.api.Status;
import com.solmero.snapdragon.app.system.api.SystemServiceConnector;

public interface BatteryGuruSystemAPIFacade
{
    SystemServiceConnector getConnector();

    Status getCallStatus();
}
