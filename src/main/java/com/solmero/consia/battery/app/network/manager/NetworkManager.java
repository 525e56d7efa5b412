/*
 * Contract for reading and changing the device's preferred network mode; writes report API or
 * unavailable-service failures, while reads declare only the unavailable-service case.
 */
package com.solmero.consia.battery.app.network.manager;

import com.solmero.consia.battery.app.network.NetworkType;
import com.solmero.consia.battery.app.network.manager.service.NetworkManagerServiceUnavailableException;
import com.solmero.consia.battery.app.network.manager.service.api.NetworkManagerAPIException;

public interface NetworkManager {
    
    void setDevicePreferredNetwork(NetworkType type) throws NetworkManagerAPIException, NetworkManagerServiceUnavailableException;

    NetworkType getDevicePreferredNetwork() throws NetworkManagerServiceUnavailableException;
    
}
