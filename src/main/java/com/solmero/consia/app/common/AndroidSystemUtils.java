package com.solmero.consia.app.common;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.google.common.collect.ImmutableSet;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

/**
 * Utilities for making changes to the state of the device (wifi, screen
 * brightness, etc)
 */
public class AndroidSystemUtils {

    private static final Logger logger = LoggerFactory.getLogger();

    public static class BatteryStatus {

        /**
         * Battery charge level
         */
        public int level;

        /**
         * Battery charge use scale
         */
        public int scale;

        /**
         * Current charge "plug" (power source) status
         *
         * @see BatteryManager#BATTERY_PLUGGED_AC
         * @see BatteryManager#BATTERY_PLUGGED_USB
         */
        public int chargePlug;

        /**
         * True if any power source is connected
         */
        public boolean isCharging;

        /**
         * True if USB power source is connected
         */
        public boolean usbCharge;

        /**
         * True if AC power source is connected
         */
        public boolean acCharge;

        /**
         * A null intent leaves every field at its default: zero and false. getChargeLevel then
         * returns 0.
         */
        public BatteryStatus(Intent batteryIntent) {
            if (null != batteryIntent) {
                if (batteryIntent.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
                    chargePlug = batteryIntent.getIntExtra(
                            BatteryManager.EXTRA_PLUGGED, -1);
                    // EXTRA_PLUGGED is 0 when running on battery, so any positive plug type counts
                    // as charging.
                    isCharging = chargePlug > 0;
                    usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
                    acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);
                }

                // Missing extras leave -1 in level and scale. With both missing, getChargeLevel
                // gives (-1 * 100) / -1 = 100.
                level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL,
                        -1);
                scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE,
                        -1);
            }
        }

        public int getChargeLevel() {
            /**
             * Avoid division by zero
             */
            if (this.scale == 0) {
                return 0;
            } else {
                // Integer division truncates, for example level 3 and scale 4 give 75, and level
                // 45 and scale 100 give 45.
                return (this.level * 100) / this.scale;
            }
        }
    };

    /**
     * Holds the brightness mode, then the brightness level, in the same order toggleBrightness
     * uses.
     */
    public static final int LPM_ACTIVE_BRIGHTNESS[] = new int[] { 0, 0 };
    public static final int LPM_ACTIVE_SCREEN_TIMEOUT = 15000;

    private static final int WIFI_AP_STATE_ENABLING = 12;
    private static final int WIFI_AP_STATE_ENABLED = 13;

    // Cache the launcher intent so that we don't have to build it each time
    // we need it
    private static final Intent launcherIntent = buildLauncherIntent();

    /**
     * Make an intent to be used to detect launcher apps
     *
     * @return an intent for to list launcher apps
     */
    private static Intent buildLauncherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        return intent;
    }

    /**
     * Determines whether the device is currently in airplane mode
     *
     * @param context
     * @return True if device is currently in airplane mode, otherwise false
     */
    public static boolean isInAirplaneMode(Context context) {
        int airplaneMode = 0;
        // Airplane mode is read from Settings.System before Jelly Bean MR1 and from
        // Settings.Global from then on. A missing value reads as 0, which means off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            airplaneMode = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);
        } else {
            airplaneMode = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
        }
        return airplaneMode == 0 ? false : true;
    }

    /**
     * Checks whether the current device is charging or not
     *
     * @param context
     * @return true if the device is charging
     */
    public static boolean isCharging(Context context) {
        // Registering a null receiver returns the last sticky battery broadcast without keeping a
        // registration.
        Intent ibat = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));

        // A missing EXTRA_PLUGGED yields -1, which is not 0, so it counts as charging here.
        // BatteryStatus instead requires a value greater than 0.
        return (null != ibat)
                && (ibat.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != 0);
    }

    /**
     * Gets the set of package identifiers for the available home/launcher apps
     *
     * @param context
     * @return set of package identifiers for the home screen apps
     */
    public static Set<String> getLauncherApp(Context context) {
        PackageManager packMan = context.getPackageManager();
        List<ResolveInfo> lst = packMan.queryIntentActivities(launcherIntent,
                512);

        ImmutableSet.Builder<String> setBuilder = ImmutableSet.builder();
        // The set drops duplicates when one package provides several home activities.
        for (ResolveInfo ri : lst) {
            setBuilder.add(ri.activityInfo.applicationInfo.packageName);
        }
        return setBuilder.build();
    }

    /**
     * Gets the current battery status
     *
     * @param context
     *            used to get the receiver for battery details
     * @return current BatteryStatus
     * @see BatteryStatus
     */
    public static BatteryStatus getBatteryStatus(Context context) {

        Intent ibat = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));

        BatteryStatus batStatus = new BatteryStatus(ibat);

        return batStatus;
    }

    /**
     * Enables or disables the wifi radio
     *
     * @param context
     *            for creating the wifi manager
     * @return whether the wifi radio is enabled after the call
     * @see WifiManager#setWifiEnabled
     * @see WifiManager#isWifiEnabled
     */
    public static boolean toggleWifi(Context context, boolean apply,
            Boolean enable) {
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        boolean prevState = (WifiManager.WIFI_STATE_ENABLED == wm
                .getWifiState());

        if (apply) {
            // A null enable is treated as false, so wifi is disabled. With apply set, the return
            // value is the requested state, not a fresh read.
            if (enable != null && enable) {
                wm.setWifiEnabled(true);
                prevState = true;
            } else {
                wm.setWifiEnabled(false);
                prevState = false;
            }
            wm.getWifiState();
            return prevState;
        }
        return prevState;
    }

    /**
     * Toggles whether the device automatically syncs with master source
     *
     * @param context
     * @return whether auto-sync was enabled before the call
     */
    public static boolean toggleSyncs(Context context, boolean apply,
            Boolean enable) {
        boolean prevState = ContentResolver.getMasterSyncAutomatically();

        if (apply) {
            // A null enable turns auto-sync off. The return value is always the state from before
            // the call, even when apply is true.
            if (enable == null) {
                ContentResolver.setMasterSyncAutomatically(false);
            } else {
                ContentResolver.setMasterSyncAutomatically(enable);
            }
            return prevState;
        }
        return prevState;
    }

    /**
     * Enables or disables the bluetooth radio.
     *
     * @param context
     * @return whether the bluetooth radio is enabled after the call
     * @see BluetoothAdapter#isEnabled()
     * @see BluetoothAdapter#enable()
     * @see BluetoothAdapter#disable()
     */
    public static boolean toggleBluetooth(Context context, boolean apply,
            Boolean enable) {
        boolean prevState = false;
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (null != ba) {
            // Locally enable/disable bluetooth
            prevState = ba.isEnabled();
            if (apply) {
                // A null enable disables bluetooth but returns the state from before the call. A
                // non-null enable returns the requested value instead. With no adapter the method
                // returns false.
                if (enable == null) {
                    ba.disable();
                } else {
                    if (enable) {
                        ba.enable();
                    } else {
                        ba.disable();
                    }
                    prevState = enable;
                }
                return prevState;
            }
        }
        return prevState;
    }

    /**
     * Changes the brightness mode and level of the screen
     *
     * @param apply
     * @param context
     * @param prevValue
     * @return the brightness mode and level after the call has completed
     */
    public static int[] toggleBrightness(Context context, boolean apply,
            int[] prevValue) {
        // Get the previous values for the brightness
        int[] prevState = null;
        try {
            int prevMode = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            int prevBrightness = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            prevState = new int[] { prevMode, prevBrightness };
        } catch (SettingNotFoundException e) {
            logger.e("AndroidSystemUtils.toggleBrightness toggle:" + apply
                    + " prevValue:" + prevValue, e);
        }

        if (apply) {
            int changeMode = 0;
            int changeBrightness = 0;
            // A null prevValue writes LPM_ACTIVE_BRIGHTNESS (mode 0, level 0). isLowPowerMode then
            // reports true for these values.
            if (prevValue == null) {
                changeMode = LPM_ACTIVE_BRIGHTNESS[0];
                changeBrightness = LPM_ACTIVE_BRIGHTNESS[1];
            } else {
                changeMode = prevValue[0];
                changeBrightness = prevValue[1];
            }

            // Set the brightness level, then the brightness mode
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, changeBrightness);
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, changeMode);

            // From here the returned array is the values just written, not the values read before.
            // If the earlier read failed and apply is false, the method returns null.
            prevState = new int[] { changeMode, changeBrightness };
            KeyguardManager keyMan = (KeyguardManager) context
                    .getSystemService(Context.KEYGUARD_SERVICE);

            // If the keyguard is showing, start the transparent screen
            // activity again once the screen comes on or the user unlocks
            if (keyMan.inKeyguardRestrictedInputMode()) {
                // Fires on whichever comes first, screen-on or user-present, then unregisters
                // itself so the activity is started only once per registration.
                BroadcastReceiver powerOnReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Intent powerActIntent = new Intent(
                                "com.solmero.consia.intent.action.TRANSPARENT_SCREEN");
                        powerActIntent
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(powerActIntent);
                        context.unregisterReceiver(this);
                    }
                };

                IntentFilter onFilter = new IntentFilter();
                onFilter.addAction(Intent.ACTION_SCREEN_ON);
                onFilter.addAction(Intent.ACTION_USER_PRESENT);
                // Registered on the application context so the receiver does not depend on the
                // lifetime of the caller's context.
                context.getApplicationContext().registerReceiver(
                        powerOnReceiver, onFilter);
            }

            // Start the "dummy" transparent screen activity
            Intent powerActIntent = new Intent(
                    "com.solmero.consia.intent.action.TRANSPARENT_SCREEN");
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, for example
            // a service or receiver context.
            powerActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(powerActIntent);
            return prevState;
        }
        return prevState;
    }

    /**
     * Toggle the state of the wifi radio - disable it if it is enabled, or
     * enable it if it is disabled
     *
     * @param context
     *            for creating the wifi manager
     * @return the state of the wifi radio after this call has been processed
     * @see WifiManager#getWifiState()
     * @see WifiManager#setWifiEnabled(boolean)
     * @see WifiManager#getWifiState()
     */
    public static int toggleWifi(Context context, boolean apply) {
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        int state = -1;
        try {
            // First get the wifi AP state and turn the AP off if it is on
            int wifiApState = getWifiApState(wm);
            if (apply) {
                if (wifiApState == WIFI_AP_STATE_ENABLING
                        || wifiApState == WIFI_AP_STATE_ENABLED) {
                    setWifiApEnabled(wm, false);
                }
            }

            boolean wasWifiEnabled = wm.isWifiEnabled();
            state = wm.getWifiState();
            if (apply) {
                wm.setWifiEnabled(!wasWifiEnabled);
                // Read straight after the request, so the value is whatever state the manager
                // reports at that moment.
                state = wm.getWifiState();
            }

        } catch (Exception e) {
            logger.e("AndroidSystemUtils.toggleWifi Error toggling wifi", e);
            state = -1;
        }
        return state;
    }

    private static int getWifiApState(WifiManager wm) throws Exception {
        // getMethod only finds public methods, but it also searches superclasses. The boxed
        // Integer is unboxed by the cast, so a null result would throw, and toggleWifi reports
        // that as -1.
        return (Integer) wm.getClass().getMethod("getWifiApState").invoke(wm);
    }

    private static void setWifiApEnabled(WifiManager wm, Boolean enabled)
            throws Exception {
        // getDeclaredMethod only finds a method declared on the runtime class itself. The
        // WifiConfiguration argument is passed as null.
        wm.getClass().getDeclaredMethod("setWifiApEnabled",
                WifiConfiguration.class, boolean.class)
                .invoke(wm, null, enabled);
    }

    /**
     * Low power mode is exactly brightness mode 0 together with brightness level 0, which are the
     * values in LPM_ACTIVE_BRIGHTNESS.
     */
    public static boolean isLowPowerMode(int brightnessMode, int brightness) {
        return brightnessMode == 0 && brightness == 0;
    }

    public static State toggleRadio(Context context, boolean apply) {
        State state = getMobileDataEnabled(context);
        // UNKNOWN means the reflective read failed. It is returned as-is and no change is
        // attempted.
        if (state == State.UNKNOWN) {
            return state;
        }

        if (apply) {
            // Flips the current state: CONNECTED disables mobile data, and anything else enables
            // it.
            boolean enable = state == State.CONNECTED ? false : true;
            return setMobileDataEnabled(context, enable);
        } else {
            return state;
        }
    }

    public static boolean toggleRadio(Context context, boolean apply,
            Boolean enable) {
        State state = getMobileDataEnabled(context);
        if (state == State.UNKNOWN) {
            return false;
        }

        if (apply) {

            // A null enable disables mobile data.
            boolean en = false;
            if (enable != null) {
                en = enable;
            }
            state = setMobileDataEnabled(context, en);
        }

        // A failed write returns UNKNOWN, so the result is false, the same as disabled.
        if (state == State.CONNECTED) {
            return true;
        }
        return false;
    }

    private static Object getIConnectivityManager(Context context)
            throws ClassNotFoundException, NoSuchFieldException,
            IllegalAccessException {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks the runtime class up by name and reads its own declared "mService" field.
        // getDeclaredField does not search superclasses, so the field must be declared on that
        // exact class or NoSuchFieldException is thrown.
        Class<?> cmClass = Class.forName(cm.getClass().getName());
        Field serviceField = cmClass.getDeclaredField("mService");
        serviceField.setAccessible(true);
        return serviceField.get(cm);
    }

    public static NetworkInfo.State getMobileDataEnabled(Context context) {
        try {
            // Read the hidden mobile data setting through reflection
            Object iConnectivityManager = getIConnectivityManager(context);
            Method getMobileDataEnabledMethod = Class.forName(
                    iConnectivityManager.getClass().getName()).getDeclaredMethod(
                    "getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            Object retVal = getMobileDataEnabledMethod
                    .invoke(iConnectivityManager);
            boolean isEnabled = false;
            // A return value that is not a Boolean, including null, is treated as disabled rather
            // than unknown.
            if (retVal instanceof Boolean) {
                isEnabled = ((Boolean) retVal).booleanValue();
            }
            return isEnabled ? NetworkInfo.State.CONNECTED
                    : NetworkInfo.State.DISCONNECTED;
        } catch (Exception e) {
            logger.e("AndroidSystemUtils.getMobileDataEnabled Error", e);
        }
        return NetworkInfo.State.UNKNOWN;
    }

    public static NetworkInfo.State setMobileDataEnabled(Context context,
            boolean enabled) {
        try {
            // Change the hidden mobile data setting through reflection
            Object iConnectivityManager = getIConnectivityManager(context);
            Class<?> iConnectivityManagerClass = Class
                    .forName(iConnectivityManager.getClass().getName());
            // Try setMobileDataEnabled(boolean) first; if it does not exist,
            // fall back to setMobileDataEnabled(String pkgName, boolean enabled)
            try {
                Method setMobileDataEnabledMethod = iConnectivityManagerClass
                        .getDeclaredMethod("setMobileDataEnabled",
                                boolean.class);
                setMobileDataEnabledMethod.setAccessible(true);
                setMobileDataEnabledMethod.invoke(iConnectivityManager,
                        enabled);
            } catch (NoSuchMethodException ex) {
                Method setMobileDataEnabledMethod = iConnectivityManagerClass
                        .getDeclaredMethod("setMobileDataEnabled",
                                String.class, boolean.class);
                setMobileDataEnabledMethod.setAccessible(true);
                setMobileDataEnabledMethod.invoke(iConnectivityManager,
                        context.getPackageName(), enabled);
            }
            logger.d("AndroidSystemUtils.setMobileDataEnabled: setting mobile data radio to: "
                    + (enabled ? "enabled" : "disabled"));
            // Reports the requested state, not one read back after the call. A caller sees
            // CONNECTED as soon as the invoke returns without throwing.
            return enabled ? NetworkInfo.State.CONNECTED
                    : NetworkInfo.State.DISCONNECTED;
        } catch (Exception e) {
            logger.e("AndroidSystemUtils.setMobileDataEnabled Error setting to:"
                    + (enabled ? "enabled" : "disabled"), e);
        }
        return NetworkInfo.State.UNKNOWN;
    }

    /**
     * Changes the screen time-out.
     *
     * @param context
     * @param apply
     *            apply value or not
     * @param prevValue
     *            the value to set
     * @return the screen timeout set after the call has finished
     */
    public static int toggleScreenTimeout(Context context, boolean apply,
            Integer prevValue) {
        // Get the current screen timeout
        int prevState = -1;
        try {
            // If the setting is missing, -1 is returned when apply is false.
            prevState = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (SettingNotFoundException e) {
            logger.e("AndroidSystemUtils.toggleScreenTimeout toggle:" + apply
                    + " prevValue:" + prevValue, e);
        }

        if (apply) {
            // A null prevValue applies LPM_ACTIVE_SCREEN_TIMEOUT, which is 15000 ms, or 15 s.
            // Either branch returns the value written without reading it back.
            if (prevValue == null) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT,
                        LPM_ACTIVE_SCREEN_TIMEOUT);
                return LPM_ACTIVE_SCREEN_TIMEOUT;
            } else {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT, prevValue);
                return prevValue;
            }
        }
        return prevState;
    }

    /**
     * Set vibration on touch
     *
     * @param context
     * @param apply
     *            apply value or not
     * @param prevValue
     *            the value to set
     * @return the value of vibration on touch after the call
     */
    public static int toggleVibrateOnTouch(Context context, boolean apply,
            Integer prevValue) throws SettingNotFoundException {
        // Get the current haptic feedback setting
        int prevState = Settings.System.getInt(context.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED);

        if (apply) {
            // A null prevValue turns haptic feedback off by writing 0.
            if (prevValue == null) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
                return 0;
            } else {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.HAPTIC_FEEDBACK_ENABLED, prevValue);
                return prevValue;
            }
        }
        return prevState;
    }

    /**
     * Gives the maximum supported CPU frequency.
     *
     * @return Maximum cpu frequency as a string or "unknown" if the value cannot be read
     */
    public static String getMaxCpuFrequency() {

        String result = "unknown";
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            String line;
            // Only the last non-empty line is kept. If a line fails to parse, the loop ends and
            // any earlier result is kept.
            while ((line = br.readLine()) != null) {
                if (line.length() > 0) {
                    // The file holds kHz, so dividing by 1000 gives MHz, for example 1500000
                    // becomes "1500".
                    result = "" + (Integer.parseInt(line) / 1000);
                }
            }
        } catch (Exception e) {
            logger.e("AndroidSystemUtils.getMaxCpuFrequency: error reading cpuinfo_max_freq file", e);
        } finally {
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                    logger.e("DataUploadImpl.getMaxCpuFrequency: error closing buffered file reader", e);
                }
            }
        }

        return result;
    }

    /**
     * Return whether the device is connected, depending on what
     * {@code isWifi} is set to. If {@code isWifi} is set to true, this
     * function will only return true if WiFi is connected. Otherwise, this
     * function will return true if the device is connected to either WiFi or
     * mobile data.
     *
     * @param context
     * @param isWifi
     *            if true, only return true if the device is connected to WiFi,
     *            otherwise return true if the device is on WiFi or mobile data
     * @return whether the device is connected or not
     * @see ConnectivityManager
     */
    public static boolean isConnected(Context context, boolean isWifi) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked. A null result, meaning no active network, returns
        // false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (null != info) {
            if (isWifi) {
                logger.d("DataUploadService.isConnected: checking for wifi connection");
                return (info.getType() == ConnectivityManager.TYPE_WIFI && info
                        .isConnected());
            } else {
                logger.d("DataUploadService.isConnected: checking for wifi or mobile connection");
                if ((info.getType() == ConnectivityManager.TYPE_WIFI || info
                        .getType() == ConnectivityManager.TYPE_MOBILE)
                        && info.isConnected()) {
                    return true;
                }
            }
        }
        // No matching connection
        return false;
    }
}
