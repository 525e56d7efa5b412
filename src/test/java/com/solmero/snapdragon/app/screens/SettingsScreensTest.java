package com.solmero.snapdragon.app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solmero.consia.battery.app.receivers.LPMServiceReceiver;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.settings.AdvancedSettingsActivity;
import com.solmero.snapdragon.app.activities.settings.LPMSettingsActivity;
import com.solmero.snapdragon.app.activities.settings.SBGPreferenceSeekBar;
import com.solmero.snapdragon.app.activities.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
// the settings screens work on the databases the test sets up: no app start, a plain Application stands in
@Config(application = android.app.Application.class)
public class SettingsScreensTest extends ScreenTest {

    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void hubOpensEachSettingsScreen() {
        SettingsActivity hub = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) hub.getFragmentManager().findFragmentById(R.id.settings_frag);

        click(fragment.findPreference("settings_lpm"));
        assertEquals(LPMSettingsActivity.class.getName(), nextStarted(hub).getComponent().getClassName());
        click(fragment.findPreference("settings_advanced"));
        assertEquals(AdvancedSettingsActivity.class.getName(), nextStarted(hub).getComponent().getClassName());
    }

    @Test
    public void lpmThresholdIsWrittenAndSentToTheEngineOnLeaving() throws Exception {
        ActivityController<LPMSettingsActivity> controller = Robolectric.buildActivity(LPMSettingsActivity.class).setup();
        ((SBGPreferenceSeekBar) controller.get().findPreference("lpm_threshold")).setSeekbarValue(35);
        controller.pause();

        assertEquals("35", property("LPM_PERCENTAGE_THRESHOLD"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent toEngine = sent.get(sent.size() - 1);
        assertEquals(LPMServiceReceiver.class.getName(), toEngine.getComponent().getClassName());
        assertEquals("35", toEngine.getStringExtra("LPM_PERCENTAGE_THRESHOLD"));
    }
}
