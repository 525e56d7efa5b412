/*
 * Shows the low power mode settings screen, with a master checkbox, a battery threshold seek bar
 * and seven feature switches, and keeps them in step with the battery app database.
 * initializeFeatures loads the stored properties and feature rows on create and again on every
 * resume. onPreferenceChange then routes each change. The threshold and master checkbox write
 * properties, and the master checkbox also enables or disables the rest of the screen. Feature
 * switches update their row in the cached lpmFeatures list and, while the mode is active, call
 * LowPowerModeService. Each database use takes a handle from the factory and releases it in a
 * finally block.
 */
package com.solmero.snapdragon.app.ui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.LPMFeaturesDao;
import com.solmero.consia.battery.app.data.dao.PropertyDao;
import com.solmero.consia.battery.app.data.entities.LPMFeaturesEntity;
import com.solmero.consia.battery.app.data.entities.PropertyEntity;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.services.LowPowerModeService;
import com.solmero.snapdragon.app.ui.settings.SBGPreferenceSeekBar;
import com.solmero.snapdragon.app.ui.settings.SBGSwitchPreference;

import java.util.Collection;

public class LPMSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final Logger logger = LoggerFactory.getLogger();
    private PreferenceCategory catActions;
    private SBGSwitchPreference swVibration;
    private SBGSwitchPreference swBrightness;
    private SBGSwitchPreference swScreenTimeout;
    private SBGSwitchPreference swWifiRadio;
    private SBGSwitchPreference swMobileData;
    private SBGSwitchPreference swBluetooth;
    private SBGSwitchPreference swAppSync;
    private CheckBoxPreference chkControl;
    private SBGPreferenceSeekBar threshHold;

    /**
     * Feature rows from the latest initializeFeatures; featureWithKey searches this list, and
     * onPreferenceChange changes and persists the same entity objects, so the feature switches
     * depend on a load having run first.
     */
    private Collection<LPMFeaturesEntity> lpmFeatures;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before findPreference can find them, and each key below
        // must exist in this XML or the cast fields stay null.
        addPreferencesFromResource(R.xml.lpm_settings);

        chkControl = (CheckBoxPreference) findPreference("lpm_enable");
        threshHold = (SBGPreferenceSeekBar) findPreference("lpm_threshold");
        catActions = (PreferenceCategory) findPreference("lpm_category_actions");
        swVibration = (SBGSwitchPreference) findPreference("lpm_vibration");
        swBrightness = (SBGSwitchPreference) findPreference("lpm_brightness");
        swScreenTimeout = (SBGSwitchPreference) findPreference("lpm_screen_timeout");
        swWifiRadio = (SBGSwitchPreference) findPreference("lpm_wifi_radio");
        swMobileData = (SBGSwitchPreference) findPreference("lpm_mobile_data");
        swBluetooth = (SBGSwitchPreference) findPreference("lpm_bluetooth");
        swAppSync = (SBGSwitchPreference) findPreference("lpm_sync_apps");

        // All nine controls share this activity as their listener, so onPreferenceChange tells
        // them apart by comparing references.
        chkControl.setOnPreferenceChangeListener(this);
        threshHold.setOnPreferenceChangeListener(this);
        swVibration.setOnPreferenceChangeListener(this);
        swBrightness.setOnPreferenceChangeListener(this);
        swScreenTimeout.setOnPreferenceChangeListener(this);
        swWifiRadio.setOnPreferenceChangeListener(this);
        swMobileData.setOnPreferenceChangeListener(this);
        swBluetooth.setOnPreferenceChangeListener(this);
        swAppSync.setOnPreferenceChangeListener(this);

        initializeFeatures();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume makes the controls show the stored values rather than whatever
        // they showed before the screen was paused.
        initializeFeatures();
    }

    private void initializeFeatures() {
        BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            PropertyDao propertyDao = db.getPropertyDao();
            PropertyEntity entityEnabled = propertyDao.findById("SDA_LPM_ENABLED");
            String value = entityEnabled.getValue();
            // A missing or empty value leaves the box unchecked; parseBoolean ignores case, so "
            // TRUE " becomes true after trimming, and any other text gives false.
            boolean isEnabled = false;
            if (value != null && value.length() > 0) {
                isEnabled = Boolean.parseBoolean(value.trim());
            }
            chkControl.setChecked(isEnabled);

            PropertyEntity entityPercentage = propertyDao.findById("SDA_LPM_PERCENTAGE");
            value = entityPercentage.getValue();
            int percentage = 0;
            // An empty value leaves the threshold at 0; the text is not trimmed, and a non-numeric
            // value throws, so the catch below skips loading the feature switches.
            if (value != null && value.length() > 0) {
                percentage = Integer.parseInt(value);
            }
            threshHold.setSeekbarValue(percentage);

            LPMFeaturesDao lpmFeaturesDao = db.getLPMFeaturesDao();
            // Each row sets the switch that matches its action name.
            lpmFeatures = lpmFeaturesDao.get();
            for (LPMFeaturesEntity feature : lpmFeatures) {
                toggleControl(feature);
            }
        } catch (Exception e) {
            // Any failure stops the remaining loading, and controls already set keep their new
            // values.
            logger.e("LPMSettings: Unable to initialize controls  - " + e.getMessage());
        } finally {
            if (db != null) {
                db.release();
            }
        }

        // This runs after the finally block even when loading failed, so the action section always
        // follows the checkbox as it now stands.
        toggleActions(chkControl.isChecked());
    }

    /**
     * Matches the action name to its switch, ignoring case, so "wifi_feature" sets the Wi-Fi
     * switch; an action with no matching branch changes nothing.
     */
    private void toggleControl(LPMFeaturesEntity feature) {
        String action = feature.getAction();
        boolean isEnabled = feature.isEnabled();
        if (action.equalsIgnoreCase("APP_SYNC_FEATURE")) {
            swAppSync.setChecked(isEnabled);
        } else if (action.equalsIgnoreCase("BLUETOOTH_FEATURE")) {
            swBluetooth.setChecked(isEnabled);
        } else if (action.equalsIgnoreCase("BRIGHTNESS_FEATURE")) {
            swBrightness.setChecked(isEnabled);
        } else if (action.equalsIgnoreCase("MOBILE_DATA_FEATURE")) {
            swMobileData.setChecked(isEnabled);
        } else if (action.equalsIgnoreCase("SCREEN_TIMEOUT_FEATURE")) {
            swScreenTimeout.setChecked(isEnabled);
        } else if (action.equalsIgnoreCase("VIBRATION_FEATURE")) {
            swVibration.setChecked(isEnabled);
        } else if (action.equalsIgnoreCase("WIFI_FEATURE")) {
            swWifiRadio.setChecked(isEnabled);
        }
    }

    /**
     * The threshold is switched both as a preference and through its own seek bar with
     * enableSeekbar, and the category is switched as a whole.
     */
    private void toggleActions(boolean enabled) {
        catActions.setEnabled(enabled);
        threshHold.setEnabled(enabled);
        threshHold.enableSeekbar(enabled);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the preference keep the new value, and returning false keeps the old
        // one; the seek bar's value arrives as an Integer.
        if (preference == threshHold) {
            changeLPMThreshold((Integer) newValue);
        } else if (preference == chkControl) {
            // The screen is enabled or disabled first, and then the flag is stored and any running
            // mode is exited.
            Boolean enabled = (Boolean) newValue;
            toggleActions(enabled);
            toggleGlobalControl(enabled);
        } else {
            BatteryAppDatabase db = null;
            try {
                db = BatteryAppDatabaseFactory.getInstance().getDb();
                LPMFeaturesDao lpmFeaturesDao = db.getLPMFeaturesDao();
                boolean active = (Boolean) newValue;
                // The mode state is read before the feature row changes, because it decides
                // whether the service is called.
                boolean isLPMActive = isLPMActive(db);
                String action = "";

                if (preference == swVibration) {
                    action = "VIBRATION_FEATURE";
                } else if (preference == swBrightness) {
                    action = "BRIGHTNESS_FEATURE";
                } else if (preference == swScreenTimeout) {
                    action = "SCREEN_TIMEOUT_FEATURE";
                } else if (preference == swWifiRadio) {
                    action = "WIFI_FEATURE";
                } else if (preference == swMobileData) {
                    action = "MOBILE_DATA_FEATURE";
                } else if (preference == swAppSync) {
                    action = "APP_SYNC_FEATURE";
                } else if (preference == swBluetooth) {
                    action = "BLUETOOTH_FEATURE";
                }

                // An empty action means the preference matched no feature switch.
                if (action.length() > 0) {
                    LPMFeaturesEntity lpmFeature = featureWithKey(action);
                    // Only while the mode is active does switching a feature on call
                    // setLastStateAndToggle and switching it off call getLastStateAndToggle. When
                    // the mode is inactive, only the stored flag changes.
                    if (isLPMActive) {
                        if (active) {
                            LowPowerModeService.setLastStateAndToggle(getApplicationContext(), lpmFeature);
                        } else {
                            LowPowerModeService.getLastStateAndToggle(getApplicationContext(), lpmFeature);
                        }
                    }
                    // The cached entity is changed before it is saved, so lpmFeatures matches the
                    // table without a reload.
                    lpmFeature.setEnabled(active);
                    lpmFeaturesDao.update(lpmFeature);
                } else {
                    // Unknown preference: reject the change
                    return false;
                }
            } catch (Exception e) {
                logger.e("LPMSettings: Unable to toggle controls  - " + e.getMessage());
                // Rejecting the change on any failure leaves the switch showing its previous
                // position.
                return false;
            } finally {
                if (db != null) {
                    db.release();
                }
            }

        }
        return true;
    }

    /**
     * The caller owns db and releases it. Only PersistenceException is caught here, so other
     * exceptions reach the caller's own catch, and a missing or empty value counts as inactive.
     */
    public static boolean isLPMActive(BatteryAppDatabase db) {
        try {
            PropertyEntity entityState = db.getPropertyDao().findById("SDA_LPM_MODE_ACTIVE");
            String isLPMActiveStr = entityState.getValue();
            logger.d("LPMSettings: isLPMActive  - " + isLPMActiveStr);
            if (isLPMActiveStr != null && isLPMActiveStr.length() > 0) {
                return Boolean.parseBoolean( isLPMActiveStr.trim());
            }
        } catch (PersistenceException pe) {
            logger.e("LPMSettings: Unable determine LPM state  - " + pe.getMessage());
        }

        return false;
    }

    /**
     * Stores the threshold through setUserValue as decimal text, so 15 is saved as "15". Failures
     * are only logged.
     */
    private void changeLPMThreshold(int threshold) {
        BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            PropertyDao propertyDao = db.getPropertyDao();
            PropertyEntity entity = propertyDao.findById("SDA_LPM_PERCENTAGE");
            entity.setUserValue(String.valueOf(threshold));
            propertyDao.insertOrUpdate(entity);
        } catch (Exception e) {
            logger.e("LPMSettings: Unable to change threshold  - " + e.getMessage());
        } finally {
            if (db != null) {
                db.release();
            }
        }
    }

    /**
     * The mode state is read before the enabled flag is written. If the mode is running, exitLPM
     * is called whichever way the checkbox moved, so even enabling it exits a running mode.
     */
    private void toggleGlobalControl(boolean enabled) {
        BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            boolean isLPMActive = isLPMActive(db);
            PropertyDao propertyDao = db.getPropertyDao();
            PropertyEntity activeEntity = propertyDao.findById("SDA_LPM_ENABLED");
            if (activeEntity == null) {
                logger.e("error accessing SDA_LPM_ENABLED");
            } else {
                activeEntity.setUserValue(String.valueOf(enabled));
                propertyDao.insertOrUpdate(activeEntity);
            }

            if (isLPMActive) {
                LowPowerModeService.exitLPM(getApplicationContext(), db,null);
            }
        } catch (Exception e) {
            logger.e("LPMSettings: Unable to toggleGlobalControl - " + e.getMessage());
        } finally {
            if (db != null) {
                db.release();
            }
        }
    }

    /**
     * Returns the first cached row whose action matches, ignoring case, or null if none matches.
     */
    private LPMFeaturesEntity featureWithKey(String action) {
        for (LPMFeaturesEntity feature : lpmFeatures) {
            if (feature.getAction().equalsIgnoreCase(action)) {
                return feature;
            }
        }
        return null;
    }

}
