/*
 * Lifecycle contract; close releases the manager's hold on the service connection.
 */
package com.solmero.consia.battery.app.network.manager.service.api;

public interface NetworkManagerAPI {

    void close();

}
