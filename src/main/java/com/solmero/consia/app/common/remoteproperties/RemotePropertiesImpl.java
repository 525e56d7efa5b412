package com.solmero.consia.app.common.remoteproperties;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.util.Set;
import java.util.concurrent.ExecutionException;

public class RemotePropertiesImpl implements RemoteProperties {
  private final Context context;
  private final LoadingCache<String, Optional<PackageInfo>> appPackageInfoCache;
  /**
   * Maps each provider package name to the minimum versionCode it must have before it is queried.
   * It is filled once by the static initializer, and its key order sets query priority.
   */
  public static final ImmutableMap<String, Integer> providerApps;

  static {
    providerApps = getProvideApps();
  }

  @Inject
  public RemotePropertiesImpl(
      final Context context,
      final LoadingCache<String, Optional<PackageInfo>> appPackageInfoCache) {
    this.context = context;
    this.appPackageInfoCache = appPackageInfoCache;
  }

  @Override
  public String getValue(final String propertyName) throws ExecutionException {
    String result = null;
    String[] data = null;
    Set<String> networkPackages = getAppsToQuery();

    // A null property name returns null without querying any app.
    if (networkPackages != null && propertyName != null) {
      String[] propertyArray = new String[] { propertyName };
      // The set keeps providerApps key order, so "com.solmero.snapdragon.app" is asked before
      // "com.solmero.snapdragon.glance" when both are eligible.
      for (String app : networkPackages) {
        data = remoteQuery(app, propertyArray);

        // A row made only of null or empty strings counts as no answer, so the loop moves on to
        // the next app rather than returning an empty value.
        if (!isEmpty(data)) {
          result = (data.length > 0) ? data[0] : null;
          break;
        }
      }
    }
    return result;
  }

  /**
   * ExecutionException from the package-info cache propagates to getValue's caller. This app is
   * skipped so it never queries its own provider.
   */
  private Set<String> getAppsToQuery() throws ExecutionException {
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    String currentPackage = context.getPackageName();
    for (String packageName : providerApps.keySet()) {
      if (!currentPackage.equals(packageName)) {
        Optional<PackageInfo> info = appPackageInfoCache.get(packageName);
        // A package whose Optional is absent is skipped. For example, the glance package at
        // versionCode 10 is below its minimum of 11 and is left out, while versionCode 11 is
        // included.
        if (info.isPresent() && info.get().versionCode >= providerApps.get(packageName)) {
          builder.add(packageName);
        }
      }
    }
    return builder.build();
  }

  /**
   * Returns true for null, zero-length, or all-blank input. For example, {null, ""} is empty,
   * while {"", "x"} is not.
   */
  private boolean isEmpty(final String[] data) {
    if (data == null || data.length == 0) {
      return true;
    }

    for (String element : data) {
      if (!Strings.isNullOrEmpty(element)) {
        return false;
      }
    }

    return true;
  }

  private String[] remoteQuery(final String packageName, final String[] propertyArray) {
    String[] result = null;
    if (propertyArray != null) {
      // The provider must be registered under the authority formed by the package name plus
      // ".properties".
      Uri propertiesUri = Uri.parse("content://" + packageName + ".properties");
      // ContentResolver.query can return null, for example when no provider matches. In that case
      // the result stays null.
      Cursor cursor = context.getContentResolver().query(propertiesUri, propertyArray, null, null, null);
      if (cursor != null) {
        try {
          // On a cursor with no rows, moveToFirst leaves it after the last row, so the isAfterLast
          // check below rejects an empty answer.
          cursor.moveToFirst();
          // If the provider returns a different number of columns than were requested, the whole
          // answer is discarded as null.
          if (!cursor.isAfterLast() && (cursor.getColumnCount() == propertyArray.length)) {
            result = new String[propertyArray.length];

            for (int i = 0; i < propertyArray.length; i++) {
              // Columns are looked up by name, so the order of the provider's columns does not
              // matter.
              result[i] = cursor.getString(cursor.getColumnIndex(propertyArray[i]));
            }
          }
        } finally {
          // Closing in finally releases the cursor even if reading a column throws.
          cursor.close();
        }
      }
    }
    return result;
  }

  /**
   * Map insertion order is kept by ImmutableMap and becomes the order in which apps are queried.
   */
  private static ImmutableMap<String, Integer> getProvideApps() {
    ImmutableMap.Builder<String, Integer> builder = ImmutableMap.<String, Integer> builder();

    // minimum version code each provider app needs before it is queried
    builder.put("com.solmero.snapdragon.app", 62);
    builder.put("com.solmero.snapdragon.glance", 11);

    return builder.build();
  }
}
