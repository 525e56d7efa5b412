package com.solmero.snapdragon.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.solmero.consia.battery.app.property.impl.BESystemUpdateImpl;
import com.solmero.snapdragon.app.activities.settings.AdvancedSettingsActivity;
import com.solmero.snapdragon.app.activities.settings.GeneralSettingsActivity;
import com.solmero.snapdragon.app.activities.settings.PreferenceSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
// the settings screens work on the databases the test sets up: no app start, a plain Application stands in
@Config(application = android.app.Application.class)
public class SettingsJobsTest extends ScreenTest {

    /** Taps a preference's row in the screen's list, as a user does. */
    private static void tap(PreferenceActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    @Before
    public void eulaAccepted() throws Exception {
        // what BootStrapper stores on accepting the EULA: the BE settings file loaded, the engine switched on
        new BESystemUpdateImpl().parseSettingsFileAndSave(app, db.getPropertyDao(), db.getAppRefreshInfoDao(),
                db.getAppRefreshSyncProviderToAppDao());
        db.getPropertyDao().setUserValue("GLOBAL_ENABLED", "TRUE");
    }

    @Test
    public void resetAfterTheWarningClearsTheUsersSettingsButKeepsTheRetainedOnes() throws Exception {
        db.getPropertyDao().setUserValue("LPM_PERCENTAGE_THRESHOLD", "35");
        db.getPropertyDao().setUserValue("CR_REGULAR_ENABLED", "false");
        AdvancedSettingsActivity advanced = Robolectric.setupActivity(AdvancedSettingsActivity.class);

        tap(advanced, "settings_advanced_reset");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("35", property("LPM_PERCENTAGE_THRESHOLD"));
        assertEquals("true", property("CR_REGULAR_ENABLED"));
        assertEquals("TRUE", property("SDA_APP_EVER_RESET"));
    }

    @Test
    public void generalSwitchesWriteTheirProperties() throws Exception {
        GeneralSettingsActivity general = Robolectric.setupActivity(GeneralSettingsActivity.class);

        tap(general, "settings_general_enable_sbg");
        tap(general, "settings_general_manage_app_refresh");

        assertEquals("false", property("GLOBAL_ENABLED"));
        assertEquals("false", property("REFRESH_MGMT_ENABLED"));
    }

    @Test
    public void turningOffTheOngoingNotificationDisablesItsAnimation() throws Exception {
        PreferenceSettingsActivity preferences = Robolectric.setupActivity(PreferenceSettingsActivity.class);

        tap(preferences, "preference_enable_notification");

        assertEquals("false", property("ONGOING_NOTIFICATION"));
        assertFalse(preferences.findPreference("preference_enable_notification_animation").isEnabled());
    }
}
