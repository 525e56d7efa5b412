/*
 * Edits low power mode settings: a global switch, a percentage threshold and seven per-feature
 * switches. onResume loads all of them from the battery database, and the feature rows are kept in
 * lpmFeatures. onPause compares each control with the stored value, writes only the ones that
 * differ, and collects them in a Bundle. If anything changed, it sends one broadcast to
 * LPMServiceReceiver. Editing a control here only changes the screen; nothing is saved until
 * onPause, which relies on lpmFeatures from an earlier load.
 */
package com.solmero.snapdragon.app.activities.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.LPMFeaturesEntity;
import com.solmero.consia.battery.app.receivers.LPMServiceReceiver;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;

import java.util.Collection;

public class LPMSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final Logger logger = LoggerFactory.getLogger();

    private SBGCheckBoxPreference globalCheckBox;
    private SBGPreferenceSeekBar threshHoldSeekBar;
    private SBGSwitchPreference swVibration;
    private SBGSwitchPreference swBrightness;
    private SBGSwitchPreference swScreenTimeout;
    private SBGSwitchPreference swWifiRadio;
    private SBGSwitchPreference swMobileData;
    private SBGSwitchPreference swBluetooth;
    private SBGSwitchPreference swAppSync;

    /**
     * Rebuilt on each resume. updateFeatures changes these entities in place and writes the whole
     * collection back.
     */
    private Collection<LPMFeaturesEntity> lpmFeatures;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.lpm_menu_title);

        addPreferencesFromResource(R.xml.lpm_settings);
        // remove padding to accommodate for a transparent row
        findViewById(android.R.id.list).setPadding(0, 0, 0, 0);

        // Each key must match a key in the lpm_settings XML; every later call assumes the cast
        // succeeded.
        globalCheckBox = (SBGCheckBoxPreference) findPreference("lpm_enable");
        threshHoldSeekBar = (SBGPreferenceSeekBar) findPreference("lpm_threshold");

        swVibration = (SBGSwitchPreference) findPreference("lpm_vibration");
        swBrightness = (SBGSwitchPreference) findPreference("lpm_brightness");
        swScreenTimeout = (SBGSwitchPreference) findPreference("lpm_screen_timeout");
        swWifiRadio = (SBGSwitchPreference) findPreference("lpm_wifi_radio");
        swMobileData = (SBGSwitchPreference) findPreference("lpm_mobile_data");
        swBluetooth = (SBGSwitchPreference) findPreference("lpm_bluetooth");
        swAppSync = (SBGSwitchPreference) findPreference("lpm_sync_apps");

        // All nine controls report changes, but onPreferenceChange acts only on the global check
        // box. It returns true for every control, so each widget takes its new value.
        globalCheckBox.setOnPreferenceChangeListener(this);
        threshHoldSeekBar.setOnPreferenceChangeListener(this);
        swVibration.setOnPreferenceChangeListener(this);
        swBrightness.setOnPreferenceChangeListener(this);
        swScreenTimeout.setOnPreferenceChangeListener(this);
        swWifiRadio.setOnPreferenceChangeListener(this);
        swMobileData.setOnPreferenceChangeListener(this);
        swBluetooth.setOnPreferenceChangeListener(this);
        swAppSync.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up stored changes and refreshes lpmFeatures before
        // onPause can save.
        initFeatures();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // addToBundle puts the LPM_SETTINGS_CHANGED marker in whenever it adds a key, so the
        // marker means at least one setting changed. For example, turning off only the Wi-Fi
        // switch gives {LPM_SETTINGS_CHANGED: true, WIFI_FEATURE: "false"} and one broadcast.
        Bundle changes = new Bundle();
        saveSettings(changes);
        if (changes.containsKey(LPM_SETTINGS_CHANGED)) {
            Intent intent = new Intent(this, LPMServiceReceiver.class);
            intent.putExtras(changes);
            this.sendBroadcast(intent);
        }
    }

    private void initFeatures() {
        BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();

            // The global flag and threshold load before the features; a failure on one skips the
            // steps after it, and the failure is only logged.
            final boolean globalOn = db.getPropertyDao().getBooleanValue("LPM_ENABLED");
            globalCheckBox.setChecked(globalOn);

            final int percentage = db.getPropertyDao().getIntValue("LPM_PERCENTAGE_THRESHOLD");
            threshHoldSeekBar.setSeekbarValue(percentage);

            initFeatureControls(db);
        } catch (Exception e) {
            logger.e("LPMSettings.initFeatures", e);
        } finally {
            if (db != null) {
                db.release();
            }
        }

        // Runs even after a load failure, using whatever checked state the box had.
        showHideControls(globalCheckBox.isChecked());
    }

    private void initFeatureControls(BatteryAppDatabase db) throws Exception {

        // The action string, compared ignoring case, picks the switch. Rows with unknown actions
        // are ignored, and a switch with no matching row keeps its previous state.
        lpmFeatures = db.getLPMFeaturesDao().get();
        for (LPMFeaturesEntity feature : lpmFeatures) {
            String action = feature.getAction();
            if (action.equalsIgnoreCase("APP_SYNC_FEATURE")) {
                swAppSync.setChecked(feature.isEnabled());
            } else if (action.equalsIgnoreCase("BLUETOOTH_FEATURE")) {
                swBluetooth.setChecked(feature.isEnabled());
            } else if (action.equalsIgnoreCase("BRIGHTNESS_FEATURE")) {
                swBrightness.setChecked(feature.isEnabled());
            } else if (action.equalsIgnoreCase("MOBILE_DATA_FEATURE")) {
                swMobileData.setChecked(feature.isEnabled());
            } else if (action.equalsIgnoreCase("SCREEN_TIMEOUT_FEATURE")) {
                swScreenTimeout.setChecked(feature.isEnabled());
            } else if (action.equalsIgnoreCase("VIBRATION_FEATURE")) {
                swVibration.setChecked(feature.isEnabled());
            } else if (action.equalsIgnoreCase("WIFI_FEATURE")) {
                swWifiRadio.setChecked(feature.isEnabled());
            }
        }
    }

    private void showHideControls(boolean showFeatures) {
        // Mirrors the global state onto the check box and enables or disables the threshold seek
        // bar; the feature switches are not touched.
        globalCheckBox.setCheckboxChecked(showFeatures);
        threshHoldSeekBar.setEnabled(showFeatures);
        threshHoldSeekBar.enableSeekbar(showFeatures);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == globalCheckBox) {
            // The check box delivers its new state as a Boolean.
            showHideControls((Boolean) newValue);
        } else if (preference == threshHoldSeekBar) {

        }

        return true;// should return true otherwise the new value will not
                    // be persisted
    }

    /** Saves the controls' settings to db */
    private void saveSettings(Bundle changes) {
        // One database handle serves all three updates. Each update catches its own exception, so
        // a failing step does not stop the next one.
        BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            updateGlobalControl(db, changes);
            updateLPMThreshold(db, changes);
            updateFeatures(db, changes);
            logger.d("LPMSettingsActivity.saveSettings changes:%s", changes);
        } catch (Exception e) {
            logger.e("LPMSettings.saveSettings error.", e);
        } finally {
            if (db != null) {
                db.release();
            }
        }
    }

    /**
     * Updates the global control state
     */
    private void updateGlobalControl(BatteryAppDatabase db, Bundle changes) {
        try {
            // Compared as strings ignoring case, so a stored "TRUE" equals "true" and is no
            // change. A missing (null) stored value always counts as a change.
            String value = String.valueOf(globalCheckBox.isChecked());
            String oldValue = db.getPropertyDao().getStringValue("LPM_ENABLED");
            if (oldValue == null || !oldValue.equalsIgnoreCase(value)) {
                logger.d("LPMSettings.updateGlobalControl setting changed from %s to %s.", oldValue, value);
                db.getPropertyDao().setUserValue("LPM_ENABLED", String.valueOf(value));
                addToBundle(changes, "LPM_ENABLED", value);
            }

        } catch (Exception e) {
            logger.e("LPMSettings.updateGlobalControl", e);
        }
    }

    /**
     * Updates the LPM global threshold control
     */
    private void updateLPMThreshold(BatteryAppDatabase db, Bundle changes) {
        try {
            // The seek bar integer becomes a decimal string, such as 15 to "15", before it is
            // compared with the stored string.
            String value = String.valueOf(threshHoldSeekBar.getSeekbarValue());
            String oldValue = db.getPropertyDao().getStringValue("LPM_PERCENTAGE_THRESHOLD");
            if (oldValue == null || !oldValue.equalsIgnoreCase(value)) {
                logger.d("LPMSettings.updateLPMThreshold setting changed from %s to %s.", oldValue, value);
                db.getPropertyDao().setUserValue("LPM_PERCENTAGE_THRESHOLD", value);
                addToBundle(changes, "LPM_PERCENTAGE_THRESHOLD", value);
            }
        } catch (Exception e) {
            logger.e("LPMSettings.updateLPMThreshold.", e);
        }
    }

    /**
     * Updates each features state
     */
    private void updateFeatures(BatteryAppDatabase db, Bundle changes) {
        try {
            // Each switch is compared with its row, and only rows that differ are recorded and
            // changed. findFeatureByAction returns null when no row has the action; isEnabled on
            // that null throws, the catch logs it, and the remaining switches and the update are
            // skipped.
            LPMFeaturesEntity feature = findFeatureByAction("VIBRATION_FEATURE");
            if (feature.isEnabled() != swVibration.isChecked()) {
                addToBundle(changes, "VIBRATION_FEATURE", String.valueOf(swVibration.isChecked()));
                feature.setEnabled(swVibration.isChecked());
            }

            feature = findFeatureByAction("BRIGHTNESS_FEATURE");
            if (feature.isEnabled() != swBrightness.isChecked()) {
                addToBundle(changes, "BRIGHTNESS_FEATURE", String.valueOf(swBrightness.isChecked()));
                feature.setEnabled(swBrightness.isChecked());
            }

            feature = findFeatureByAction("SCREEN_TIMEOUT_FEATURE");
            if (feature.isEnabled() != swScreenTimeout.isChecked()) {
                addToBundle(changes, "SCREEN_TIMEOUT_FEATURE", String.valueOf(swScreenTimeout.isChecked()));
                feature.setEnabled(swScreenTimeout.isChecked());
            }

            feature = findFeatureByAction("WIFI_FEATURE");
            if (feature.isEnabled() != swWifiRadio.isChecked()) {
                addToBundle(changes, "WIFI_FEATURE", String.valueOf(swWifiRadio.isChecked()));
                feature.setEnabled(swWifiRadio.isChecked());
            }

            feature = findFeatureByAction("MOBILE_DATA_FEATURE");
            if (feature.isEnabled() != swMobileData.isChecked()) {
                addToBundle(changes, "MOBILE_DATA_FEATURE", String.valueOf(swMobileData.isChecked()));
                feature.setEnabled(swMobileData.isChecked());
            }

            feature = findFeatureByAction("APP_SYNC_FEATURE");
            if (feature.isEnabled() != swAppSync.isChecked()) {
                addToBundle(changes, "APP_SYNC_FEATURE", String.valueOf(swAppSync.isChecked()));
                feature.setEnabled(swAppSync.isChecked());
            }

            feature = findFeatureByAction("BLUETOOTH_FEATURE");
            if (feature.isEnabled() != swBluetooth.isChecked()) {
                addToBundle(changes, "BLUETOOTH_FEATURE", String.valueOf(swBluetooth.isChecked()));
                feature.setEnabled(swBluetooth.isChecked());
            }

            // Writes the whole collection, even when no row changed.
            db.getLPMFeaturesDao().update(lpmFeatures);
        } catch (Exception e) {
            logger.e("LPMSettings.updateFeatures.", e);
        }
    }

    /**
     * The marker key that onPause looks for to decide whether to broadcast.
     */
    private static final String LPM_SETTINGS_CHANGED = "LPM_SETTINGS_CHANGED";

    /**
     * Marks the settings as changed and adds the key, value to the bundle
     */
    private void addToBundle(Bundle bundle, String key, String value) {
        bundle.putBoolean(LPM_SETTINGS_CHANGED, true);
        bundle.putString(key, value);
    }

    /**
     * Finds the LPMFeaturesEntity based on the action, or null if none matches
     */
    private LPMFeaturesEntity findFeatureByAction(String action) {
        // Linear search that returns the first row whose action matches ignoring case.
        LPMFeaturesEntity entity = null;
        for (LPMFeaturesEntity feature : lpmFeatures) {
            if (feature.getAction().equalsIgnoreCase(action)) {
                entity = feature;
                break;
            }
        }
        return entity;
    }
}
