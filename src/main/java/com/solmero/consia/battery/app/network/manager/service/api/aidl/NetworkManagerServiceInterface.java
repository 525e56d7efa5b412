/*
 * Binder IPC contract for getting and setting the network type, in the usual AIDL shape. The
 * service side extends Stub, whose onTransact decodes incoming parcels and calls the abstract
 * methods. Clients obtain an implementation through asInterface, which returns the local object in
 * the same process or a Proxy that marshals calls over the IBinder. Both sides must agree on the
 * descriptor, the transaction codes and the order in which values are written and read.
 */
package com.solmero.consia.battery.app.network.manager.service.api.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NetworkManagerServiceInterface extends IInterface {

    public abstract static class Stub extends Binder implements NetworkManagerServiceInterface {

        /**
         * Interface token that callers write and the stub checks; both ends must use the same
         * string.
         */
        private static final String DESCRIPTOR = "com.solmero.consia.battery.app.network.manager.service.api.aidl.NetworkManagerServiceInterface";

        /**
         * Transaction codes identify each method across the binder; changing one on only one side
         * breaks dispatch.
         */
        static final int TRANSACTION_setNetworkType = 0x00000001;

        static final int TRANSACTION_getNetworkType = 0x00000002;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; a local object registered under DESCRIPTOR is used
         * directly, skipping parcel marshalling.
         */
        public static NetworkManagerServiceInterface asInterface(final IBinder obj) {
            NetworkManagerServiceInterface proxy = null;

            if (obj != null) {
                IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);

                if (iInterface != null && iInterface instanceof NetworkManagerServiceInterface) {
                    proxy = (NetworkManagerServiceInterface) iInterface;
                } else {
                    proxy = new Proxy(obj);
                }
            }
            return proxy;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_setNetworkType: {
                // Rejects parcels whose token does not match DESCRIPTOR before any argument is
                // read.
                data.enforceInterface(DESCRIPTOR);
                int sNetworkType = data.readInt();
                this.setNetworkType(sNetworkType);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getNetworkType: {
                data.enforceInterface(DESCRIPTOR);
                int gNetworkType = this.getNetworkType();
                // The reply carries an exception header first, which the proxy consumes with
                // readException before reading the result.
                reply.writeNoException();
                reply.writeInt(gNetworkType);
                return true;
            }
            default: {

            }
            }
            // Unrecognised codes fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements NetworkManagerServiceInterface {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setNetworkType(int NetworkType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(NetworkType);
                    // Flags 0 make the call synchronous, so it waits until the reply parcel is
                    // filled.
                    mRemote.transact(TRANSACTION_setNetworkType, data, reply, 0);
                    reply.readException();
                } finally {
                    // Pooled parcels are returned in finally, even when transact or readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getNetworkType() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNetworkType, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

    }

    public abstract int getNetworkType() throws RemoteException;

    public abstract void setNetworkType(int NetworkType) throws RemoteException;
}
