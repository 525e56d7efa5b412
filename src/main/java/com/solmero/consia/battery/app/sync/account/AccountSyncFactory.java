package com.solmero.consia.battery.app.sync.account;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncInfo;
import android.os.Bundle;

import com.solmero.consia.battery.app.sync.AccountSync;

import java.util.List;

/**
 * Builds the {@link AccountSync} over Android's account sync settings ({@link ContentResolver}).
 */
public class AccountSyncFactory {

	public static AccountSync newAndroidAccountSync() {
		return new AccountSync() {
			public int getIsSyncable(final Account account, final String authority) {
				return ContentResolver.getIsSyncable(account, authority);
			}

			public boolean getSyncAutomatically(Account account, String authority) {
				return ContentResolver.getSyncAutomatically(account, authority);
			}

			public void setSyncAutomatically(Account account, String authority, boolean sync) {
				ContentResolver.setSyncAutomatically(account, authority, sync);
			}

			public boolean getMasterSyncAutomatically() {
				return ContentResolver.getMasterSyncAutomatically();
			}

			public List<SyncInfo> getCurrentSyncs() {
				return ContentResolver.getCurrentSyncs();
			}

			public void cancelSync(Account account, String authority) {
				ContentResolver.cancelSync(account, authority);
			}

			public void requestSync(Account account, String authority, Bundle extras) {
				ContentResolver.requestSync(account, authority, extras);
			}

			public void restrictGlobalAS(boolean restrictSync) {
				ContentResolver.setMasterSyncAutomatically(!restrictSync);
			}

			public Boolean isASGlobalEnabled() {
				return ContentResolver.getMasterSyncAutomatically();
			}
		};
	}
}
