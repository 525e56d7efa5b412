/*
 * Shows three general switches: global enable, Wi-Fi management and app refresh. Each switch is
 * loaded from and saved to SBGProperties, and each change is also passed to SettingsHelper, which
 * turns the matching feature on or off. Wi-Fi management is offered only when
 * SettingsHelper.wifiMgmtAvailable reports it; otherwise that switch is shown off and disabled.
 * initPrefs runs in onCreate and again on every resume to bring the switches back in line with the
 * stored values.
 */
package com.solmero.snapdragon.app.activities.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.data.property.SBGProperties;

public class GeneralSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener{    

    private static final String ENABLE_SBG = "settings_general_enable_sbg";
    private static final String MANAGE_WIFI = "settings_general_manage_wifi";
    private static final String MANAGE_APP_REFRESH = "settings_general_manage_app_refresh";

    private SBGSwitchPreference enableSbg;
    private SBGSwitchPreference manageWifi;
    private SBGSwitchPreference manageAppRefresh;
    /**
     * Set from the launching intent's test and nogls extras; when both are true, the Wi-Fi switch
     * is forced into its unavailable state.
     */
    private boolean isTest = false;
	private boolean simulateNoGLS = false;
	private SettingsHelper settingsHelper;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.general_settings);         
        ActionBar actionBar=getActionBar();        
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.menu_general);
        findViewById(android.R.id.list).setPadding(0, 0, 0, 0);     
        isTest = false; 
        simulateNoGLS = false;
	    if(getIntent()!=null){
	    	Intent intent = getIntent();
	    	isTest = intent.getBooleanExtra("test",false);
	    	simulateNoGLS = intent.getBooleanExtra("nogls",false);
	    }

	    settingsHelper = new SettingsHelper(this);

        enableSbg=(SBGSwitchPreference) findPreference(ENABLE_SBG);
		enableSbg.setOnPreferenceChangeListener(this);
        manageWifi=(SBGSwitchPreference) findPreference(MANAGE_WIFI);
        manageWifi.setOnPreferenceChangeListener(this);
        manageAppRefresh=(SBGSwitchPreference) findPreference(MANAGE_APP_REFRESH);
        manageAppRefresh.setOnPreferenceChangeListener(this);     
        
        initPrefs();
        
    }
    
    /**
     * Reads each flag as a Boolean from SBGProperties; the Wi-Fi value is read only when
     * management is available and is forced off otherwise.
     */
    private void initPrefs(){        
        enableSbg.setChecked(((Boolean)SBGProperties.be().getPropertyValue(
        		"GLOBAL_ENABLED",Boolean.class)).booleanValue());

        if( !settingsHelper.wifiMgmtAvailable()){
        	manageWifi.setChecked(false);
		}else {
			manageWifi.setChecked(((Boolean) SBGProperties.be().getPropertyValue(
					"WIFI_MGMT_ENABLED", Boolean.class)).booleanValue());
		}

        manageAppRefresh.setChecked(((Boolean)SBGProperties.be().getPropertyValue(
        		"REFRESH_MGMT_ENABLED", Boolean.class)).booleanValue());
        
        // Replaces the title and summary with the unavailable text and disables the switch so it
        // cannot be toggled.
        if(!settingsHelper.wifiMgmtAvailable()){
            manageWifi.setTitle(R.string.setting_wifi_preference_title);
            manageWifi.setSummary(R.string.setting_wifi_disabled_no_gls);
            manageWifi.setEnabled(false);        	
        	manageWifi.setChecked(false);
        }
        if(isTest && simulateNoGLS){
            manageWifi.setTitle(R.string.setting_wifi_preference_title);
            manageWifi.setSummary(R.string.setting_wifi_disabled_no_gls);
            manageWifi.setChecked(false);
            manageWifi.setEnabled(false);        	
        }
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true to let the framework store the new checked state, and false to keep the old
     * one. False is returned for a Wi-Fi change while management is unavailable and for any
     * preference not handled here. Each property is saved before SettingsHelper applies the
     * change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	 boolean handled=true;
    	 if(preference ==enableSbg){
    		 SBGProperties.be().setPropertyValue("GLOBAL_ENABLED", newValue);
    		 settingsHelper.enableSBG((Boolean)newValue);    		
    	 }else if(preference==manageWifi){
    		 // must have GLS installed.     		
    		 if(settingsHelper.wifiMgmtAvailable()){
        		 SBGProperties.be().setPropertyValue("WIFI_MGMT_ENABLED", newValue);
        		 settingsHelper.enableWifiManagement((Boolean)newValue);
    		 }else{
    			handled=false; // No GLS, stick with old value.
    		 }
    	 }else if(preference==manageAppRefresh){
    		 SBGProperties.be().setPropertyValue("REFRESH_MGMT_ENABLED", newValue);
    		 settingsHelper.enableAppRefresh((Boolean)newValue);
    	 }else{
    		 handled=false;
    	 }
        return handled;
    }

    /**
     * Re-reads the properties on return, so the switches match the stored values.
     */
    public void onResume(){
    	super.onResume();  
    	initPrefs();
    }    

}
