/*
 * Edits three switches: the ongoing notification, its animation, and the data sharing opt-in.
 * initPrefs loads them from SBGProperties in onCreate and again on every resume. Each toggle is
 * written to SBGProperties and passed to SettingsHelper so it takes effect. The animation switch
 * can only be changed while the notification switch is on.
 */
package com.solmero.snapdragon.app.activities.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.data.property.SBGProperties;

/** Handles preferences */
public class PreferenceSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final String ENABLE_NOTIFICATION = "preference_enable_notification";
    private static final String ENABLE_NOTIFICATION_ANIMATION = "preference_enable_notification_animation";
    private static final String ENABLE_DATA_SHARING = "preference_enable_data_sharing";

    private SBGSwitchPreference enableNotification;
    private SBGSwitchPreference enableNotificationAnimation;
    private SBGSwitchPreference enableDataSharing;

    /**
     * Created in onCreate with this activity. Each toggle is passed to it so it can apply the
     * change.
     */
    private SettingsHelper settingsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_settings);

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.menu_preferences);

        // remove padding to accommodate for a transparent row
        findViewById(android.R.id.list).setPadding(0, 0, 0, 0);

        settingsHelper = new SettingsHelper(this);

        enableNotification = (SBGSwitchPreference) findPreference(ENABLE_NOTIFICATION);
        enableNotification.setOnPreferenceChangeListener(this);

        enableNotificationAnimation = (SBGSwitchPreference) findPreference(ENABLE_NOTIFICATION_ANIMATION);
        enableNotificationAnimation.setOnPreferenceChangeListener(this);

        enableDataSharing = (SBGSwitchPreference) findPreference(ENABLE_DATA_SHARING);
        enableDataSharing.setOnPreferenceChangeListener(this);

        initPrefs();
    }

    private void initPrefs() {
        final Boolean enableNotificationValue = SBGProperties.be().getPropertyValue("ONGOING_NOTIFICATION", Boolean.class);
        // Unlike the data sharing value below, these two Boolean values are unboxed with no null
        // check.
        enableNotification.setChecked(enableNotificationValue);

        final Boolean enableNotificationAnimationValue = SBGProperties.be().getPropertyValue("SDA_ONGOING_NOTIFICATION_ANIM_ENABLED",
                Boolean.class);
        enableNotificationAnimation.setChecked(enableNotificationAnimationValue);
        // The animation switch follows the notification state, so it is disabled while
        // notifications are off.
        enableNotificationAnimation.setEnabled(enableNotificationValue);

        Boolean enableDataSharingValue = SBGProperties.be().getPropertyValue("SDA_DATA_UPLOAD_USER_OPT_IN", Boolean.class);
        // A missing opt-in value is treated as not opted in.
        if (enableDataSharingValue == null) {
            enableDataSharingValue = false;
        }
        enableDataSharing.setChecked(enableDataSharingValue);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // True only for the three switches handled below, so each of them keeps its new value; any
        // other preference returns false.
        boolean processedChanged = false;
        if (preference == enableNotification) {
            SBGProperties.be().setPropertyValue("ONGOING_NOTIFICATION", newValue);

            // update notification controls from here
            settingsHelper.enableNotification((Boolean) newValue);

            // Only disables the animation control. Its stored value stays as it was.
            enableNotificationAnimation.setEnabled((Boolean) newValue);

            processedChanged = true;

        } else if (preference == enableNotificationAnimation) {
            SBGProperties.be().setPropertyValue("SDA_ONGOING_NOTIFICATION_ANIM_ENABLED", newValue);
            settingsHelper.enableNotificationAnimation((Boolean) newValue);
            processedChanged = true;

        } else if (preference == enableDataSharing) {
            SBGProperties.be().setPropertyValue("SDA_DATA_UPLOAD_USER_OPT_IN", newValue);
            settingsHelper.enableDataSharing((Boolean) newValue);
            processedChanged = true;
        }
        return processedChanged; // should return true otherwise the
                                 // newvalue will not persist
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
        // Reloads on each resume so values changed while paused show up.
        initPrefs();
    }
}
