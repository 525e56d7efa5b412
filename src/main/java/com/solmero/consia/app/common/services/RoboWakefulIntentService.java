package com.solmero.consia.app.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import roboguice.service.RoboIntentService;

/**
 * <p>
 * RoboGuice variant of {@link WakeLockIntentService}: holds a wake lock while
 * each intent is handled by the doWakefulWork method and asks the system to
 * redeliver intents.
 * </p>
 */
public abstract class RoboWakefulIntentService extends RoboIntentService implements WakefulWorker {
  /**
   * Constructor for the wake full intent service.
   * 
   * @param name
   *          the name of the intent service.
   */
  public RoboWakefulIntentService(final String name) {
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
    WakeLockManager.onHandleIntent(this, this, intent);
  }

  @Override
  public final void onDestroy() {
    // onDestroy is final; subclasses release resources in cleanup instead.
    cleanup();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(final Intent intent) {
    // This service cannot be bound.
    return null;
  }

  protected void cleanup() {
    // Template method.
  }

}
