/*
 * Shows a later preload screen. Opening it cancels any pending preload reminder. The start button
 * marks the preload experience done and hands off to SplashActivity, whose launch check then no
 * longer routes to the preload screens.
 */
package com.solmero.snapdragon.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.utils.PreLoadUtil;

public class PreloadExperienceStep2Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_preload_step_1);

        PreLoadUtil.cancelReminder(this, getDb());
    }

    public void btnClickStartNow(View v) {
        PreLoadUtil.setPreLoadExperienceDone(getDb());
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
