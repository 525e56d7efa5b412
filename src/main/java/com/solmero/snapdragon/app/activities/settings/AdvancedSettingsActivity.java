/*
 * Shows advanced settings whose values live in two property stores, a battery database and a
 * Consia database taken from their factories, rather than in the preferences' own storage.
 * setValues reads the properties and pushes them into the widgets. onPreferenceChange writes one
 * user value back, then calls setValues and returns false, so each widget shows only what was
 * stored. The reset row opens a confirmation dialog. Confirming runs the app reset on a background
 * task behind a non-cancelable spinner.
 */
package com.solmero.snapdragon.app.activities.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.format.DateUtils;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.reset.ResetAppImpl;
import com.solmero.snapdragon.app.utils.Util;

public class AdvancedSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener {
    private static final Logger       logger = LoggerFactory.getLogger();

    private ListPreference            powerBoost;
    private ListPreference            wifiOverrideDuration;
    private SBGSwitchPreference       wifiProximityCheck;
    private SBGSwitchPreference       arWhenCharging;
    private SBGSwitchPreference       showRefreshState;
    private Preference                reset;
    private CheckBoxPreference        chkControl;
    private PreferenceCategory        menuAdvancedSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the default padding around the activity's preference list.
        findViewById(android.R.id.list).setPadding(0, 0, 0, 0);

        addPreferencesFromResource(R.xml.advanced_settings);

        // The casts require advanced_settings to declare these keys with these preference types; a
        // missing key or a different type fails here in onCreate.
        arWhenCharging = (SBGSwitchPreference) findPreference("settings_advanced_ar_when_charging");
        showRefreshState = (SBGSwitchPreference) findPreference("settings_advanced_show_refresh_state");
        powerBoost = (ListPreference) findPreference("settings_advanced_powerboost");
        wifiOverrideDuration = (ListPreference) findPreference("settings_advanced_wifi_override_duration");
        wifiProximityCheck = (SBGSwitchPreference) findPreference("settings_advanced_wifi_proximity_check");
        reset = findPreference("settings_advanced_reset");

        // The activity handles every change itself; the reset row only listens for clicks since it
        // stores no value.
        arWhenCharging.setOnPreferenceChangeListener(this);
        showRefreshState.setOnPreferenceChangeListener(this);
        powerBoost.setOnPreferenceChangeListener(this);
        wifiOverrideDuration.setOnPreferenceChangeListener(this);
        wifiProximityCheck.setOnPreferenceChangeListener(this);
        reset.setOnPreferenceClickListener(this);

