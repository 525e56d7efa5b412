/*
 * Works out which app sent the current Binder call: the constructor captures the caller's uid and
 * pid, resolves the caller's package names, and joins them into one app id via
 * CommonSecurityUtils. A uid owning one package resolves directly; a shared uid is narrowed to the
 * packages whose process name matches the calling process, with the result kept in a cache
 * supplied by the owner. The signing certificates of the resolved packages can then be read for
 * key checks.
 */
package com.solmero.consia.client.queryapi.auth;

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
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class ClientAppIdentifier {
  private final static Logger logger = LoggerFactory.getLogger();

  private final int callingUid;
  private final int callingPid;
  private final Context context;
  private final PackageManager packageManager;
  private final List<String> callingAppPackageNames;
  private final String uniqueAppId;
  /**
   * Keyed by "uid:processName" and filled lazily; sharing one instance across identifiers lets
   * later calls skip the installed-application scan.
   */
  private final Cache<String, List<String>> packagesInApk;

  public ClientAppIdentifier(final PackageManager packageManager,
      final Context context, final Cache<String, List<String>> packagesInApk) {
    this.packageManager = packageManager;
    this.packagesInApk = packagesInApk;
    this.context = context;
    // Binder reports the uid and pid of the process that sent the transaction being handled, so
    // the object must be built on the binder thread during that call; elsewhere these return this
    // process's own ids.
    this.callingUid = Binder.getCallingUid();
    this.callingPid = Binder.getCallingPid();
    this.callingAppPackageNames = getApkPackageNames();
    logger.d("Found: " + callingAppPackageNames.size()
        + " packages in calling app: " + callingAppPackageNames);
    this.uniqueAppId = CommonSecurityUtils
        .preparePackageString(callingAppPackageNames);
  }

  /**
   * Signatures of all resolved packages are concatenated; a package no longer installed throws
   * NameNotFoundException. The result is a lazy Guava view, so toByteArray runs again on each
   * iteration.
   */
  public Collection<byte[]> getApkDigitalSignatures()
      throws PackageManager.NameNotFoundException {
    List<Signature> allPackageSingatures = Lists.newArrayList();

    for (String packageName : callingAppPackageNames) {
      allPackageSingatures.addAll(ImmutableList.copyOf(packageManager
          .getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
          .signatures));
    }

    return Collections2.transform(allPackageSingatures,
        new Function<Signature, byte[]>() {
          @Override
          public byte[] apply(final Signature singature) {
            return singature.toByteArray();
          }
        });
  }

  public int getCallingUid() {
    return callingUid;
  }

  public int getCallingPid() {
    return callingPid;
  }

  public String getUniqueAppId() {
    return uniqueAppId;
  }

  public long getAppInstallDate(String packageName) throws Exception {
    return packageManager.getPackageInfo(packageName, 0).firstInstallTime;
  }

  private List<String> getApkPackageNames() {
    final int processId = Binder.getCallingPid();
    logger.d("Request received from UserId: " + callingUid + " & processId: "
        + processId);
    final String[] packageNames = packageManager
        .getPackagesForUid(this.callingUid);
    // Exactly one package means the uid is not shared and that package is the caller; otherwise
    // the calling pid's process name selects among the packages sharing the uid.
    return packageNames.length == 1 ? ImmutableList
        .copyOf(packageNames)
        : getAppPackageNamesByProcessName(getProcessName(Binder
            .getCallingPid()));
  }

  private String getProcessName(final int callingPid) {
    ActivityManager manager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes = manager
        .getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo process : processes) {
      if (process.pid == callingPid) {
        return process.processName;
      }

    }
    throw new RuntimeException("Could not find process with processId: "
        + callingPid);
  }

  private List<String> getAppPackageNamesByProcessName(final String processName) {
    logger.d("User: " + callingUid
        + " has more than one application installed, querying package names by processName: "
        + processName);
    try {
      // A uid of 10123 and process "app.main" give the key "10123:app.main"; the loader runs only
      // on a cache miss and collects installed apps with that uid and process name.
      return packagesInApk.get(callingUid + ":" + processName, new Callable<List<String>>() {

        @Override
        public List<String> call() throws Exception {
          final List<String> packageNames = Lists.newArrayList();
          final List<ApplicationInfo> apps = packageManager
              .getInstalledApplications(PackageManager.GET_META_DATA);
          for (ApplicationInfo appInfo : apps) {
            if (appInfo.uid == callingUid && appInfo.processName.equals(processName)) {
              packageNames.add(appInfo.packageName);
            }
          }
          logger.d("Populated cache with package names (" + packageNames
              + ") for the process named: " + processName);
          return packageNames;
        }

      });
    } catch (ExecutionException ex) {
      throw new RuntimeException(
          "Problem encountered while querying package names for processName: "
              + processName, ex);
    }
  }

}
