/*
 * Declares the prediction queries the client can ask for: battery timing and warnings, Wi-Fi and
 * next-location places, phone and app use, significant charging, likely contacts, most-used apps
 * and app registration. PredictionModule supplies it through Guice by asking the injector for
 * MLPredictionImpl.
 */
package com.solmero.consia.client.predict;

import com.solmero.consia.algs.predict.result.AppResult;
import com.solmero.consia.algs.predict.result.BatteryChargeResult;
import com.solmero.consia.algs.predict.result.ContactResult;
import com.solmero.consia.algs.predict.result.PlaceResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PredictManager {

  public long timeUntilBatteryAtPercent(int percent);

  public boolean batteryLifeWarning(long batterysInseconds);

  public PlaceResult haveWifi(long time, long maxWifiEvents);

  public PlaceResult nextLocation(long time, double currentLatitude,
      double currentLongitude, boolean restricted);

  public AppResult usePhone(long min, long max, long duration);

  public BatteryChargeResult significantCharge(long min, long max, long time);

  /**
   * Ranks the given app names. Here the limit is an int, while several other methods take long
   * bounds.
   */
  public List<AppResult> getMostLikelyApps(List<String> apps, int max);

  public List<ContactResult> getMostLikelyContacts(long time, int maxContacts,
      List<String> contacts, String userAccount, long max);

  public Map<String, Integer> getMostUsedApps();

  public List<AppResult> useApps(long time, List<String> apps,
      long searchDuration, List<Long> durations);

  /**
   * Returns a boolean for the registration attempt. Whether the set is stored or copied is left to
   * the implementation.
   */
  public boolean registerApps(Set<String> target);
}
