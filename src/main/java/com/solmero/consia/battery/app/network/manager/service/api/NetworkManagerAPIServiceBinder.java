/*
 * Declares the lifecycle of a connection to the network manager service: binding to it, unbinding,
 * checking whether it is connected or running on the main thread, and getting the bound service
 * interface.
 */
package com.solmero.consia.battery.app.network.manager.service.api;

import com.solmero.consia.battery.app.network.manager.service.NetworkManagerServiceUnavailableException;
import com.solmero.consia.battery.app.network.manager.service.api.aidl.NetworkManagerServiceInterface;

public interface NetworkManagerAPIServiceBinder {

    public boolean isOnMainThread();

    public NetworkManagerServiceInterface bindService() throws NetworkManagerServiceUnavailableException;

    public void unBindService();

    public boolean isConnected();

    public NetworkManagerServiceInterface getService();

}
