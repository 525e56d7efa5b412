package com.solmero.snapdragon.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.provider.Settings;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.client.queryapi.auth.KeyAuthenticator;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.ui.appwidget.AppWidgetUpdateController;

/**
 * Device state and toggles used by the widgets, notifications and screens.
 */
public class SystemUtil {

    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Brightness states of the widget's toggle, with the manual level each one sets.
     */
    public enum ScreenBrightness {
        AUTO(-1), LOW(30), MID(128), HIGH(255);

        public final int level;

        ScreenBrightness(int level) {
            this.level = level;
        }
    }

    private SystemUtil() {
    }

    public static AndroidSystemUtils.BatteryStatus getBatteryStatus(Context context) {
        return AndroidSystemUtils.getBatteryStatus(context);
    }

    public static int getBatteryPercentage(Context context) {
        return getBatteryStatus(context).getChargeLevel();
    }

    /**
     * @return whether Google location services (the network location provider) are on the device.
     */
    public static boolean isGoogleServicesInstalled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null;
    }

    /**
     * @return whether master sync is on after the call; when apply is set, it is switched over first.
     */
    public static boolean toggleGlobalSync(Context context, boolean apply) {
        boolean syncOn = AndroidSystemUtils.toggleSyncs(context, false, null);
        if (apply) {
            syncOn = !AndroidSystemUtils.toggleSyncs(context, true, !syncOn);
        }
        return syncOn;
    }

    /**
     * @return the brightness state after the call; when apply is set, the next state is set first.
     */
    public static ScreenBrightness toggleBrightness(Context context, boolean apply) {
        ScreenBrightness brightness = ScreenBrightness.AUTO;
        int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            int level = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
            brightness = level < (ScreenBrightness.LOW.level + ScreenBrightness.MID.level) / 2 ? ScreenBrightness.LOW
                    : level < (ScreenBrightness.MID.level + ScreenBrightness.HIGH.level) / 2 ? ScreenBrightness.MID
                    : ScreenBrightness.HIGH;
        }
        if (apply) {
            brightness = AppWidgetUpdateController.getNextScreenBrightnessState(brightness);
            int[] value = brightness == ScreenBrightness.AUTO
                    ? new int[] { Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                            Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) }
                    : new int[] { Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, brightness.level };
            AndroidSystemUtils.toggleBrightness(context, true, value);
        }
        return brightness;
    }

    /**
     * @return whether a recalibration of the battery benefit is running (BE property BATTERY_BENEFIT_RECALIBRATE).
     */
    public static boolean isInReCalibrationMode() {
        BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            return db.getPropertyDao().getBooleanValue("BATTERY_BENEFIT_RECALIBRATE");
        } catch (Exception e) {
            logger.e("SystemUtil.isInReCalibrationMode: Error - " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.release();
            }
        }
        return false;
    }

    /**
     * @return whether this app is signed with the certificate of the given SHA-1 fingerprint.
     */
    public static boolean isSignedWithKey(Context context, String sha1Fingerprint) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                if (sha1Fingerprint.equalsIgnoreCase(KeyAuthenticator.getFingerprint(signature.toByteArray(), "SHA-1"))) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.e("SystemUtil.isSignedWithKey: Error - " + e.getMessage(), e);
        }
        return false;
    }
}
