/*
 * Serves AIDL calls that read and change the phone's preferred network type through the telephony
 * Phone object, turning its asynchronous Message replies into blocking calls. setNetworkType and
 * getNetworkType check the caller, send a request carrying a handler message, then wait on the
 * handler's monitor until handleMessage sets setDone or queryDone and calls notifyAll. The handler
 * shares exception and currentNetworkType with the waiting callers. Both methods are synchronized,
 * so a single instance has only one request in flight at a time.
 */
package com.solmero.consia.battery.app.network.manager.service.api.impl;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.google.android.collect.Lists;
import com.solmero.consia.battery.app.network.NetworkType;
import com.solmero.consia.battery.app.network.manager.service.api.aidl.NetworkManagerServiceInterface;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Collection;

/**
 * Implements a service for querying the currently used network type
 * and changing it as well.
 */
public class NetworkManagerServiceImpl extends NetworkManagerServiceInterface.Stub {

    private static final Logger logger = LoggerFactory.getLogger();

    private Phone phone;
    private final Context context;
    /**
     * Result of the latest query reply; reset to UNKNOWN whenever any message is handled.
     */
    private int currentNetworkType
        = NetworkType.UNKNOWN.asInt();
    /**
     * Error from the latest handled reply, rethrown by the waiting caller as a RemoteException.
     */
    private Throwable exception;
    private boolean setDone;
    private boolean queryDone;

    private static final int EVENT_QUERY_PREFERRED_TYPE_DONE = 1000;
    private static final int EVENT_SET_PREFERRED_TYPE_DONE = 1001;

    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            AsyncResult ar;
            
            // Same monitor the callers wait on; their wait releases it so this block can run.
            synchronized (handler) {
                // Clears leftovers from the previous reply before this one is read.
                exception = null;
                currentNetworkType
                    = NetworkType.UNKNOWN.asInt();

                if (msg.what == EVENT_QUERY_PREFERRED_TYPE_DONE) {
                    ar = (AsyncResult) msg.obj;
                    queryDone = true;

                    if (ar.exception == null) {
                        // The reply's result is an int array whose first element is the network
                        // type.
                        currentNetworkType = ((int[])ar.result)[0];
                    } else {
                        exception = ar.exception;
                        currentNetworkType
                            = NetworkType.UNKNOWN.asInt();
                    }
                }

                if (msg.what == EVENT_SET_PREFERRED_TYPE_DONE) {
                    ar = (AsyncResult) msg.obj;
                    setDone = true;

                    if (ar.exception == null) {
                        // A successful set triggers a fresh query, whose reply arrives as a
                        // separate message and updates currentNetworkType; setNetworkType returns
                        // on setDone without waiting for it.
                        phone.getPreferredNetworkType(obtainMessage(
                                EVENT_QUERY_PREFERRED_TYPE_DONE));
                    } else {
                        exception = ar.exception;
                    }
                }

                // Wakes the waiting caller, which re-checks its own flag.
                handler.notifyAll();
            }
        }
    };

    public NetworkManagerServiceImpl(final Context context) {
        this.context = context;

        PhoneFactory.makeDefaultPhones(context);

        try {
            PhoneFactory.makeDefaultPhones(context);

            // If this step throws, phone stays null and the error is only logged.
            phone = PhoneFactory.getDefaultPhone();
        } catch (Exception e) {
            logger.e("NetworkManagerServiceImpl: Phone interface initialize failed: ", e);
        }
    }

    public synchronized void setNetworkType(int networkType) throws RemoteException {
        long startTimestamp = System.currentTimeMillis();

        // Rejects unauthorized callers before any request reaches the phone.
        authenticateClient();

        Message msg = handler.obtainMessage(EVENT_SET_PREFERRED_TYPE_DONE);

        synchronized (handler) {
            // The flag is cleared under the lock before the request goes out, so the reply cannot
            // set it until wait releases the lock and cannot be missed.
            setDone = false;
            this.phone.setPreferredNetworkType(networkType, msg);

            try {
                while (!setDone) {
                    handler.wait();
                }
            } catch (InterruptedException e) {

            }

            logger.d("NetworkManagerServiceImpl.setNetworkType(): Completed in: " +
                            (System.currentTimeMillis() - startTimestamp) + "ms");  

            if (exception != null) {
                throw new RemoteException(exception.getMessage());
            }
        }
    }

    public synchronized int getNetworkType() throws RemoteException {
        long startTimestamp = System.currentTimeMillis();

        authenticateClient();

        synchronized(handler) {
            queryDone = false;
            this.phone.getPreferredNetworkType(handler.obtainMessage(EVENT_QUERY_PREFERRED_TYPE_DONE));

            try {
                while (!queryDone) {
                    handler.wait();
                }

                logger.d("NetworkManagerServiceImpl.getNetworkType(): Completed in: " +
                        (System.currentTimeMillis() - startTimestamp) + "ms");

                if (exception != null) {

                    throw new RemoteException(exception.getMessage());

                }

                return currentNetworkType;

            } catch (InterruptedException e) {
                // An interrupt yields UNKNOWN instead of an exception.
                return NetworkType.UNKNOWN.asInt();

            }
        }
    }

    /**
     * Maps the binder caller's uid to its package names; uid 0 yields null.
     */
    private Collection<String> getCallingPackages() {
        int uid = Binder.getCallingUid();

        if (uid == 0) {
            return null;

        }

        // One uid can map to several packages when they share it.
        return Lists.newArrayList(this.context.getPackageManager().getPackagesForUid(uid));

    }

    private void authenticateClient() throws RemoteException {
        // Uid 1000 passes without a package lookup; any other caller passes only if one of its
        // packages matches the name checked here.
        if ((Binder.getCallingUid() != 1000)
                && !getCallingPackages().contains("com.solmero.consia")) {

            throw new RemoteException("NetworkManagerServiceImpl.authenticateClient()" +
                            ": Client with uid [" + Binder.getCallingUid() + "] and "
                            + "package [" + getCallingPackages() + "] is not authorized.");

        }
    }
}
