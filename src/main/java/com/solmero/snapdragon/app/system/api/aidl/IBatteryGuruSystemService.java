package com.solmero.snapdragon.app.system.api.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The interface of the BatteryGuru system service (a separate system APK). Each call answers a {@link ResponseParcel}.
 */
public interface IBatteryGuruSystemService extends IInterface {

  public abstract static class Stub extends Binder implements IBatteryGuruSystemService {

    private static final String DESCRIPTOR = "com.solmero.snapdragon.app.system.api.aidl.IBatteryGuruSystemService";

    static final int TRANSACTION_getServiceVersion = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_isAvailable = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_enableBackgroundDataForApp = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_isBackgroundDataEnabledForApp = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_getBackgroundDataApps = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_isRestrictAllBackgroundData = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_restrictAllBackgroundData = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_toggleGPS = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_toggleAirplaneMode = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_isPreLoad = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_notifyMainAppLaunched = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_getLogo = IBinder.FIRST_CALL_TRANSACTION + 11;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IBatteryGuruSystemService asInterface(final IBinder obj) {
      if (obj == null) {
        return null;
      }
      final IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
      if (iInterface != null && iInterface instanceof IBatteryGuruSystemService) {
        return (IBatteryGuruSystemService) iInterface;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
      final ResponseParcel response;
      switch (code) {
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_getServiceVersion:
        data.enforceInterface(DESCRIPTOR);
        response = getServiceVersion(readApiType(data));
        break;
      case TRANSACTION_isAvailable:
        data.enforceInterface(DESCRIPTOR);
        response = isAvailable(readApiType(data));
        break;
      case TRANSACTION_enableBackgroundDataForApp:
        data.enforceInterface(DESCRIPTOR);
        response = enableBackgroundDataForApp(data.readInt(), data.readInt() != 0, data.readInt() != 0, data.readLong(), data.readLong());
        break;
      case TRANSACTION_isBackgroundDataEnabledForApp:
        data.enforceInterface(DESCRIPTOR);
        response = isBackgroundDataEnabledForApp(data.readInt(), data.readInt() != 0, data.readLong(), data.readLong());
        break;
      case TRANSACTION_getBackgroundDataApps:
        data.enforceInterface(DESCRIPTOR);
        response = getBackgroundDataApps(data.readInt() != 0, data.readLong(), data.readLong());
        break;
      case TRANSACTION_isRestrictAllBackgroundData:
        data.enforceInterface(DESCRIPTOR);
        response = isRestrictAllBackgroundData();
        break;
      case TRANSACTION_restrictAllBackgroundData:
        data.enforceInterface(DESCRIPTOR);
        response = restrictAllBackgroundData(data.readInt() != 0);
        break;
      case TRANSACTION_toggleGPS:
        data.enforceInterface(DESCRIPTOR);
        response = toggleGPS(data.readInt() != 0);
        break;
      case TRANSACTION_toggleAirplaneMode:
        data.enforceInterface(DESCRIPTOR);
        response = toggleAirplaneMode(data.readInt() != 0);
        break;
      case TRANSACTION_isPreLoad:
        data.enforceInterface(DESCRIPTOR);
        response = isPreLoad();
        break;
      case TRANSACTION_notifyMainAppLaunched:
        data.enforceInterface(DESCRIPTOR);
        response = notifyMainAppLaunched();
        break;
      case TRANSACTION_getLogo:
        data.enforceInterface(DESCRIPTOR);
        response = getLogo();
        break;
      default:
        return super.onTransact(code, data, reply, flags);
      }
      reply.writeNoException();
      if (response != null) {
        reply.writeInt(1);
        response.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      } else {
        reply.writeInt(0);
      }
      return true;
    }

    private static ApiType readApiType(final Parcel data) {
      return data.readInt() != 0 ? ApiType.CREATOR.createFromParcel(data) : null;
    }

    private static class Proxy implements IBatteryGuruSystemService {

      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      /**
       * Starts a call: a Parcel with the interface token.
       */
      private static Parcel request() {
        final Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
      }

      private static void writeApiType(final Parcel data, final ApiType apiType) {
        if (apiType != null) {
          data.writeInt(1);
          apiType.writeToParcel(data, 0);
        } else {
          data.writeInt(0);
        }
      }

      /**
       * Sends the call and reads its response.
       */
      private ResponseParcel call(final int code, final Parcel data) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
          mRemote.transact(code, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0 ? ResponseParcel.CREATOR.createFromParcel(reply) : null;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ResponseParcel getServiceVersion(ApiType apiType) throws RemoteException {
        final Parcel data = request();
        writeApiType(data, apiType);
        return call(TRANSACTION_getServiceVersion, data);
      }

      @Override
      public ResponseParcel isAvailable(ApiType apiType) throws RemoteException {
        final Parcel data = request();
        writeApiType(data, apiType);
        return call(TRANSACTION_isAvailable, data);
      }

      @Override
      public ResponseParcel enableBackgroundDataForApp(int uid, boolean enable, boolean enableRBDOnWifi, long mobileDataLimit,
          long mobileDataWarning) throws RemoteException {
        final Parcel data = request();
        data.writeInt(uid);
        data.writeInt(enable ? 1 : 0);
        data.writeInt(enableRBDOnWifi ? 1 : 0);
        data.writeLong(mobileDataLimit);
        data.writeLong(mobileDataWarning);
        return call(TRANSACTION_enableBackgroundDataForApp, data);
      }

      @Override
      public ResponseParcel isBackgroundDataEnabledForApp(int uid, boolean enableRBDOnWifi, long mobileDataLimit,
          long mobileDataWarning) throws RemoteException {
        final Parcel data = request();
        data.writeInt(uid);
        data.writeInt(enableRBDOnWifi ? 1 : 0);
        data.writeLong(mobileDataLimit);
        data.writeLong(mobileDataWarning);
        return call(TRANSACTION_isBackgroundDataEnabledForApp, data);
      }

      @Override
      public ResponseParcel getBackgroundDataApps(boolean enableRBDOnWifi, long mobileDataLimit, long mobileDataWarning)
          throws RemoteException {
        final Parcel data = request();
        data.writeInt(enableRBDOnWifi ? 1 : 0);
        data.writeLong(mobileDataLimit);
        data.writeLong(mobileDataWarning);
        return call(TRANSACTION_getBackgroundDataApps, data);
      }

      @Override
      public ResponseParcel isRestrictAllBackgroundData() throws RemoteException {
        return call(TRANSACTION_isRestrictAllBackgroundData, request());
      }

      @Override
      public ResponseParcel restrictAllBackgroundData(boolean restrict) throws RemoteException {
        final Parcel data = request();
        data.writeInt(restrict ? 1 : 0);
        return call(TRANSACTION_restrictAllBackgroundData, data);
      }

      @Override
      public ResponseParcel toggleGPS(boolean enable) throws RemoteException {
        final Parcel data = request();
        data.writeInt(enable ? 1 : 0);
        return call(TRANSACTION_toggleGPS, data);
      }

      @Override
      public ResponseParcel toggleAirplaneMode(boolean enable) throws RemoteException {
        final Parcel data = request();
        data.writeInt(enable ? 1 : 0);
        return call(TRANSACTION_toggleAirplaneMode, data);
      }

      @Override
      public ResponseParcel isPreLoad() throws RemoteException {
        return call(TRANSACTION_isPreLoad, request());
      }

      @Override
      public ResponseParcel notifyMainAppLaunched() throws RemoteException {
        return call(TRANSACTION_notifyMainAppLaunched, request());
      }

      @Override
      public ResponseParcel getLogo() throws RemoteException {
        return call(TRANSACTION_getLogo, request());
      }
    }
  }

  public ResponseParcel getServiceVersion(ApiType apiType) throws RemoteException;

  public ResponseParcel isAvailable(ApiType apiType) throws RemoteException;

  public ResponseParcel enableBackgroundDataForApp(int uid, boolean enable, boolean enableRBDOnWifi, long mobileDataLimit,
      long mobileDataWarning) throws RemoteException;

  public ResponseParcel isBackgroundDataEnabledForApp(int uid, boolean enableRBDOnWifi, long mobileDataLimit,
      long mobileDataWarning) throws RemoteException;

  public ResponseParcel getBackgroundDataApps(boolean enableRBDOnWifi, long mobileDataLimit, long mobileDataWarning)
      throws RemoteException;

  public ResponseParcel isRestrictAllBackgroundData() throws RemoteException;

  public ResponseParcel restrictAllBackgroundData(boolean restrict) throws RemoteException;

  public ResponseParcel toggleGPS(boolean enable) throws RemoteException;

  public ResponseParcel toggleAirplaneMode(boolean enable) throws RemoteException;

  public ResponseParcel isPreLoad() throws RemoteException;

  public ResponseParcel notifyMainAppLaunched() throws RemoteException;

  public ResponseParcel getLogo() throws RemoteException;
}
