/*
 * Shows and edits two settings: the inactivity shutdown mode and the power boost duration.
 * initPrefs runs from onCreate and again from every onResume. It shows either the mode list or a
 * notice preference, depending on whether the system lock screen is disabled, and in the disabled
 * case it forces the stored mode to OFF. It also loads the duration from the battery database and
 * refreshes both summaries. onPreferenceChange writes the mode to SBGProperties, or writes the
 * duration to the database and then runs initPrefs again.
 */
package com.solmero.snapdragon.app.activities.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.utils.DeviceInfoProvider;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.data.property.SBGProperties;

/**
 * Handles Inactivity Shutdown and Power Boost App Traffic settings
 */
public class InactivityPowerBoostSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Each key must match a key in the inactivity_power_boost_settings XML, because onCreate casts
     * the findPreference result and calls methods on it straight away.
     */
    private static final String PREFERENCE_SCREEN = "settings_screen";
    private static final String INACTIVITY_TIMEOUT = "ipb_settings_inactivity_timeout";
    private static final String INACTIVITY_TIMEOUT_DISABLED = "ipb_settings_inactivity_timeout_disabled";
    private static final String POWER_BOOST_DURATION = "ipb_settings_powerboost";

    /**
     * Container that initPrefs adds the two inactivity preferences to and removes them from.
     */
    private PreferenceScreen preferenceScreen;

    private SBGListPreference inactivityTimeOut;
    /**
     * Kept as a field even while off the screen, so initPrefs can add it back on a later resume.
     */
    private InactivityTimeOutDisabledPreference inactivityTimeOutDisabledPreference;
    private ListPreference powerBoost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call, which only finds preferences after they are
        // inflated.
        addPreferencesFromResource(R.xml.inactivity_power_boost_settings);

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.menu_inactivity_power_boost);

        // remove padding to accommodate for a transparent row
        findViewById(android.R.id.list).setPadding(0, 0, 0, 0);

        preferenceScreen = (PreferenceScreen) findPreference(PREFERENCE_SCREEN);

        inactivityTimeOut = (SBGListPreference) findPreference(INACTIVITY_TIMEOUT);
        inactivityTimeOut.setOnPreferenceChangeListener(this);

        inactivityTimeOutDisabledPreference = (InactivityTimeOutDisabledPreference) findPreference(INACTIVITY_TIMEOUT_DISABLED);

        powerBoost = (ListPreference) findPreference(POWER_BOOST_DURATION);
        powerBoost.setOnPreferenceChangeListener(this);

        // Also runs from onResume, so on first start the values are loaded twice.
        initPrefs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initPrefs() {
        // Each branch removes the other preference before adding its own, so one of the two
        // inactivity rows is on screen.
        if (DeviceInfoProvider.getInstance().isLockScreenDisabled()) {
            preferenceScreen.removePreference(inactivityTimeOut);
            preferenceScreen.addPreference(inactivityTimeOutDisabledPreference);
            logger.d("SettingsFragment.initPrefs(): system lock screen is disabled so turning OFF IS.");
            // Stores OFF, so setISSummary below reads OFF and the notice summary matches it.
            SBGProperties.be().setPropertyValue("INACTIVITY_SHUTDOWN", BatteryAppConstants.InactivityShutdownMode.OFF);
        } else {
            preferenceScreen.removePreference(inactivityTimeOutDisabledPreference);
            preferenceScreen.addPreference(inactivityTimeOut);
            String value = SBGProperties.be().getPropertyValue("INACTIVITY_SHUTDOWN", String.class);
            // The stored string goes to the list unchanged; it is shown as selected only if it
            // equals one of the list's entry values.
            inactivityTimeOut.setValue(value);
        }

        BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            // The long is turned into a decimal string, so 30 becomes "30". getIndex then finds
            // "30" among the entry values, and the entry label at that position becomes the
            // summary. If the value is not listed, the index is -1 and the old summary stays.
            final long delay = db.getPropertyDao().getLongValue("AR_BGDATA_OFF_INACTIVE_LONG_DURATION");
            powerBoost.setValue(String.valueOf(delay));
            final int valueIndex = getIndex(String.valueOf(delay), powerBoost.getEntryValues());
            if (valueIndex >= 0) {
                powerBoost.setSummary(powerBoost.getEntries()[valueIndex]);
            }
        } catch (Exception e) {
            logger.e("InactivityPowerBoostSettingsActivity: Unable to set values  - ", e);
        } finally {
            // db is still null when getDb itself threw.
            if (db != null) {
                db.release();
            }
        }

        setISSummary();
    }

    /**
     * Display the summary for IS based on the current value
     */
    private void setISSummary() {
        // OFF is passed as the fallback mode for the INACTIVITY_SHUTDOWN lookup.
        BatteryAppConstants.InactivityShutdownMode mode = SBGProperties.be().getEnumValue(
                BatteryAppConstants.InactivityShutdownMode.class, "INACTIVITY_SHUTDOWN",
                BatteryAppConstants.InactivityShutdownMode.OFF);

        // Maps the mode to its position in the list's entries: 0 is SUSPEND_MOBILE_DATA, 1 is
        // SUSPEND_AS, 2 is OFF. This order must match the entries array in the XML resources.
        int selectedChoiceIndex = -1;
        switch (mode) {
        case SUSPEND_MOBILE_DATA:
            selectedChoiceIndex = 0;
            break;
        case SUSPEND_AS:
            selectedChoiceIndex = 1;
            break;
        case OFF:
            selectedChoiceIndex = 2;
            break;
        }

        if (DeviceInfoProvider.getInstance().isLockScreenDisabled()) {
            // Entry 2 is the OFF label, so the notice always reads OFF whatever mode was stored.
            CharSequence summary = inactivityTimeOut.getEntries()[2];
            inactivityTimeOutDisabledPreference.setSummary(summary);
        } else {
            inactivityTimeOut.setSummary(inactivityTimeOut.getEntries()[selectedChoiceIndex]);
        }
    }

    /**
     * Linear, case-insensitive search that skips null entries and returns the first match, or -1
     * for a null array or no match. For example, "60" in {"30","60"} gives 1.
     */
    private int getIndex(String value, CharSequence[] values) {
        int position = -1;
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                CharSequence s = values[i];
                if (s != null) {
                    if (s.toString().equalsIgnoreCase(value)) {
                        position = i;
                        break;
                    }
                }
            }
        }
        return position;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the mode list returns true, so it keeps the chosen value itself. The power boost
        // list returns false, because initPrefs has already set its value and summary from the
        // database.
        boolean processed = false;

        if (preference == inactivityTimeOut) {
            SBGProperties.be().setPropertyValue("INACTIVITY_SHUTDOWN", newValue);
            setISSummary();
            processed = true;

        } else if (preference == powerBoost) {
            BatteryAppDatabase db = null;
            try {
                db = BatteryAppDatabaseFactory.getInstance().getDb();
                // After storing, initPrefs reads the value back, so the summary shows what was
                // saved. initPrefs opens its own handle while this one is still held; both handles
                // are released.
                db.getPropertyDao().setUserValue("AR_BGDATA_OFF_INACTIVE_LONG_DURATION", newValue.toString());
                initPrefs();

            } catch (Exception e) {
                logger.e("InactivityPowerBoostSettingsActivity: Error parsing new Value", e);
            } finally {
                if (db != null) {
                    db.release();
                }
            }
        }

        return processed;
    }

    @Override
    public void onResume() {
        super.onResume();
        initPrefs();
    }
}
