/*
 * Adapts the network manager service interface to the NetworkManager and NetworkManagerAPI
 * contracts. Each call asks the binder for the service at the moment it runs. Reads fall back to a
 * default value, while writes report failure to the caller. close ends the session by unbinding
 * through the same binder.
 */
package com.solmero.consia.battery.app.network.manager.service.api;

import com.solmero.consia.battery.app.network.NetworkType;
import com.solmero.consia.battery.app.network.manager.NetworkManager;
import com.solmero.consia.battery.app.network.manager.service.api.aidl.NetworkManagerServiceInterface;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class NetworkManagerServiceBridge implements NetworkManager, NetworkManagerAPI {

    private static final Logger logger = LoggerFactory.getLogger();

    private final NetworkManagerServiceInterface networkManagerService;
    
    private final NetworkManagerAPIServiceBinder networkManagerAPIServiceBinder;

    public NetworkManagerServiceBridge(final NetworkManagerServiceInterface networkManagerService, final NetworkManagerAPIServiceBinder networkManagerAPIServiceBinder) {
        super();
        this.networkManagerService = networkManagerService;
        this.networkManagerAPIServiceBinder = networkManagerAPIServiceBinder;
    }

    public void setDevicePreferredNetwork(NetworkType type) throws NetworkManagerAPIException {
        try {
            // The type crosses the service interface as an int from asInt(). Any exception, from
            // getService() or from the remote call, is wrapped so callers only see
            // NetworkManagerAPIException.
            networkManagerAPIServiceBinder.getService().setNetworkType(type.asInt());
        } catch (Exception e) {
            throw new NetworkManagerAPIException("NetworkManagerViaService.setDevicePreferredNetwork(): Failed: ", e);
        }
    }

    public NetworkType getDevicePreferredNetwork() {
        
        NetworkType type;
        
        try {
            type = NetworkType.from(networkManagerAPIServiceBinder.getService().getNetworkType());
        } catch (Exception e) {
            logger.e("NetworkManagerViaService.getDevicePreferredNetwork(): Failed: ", e);
            // This method never throws. A failed call is logged and returned as UNKNOWN, so
            // callers cannot tell it apart from a device whose type is unknown.
            type = NetworkType.UNKNOWN;
        }
        
        return type;
    }

    public void close() {
        // This only unbinds. The binder reference stays on the bridge.
        networkManagerAPIServiceBinder.unBindService();
    }

}
