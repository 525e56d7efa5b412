/*
 * Collects device- and app-level helpers: a developer-mode switch read from a marker file under
 * the storage directory that FileUtil resolves, a composite device id string, the installed
 * version code, the local time zone offset, creation and validation of the install id, a
 * package-name check and integer rounding. The methods share no state besides the logger and can
 * be called in any order.
 */
package com.solmero.consia.app.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.google.common.base.Strings;
import com.solmero.consia.app.common.file.FileUtil;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.network.file.DeviceInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class SnapdragonSystemUtils {
  private static final String MAC_ADDRESS_SEEDED_UUID_SUFFIX = "-W";
  private static final Logger logger = LoggerFactory.getLogger();
  
  /**
   * Developer mode is on when an "SP" marker file exists in the debug directory of the storage
   * location.
   */
  public static boolean isDevModeEnabled(PropertyInterface properties, String settingsKey) {
    boolean devMode = true;
    try {
      // Resolves the storage root named by the settingsKey property; it can throw, for example
      // when running as the system user with no path set, and the catch below turns that into
      // false.
      File dir = FileUtil.getStorageDirectory(properties, settingsKey);
      if (!dir.canRead()) {
        logger.d("SnapdragonSystemUtils.isDevModeEnabled(): Problem reading storage location: %s", dir.getAbsolutePath());
        return false;
      }
      
      // The marker is <storage>/<DEBUG_DIR property>/SP; only its existence matters, not its
      // contents.
      devMode = new File(dir.getPath() + File.separatorChar + properties.getStringValue("DEBUG_DIR"), "SP").exists();
      if (!devMode) {
        return false;
      }
      
      logger.d("SnapdragonSystemUtils.isDevModeEnabled: Developer Mode is ON.");
    } catch (Exception e) {
      devMode = false;
      logger.e("SnapdragonSystemUtils.isDevModeEnabled(): Problem accessing sd card.", e);
    }
    return devMode;
  }
  
  public static String getDeviceId(DeviceInfo deviceInfo) {
    StringBuilder deviceId = new StringBuilder();
    // Produces MODEL-maxCpuFreq-release/buildCode, with hyphens between the first three parts and
    // a slash before the build code.
    deviceId.append(Build.MODEL).append("-");
    deviceId.append(AndroidSystemUtils.getMaxCpuFrequency()).append("-");
    deviceId.append(deviceInfo.getAndroidRelease()).append("/");
    return deviceId.append(deviceInfo.getAndroidBuildCode()).toString();
  }
  
  public static int getMyVersion(Context context) {
    int curVersion;
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      curVersion = packageInfo.versionCode;
    } catch (Exception e) {
      logger.e("SnapdragonSystemUtils.getMyVersion error", e);
      // -1 tells callers that the version code could not be read, for example when the package
      // lookup fails.
      curVersion = -1;
    }
    return curVersion;
  }
  
  /**
   * Returns the time zone offset in the format +0000/-0500/etc
   * 
   * @return String
   */
  @SuppressLint("SimpleDateFormat")
  public static String getCurrentTimeZone() {
    // Pattern "Z" gives a sign plus four digits for the current offset, so a zone five hours
    // behind UTC yields -0500.
    SimpleDateFormat tz = new SimpleDateFormat("Z");
    return tz.format(new Date());
  }
  
  public static boolean isValidCiid(String ciid) {
    // Null, empty or "-1" (surrounding spaces ignored) are invalid; anything else passes,
    // including a string of only spaces.
    return ((!Strings.isNullOrEmpty(ciid)) && (!"-1".equals(ciid.trim())));
  }
  
  public static String generateCiid(Context ctx) {
    WifiManager mgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = mgr.getConnectionInfo();
    String mac = null;
    if(info != null) {
      mac = info.getMacAddress();
    }
    // A usable MAC yields a name-based UUID, so the same address always produces the same id,
    // tagged with the -W suffix; a missing, empty or exactly-listed fixed address falls back to a
    // new random UUID on each call.
    return (mac != null && !mac.isEmpty() && !"02:00:00:00:00:00".equals(mac)) 
         ? UUID.nameUUIDFromBytes(mac.getBytes()).toString() + MAC_ADDRESS_SEEDED_UUID_SUFFIX
         : UUID.randomUUID().toString();
  }
  
  public static boolean isBatteryGuru(Context ctx)  {
    return ctx.getPackageName().equals("com.solmero.snapdragon.app");
  }
  
  /**
   * Rounds value down to the nearest multiple of one.
   * @param value
   *            value to be rounded down
   * @param one
   *            the multiple to round down to
   * @return the largest multiple of one not greater than value
   */
  public static int roundDownToNearest(int value, int one) {
    // Floors the float quotient and scales back: 17 with one 5 gives floor(3.4)*5 = 15, and -3
    // gives floor(-0.6)*5 = -5.
    return (int) (Math.floor((float)value/one) * (float) one);
  }
}
