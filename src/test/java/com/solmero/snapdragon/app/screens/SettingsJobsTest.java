package com.solmero.snapdragon.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.solmero.consia.battery.app.property.impl.BESystemUpdateImpl;
import com.solmero.consia.battery.app.receivers.CRServiceReceiver;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.settings.AdvancedSettingsActivity;
import com.solmero.snapdragon.app.activities.settings.CRSettingsActivity;
import com.solmero.snapdragon.app.activities.settings.GeneralSettingsActivity;
import com.solmero.snapdragon.app.activities.settings.PreferenceSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// the settings screens work on the databases the test sets up: no app start, a plain Application stands in
@Config(application = android.app.Application.class)
public class SettingsJobsTest extends ScreenTest {

    /** Taps a preference's row in the screen's list, as a user does. */
    static void tap(PreferenceActivity screen, String key) {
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

    /** Picks a row of the list dialog that a tap on a list preference opened. */
    static void choose(int row) {
        ListView rows = find(ListView.class, ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(rows).performItemClick(row);
        idle();
    }

    private static <T extends View> T find(Class<T> type, View view) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(type, ((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void turningOnChargeRemindersWritesItAndSchedulesTheReminderService() throws Exception {
        db.getPropertyDao().setUserValue("CR_REGULAR_ENABLED", "false");
        db.getPropertyDao().setUserValue("CR_EXTRA_ENABLED", "false");
        db.getPropertyDao().setUserValue("ILM_ENABLED", "false");
        db.getKeyValueDao().setValue("VALID_CHIPSET", "true");
        CRSettingsActivity cr = Robolectric.setupActivity(CRSettingsActivity.class);
        assertFalse(alarmedReceivers().contains(CRServiceReceiver.class.getName()));

        tap(cr, "settings_charge_reminder_enable");

        assertEquals("true", property("CR_REGULAR_ENABLED"));
        assertTrue(alarmedReceivers().contains(CRServiceReceiver.class.getName()));
    }

    @Test
    public void reminderTimeIsAnOffsetFromTheUsualChargeTimeAndMovesAPendingReminder() throws Exception {
        long chargeStart = System.currentTimeMillis() + 3 * 3600000L;
        db.getKeyValueDao().setValue("VALID_CHIPSET", "true");
        db.getKeyValueDao().setValue("CR_REGULAR_CHARGE_DUE", "true");
        db.getKeyValueDao().setValue("CR_REGULAR_CHARGE_START_TIME", String.valueOf(chargeStart));
        CRSettingsActivity cr = Robolectric.setupActivity(CRSettingsActivity.class);

        tap(cr, "settings_items_charge_reminder_time");
        choose(2);

        assertEquals("Remind me an hour before it", cr.findPreference("settings_items_charge_reminder_time").getSummary());
        long reminder = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().hasExtra("CR_SHOW_REGULAR")) {
                reminder = alarm.triggerAtTime;
            }
        }
        assertEquals(chargeStart - 3600000L, reminder, 1000);
    }

    @Test
    public void choosingSilentInTheTonePickerStoresItAndShowsSilent() throws Exception {
        CRSettingsActivity cr = Robolectric.setupActivity(CRSettingsActivity.class);

        tap(cr, "settings_charge_reminder_tone");
        Intent picker = shadowOf(cr).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // the picker answers no tone
        shadowOf(cr).receiveResult(picker, Activity.RESULT_OK, new Intent());

        assertEquals("RINGTONE_SILENT", property("CR_EXTRA_TONE"));
        assertEquals("Silent", cr.findPreference("settings_charge_reminder_tone").getSummary());
    }

    @Test
    public void remindersShowTheShippedTimeAndLevelsAndTheSliderWritesTheThresholdOnOk() throws Exception {
        // a silent tone: Robolectric has no default notification tone to name
        db.getPropertyDao().setUserValue("CR_EXTRA_TONE", "RINGTONE_SILENT");
        CRSettingsActivity cr = Robolectric.setupActivity(CRSettingsActivity.class);
        // a new install shows the shipped time and levels
        assertEquals("Remind me at my usual charging time", cr.findPreference("settings_items_charge_reminder_time").getSummary());
        assertEquals("Below 90%", cr.findPreference("settings_items_charge_reminder_level").getSummary());
        assertEquals("Below 50%", cr.findPreference("settings_items_charge_reminder_level_extra").getSummary());

        tap(cr, "settings_items_charge_reminder_level");
        AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) slider.findViewById(R.id.seekbar)).setProgress(40);
        slider.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("40", property("CR_REGULAR_CHARGE_LEVEL_THRESHOLD"));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<String> alarmedReceivers() {
        List<String> receivers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return receivers;
    }
}
