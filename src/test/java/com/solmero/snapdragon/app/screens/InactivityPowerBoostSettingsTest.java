package com.solmero.snapdragon.app.screens;

import static com.solmero.snapdragon.app.screens.SettingsJobsTest.choose;
import static com.solmero.snapdragon.app.screens.SettingsJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.solmero.consia.ml.data.attribute.AttributeConstants;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.settings.InactivityPowerBoostSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// the screen asks BE's device info, which the app's start sets up: the manifest's application
@RunWith(RobolectricTestRunner.class)
public class InactivityPowerBoostSettingsTest extends ScreenTest {

    @After
    public void releaseConsiaStart() {
        AttributeConstants.featureUpgradeSignals.getFeatureFilesAvailableSignal().countDown();
        AttributeConstants.featureUpgradeSignals.getModelFilesAvailableSignal().countDown();
    }

    @Test
    public void withoutAScreenLockInactivityShutdownIsOffAndThePowerBoostDurationIsWritten() throws Exception {
        db.getPropertyDao().setUserValue("INACTIVITY_SHUTDOWN", "SUSPEND_AS");
        InactivityPowerBoostSettingsActivity ipb = Robolectric.setupActivity(InactivityPowerBoostSettingsActivity.class);

        tap(ipb, "ipb_settings_powerboost");
        choose(1);

        assertEquals("OFF", property("INACTIVITY_SHUTDOWN"));
        assertNull(ipb.findPreference("ipb_settings_inactivity_timeout"));
        assertEquals(ipb.getResources().getStringArray(R.array.setting_inactivity_shutdown_preference_entries)[2],
                ipb.findPreference("ipb_settings_inactivity_timeout_disabled").getSummary());
        assertEquals("7200000", property("AR_BGDATA_OFF_INACTIVE_LONG_DURATION"));
        assertEquals("2 hours", ipb.findPreference("ipb_settings_powerboost").getSummary());
        // a tap on the disabled setting says why
        tap(ipb, "ipb_settings_inactivity_timeout_disabled");
        assertEquals(ipb.getString(R.string.setting_inactivity_shutdown_unavailable),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_message)).getText().toString());
    }
}
