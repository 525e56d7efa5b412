/*
 * Invocation handler behind the NetworkManager proxy, forwarding each call reflectively to the
 * bridge. Before each interface call except close, it makes sure the shared binder is connected,
 * trying one rebind and otherwise throwing NetworkManagerServiceUnavailableException. Exceptions
 * from the bridge are unwrapped, so callers receive the original checked exception.
 */
package com.solmero.consia.battery.app.network.manager.service.api;

import com.solmero.consia.battery.app.network.manager.service.NetworkManagerServiceUnavailableException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class NetworkManagerAPIProxy implements InvocationHandler {

    private static final Logger logger = LoggerFactory.getLogger();

    private final NetworkManagerServiceBridge networkManagerBridge;

    private final NetworkManagerAPIServiceBinder networkManagerAPIServiceBinder;

    public NetworkManagerAPIProxy(final NetworkManagerServiceBridge networkManagerBridge, final NetworkManagerAPIServiceBinder networkManagerAPIServiceBinder) {
        super();
        this.networkManagerBridge = networkManagerBridge;
        this.networkManagerAPIServiceBinder = networkManagerAPIServiceBinder;
    }

    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        Object ret;

        // Object methods such as toString and equals go straight to the bridge without a
        // connection check.
        if (method.getDeclaringClass().equals(Object.class)) {
            ret = method.invoke(networkManagerBridge, args);
        } else {
            // close is exempt so the service can still be released when the connection is already
            // gone.
            if (!method.getName().equals("close")) {
                this.checkServiceConnection();
            }

            try {
                ret = method.invoke(networkManagerBridge, args);
            } catch (final InvocationTargetException e) {
                // Rethrowing the cause keeps declared exceptions like NetworkManagerAPIException
                // intact instead of the reflection wrapper.
                throw e.getCause();
            }
        }

        return ret;
    }

    /**
     * Makes exactly one rebind attempt; bindService may itself throw before the second check.
     */
    private void checkServiceConnection() throws NetworkManagerServiceUnavailableException {
        if (!networkManagerAPIServiceBinder.isConnected()) {
            logger.d("NetworkManagerAPIProxy: No service bound, attempting reconnect...");
            networkManagerAPIServiceBinder.bindService();
        }

        if (!networkManagerAPIServiceBinder.isConnected()) {
            logger.d("NetworkManagerAPIProxy: reconnect failed");
            throw new NetworkManagerServiceUnavailableException("Not bound to service");
        }
    }
}
