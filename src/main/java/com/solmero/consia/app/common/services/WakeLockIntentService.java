package com.solmero.consia.app.common.services;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * <p>
 * Extend this abstract class when creating IntentServices that need a wake
 * lock while they work.
 * </p>
 * <p>
 * By extending this abstract class you will get an IntentService that will hold
 * the CPU awake for the doWakefulWork method and will request new wakelocks
 * when it receives a new Intent.
 * </p>
 */
public abstract class WakeLockIntentService extends IntentService implements WakefulWorker {
  protected static final Logger logger = LoggerFactory.getLogger();

  /**
   * Constructor. Just ensures redelivery.
   * 
   * @param name
   *          Name for this service.
   */
  public WakeLockIntentService(final String name) {
    super(name);
    // Have the system redeliver the Intent if the process dies before it is handled.
    setIntentRedelivery(true);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Acquires again when no lock is held or the intent is redelivered, since an acquire made
    // before a process died is lost.
    WakeLockManager.onStartCommand(this, flags);
    super.onStartCommand(intent, flags, startId);
    // Always asks for redelivery, whatever the superclass returns.
    return Service.START_REDELIVER_INTENT;
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // The lock is released there after doWakefulWork returns or throws.
    WakeLockManager.onHandleIntent(this, this, intent);
  }
}