        setValues();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the stored values whenever the screen comes back to the front, so changes made
        // elsewhere show; on first start this repeats the read done in onCreate.
        setValues();
    }

    private void setValues() {
        BatteryAppDatabase batteryDb = null;
        // Any failure while reading is logged and leaves the widgets as they were; the battery
        // handle is released either way.
        try {
            batteryDb = BatteryAppDatabaseFactory.getInstance().getDb();
            ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
            PropertyDao batteryPropertyDao = batteryDb.getPropertyDao();
            PropertyDao consiaPropertyDao = consiaDb.getPropertyDao();

            long bgPowerBoost = batteryPropertyDao.getLongValue("AR_BGDATA_OFF_INACTIVE_LONG_DURATION");
            boolean skipCharging = batteryPropertyDao
                .getBooleanValue("APP_REFRESH_SKIP_CONNECTED_CHARGING_RULE");
            long wifiOvdDuration = batteryPropertyDao.getLongValue("WIFI_USER_OVERRIDE_MINIMUM_DURATION");
            boolean wifiProximityCheckValue = consiaPropertyDao
                .getBooleanValue("LOCATION_SERVICE_CHECK_FOR_WIFI_IN_PROXIMITY");
            boolean appRefreshStateEnabled = Util.willShowAppRefreshState(batteryDb);

            // The list holds the long as its decimal string, so it must equal one of entryValues
            // to get a summary; for an unmatched value getIndex returns -1 and the old summary
            // stays.
            powerBoost.setValue(String.valueOf(bgPowerBoost));
            int idx = getIndex(String.valueOf(bgPowerBoost), powerBoost.getEntryValues());
            if (idx >= 0) {
                powerBoost.setSummary(powerBoost.getEntries()[idx]);
            }

            wifiOverrideDuration.setValue(String.valueOf(wifiOvdDuration));
            idx = getIndex(String.valueOf(wifiOvdDuration), wifiOverrideDuration.getEntryValues());
            if (idx >= 0) {
                wifiOverrideDuration.setSummary(wifiOverrideDuration.getEntries()[idx]);
            }

            // The switch means the opposite of the stored rule: a stored skip value of true shows
            // the switch off.
            arWhenCharging.setChecked(!skipCharging);
            wifiProximityCheck.setChecked(wifiProximityCheckValue);
            showRefreshState.setChecked(appRefreshStateEnabled);

        } catch (Exception e) {
            logger.e("AdvancedSettingsActivity: Unable to set values  - ", e);
        } finally {
            if (batteryDb != null) {
                batteryDb.release();
            }
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        BatteryAppDatabase batteryDb = null;
        com.solmero.consia.data.ConsiaDatabase consiaDb = null;
        try {
            batteryDb = BatteryAppDatabaseFactory.getInstance().getDb();
            consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
            PropertyDao batteryPropertyDao = batteryDb.getPropertyDao();

            // Preferences are matched by identity against the fields set in onCreate, so one call
            // writes at most one property.
            if (preference == arWhenCharging) {
                if (newValue instanceof Boolean) {
                    boolean enabled = (Boolean) newValue;
                    try {
                        // Inverted before storing: turning the switch on (true) stores "false" for
                        // the skip rule.
                        enabled = !enabled;
                        batteryPropertyDao.setUserValue("APP_REFRESH_SKIP_CONNECTED_CHARGING_RULE", String.valueOf(enabled));
                    } catch (Exception e) {
                        logger.e("AdvancedSettingsActivity: Error parsing new Value", e);
                    }
                }
            } else if (preference == wifiProximityCheck) {
                if (newValue instanceof Boolean) {
                    try {
                        PropertyDao consiaPropertyDao = consiaDb.getPropertyDao();
                        consiaPropertyDao.setUserValue("LOCATION_SERVICE_CHECK_FOR_WIFI_IN_PROXIMITY", newValue.toString());
                    } catch (Exception e) {
                        logger.e("AdvancedSettingsActivity: Error parsing new Value", e);
                    }
                }

            } else if (preference == showRefreshState) {
                if (newValue instanceof Boolean) {
                    try {
                        boolean enabled = (Boolean) newValue;
                        batteryPropertyDao.setUserValue("SDA_APP_REFRESH_SHOW_CONNECTED_STATE", newValue.toString());
                    } catch (Exception e) {
                        logger.e("AdvancedSettingsActivity: Error parsing new Value", e);
                    }
                }
            } else if (preference == powerBoost) {
                try {
                    // Parsing first makes a non-numeric value throw before anything is stored; the
                    // catch logs it and the method still refreshes.
                    long value = Long.parseLong(newValue.toString());
                    batteryPropertyDao.setUserValue("AR_BGDATA_OFF_INACTIVE_LONG_DURATION", newValue.toString());
                } catch (Exception e) {
                    logger.e("AdvancedSettingsActivity: Error parsing new Value", e);
                }
            } else if (preference == wifiOverrideDuration) {
                try {
                    long value = Long.parseLong(newValue.toString());
                    batteryPropertyDao.setUserValue("WIFI_USER_OVERRIDE_MINIMUM_DURATION", newValue.toString());
                } catch (Exception e) {
                    logger.e("AdvancedSettingsActivity: Error parsing new Value", e);
                }
            }
        } catch (Exception e) {
            logger.e("AdvancedSettingsActivity: Unable to toggle controls  - ", e);
        } finally {
            // Both handles are released whether or not a write failed.
            if (batteryDb != null) {
                batteryDb.release();
            }
            if (consiaDb != null) {
                consiaDb.release();
            }
        }
        // Returning false keeps the widget from saving newValue itself; setValues then rereads the
        // stores, so the screen reflects only what was actually written.
        setValues();
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == reset) {
            // The reset starts only from the dialog's yes button; cancel just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedSettingsActivity.this);
            builder.setTitle(R.string.dialog_reset_warning_title);
            builder.setMessage(R.string.dialog_reset_warning);
            builder.setPositiveButton(R.string.button_yes_reset, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    AdvancedSettingsActivity.this.resetSBG();
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.create().show();
        }
        // This refresh runs right after the dialog is shown, not after a reset finishes.
        setValues();
        return false;
    }

    private void resetSBG() {
        logger.d("Starting ResetAppService");
        final ResetAppTask resetApp = new ResetAppTask();
        resetApp.execute();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground, so the spinner
     * covers the whole reset while the work stays off the main thread.
     */
    private final class ResetAppTask extends AsyncTask<Void, Void, Integer> {
        Dialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            try {
                // Errors while creating the spinner are swallowed, so the reset still runs if it
                // cannot be shown.
                if (progressDialog == null) {
                    progressDialog = new Dialog(AdvancedSettingsActivity.this, R.style.EmptyDialog);
                    progressDialog.setContentView(R.layout.dlg_spinning_wheel);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialog.dismiss();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            new ResetAppImpl(getApplicationContext()).doResetApp();
            return -1;
        }
    }

    /**
     * Returns the first position whose text equals value ignoring case, skipping null entries, or
     * -1 when the array is null or nothing matches; for "5" and {"1", "5"} it returns 1.
     */
    private int getIndex(String value, CharSequence[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                CharSequence ch = array[i];
                if (ch != null && ch.toString().equalsIgnoreCase(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int millisecondsToMinute(long milliseconds) {
        return (int) (milliseconds / DateUtils.MINUTE_IN_MILLIS);
    }

}
