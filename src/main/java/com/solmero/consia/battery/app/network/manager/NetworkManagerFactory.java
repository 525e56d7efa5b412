/*
 * Builds a NetworkManager by binding to the network service, wrapping the bound interface in a
 * bridge, and exposing that bridge through a dynamic proxy that checks the connection before
 * calls. One binder object is shared by the bridge and the proxy, so both see the same connection
 * state. release is the counterpart to get, closing the proxy so the binder unbinds.
 */
package com.solmero.consia.battery.app.network.manager;

import android.content.Context;

import com.solmero.consia.battery.app.network.manager.service.NetworkManagerServiceUnavailableException;
import com.solmero.consia.battery.app.network.manager.service.api.NetworkManagerAPI;
import com.solmero.consia.battery.app.network.manager.service.api.NetworkManagerAPIProxy;
import com.solmero.consia.battery.app.network.manager.service.api.NetworkManagerAPIServiceBinder;
import com.solmero.consia.battery.app.network.manager.service.api.NetworkManagerServiceBridge;
import com.solmero.consia.battery.app.network.manager.service.api.aidl.NetworkManagerServiceInterface;
import com.solmero.consia.battery.app.network.manager.service.api.impl.NetworkManagerServiceBinderImpl;

public abstract class NetworkManagerFactory {

    /**
     * The private constructor, together with abstract, prevents instances; the class offers static
     * methods only.
     */
    private NetworkManagerFactory() {

    }

    public static NetworkManager get(final Context context) throws NetworkManagerServiceUnavailableException {
        NetworkManagerAPIServiceBinder networkManagerAPIServiceBinder = NetworkManagerServiceBinderImpl.create(context.getApplicationContext());

        // bind service
        NetworkManagerServiceInterface networkManagerService = networkManagerAPIServiceBinder.bindService();

        // create service bridge
        NetworkManagerServiceBridge networkManagerServiceBridge = new NetworkManagerServiceBridge(networkManagerService, networkManagerAPIServiceBinder);

        NetworkManagerAPIProxy networkManagerProxy = new NetworkManagerAPIProxy(networkManagerServiceBridge, networkManagerAPIServiceBinder);

        // The proxy implements both interfaces so that release can cast it to NetworkManagerAPI
        // and call close.
        return (NetworkManager) java.lang.reflect.Proxy.newProxyInstance(NetworkManagerFactory.class.getClassLoader(),
            new Class[] {NetworkManager.class, NetworkManagerAPI.class}, networkManagerProxy);
    }

    public static void release(NetworkManager networkManager) {
        if (networkManager != null) {
            // Any failure is swallowed, including a ClassCastException for a manager that get did
            // not create.
            try {
                ((NetworkManagerAPI) networkManager).close();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }
}
