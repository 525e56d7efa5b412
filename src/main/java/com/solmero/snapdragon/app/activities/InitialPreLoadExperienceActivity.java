/*
 * Shows the first preload screen and records the user's choice. Pressing start marks the preload
 * experience done and opens SplashActivity. Pressing remind, or leaving the screen any other way,
 * makes onPause set the next preload step to 1 and schedule a reminder.
 */
package com.solmero.snapdragon.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.utils.PreLoadUtil;

public class InitialPreLoadExperienceActivity extends BaseActivity {

    /**
     * This is true by default, so back or home still schedules the reminder. Only the start button
     * clears it before the activity pauses.
     */
    private boolean doNextStep = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_preload_initial);
    }

    public void btnClickStartNow(View v) {
        PreLoadUtil.setPreLoadExperienceDone(getDb());
        doNextStep = false;
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    public void btnClickRemind(View v) {
        doNextStep = true;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (doNextStep) {
            PreLoadUtil.setNextPreLoadStep(getDb(), 1);
            PreLoadUtil.scheduleReminder(this, getDb());
        }
    }
}
