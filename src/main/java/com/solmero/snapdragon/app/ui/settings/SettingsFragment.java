/*
 * Settings screen built from R.xml.settings, with this fragment registered as the change listener
 * of each editable preference. onCreate looks up and wires the preferences and then calls
 * initPrefs, which removes the ones that do not apply and loads current values from SBGProperties.
 * A user change goes to onPreferenceChange: most branches store the value in the property store,
 * then apply its effect through SettingsHelper. initPrefs runs again in onResume, so values
 * changed elsewhere show up when the screen returns.
 */
package com.solmero.snapdragon.app.ui.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.utils.DeviceInfoProvider;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.data.property.SBGProperties;
import com.solmero.snapdragon.app.utils.Util;

/**
 * Settings screen exposing the application's custom preferences.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private static final Logger logger = LoggerFactory.getLogger();

    private SBGListPreference inactivityTimeOut;

    /**
     * Shown in place of inactivityTimeOut while the system lock screen is disabled; it gets no
     * change listener, so it only displays a summary.
     */
    private InactivityTimeOutDisabledPreference inactivityTimeOutDisabledPreference;

    private SettingsHelper settingsHelper;

    private SBGSwitchPreference enableSbg;

    private SBGSwitchPreference manageWifi;

    private SBGSwitchPreference enableNotification;

    private SBGSwitchPreference enableDataSharing;

    private SBGSwitchPreference manageAppRefresh;

    private SBGSwitchPreference enableConsia;

    private static final String MANAGE_APP_REFRESH = "manage_app_refresh";

    private static final String ENABLE_NOTIFICATION = "enable_notification";

    private static final String ENABLE_DATA_SHARING = "enable_data_sharing";

    private static final String INACTIVITY_TIMEOUT = "inactivity_timeout";

    private static final String INACTIVITY_TIMEOUT_DISABLED = "inactivity_timeout_disabled";

    private static final String ENABLE_SBG = "enable_sbg";

    private static final String ENABLE_CONSIA = "enable_consia";

    private static final String MANAGE_WIFI = "manage_wifi";

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            // Clears the padding of the inner list so that items reach the fragment's edges.
            View lv = view.findViewById(android.R.id.list);
            lv.setPadding(0, 0, 0, 0);
        }

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // Created before the Wi-Fi check below, which depends on it.
        settingsHelper = new SettingsHelper(getActivity());

        enableSbg = (SBGSwitchPreference) findPreference(ENABLE_SBG);
        enableSbg.setOnPreferenceChangeListener(this);

        manageWifi = (SBGSwitchPreference) findPreference(MANAGE_WIFI);
        manageWifi.setOnPreferenceChangeListener(this);
        // When Wi-Fi management is unavailable the preference is only removed from the screen; the
        // field stays set, and initPrefs still sets its checked state.
        if (!settingsHelper.wifiMgmtAvailable()) {
            getPreferenceScreen().removePreference(manageWifi);
        }

        manageAppRefresh = (SBGSwitchPreference) findPreference(MANAGE_APP_REFRESH);
        manageAppRefresh.setOnPreferenceChangeListener(this);

        inactivityTimeOut = (SBGListPreference) findPreference(INACTIVITY_TIMEOUT);
        inactivityTimeOut.setOnPreferenceChangeListener(this);
        inactivityTimeOutDisabledPreference = (InactivityTimeOutDisabledPreference) findPreference(INACTIVITY_TIMEOUT_DISABLED);

        enableNotification = (SBGSwitchPreference) findPreference(ENABLE_NOTIFICATION);
        enableNotification.setOnPreferenceChangeListener(this);
        enableDataSharing = (SBGSwitchPreference) findPreference(ENABLE_DATA_SHARING);
        enableDataSharing.setOnPreferenceChangeListener(this);

        enableConsia = (SBGSwitchPreference) findPreference(ENABLE_CONSIA);
        enableConsia.setOnPreferenceChangeListener(this);

        initPrefs();
    }

    private void initPrefs() {
        // With no lock screen, the list is swapped for the disabled preference and
        // INACTIVITY_SHUTDOWN is forced to OFF in the property store. setISSummary then shows the
        // OFF entry to match.
        if(DeviceInfoProvider.getInstance().isLockScreenDisabled()){
            getPreferenceScreen().removePreference(inactivityTimeOut);
            getPreferenceScreen().addPreference(inactivityTimeOutDisabledPreference);
            logger.d("SettingsFragment.initPrefs(): system lock screen is disabled so turning OFF IS.");
            SBGProperties.be().setPropertyValue("INACTIVITY_SHUTDOWN", BatteryAppConstants.InactivityShutdownMode.OFF);
        }else{
            getPreferenceScreen().removePreference(inactivityTimeOutDisabledPreference);
            getPreferenceScreen().addPreference(inactivityTimeOut);
            // Selects the list entry whose value equals the stored INACTIVITY_SHUTDOWN string.
            inactivityTimeOut.setValue(SBGProperties.be().getPropertyValue("INACTIVITY_SHUTDOWN", String.class));
        }

        // The Consia toggle only stays on screen in developer mode.
        if(!Util.isDevModeEnabled()) {
            getPreferenceScreen().removePreference(enableConsia);
        }

        enableSbg.setChecked(SBGProperties.be().getPropertyValue("GLOBAL_ENABLED", Boolean.class));
        manageWifi.setChecked(SBGProperties.be().getPropertyValue("WIFI_MGMT_ENABLED", Boolean.class));

        manageAppRefresh.setChecked(SBGProperties.be().getPropertyValue("REFRESH_MGMT_ENABLED", Boolean.class));

        enableNotification.setChecked(SBGProperties.be().getPropertyValue("ONGOING_NOTIFICATION", Boolean.class));

        // Only this property gets a fallback: a missing value shows the toggle as off.
        Boolean enableDataProp = SBGProperties.be().getPropertyValue("SDA_DATA_UPLOAD_USER_OPT_IN", Boolean.class);
        if(enableDataProp == null) {
            enableDataProp = false;
        }
        enableDataSharing.setChecked(enableDataProp);

        // Unlike the other switches, this state comes from the data collection master switch
        // rather than from SBGProperties.
        enableConsia.setChecked(settingsHelper.isConsiaDataCollectionEnabled());

        setISSummary();

    }

    /**
     * Picks the summary by mapping the stored mode to a position in the list's entries:
     * SUSPEND_MOBILE_DATA gives 0, SUSPEND_AS gives 1 and OFF gives 2. This relies on the entries
     * array being in that order. For example, a stored SUSPEND_AS selects entries[1]. An unset
     * property counts as OFF.
     */
    private void setISSummary() {
        int entryIndx = -1;

        switch (SBGProperties.be().getEnumValue(BatteryAppConstants.InactivityShutdownMode.class, "INACTIVITY_SHUTDOWN", BatteryAppConstants.InactivityShutdownMode.OFF)) {
            case SUSPEND_MOBILE_DATA:
                entryIndx = 0;
                break;
            case SUSPEND_AS:
                entryIndx = 1;
                break;
            case OFF:
                entryIndx = 2;
                break;
        }

        if(DeviceInfoProvider.getInstance().isLockScreenDisabled()){
            // With the lock screen disabled the mode has been forced to OFF, so entry 2 is used
            // directly.
            inactivityTimeOutDisabledPreference.setSummary(inactivityTimeOut.getEntries()[2]);
        }else{
            inactivityTimeOut.setSummary(inactivityTimeOut.getEntries()[entryIndx]);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Returning true accepts the value, and the switch preference then stores its checked
        // state. Only the fall-through for a preference not handled here returns false.
        if (preference == enableSbg) {

            SBGProperties.be().setPropertyValue("GLOBAL_ENABLED", newValue);
            settingsHelper.enableSBG((Boolean) newValue);
            return true;

        } else if (preference == manageWifi) {

            SBGProperties.be().setPropertyValue("WIFI_MGMT_ENABLED", newValue);
            settingsHelper.enableWifiManagement((Boolean) newValue);
            return true;

        } else if (preference == manageAppRefresh) {
            SBGProperties.be().setPropertyValue("REFRESH_MGMT_ENABLED", newValue);
            settingsHelper.enableAppRefresh((Boolean) newValue);
            return true;

        } else if (preference == inactivityTimeOut) {

            SBGProperties.be().setPropertyValue("INACTIVITY_SHUTDOWN", newValue);
            // setISSummary reads the mode back from the property store, so it must run after the
            // write above or the summary would show the previous mode.
            setISSummary();
            return true;
        } else if (preference == enableNotification) {

            SBGProperties.be().setPropertyValue("ONGOING_NOTIFICATION", newValue);
            settingsHelper.enableNotification((Boolean) newValue);
            return true;
        } else if (preference == enableDataSharing) {

            SBGProperties.be().setPropertyValue("SDA_DATA_UPLOAD_USER_OPT_IN", newValue);
            settingsHelper.enableDataSharing((Boolean) newValue);
            return true;
        } else if (preference == enableConsia) {
            Boolean val = (Boolean)newValue;
            // The value is stored inverted: turning the toggle on writes false to
            // DISABLE_DATA_CAPTURE in the consia store.
            SBGProperties.consia().setPropertyValue("DISABLE_DATA_CAPTURE", !val);
            settingsHelper.enableConsiaDataCapture((Boolean) newValue);
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-reads every value and re-applies the lock-screen and developer-mode rules each time
        // the screen becomes visible, including right after onCreate.
        initPrefs();
    }


}
