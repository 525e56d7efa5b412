/*
 * Top-level settings screen: it loads the preference hierarchy from the settings XML and turns six
 * category rows into buttons that each open their own settings activity. onCreate looks up each
 * row by key, casts it to SBGPreference and registers the fragment as its click listener.
 * onPreferenceClick then matches the clicked preference by identity against those stored fields to
 * pick the activity to start.
 */
package com.solmero.snapdragon.app.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmero.snapdragon.app.R;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    /**
     * These keys must match the keys in the settings XML; for a missing key findPreference returns
     * null and the listener registration in onCreate throws.
     */
    private static final String PREFERENCE_GENERAL = "settings_general";
    private static final String PREFERENCE_IPB = "settings_inactivity_power_boost";
    private static final String PREFERENCE_CHARGE_REMINDERS = "settings_charge_reminders";
    private static final String PREFERENCE_LPM = "settings_lpm";
    private static final String PREFERENCE_PREFERENCE = "settings_preferences";
    private static final String PREFERENCE_ADVANCED = "settings_advanced";
	private SBGPreference prefGeneral;
	private SBGPreference prefInactivityPowerBoost;
	private SBGPreference prefChargeReminders;
    private SBGPreference prefLPM;
	private SBGPreference prefPreferences;
	private SBGPreference prefAdvanced;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null) {
            // Clears the padding around the list view so rows sit flush with the fragment's edges.
            view.findViewById(android.R.id.list).setPadding(0, 0, 0, 0);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls, which search the hierarchy this inflates.
        addPreferencesFromResource(R.xml.settings);

        prefGeneral = (SBGPreference) findPreference(SettingsFragment.PREFERENCE_GENERAL);
        prefGeneral.setOnPreferenceClickListener(this);

        prefInactivityPowerBoost = (SBGPreference) findPreference(SettingsFragment.PREFERENCE_IPB);
        prefInactivityPowerBoost.setOnPreferenceClickListener(this);

        prefLPM = (SBGPreference) findPreference(SettingsFragment.PREFERENCE_LPM);
        prefLPM.setOnPreferenceClickListener(this);

        prefChargeReminders = (SBGPreference) findPreference(SettingsFragment.PREFERENCE_CHARGE_REMINDERS);
        prefChargeReminders.setOnPreferenceClickListener(this);

        prefPreferences = (SBGPreference) findPreference(SettingsFragment.PREFERENCE_PREFERENCE);
        prefPreferences.setOnPreferenceClickListener(this);

        prefAdvanced = (SBGPreference) findPreference(SettingsFragment.PREFERENCE_ADVANCED);
        prefAdvanced.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true tells the framework the click was handled here; unmatched preferences
        // fall back to default handling.
        boolean shouldPreventDefaultHandling = true;
        Activity activity = getActivity();

        // Identity comparison works because the fields hold the exact instances taken from the
        // inflated hierarchy.
        if (preference == prefGeneral) {
            startActivity(new Intent(activity, GeneralSettingsActivity.class));
        } else if (preference == prefInactivityPowerBoost) {
            startActivity(new Intent(activity, InactivityPowerBoostSettingsActivity.class));
        } else if (preference == prefLPM) {
            startActivity(new Intent(activity, LPMSettingsActivity.class));
        } else if (preference == prefChargeReminders) {
            startActivity(new Intent(activity, CRSettingsActivity.class));
        } else if (preference == prefPreferences) {
            startActivity(new Intent(activity, PreferenceSettingsActivity.class));
        } else if (preference == prefAdvanced) {
            startActivity(new Intent(activity, AdvancedSettingsActivity.class));
        } else {
            shouldPreventDefaultHandling = false;
        }

        return shouldPreventDefaultHandling;
    }
}
