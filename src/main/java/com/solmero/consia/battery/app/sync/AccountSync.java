package com.solmero.consia.battery.app.sync;

import android.accounts.Account;
import android.content.SyncInfo;
import android.os.Bundle;

import java.util.List;

/**
 * Per-account, per-authority sync settings, plus the global auto-sync switch.
 */
public interface AccountSync {
    int getIsSyncable(Account account, String authority);

    boolean getSyncAutomatically(Account account, String authority);

    void setSyncAutomatically(Account account, String authority, boolean sync);

    boolean getMasterSyncAutomatically();

    List<SyncInfo> getCurrentSyncs();

    void cancelSync(Account account, String authority);

    void requestSync(Account account, String authority, Bundle extras);

    /**
     * Restricts global auto-sync.
     *
     * @param enableSync boolean indicating whether sync has to be on or off
     */
    void restrictGlobalAS(boolean enableSync);

    /**
     * @return false, if AS is disabled globally else true
     */
    Boolean isASGlobalEnabled();
}
