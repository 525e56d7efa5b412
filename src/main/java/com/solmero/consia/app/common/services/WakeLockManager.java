/*
 * Holds partial wake locks for intent services so the CPU stays awake from when work is requested
 * until the service finishes handling it. Callers start a service with startWakeLockService or
 * startWakeLockServiceWithNewIntent, which acquire the lock before startService. The services'
 * onStartCommand hook acquires again only when needed, and their onHandleIntent hook runs the work
 * and then releases. Locks are reference counted and cached by tag in a static map. In
 * non-debuggable builds every service shares one tag and therefore one lock. In debuggable builds
 * each service class gets its own tag, and its work is wrapped to log per-thread allocation
 * counts.
 */
package com.solmero.consia.app.common.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class WakeLockManager {
  private static final String WAKELOCK_TAG = "com.solmero.consia.wakelock";
  /**
   * Maps each tag to its wake lock. Entries are created lazily by getWakeLock and never removed,
   * so every caller with the same tag shares the same reference count.
   */
  private static final Map<String, WakeLock> wakeLocks = Maps.newConcurrentMap();
  private static final Logger logger = LoggerFactory.getLogger();
  /**
   * Caches the debuggable flag, which is null until first checked. It is computed once, from the
   * first context passed in.
   */
  private static Boolean isDebuggable = null;

  public static void startWakeLockService(final Context context, final Class<? extends IntentService> serviceClass) {
    startWakeLockService(context, serviceClass, null);
  }

  public static void startWakeLockService(final Context context,
      final Class<? extends IntentService> serviceClass,
      final Bundle bundleToUseAsIntentExtras) {
    // Acquiring before startService keeps the CPU from sleeping between the request and the
    // service starting. The matching release happens in onHandleIntent after the work is done.
    aquireWakelock(context, serviceClass);
    Intent intent = new Intent(context, serviceClass);
    if (bundleToUseAsIntentExtras != null) {
      intent.putExtras(bundleToUseAsIntentExtras);
    }
    context.startService(intent);
  }

  /**
   * Runs the callable on the calling thread. Release sits in finally, so it happens even when the
   * callable throws, and releaseWakeLock skips the release if no lock is held.
   */
  public static <T> T runUnderWakeLock(
      final Context context,
      final Class<? extends IntentService> serviceClass,
      final Callable<T> callableToRunUnderWakeLock) throws Exception {
    try {
      aquireWakelock(context, serviceClass);
      return callableToRunUnderWakeLock.call();
    } finally {
      releaseWakeLock(serviceClass, context);
    }
  }

  /**
   * Only extras, action and data are copied from the source intent. Other fields, such as flags,
   * categories and component, are not carried over.
   */
  public static void startWakeLockServiceWithNewIntent(
      final Context context,
      final Class<? extends IntentService> serviceClass,
      final Intent sourceIntentToCloneToTheServiceIntent) {
    aquireWakelock(context, serviceClass);
    Intent serviceIntent = new Intent(context, serviceClass);
    if (sourceIntentToCloneToTheServiceIntent != null) {
      if (sourceIntentToCloneToTheServiceIntent.getExtras() != null) {
        serviceIntent.putExtras(sourceIntentToCloneToTheServiceIntent.getExtras());
        logger.d("Intent Extras set");
      }
      if (sourceIntentToCloneToTheServiceIntent.getAction() != null) {
        serviceIntent.setAction(sourceIntentToCloneToTheServiceIntent.getAction());
        logger.d("Intent Action set to %s", sourceIntentToCloneToTheServiceIntent.getAction());
      }
      if (sourceIntentToCloneToTheServiceIntent.getData() != null) {
        serviceIntent.setData(sourceIntentToCloneToTheServiceIntent.getData());
        logger.d("Intent Date set to %s", sourceIntentToCloneToTheServiceIntent.getData().getEncodedPath());
      }
    }

    context.startService(serviceIntent);
  }

  /**
   * Called from the services' onStartCommand. When the service was started through
   * startWakeLockService, the lock is already held, so no extra acquire is made and the single
   * release in onHandleIntent brings the count back to zero. The lock is acquired here only if
   * none is held or the intent is being redelivered.
   */
  static void onStartCommand(final IntentService intentService, final int flags) {
    WakeLock wakeLock = getWakeLock(intentService.getClass(), intentService.getApplicationContext());
    // Synchronizing on the lock makes the held check and acquire atomic against releaseWakeLock,
    // which locks the same object.
    synchronized (wakeLock) {
      if (!wakeLock.isHeld() || (flags & Service.START_FLAG_REDELIVERY) != 0) {
        wakeLock.acquire();
      }
    }
  }

  /**
   * Runs on the IntentService worker thread. The release is in finally, so the lock is freed and
   * the duration logged even if the worker throws.
   */
  static void onHandleIntent(final IntentService intentService, final WakefulWorker wakefulWorker, final Intent intent) {
    String loggingPrefix = "SERVICE:" + intentService.getClass().getSimpleName() + ".onHandleIntent";
    logger.d("%s called on thread:%s with Intent: %s", loggingPrefix, Thread.currentThread().getName(), intent);
    long startTime = System.currentTimeMillis();
    try {
      AllocationTrackingWakefulWorker.decorateIfRequired(intentService.getApplicationContext(), wakefulWorker, loggingPrefix)
          .doWakefulWork(intent, startTime);
    } finally {
      Long duration = System.currentTimeMillis() - startTime;
      logger.d("%s completed on thread: %s, processing time was: %d ms.", loggingPrefix, Thread.currentThread().getName(), duration);
      releaseWakeLock(intentService.getClass(), intentService.getApplicationContext());
    }
  }

  private static void aquireWakelock(final Context context, final Class<? extends IntentService> serviceClass) {
    // The application context is used, so the lock lives in the static map independent of any
    // short-lived context.
    WakeLock wakeLock = getWakeLock(context.getApplicationContext(), getWakelockTag(context, serviceClass));
    wakeLock.acquire();
  }

  private static WakeLock getWakeLock(final Class<? extends IntentService> serviceClass, final Context context) {
    return getWakeLock(context, getWakelockTag(context, serviceClass));
  }

  /**
   * Being synchronized keeps two threads from creating two locks for the same tag at once.
   */
  private synchronized static WakeLock getWakeLock(final Context context, final String tag) {
    if (!wakeLocks.containsKey(tag)) {
      PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      WakeLock wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
      // With reference counting, every acquire needs its own release before the CPU may sleep.
      wakeLock.setReferenceCounted(true);
      wakeLocks.put(tag, wakeLock);
    }
    return wakeLocks.get(tag);
  }

  /**
   * In a debuggable app the tag is "Xiam.Wakelock." plus the class's simple name, so a class named
   * SyncService gets "Xiam.Wakelock.SyncService". Otherwise every service uses WAKELOCK_TAG and
   * shares one lock.
   */
  private static String getWakelockTag(final Context context, final Class<? extends IntentService> serviceClass) {
    String result = WAKELOCK_TAG;
    if (isThisAppDebuggable(context)) {
      result = "Xiam.Wakelock." + serviceClass.getSimpleName();
    }

    return result;
  }

  /**
   * Releasing only while held avoids the RuntimeException that a reference-counted WakeLock throws
   * when released more often than acquired.
   */
  private static void releaseWakeLock(final Class<? extends IntentService> serviceClass, final Context context) {
    WakeLock wakeLock = getWakeLock(serviceClass, context);
    synchronized (wakeLock) {
      if (wakeLock.isHeld()) {
        wakeLock.release();
      } else {
        logger.d("%s not releasing wakelock as none is held", "SERVICE:" + serviceClass.getSimpleName() + ".releaseWakeLock");
      }
    }
  }

  private static boolean isThisAppDebuggable(final Context context) {
    // The first check in a debuggable app also turns on process-wide allocation counting, which
    // the per-thread counters in doWakefulWork rely on.
    if (isDebuggable == null) {
      isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
      if (isDebuggable) {
        logger.i("Starting memory allocation counting as this application is in debuggable mode.");
        Debug.startAllocCounting();
      }
    }
    return isDebuggable;
  }

  /*
   * Decorates the current WakefulWorker instance to produce some memory stats
   * in debuggable mode
   */
  private static class AllocationTrackingWakefulWorker implements WakefulWorker {
    private final WakefulWorker wakefulWorker;
    private final ActivityManager activityManager;
    private final String loggingPrefix;
    private final boolean logDetailedMemoryInfo = false;
    private static long heapSizeAtLastDump = 25; // 25 MB
    private static long timeOfLastDump = 0;

    private AllocationTrackingWakefulWorker(
        final ActivityManager activityManager,
        final WakefulWorker wakefulWorker,
        final String loggingPrefix) {
      this.wakefulWorker = wakefulWorker;
      this.loggingPrefix = loggingPrefix;
      this.activityManager = activityManager;
    }

    /**
     * The worker is wrapped only when the app is debuggable; otherwise it is returned unchanged.
     */
    private static WakefulWorker decorateIfRequired(final Context applicationContext, final WakefulWorker wakefulWorker, final String loggingPrefix) {
      WakefulWorker result = wakefulWorker;
      if (isThisAppDebuggable(applicationContext)) {
        ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        WakefulWorker decorator = new AllocationTrackingWakefulWorker(activityManager, wakefulWorker, loggingPrefix);
        result = decorator;
      }
      return result;
    }

    protected void logProcessMemoryStats() {
      // Get a handle to the runtime object for the application
      Runtime runtime = Runtime.getRuntime();
      double divisor = 1024 * 1024;
      // Get the Java runtime stats and post the results
      long totalMemoryMB = Math.round((runtime.totalMemory()) / divisor);
      long freeMemoryMB = Math.round(runtime.freeMemory() / divisor);
      long allocatedMemoryMB = Math.round((runtime.totalMemory() - runtime.freeMemory()) / divisor);
      long availableMemoryMB = Math.round(runtime.maxMemory() / divisor);

      logger.d("%s------------------JVM heap stats------------------", loggingPrefix);
      logger.d("%s:Current Heap Size:\t\t%dMB.", loggingPrefix, totalMemoryMB);
      logger.d("%s:Allocated Memory:\t\t%dMB(%d%%).", loggingPrefix, allocatedMemoryMB, allocatedMemoryMB * 100 / totalMemoryMB);
      logger.d("%s:Free Heap:\t\t\t\t%dMB(%d%%).", loggingPrefix, freeMemoryMB, freeMemoryMB * 100 / totalMemoryMB);
      logger.d("%s:Max Heap Size:\t\t\t%dMB.", loggingPrefix, availableMemoryMB);

      logger.d("%s------------------NATIVE heap stats------------------", loggingPrefix);
      logger.d("%s:Allocated Memory:\t\t%dMB.", loggingPrefix, Math.round(Debug.getNativeHeapAllocatedSize() / divisor));
      logger.d("%s:Free Heap:\t\t\t\t%dMB.", loggingPrefix, Math.round(Debug.getNativeHeapFreeSize() / divisor));
      logger.d("%s:Max Heap Size:\t\t\t%dMB.", loggingPrefix, Math.round(Debug.getNativeHeapSize() / divisor));

      dumpHeapIfSpikeInConsumption(totalMemoryMB);

    }

    protected synchronized static void dumpHeapIfSpikeInConsumption(final long totalMemoryMB) {
      if ((totalMemoryMB > (heapSizeAtLastDump + 1)) // Heap has grown more than 1MB since last dump
      && ((System.currentTimeMillis() - timeOfLastDump) > TimeUnit.MINUTES.toMillis(2))) {
        try {
          String heapDumpPath = "/sdcard/.consia/heaps/BigHeap_" + System.currentTimeMillis() + ".hprof";
          logger.i("Dumping heap to file: %s", heapDumpPath);
          File outFile = new File(heapDumpPath);
          Files.createParentDirs(outFile);
          Debug.dumpHprofData(outFile.getAbsolutePath());
          timeOfLastDump = System.currentTimeMillis();
          heapSizeAtLastDump = totalMemoryMB;
        } catch (IOException e) {
          logger.e("Problem dumping heap to file.", e);
        }

      }
    }

    protected void logSystemMemoryStats(final ActivityManager activityManager) {
      // Get a MemoryInfo object, and print some properties about the state of
      // the system memory.
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(memoryInfo);

      logger.d("%s------------------SYSTEM memory stats------------------", loggingPrefix);
      logger.d("%s:Memory Class:\t\t\t\t\t\t%dMB", loggingPrefix, activityManager.getMemoryClass());
      logger.d("%s:Large Memory Class:\t\t\t\t%dMB", loggingPrefix, activityManager.getLargeMemoryClass());
      logger.d("%s:Available memory on the system:\t%dMB", loggingPrefix, memoryInfo.availMem / 1048576L);
      logger.d("%s:Threshold before we start killing:\t%dMB", loggingPrefix, memoryInfo.threshold / 1048576L);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        logger.d("%s:RAM size of the device:\t\t\t%dMB", loggingPrefix, memoryInfo.totalMem / 1048576L);
      }

      logger.d("%s:System considers itself to currently be in a low memory situation: %B", loggingPrefix, memoryInfo.lowMemory);
      logger.d("------------------SYSTEM memory stats------------------");

    }

    @Override
    public void doWakefulWork(final Intent intent, final long startTime) {
      // Resetting the per-thread counters first means the logged figures cover only this intent's
      // work on this thread.
      Debug.resetThreadAllocCount();
      Debug.resetThreadAllocSize();
      Debug.resetThreadGcInvocationCount();
      // If the wrapped worker throws, the stats are not logged. The exception propagates to
      // onHandleIntent, whose finally still releases the lock.
      wakefulWorker.doWakefulWork(intent, startTime);
      logger.d("%s:ThreadGcInvocationCount\t: %s", loggingPrefix, Debug.getThreadGcInvocationCount());
      logger.d("%s:AllocCount       \t\t\t: %s", loggingPrefix, Debug.getThreadAllocCount());
      logger.d("%s:AllocSize        \t\t\t: %s bytes", loggingPrefix, Debug.getThreadAllocSize());
    }
  }
}
