/*
 * Stand-in for the BatteryGuru system service: the separate, privileged system APK
 * com.solmero.snapdragon.app.system (component .service.SnapdragonSystemService), a host program outside this project.
 * It keeps its state in memory: per-uid background data flags (apps are allowed background data until told otherwise),
 * the restrict-all flag and the preload flag (set until the main app was launched). The logo is a bitmap of one colour.
 * Under Robolectric, install(Application) registers it for that component.
 */
package com.solmero.snapdragon.app.system.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceException;
import com.solmero.snapdragon.app.system.api.Status;
import com.solmero.snapdragon.app.system.api.VersionUtils;
import com.solmero.snapdragon.app.system.api.aidl.ApiType;
import com.solmero.snapdragon.app.system.api.aidl.IBatteryGuruSystemService;
import com.solmero.snapdragon.app.system.api.aidl.ResponseParcel;
import com.solmero.snapdragon.app.system.api.bgdata.BatteryGuruBgDataAPI;
import com.solmero.snapdragon.app.system.api.preload.PreLoadAPI;
import com.solmero.snapdragon.app.system.api.settings.BatteryGuruSystemSettingsAPI;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SnapdragonSystemService extends Service {

  public static final ComponentName COMPONENT = new ComponentName("com.solmero.snapdragon.app.system",
      "com.solmero.snapdragon.app.system.service.SnapdragonSystemService");

  private static final List<Class<?>> APIS = Arrays.<Class<?>>asList(BatteryGuruBgDataAPI.class, PreLoadAPI.class,
      BatteryGuruSystemSettingsAPI.class);

  private static final int LOGO_SIZE = 64;

  private final Map<Integer, Boolean> backgroundData = new ConcurrentHashMap<Integer, Boolean>();
  private volatile boolean restrictAll;
  private volatile boolean preLoad = true;

  private final IBatteryGuruSystemService.Stub binder = new IBatteryGuruSystemService.Stub() {

    @Override
    public ResponseParcel getServiceVersion(ApiType apiType) {
      try {
        return ok(isServed(apiType) ? VersionUtils.getMaxSupportedAPIVersion(apiType.get()) : VersionUtils.VERSION_UNKNOWN);
      } catch (BatteryGuruSystemServiceException e) {
        return new ResponseParcel(new Status(Status.INTERNAL_SERVICE_ERROR, e.getMessage()), null);
      }
    }

    @Override
    public ResponseParcel isAvailable(ApiType apiType) {
      return ok(isServed(apiType));
    }

    @Override
    public ResponseParcel enableBackgroundDataForApp(int uid, boolean enable, boolean enableRBDOnWifi, long mobileDataLimit,
        long mobileDataWarning) {
      backgroundData.put(uid, enable);
      return ok(null);
    }

    @Override
    public ResponseParcel isBackgroundDataEnabledForApp(int uid, boolean enableRBDOnWifi, long mobileDataLimit,
        long mobileDataWarning) {
      return ok(!Boolean.FALSE.equals(backgroundData.get(uid)));
    }

    @Override
    public ResponseParcel getBackgroundDataApps(boolean enableRBDOnWifi, long mobileDataLimit, long mobileDataWarning) {
      final int[] uids = new int[backgroundData.size()];
      int i = 0;
      for (Integer uid : backgroundData.keySet()) {
        uids[i++] = uid;
      }
      return ok(uids);
    }

    @Override
    public ResponseParcel isRestrictAllBackgroundData() {
      return ok(restrictAll);
    }

    @Override
    public ResponseParcel restrictAllBackgroundData(boolean restrict) {
      restrictAll = restrict;
      return ok(null);
    }

    @Override
    public ResponseParcel toggleGPS(boolean enable) {
      ((LocationManager) getSystemService(LOCATION_SERVICE)).setLocationEnabledForUser(enable, Process.myUserHandle());
      return ok(null);
    }

    @Override
    public ResponseParcel toggleAirplaneMode(boolean enable) {
      ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setAirplaneMode(enable);
      return ok(null);
    }

    @Override
    public ResponseParcel isPreLoad() {
      return ok(preLoad);
    }

    @Override
    public ResponseParcel notifyMainAppLaunched() {
      preLoad = false;
      return ok(null);
    }

    @Override
    public ResponseParcel getLogo() {
      Bitmap logo = Bitmap.createBitmap(LOGO_SIZE, LOGO_SIZE, Bitmap.Config.ARGB_8888);
      logo.eraseColor(Color.rgb(59, 143, 212));
      return ok(logo);
    }
  };

  private static boolean isServed(ApiType apiType) {
    return apiType != null && APIS.contains(apiType.get());
  }

  private static ResponseParcel ok(Object data) {
    return new ResponseParcel(Status.STATUS_OK, data);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Under Robolectric: installs this service for its component, as on a device that ships the system APK. The app
   * reaches it from another process, so its binder is handed over as a remote one: each call is marshalled.
   */
  public static void install(Application application) {
    final IBinder service = Robolectric.setupService(SnapdragonSystemService.class).onBind(null);
    register(application, new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return service.transact(code, data, reply, flags);
      }
    });
  }

  /**
   * Under Robolectric: registers a binder for the component, in the package manager and for binding.
   */
  public static void register(Application application, IBinder binder) {
    shadowOf(application.getPackageManager()).addServiceIfNotPresent(COMPONENT);
    // an installed APK has a version name (Consia's app version names it)
    shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(COMPONENT.getPackageName()).versionName = "1.0";
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(COMPONENT),
        COMPONENT, binder);
  }
}
