package com.solmero.consia.app.common.services;

import android.content.Intent;

/*
 * Work that is done while WakeLockManager holds a wake lock for the service
 * handling the given Intent.
 */
public interface WakefulWorker {
  /**
   * startTime is the wall-clock ms at which handling of the intent began.
   */
  void doWakefulWork(Intent intent, long startTime);
}
