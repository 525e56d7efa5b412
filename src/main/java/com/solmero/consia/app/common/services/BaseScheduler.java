/*
 * Provides a base for schedulers that wrap AlarmManager. Each scheduling method first cancels any
 * alarm matching the given PendingIntent and then sets the new one, so rescheduling replaces an
 * alarm instead of adding a second. It also decides whether Google location services may be used,
 * from a subclass-supplied setting whose AUTO value falls back to checking for a network location
 * provider. Finally, it computes trigger times aligned to two-minute steps of time since boot.
 */
package com.solmero.consia.app.common.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.SystemClock;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.server.common.GoogleLocationServicesCapableType;

public abstract class BaseScheduler {

  protected static final Logger logger = LoggerFactory.getLogger();

  private AlarmManager alarmManager;

  protected BaseScheduler(final AlarmManager alarmManager) {
    this.alarmManager = alarmManager;
  }

  public void scheduleRepeatingAlarm(final int alarmType, final long period, final PendingIntent intent,
      final long startTime) {
    // Cancelling first matters because AlarmManager matches alarms by PendingIntent; a second call
    // with the same intent thus replaces the earlier schedule.
    alarmManager.cancel(intent);
    alarmManager.setRepeating(alarmType, startTime, period, intent);
  }

  public void scheduleInExactRepeatingAlarm(final int alarmType, final long period, final PendingIntent intent,
      final long startTime) {
    alarmManager.cancel(intent);
    // The inexact variant lets the system shift and batch deliveries, so period and startTime are
    // approximate.
    alarmManager.setInexactRepeating(alarmType, startTime, period, intent);
  }

  public void scheduleAlarm(final int alarmType, final long delay, final PendingIntent intent) {
    alarmManager.cancel(intent);
    // The trigger is the wall-clock time now plus the delay, which fits the RTC alarm types. With
    // an ELAPSED type it would be read as milliseconds since boot.
    alarmManager.set(alarmType, System.currentTimeMillis() + delay, intent);
  }

  public void scheduleAlarmForTime(final int alarmType, final long startTime, final PendingIntent intent) {
    alarmManager.cancel(intent);
    alarmManager.set(alarmType, startTime, intent);
  }

  public void cancelAlarm(final PendingIntent alarmIntent) {
    alarmManager.cancel(alarmIntent);
    // Cancelling the PendingIntent itself as well as the alarm keeps the intent from being fired
    // again.
    alarmIntent.cancel();
  }

  protected boolean isGoogleLocationAvailable(final Context context) {
    boolean result = false;
    // Only TRUE, FALSE and AUTO are handled. Any other value leaves the result false, and a null
    // value would throw.
    GoogleLocationServicesCapableType googleLocationServicesCapableType = getPropertyGLSCapableType();
    if (googleLocationServicesCapableType.equals(GoogleLocationServicesCapableType.TRUE)) {
      result = true;
    } else if (googleLocationServicesCapableType.equals(GoogleLocationServicesCapableType.FALSE)) {
      result = false;
    } else if (googleLocationServicesCapableType.equals(GoogleLocationServicesCapableType.AUTO)) {
      result = isGoogleLocationServicesCapable(context);
    }

    return result;
  }

  public static boolean isGoogleLocationServicesCapable(final Context context) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    LocationProvider networkProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
    // This checks only that the network provider exists, not that it is enabled.
    boolean result = networkProvider != null;
    return result;
  }

  protected long getSynchronizedTimeToTrigger() {
    // round up to the next two-minute boundary of the time since boot
    long timeToTrigger = System.currentTimeMillis();

    long timeTillBootTimeInMiliSeconds = timeToTrigger - SystemClock.elapsedRealtime();
    long startForPeriodOfMiliseconds = 2 * 60 * 1000;
    long currentStartTime = timeToTrigger - timeTillBootTimeInMiliSeconds;

    // currentStartTime equals elapsedRealtime, so mod is the time since the last two-minute mark
    // after boot. For example, 250000 ms since boot gives a mod of 10000, so the trigger is now
    // plus 110000 ms, when uptime reaches 360000. A mod of 0 returns now unchanged.
    long mod = currentStartTime % startForPeriodOfMiliseconds;
    if (mod != 0) {
      timeToTrigger -= mod;
      timeToTrigger += startForPeriodOfMiliseconds;
    }
    return timeToTrigger;
  }

  /**
   * Subclasses must return a non-null value, since isGoogleLocationAvailable calls equals on it.
   */
  protected abstract GoogleLocationServicesCapableType getPropertyGLSCapableType();
}
