/*
 * Holds one process-wide snapshot of device and app details, built eagerly when the first init
 * call constructs the instance. Construction fills a DeviceInfo from Build constants, the current
 * time-zone offset, a WebView user agent, the package label and version name, and the database
 * version from DbFileUtils when an OrmLite helper is given. get then returns that same object
 * without refreshing it. The user agent can only be read on the main thread, so init should run
 * there. isLockScreenDisabled is the only member that queries the device anew on each call.
 */
package com.solmero.consia.battery.app.data.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.network.file.DeviceInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Responsible for obtaining the client device details.
 */
public final class DeviceInfoProvider {
    
    private static final Logger logger = LoggerFactory.getLogger();
    
    private final TelephonyManager telephonyManager;
    private final Context applicationContext;
    /**
     * May be null, in which case no client database version is recorded.
     */
    private OrmLiteSqliteOpenHelper sqliteHelper;
    
    /**
     * Set only by the first init call; getInstance returns null until then.
     */
    private static DeviceInfoProvider _instance;
    private final DeviceInfo deviceInfo;
    
    private DeviceInfoProvider(final TelephonyManager telephonyManager, 
            final Context applicationContext, 
            final OrmLiteSqliteOpenHelper sqliteHelper) {
        this.telephonyManager = telephonyManager;
        this.applicationContext = applicationContext;
        this.sqliteHelper = sqliteHelper;
        this.deviceInfo = getDeviceInfo();
    }
    
    
    
    /**
     * The first call of either init overload creates the instance. Every later call returns it
     * unchanged and ignores its arguments, including a test IMEI.
     */
    public static final synchronized DeviceInfoProvider init(
            final TelephonyManager telephonyManager, 
            final Context applicationContext, 
            final OrmLiteSqliteOpenHelper sqliteHelper) {
        
        if (_instance == null) {
            _instance = new DeviceInfoProvider(telephonyManager, 
                    applicationContext, sqliteHelper);
        }
        return _instance;
    }

    
    private DeviceInfoProvider(final TelephonyManager telephonyManager, 
            final Context applicationContext, 
            final OrmLiteSqliteOpenHelper sqliteHelper,
            final String testDeviceImei) {
        this.telephonyManager = telephonyManager;
        this.applicationContext = applicationContext;
        this.sqliteHelper = sqliteHelper;
        this.deviceInfo = getDeviceInfo(testDeviceImei);
    }
    
    
    
    public static final synchronized DeviceInfoProvider init(
            final TelephonyManager telephonyManager, 
            final Context applicationContext, 
            final OrmLiteSqliteOpenHelper sqliteHelper,
            final String testDeviceImei) {
        
        if (_instance == null) {
            _instance = new DeviceInfoProvider(telephonyManager, 
                    applicationContext, sqliteHelper, testDeviceImei);
        }
        return _instance;
    }


    public static synchronized DeviceInfoProvider getInstance() {
        return _instance;
    }

    
    /**
     * Returns the device info object populated with the parameters that are
     * useful for device identification, built when this provider was created.
     */
    public DeviceInfo get() {
        return deviceInfo;
    }
    
    
    
