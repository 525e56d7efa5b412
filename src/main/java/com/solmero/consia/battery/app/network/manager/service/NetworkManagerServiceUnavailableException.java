/*
 * Checked exception thrown when no connection to the network service is available.
 */
package com.solmero.consia.battery.app.network.manager.service;

public class NetworkManagerServiceUnavailableException extends Exception {

    public NetworkManagerServiceUnavailableException(final String s) {
        super(s);
    }

}
