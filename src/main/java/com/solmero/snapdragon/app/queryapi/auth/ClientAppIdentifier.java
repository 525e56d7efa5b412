package com.solmero.snapdragon.app.queryapi.auth;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import com.google.common.base.Function;
import com.google.common.cache.Cache;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.solmero.consia.client.queryapi.auth.CommonSecurityUtils;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Captures the caller's identity once, at construction. Binder.getCallingUid and getCallingPid
 * only name the remote caller while its incoming call is being handled, so build an instance on
 * that thread, inside that call.
 */
public class ClientAppIdentifier {
	private final PackageManager packageManager;
	private final int callingUid;
	private final List<String> callingAppPackageNames;
	private final String uniqueAppId;
	private final Context context;
	private final Cache<String, List<String>> packagesInApk;
	private final static Logger logger = LoggerFactory.getLogger();

	/**
	 * A utility class that contains methods to gather identifying information
	 * from a calling application, for hosting the methods exposed by the
	 * Snapdragon service.
	 * @param packageManager The client's PackageManager instance.
	 * @param context The client's Context.
	 * @param packagesInApk A cache of all package names and their associated app processes.
	 */
	public ClientAppIdentifier(final PackageManager packageManager, Context context,
			final Cache<String, List<String>> packagesInApk) {
		this.packageManager = packageManager;
		this.packagesInApk = packagesInApk;
		this.context = context;
		callingUid = Binder.getCallingUid();
		// This must follow the uid assignment, because getApkPackageNames reads callingUid.
		callingAppPackageNames = getApkPackageNames();
		logger.d("Found: " + callingAppPackageNames.size()
				+ " packages in calling app: " + callingAppPackageNames);
		// The id depends only on the package names found above, including an empty list when none
		// matched.
		uniqueAppId = CommonSecurityUtils.preparePackageString(callingAppPackageNames);
	}

	/**
	 * Gets the package signature for the client's APK's distinct packages.
	 * @return A Collection of byte arrays that contain binary-encoded
	 * Android APK signatures.
	 * @throws PackageManager.NameNotFoundException
	 */
	public Collection<byte[]> getApkDigitalSignatures() throws PackageManager.NameNotFoundException {
		// Throws NameNotFoundException if a package was removed after construction.
		final List<Signature> allPackageSingatures = Lists.newArrayList();
		for (String packageName : callingAppPackageNames) {
			allPackageSingatures.addAll(ImmutableList.copyOf(packageManager
					.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures));
		}
		// Collections2.transform returns a lazy view, so toByteArray runs again on each iteration.
		return Collections2.transform(allPackageSingatures, new Function<Signature, byte[]>() {
			public byte[] apply(Signature signature) {
				// returns the encoded form of each signature
				return signature.toByteArray();
			}
		});
	}

    /**
     * Get the calling user's unique ID.
     * 
     * @return A user id number
     */
    public int getCallingUid() {
        return callingUid;
    }

	/**
	 * Gets the unique application ID sent by this client.
	 * @return A string built from all APK package names.
	 */
	public String getUniqueAppId() {
		return uniqueAppId;
	}
	
	public long getAppInstallDate(String packageName) throws Exception
	{
        // Milliseconds since the epoch. Throws NameNotFoundException for a package that is not
        // installed.
        return packageManager.getPackageInfo(packageName, 0).firstInstallTime;
	}

	/**
	 * Gets the package names that are associated with this calling app. This
	 * method works differently for cases where only one package name is
	 * associated with the called process, which is faster. If more than one
	 * package name exists, however, the number of passes through the components
	 * of the system can be relatively slow.
	 * @return A List of Strings that contain the package names.
	 */
	private List<String> getApkPackageNames() {
		int callingPid = Binder.getCallingPid();
		logger.d("Request received from UserId: " + callingUid + " & processId: " + callingPid);
		String[] callingApkPackageNames = packageManager.getPackagesForUid(callingUid);
		List<String> apkPackageNames;
		if (callingApkPackageNames.length == 1) {
			apkPackageNames = ImmutableList.copyOf(callingApkPackageNames);
		} else {
			// Several packages share this uid, so narrow them down by the
			// calling process name
			String processName = getProcessName(callingPid);
			logger.d("User: " + callingUid
					+ " has more than one application installed, querying package names by processName: "
					+ processName);
			List<String> processPackageNames = Lists.newArrayList(getAppPackageNamesByProcessName(processName));
			// Keeps only packages that also belong to the calling uid, so another app using the
			// same process name is excluded. The result can be empty.
			processPackageNames.retainAll(Arrays.asList(callingApkPackageNames));
			apkPackageNames = processPackageNames;
		}
		return apkPackageNames;
	}

	/**
	 * Get the process name (implicitly the caller's APK name) by the given PID
	 * that issued the IDD call.
	 * @param callingPid The caller's PID.
	 * @return String with the process name.
	 */
	private String getProcessName(int callingPid) {
		String processName = null;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processList = manager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo process : processList) {
			if (process.pid == callingPid) {
				processName = process.processName;
				break;
			}
		}
		if (processName == null) {
			throw new RuntimeException("Could not find process with processId: " + callingPid);
		}
		return processName;
	}

	/**
	 * Gets all package names associated with then given process name.
	 * @param processName The process name to query.
	 * @return List of strings of this process's known package names.
	 */
	private List<String> getAppPackageNamesByProcessName(final String processName) {
		try {
			// The loader runs only on a cache miss. A cached list is never refreshed, so apps
			// installed later with this process name are missed until the entry is evicted.
			return packagesInApk.get(processName, new Callable<List<String>>() {
				public List<String> call() throws Exception {
					List<String> installedPackageNames = Lists.newArrayList();
					List<ApplicationInfo> installedAppInfo = packageManager
							.getInstalledApplications(PackageManager.GET_META_DATA);
					for (ApplicationInfo singleAppInfo : installedAppInfo) {
						if (singleAppInfo.processName.equals(processName)) {
							installedPackageNames.add(singleAppInfo.packageName);
						}
					}
					logger.d("Populated cache with package names (" + installedPackageNames
							+ ") for the process named: " + processName);
					return installedPackageNames;
				}
			});
		} catch (ExecutionException e) {
			// ExecutionException wraps whatever the loader threw. It is rethrown unchecked and
			// also escapes the constructor.
			throw new RuntimeException(
					"Problem encountered while querying package names for processName: "
							+ processName, e);
		}
	}
}
