package com.solmero.snapdragon.app.fragments.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SyncAdapterType;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.widget.ListView;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.sync.cache.ProviderToPackageCache;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.main.MainActivity;
import com.solmero.snapdragon.app.screens.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

// the screens open on the databases the test sets up: no app start, a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppListFragmentTest extends ScreenTest {

    private static final String MAIL = "com.example.mail";
    private static final String AUTHORITY = "com.example.mail.provider";

    @Test
    public void choosingBlockForAnAppStopsItsSyncAndStoresItsMode() throws Exception {
        // a mail app whose content provider syncs the phone's account
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.packageName = MAIL;
        PackageInfo mail = new PackageInfo();
        mail.packageName = MAIL;
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = MAIL;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        mail.providers = new ProviderInfo[] {provider};
        shadowOf(app.getPackageManager()).installPackage(mail);
        // the app-wide provider cache may hold an earlier test's device
        ProviderToPackageCache.getInstance().invalidateCache();
        Account account = new Account("me@example.com", "com.example");
        shadowOf(AccountManager.get(app)).addAccount(account);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {new SyncAdapterType(AUTHORITY, account.type, true, true)});
        ContentResolver.setIsSyncable(account, AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setCurrentTab(BatteryAppConstants.TAB_INDEX_APPS);
        idle();
        ((ListView) main.findViewById(R.id.app_list)).performItemClick(null, 0, 0);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) shadowOf(dialog).getView()).performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        AppRefreshStateEntity state = db.getAppRefreshStateDao().get().iterator().next();
        assertEquals(MAIL, state.getPkg());
        assertEquals(BatteryAppConstants.AppRefreshMode.BLOCK.name(), state.getMode());
        assertTrue(state.isUserRefreshOverride());
        assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
    }
}
