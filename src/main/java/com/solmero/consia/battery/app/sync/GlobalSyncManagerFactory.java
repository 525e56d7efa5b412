/*
 * Implements GlobalSyncManager itself rather than only building one. Master auto-sync queries and
 * changes go to an AccountSync, and background-data restriction goes to an optional GlobalRBD.
 * Both static create methods pass a ContentResolver-backed AccountSync and a null GlobalRBD, so
 * with those instances the background-data getters return null and the setters only log.
 */
package com.solmero.consia.battery.app.sync;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.sync.account.AccountSync;
import com.solmero.consia.battery.app.sync.rbd.GlobalRBD;
import com.solmero.consia.battery.app.sync.rbd.RBDException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class GlobalSyncManagerFactory implements GlobalSyncManager {

  private final static Logger logger = LoggerFactory.getLogger();

  private final GlobalRBD globalRBD;

  private final AccountSync accountSync;

  /**
   * The constructor is package-private, so code in this package can supply a non-null GlobalRBD,
   * while the public create methods cannot.
   */
  GlobalSyncManagerFactory(GlobalRBD globalRBD, AccountSync accountSync) {
    this.globalRBD = globalRBD;
    this.accountSync = accountSync;
  }

  public static GlobalSyncManager create(BatteryAppDatabase db) {
    final int appSyncManagerType = Long.valueOf(db.getPropertyDao().getLongValue("APP_SYNC_MANAGER")).intValue();
    GlobalRBD globalRBD = null;
    if (appSyncManagerType == 2) { globalRBD = null; }
    return new GlobalSyncManagerFactory(globalRBD, AppSyncManagerFactory.getAccountSync());
  }

  public static GlobalSyncManager create(int appSyncManager) {
    GlobalRBD globalRBD = null;
    return new GlobalSyncManagerFactory(globalRBD, AppSyncManagerFactory.getAccountSync());
  }

  @Override
  public synchronized Boolean isASGlobalEnabled() {
    return accountSync.isASGlobalEnabled();
  }

  @Override
  public void restrictGlobalAS(boolean restrictSync) {
    accountSync.restrictGlobalAS(restrictSync);
  }

  /**
   * The GlobalSyncManager background-data methods are aliases that delegate to isRBDGlobalEnabled
   * and restrictGlobalBD.
   */
  @Override
  public Boolean isRestrictAllBackgroundData() {
    return isRBDGlobalEnabled();
  }

  @Override
  public void restrictAllBackgroundData(boolean restrictData) {
    restrictGlobalBD(restrictData);
  }

  /**
   * Tri-state result: the GlobalRBD value, or null both when no GlobalRBD is present and when it
   * throws RBDException, so callers must check for null before unboxing.
   */
  public Boolean isRBDGlobalEnabled() {
    if (globalRBD == null) {
      logger.d("GlobalSyncManager.isRBDGlobalEnabled(): RBD state unavailable (Requires embedded BE)");
      return null;
    }
    try {
      return this.globalRBD.isRestrictBackground();
    } catch (RBDException e) {
      logger.e("GlobalSyncManager.isRBDGlobalEnabled():", e);
    }
    return null;
  }

  /**
   * With no GlobalRBD this is a logged no-op. An RBDException is logged and swallowed, so the
   * caller cannot tell whether the restriction was applied.
   */
  public void restrictGlobalBD(boolean restrictData) {
    if (globalRBD == null) {
      logger.d("GlobalSyncManager.restrictGlobalBD(): Can't set RBD state (Requires embedded BE)");
      return;
    }
    try {
      this.globalRBD.setRestrictBackground(restrictData);
    } catch (RBDException e) {
      logger.e("GlobalSyncManager.restrictGlobalBD():", e);
    }
  }
}
