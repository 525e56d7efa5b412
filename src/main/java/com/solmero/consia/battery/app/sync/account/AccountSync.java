/*
 * Declares the account-sync operations the managers use, so the platform's static ContentResolver
 * sync calls can be replaced by another implementation.
 */
package com.solmero.consia.battery.app.sync.account;

import android.accounts.Account;
import android.content.SyncInfo;
import android.os.Bundle;

import java.util.List;

public interface AccountSync {
  boolean getSyncAutomatically(Account account, String authority);

  boolean getMasterSyncAutomatically();

  List<SyncInfo> getCurrentSyncs();

  void setSyncAutomatically(Account account, String authority, boolean sync);

  void requestSync(Account account, String authority, Bundle extras);

  void cancelSync(Account account, String authority);
  /**
   * These return a boxed Boolean and take a restriction flag; in the adapter returned by
   * AppSyncManagerFactory.getAccountSync, true switches master sync off.
   */
  Boolean isASGlobalEnabled();
  void restrictGlobalAS(boolean restrictSync);
  int getIsSyncable(final Account account, final String authority);
}