    /**
     * Builds the production snapshot with the IMEI set to the text "Unknown". The hardware
     * description joins the product, model and display build strings with colons, for example
     * product p1, model m2 and display d3 give "p1:m2:d3".
     */
    private DeviceInfo getDeviceInfo() {
        DeviceInfo d = new DeviceInfo();
        d.setImei("Unknown");
        d.setTimezone(getTimeZoneOffset());
        d.setUserAgent(getUserAgentString(applicationContext));
        d.setHardwareDescription(Build.PRODUCT
            + ":" + Build.MODEL + ":" + Build.DISPLAY);
        d.setAppVersion(getAppVersion(applicationContext));
        // Build.VERSION.SDK holds the API level as a string.
        d.setAndroidVersion(Build.VERSION.SDK);
        d.setAndroidRelease(Build.VERSION.RELEASE);
        d.setAndroidBuildCode(Build.DISPLAY);
        
        if (sqliteHelper != null) {
            d.setClientDatabaseVersion(DbFileUtils.getInstance()
                .getDbVersionInfo(sqliteHelper));
        }
        logger.d("DeviceInfo object initialised: " + d);
        return d;
    }
    
    
    /**
     * Same as the production build, except that the IMEI comes from the argument as given and the
     * Android release and build code are left unset. A null IMEI later makes NetworkApiProvider
     * send "Unknown" as its sender id.
     */
    private DeviceInfo getDeviceInfo(final String testDeviceImei) {
        DeviceInfo d = new DeviceInfo();
        d.setImei(testDeviceImei);
        d.setTimezone(getTimeZoneOffset());
        d.setUserAgent(getUserAgentString(applicationContext));
        d.setHardwareDescription(Build.PRODUCT 
            + ":" + Build.MODEL + ":" + Build.DISPLAY);
        d.setAppVersion(getAppVersion(applicationContext));
        d.setAndroidVersion(Build.VERSION.SDK);
        if (sqliteHelper != null) { 
            d.setClientDatabaseVersion(
                DbFileUtils.getInstance().getDbVersionInfo(sqliteHelper));
        }
        logger.d("DeviceInfo object initialised: " + d);
        return d;
    }
    
    
    /**
     * Checks if the settings / security has been configured to
     * disable the lock screen. Inspects the LockPatternUtils class
     * to determine if the lock screen is disabled or not.
     * NOTE:This may not necessarily be supported on all 
     * devices if they make changes to the internal api.
     * @return True if the screen lock is set to none and return False
     * in any other case.If any reflection error occurs, this method
     * will always return True.
     */
    public Boolean isLockScreenDisabled() {
        Boolean disabled = true;
        try {
            // The class is internal to the platform, so it is reached by name. A missing class,
            // constructor or method, or an exception inside the invoked call, goes to the catch
            // block and leaves the default in place.
            Class<?> clazz = Class.forName("com.android.internal."
                + "widget.LockPatternUtils");
            Constructor<?> ctor = clazz.getDeclaredConstructor(Context.class);
            Object lockPatternUtils = ctor.newInstance(applicationContext);
            Method method = clazz.getDeclaredMethod("isLockScreenDisabled");
            disabled = (Boolean) method.invoke(lockPatternUtils);
        } catch (Exception e) {
            logger.e("DeviceInfoProvider.isLockScreenDisabled():"
                + " failed to determine if screen lock enabled/disabled."
                + " defaulting to disabled", e, new Object[]{});
        }
        return disabled;
    }

    
    private String getTimeZoneOffset() {
        String timezoneOffset = null;
        try {
            // Pattern Z gives the offset of the default time zone at this moment in RFC 822 form,
            // for example "+0100" for one hour east of UTC or "-0500" for five hours west. Null is
            // returned if formatting fails.
            SimpleDateFormat format = new SimpleDateFormat("Z");

            Date currentTime = new Date();
            String str = format.format(currentTime);
            timezoneOffset = str;
        } catch (Exception e) {
            logger.d("DeviceInfoProvider.getTimeZoneOffset() error: " + e);
        } 
        return timezoneOffset; 
    }




    private String getAppVersion(Context context) {
        String rv = null;
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        try {
            PackageInfo pInfo = pm.getPackageInfo(pkg, 0);
            // Joins the label and version name, for example label MyApp and version 1.4 give
            // "MyApp v1.4". Null is returned if the package lookup fails.
            rv = pInfo.applicationInfo.loadLabel(pm) + " v" + pInfo.versionName;
        } catch (NameNotFoundException e) {
            logger.e("Problem getting app version", e, new Object[]{});
        }
        return rv;
    }
    
    
    private String getUserAgentString(Context context) {
        String userAgentString;
        // please note that user agent must be called from main thread
        if (!isMainThread()) {
            this.logger.w("Not running on main thread,"
                + " so user agent string is not available");
            // This placeholder is recorded instead of a real agent when construction runs off the
            // main thread.
            userAgentString = "NotMainThread";
        } else {
            // A throwaway WebView is created only to read its default user agent and is destroyed
            // straight afterwards.
            WebView webView = new WebView(context);
            userAgentString = webView.getSettings().getUserAgentString();
            webView.destroy();
        }
        return userAgentString;
    }

    
    private boolean isMainThread() {
        // Compares thread identity, so this is true only on the thread that owns the main looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

}
