package com.solmero.consia.client.serverapi;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.network.file.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceInfoProvider implements Provider<DeviceInfo> {
	private static final Logger logger = LoggerFactory.getLogger();
	
	@Inject
	private Application application;
	
	@Inject
	private TelephonyManager telephonyManager;


	@Override
	public DeviceInfo get() {
		return getDeviceInfo();
	}

	private DeviceInfo getDeviceInfo() {
		DeviceInfo deviceInfo = new DeviceInfo();
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			deviceInfo.setTimezone(getTimeZoneOffset());
			deviceInfo.setUserAgent(getUserAgentString(application.getApplicationContext()));
			deviceInfo.setModel(getModel());
			deviceInfo.setHardwareDescription(Build.PRODUCT+":"+Build.MODEL+":"+Build.DISPLAY);
			deviceInfo.setAppVersion(getAppVersion(application.getApplicationContext()));
			deviceInfo.setAndroidVersion(Build.VERSION.SDK);
			deviceInfo.setAndroidRelease(Build.VERSION.RELEASE);
			deviceInfo.setAndroidBuildCode(Build.DISPLAY);
			deviceInfo.setClientDatabaseVersion(db.getDbVersionInfo());
			logger.d("DeviceInfo object initialised: " + deviceInfo);
		} finally {
			if (db != null) {
				db.release();
			}
		}
		return deviceInfo;
	}

	private String getModel() {
		final String model = Build.MODEL;
		final String manufacturer = Build.MANUFACTURER;
		String ans = "";
		if (null != model) {
			if (null != manufacturer) {
				if (!model.contains(manufacturer)) {
					ans += manufacturer + " ";
				}
			}
			ans += model;
		}
		return ans;
	}

	private String getTimeZoneOffset() {
		return new SimpleDateFormat("Z").format(new Date());
	}


	private String getAppVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		 
		String appVersion = null;
 
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			appVersion = packageInfo.applicationInfo.loadLabel(pm) + " v" + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			logger.e("Problem getting app version", e);
		}
		return appVersion;
	}

	private String getUserAgentString(Context context) {
		String userAgent;
		if (!isMainThread()) {
			logger.w("Not running on main thread, so user agent string is not available");
			userAgent = "NotMainThread";
		} else {
			WebView webView = new WebView(context);
			userAgent = webView.getSettings().getUserAgentString();
			webView.destroy();
		}
		return userAgent;
	}
	
	private boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

}
