package com.solmero.snapdragon.app.activities.settings;

import android.app.Activity;
import android.os.Bundle;

import com.solmero.snapdragon.app.R;

/**
 * Hosts the framework PreferenceFragment {@link SettingsFragment} (settings_frag), which a support FragmentActivity can't inflate.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings);
    }
}
