/*
 * Checked exception for a failed call into the network service; the bridge passes the underlying
 * cause through the two-argument constructor.
 */
package com.solmero.consia.battery.app.network.manager.service.api;

public class NetworkManagerAPIException extends Exception {

    public NetworkManagerAPIException() {
        super();
    }

    public NetworkManagerAPIException(final String s) {
        super(s);
    }

    public NetworkManagerAPIException(final String s, final Throwable throwable) {
        super(s, throwable);
    }

}
