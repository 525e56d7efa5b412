package com.solmero.consia.client.utils;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a package's manifest for required permissions, services and receivers.
 */
public class ManifestChecker {

	private static final String[] requiredPermissions = {
			"android.permission.INTERNET",
			"android.permission.WAKE_LOCK",
			"android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_WIFI_STATE",
			"android.permission.ACCESS_NETWORK_STATE",
			"android.permission.GET_TASKS",
			"com.android.browser.permission.READ_HISTORY_BOOKMARKS",
			"android.permission.BATTERY_STATS",
			"android.permission.READ_SYNC_SETTINGS",
	};

	private static String[] requiredServicesAndReceivers = {
			"com.solmero.consia.client.services.CaptureEventService",
			"com.solmero.consia.client.services.ProcessEventService",
			"com.solmero.consia.client.services.ProcessInfoService",
			"com.solmero.consia.client.services.SystemUpdateService",
			"com.solmero.consia.client.services.LocationService",
			"com.solmero.consia.client.receivers.BootReceiver",
			"com.solmero.consia.client.receivers.SystemUpdateServiceReceiver",
			"com.solmero.consia.client.receivers.EventCaptureReceiver",
	};

	private List<String> missingPermissions = new ArrayList<String>();
	private List<String> missingServicesAndReceivers = new ArrayList<String>();

	private PackageManager packageManager;

	/**
	 * Constructor of ManifestChecker
	 * 
	 * @param packageManager
	 */
	public ManifestChecker(PackageManager packageManager){
		this.packageManager = packageManager;
	}

	/**
	 * get the package info
	 * 
	 * @param pkg
	 * @return Package Info
	 */
	public PackageInfo getPackage(String pkg) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS
					| PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore
		}

		return packageInfo;
	}

	/**
	 * check to see if manifest has all required declarations
	 * 
	 * @param packageInfo
	 * @return true if manifest file has all declarations.
	 */
	public boolean checkManifest(PackageInfo packageInfo) {
		boolean permissionsOK = checkPermissions(packageInfo);
		boolean servicesAndRecivers = checkServicesAndRecivers(packageInfo);
		return permissionsOK && servicesAndRecivers;
	}

	/**
	 * check to see if manifest has all required permissions
	 * 
	 * @param packageInfo
	 * @return true if manifest file has all permissions.
	 */
	public boolean checkPermissions(PackageInfo packageInfo) {
		// Check for permissions
		missingPermissions.clear();
		for (String permission : requiredPermissions) {
			boolean found = false;

			for (String name : packageInfo.requestedPermissions) {
				if (permission.equals(name))
					found = true;
			}

			if (!found)
				missingPermissions.add(permission);
		}

		return missingPermissions.isEmpty();
	}

	/**
	 * check to see if manifest has all required services / broadcast
	 * receiver declarations
	 * 
	 * @param packageInfo
	 * @return true if manifest file has all services required.
	 */
	public boolean checkServicesAndRecivers(PackageInfo packageInfo) {
		// Check for services and recivers
		missingServicesAndReceivers.clear();
		List<String> allServiesAndReceivers = new ArrayList<String>();

		for (ServiceInfo service : packageInfo.services) {
			allServiesAndReceivers.add(service.name);
		}

		for (ActivityInfo receiver : packageInfo.receivers) {
			allServiesAndReceivers.add(receiver.name);
		}

		for (String activityName : requiredServicesAndReceivers) {
			boolean found = false;

			for (String name : allServiesAndReceivers) {
				if (activityName.equals(name))
					found = true;
			}

			if (!found)
				missingServicesAndReceivers.add(activityName);
		}
		return missingServicesAndReceivers.isEmpty();
	}

	/**
	 * returns missing permissions
	 * 
	 * @return List<String>
	 */
	public List<String> getMissingPermissions() {
		return new ArrayList<String>(missingPermissions);
	}

	/**
	 * returns missing services and receivers declarations
	 * 
	 * @return List<String>
	 */
	public List<String> getMissingServicesAndReceivers() {
		return new ArrayList<String>(missingServicesAndReceivers);
	}

	/**
	 * returns list of missing declarations
	 * 
	 * @return List<String>
	 */
	public List<String> getMissingDeclarations() {
		List<String> missingDeclarations = new ArrayList<String>();
		missingDeclarations.addAll(missingPermissions);
		missingDeclarations.addAll(missingServicesAndReceivers);

		return missingDeclarations;
	}

	/**
	 * @return permissions
	 */
	public static String[] getRequiredpermissions() {
		return requiredPermissions;
	}

	/**
	 * @return services and receivers
	 */
	public static String[] getRequiredServicesAndReceivers() {
		return requiredServicesAndReceivers;
	}

}
