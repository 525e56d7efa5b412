/*
 * Binds a client to the network manager service and hands callers a binder interface whose
 * bindService blocks until the remote interface arrives. create builds a fresh instance, so each
 * returned binder owns its own connection and cached service field. bindService requests the
 * binding, then waits on the connection's monitor until onServiceConnected stores the AIDL proxy
 * and wakes it, or the timeout runs out.
 */
package com.solmero.consia.battery.app.network.manager.service.api.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.solmero.consia.battery.app.network.manager.service.NetworkManagerServiceUnavailableException;
import com.solmero.consia.battery.app.network.manager.service.api.NetworkManagerAPIServiceBinder;
import com.solmero.consia.battery.app.network.manager.service.api.aidl.NetworkManagerServiceInterface;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Provides the implementation for connecting to a remote network manager service
 */
public class NetworkManagerServiceBinderImpl {
    private static final Logger logger = LoggerFactory.getLogger();
    private static final Intent SERVICE = new Intent("com.solmero.consia.battery.app.network.manager.service" +
        ".NetworkManagerServiceImpl");

    /**
     * Number of one-second waits bindService allows; with 5, counter values 0 through 4 each wait
     * once and the check at 5 throws, giving roughly five seconds.
     */
    public int connectionTimeoutSeconds = 5;

    /**
     * Written by the connection callbacks and read by the binder methods; null before the first
     * connection and after a disconnect.
     */
    private NetworkManagerServiceInterface networkManagerService;
    /**
     * Also serves as the lock and wait/notify monitor shared by bindService and
     * onServiceConnected.
     */
    private final ServiceConnection serviceConnection = new ClientConsiaConnection();

    private NetworkManagerServiceBinderImpl() {
        super();
    }

    /**
     * Creates a new {@link NetworkManagerAPIServiceBinder}
     *
     * @param context the context that will be used to fetch the service
     * @return a binder for the network manager service
     */
    public static NetworkManagerAPIServiceBinder create(final Context context) {
        return new NetworkManagerServiceBinderImpl().connect(context);
    }

    private NetworkManagerAPIServiceBinder connect(final Context context) {
        return new NetworkManagerAPIServiceBinder() {

            @Override
            public void unBindService() {
                // Releases the same connection object bindService registered; the cached proxy
                // field is not cleared here, only logged.
                context.unbindService(serviceConnection);

                logger.i("NetworkManagerServiceBinderImpl: " + networkManagerService + " un-bound");

            }

            @Override
            public NetworkManagerServiceInterface bindService() throws NetworkManagerServiceUnavailableException {
                // A false result means the system could not bind, so no callback will arrive and
                // waiting would only run into the timeout.
                if (!context.bindService(SERVICE, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    throw new NetworkManagerServiceUnavailableException("NetworkManagerServiceBinderImpl: Could not bind to " +
                            "service: " + SERVICE);
                }

                synchronized (serviceConnection) {
                    // Not connected yet, we'll wait until we are.
                    int counter = 0;
                    try {
                        // wait releases the monitor, letting the callback enter, set the field and
                        // end this loop.
                        while (networkManagerService == null) {
                            // Counting seconds.
                            if (counter++ == connectionTimeoutSeconds) {
                                throw new NetworkManagerServiceUnavailableException("Timed out after " + connectionTimeoutSeconds + "s trying to bind service.");
                            }

                            // Waiting one second for a connection.
                            serviceConnection.wait(1000);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait without throwing, so the method falls through
                        // and may return null.
                        logger.d("NetworkManagerServiceBinderImpl: Interrupted waiting for service connection");
                    }
                }

                return networkManagerService;
            }

            @Override
            public boolean isConnected() {
                return networkManagerService != null;
            }

            @Override
            public NetworkManagerServiceInterface getService() {
                return networkManagerService;
            }

            @Override
            public boolean isOnMainThread() {
                // A thread without a looper has a null myLooper and reports false.
                return Looper.myLooper() != null && Looper.getMainLooper().equals(Looper.myLooper());
            }

        };

    }

    private final class ClientConsiaConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Setting the field and notifying under the monitor keeps the wake-up from slipping
            // between the waiter's null check and its wait.
            synchronized (serviceConnection) {
                networkManagerService = NetworkManagerServiceInterface.Stub.asInterface(service);

                logger.i("NetworkManagerServiceBinderImpl: " + networkManagerService + " bound");

                // Notifying that the service is available.
                serviceConnection.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            logger.e("NetworkManagerServiceBinderImpl: Service has unexpectedly disconnected");
            // Nothing is notified here, so a waiting bindService keeps looping until a new
            // connection or its timeout.
            networkManagerService = null;
        }

    }

}
