/*
 * Shows one of two notices, chosen by the preload step. The initial and ongoing steps show the
 * first notice with two buttons, and the notification step shows the second notice with a single
 * button. The step comes from an intent extra when any extras are present, otherwise from the
 * stored SDA_PRELOADED_STEP property. Each button sets an activity result and closes the screen,
 * so the starting activity reads the user's choice from that result.
 */
package com.solmero.snapdragon.app.ui;

import com.solmero.snapdragon.app.activities.BaseActivity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.PropertyEntity;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.receivers.PreloadSBGReceiver;

public class PreloadedSBGActivity extends BaseActivity {

    public static int activityID = 25;
    /**
     * Extra key whose int value is a PreloadSteps ordinal.
     */
    public static String strTestPreloadStep = "strTestPreloadStep";

    private LinearLayout llTwoButtons;
    private TextView txtContent;
    private LinearLayout llSingleButton;

    private PreloadSteps preloadStep;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_preloaded_sbg);

        txtContent = (TextView) findViewById(R.id.ps_txt);
        llTwoButtons = (LinearLayout) findViewById(R.id.ps_ll_two_buttons);
        llSingleButton = (LinearLayout) findViewById(R.id.ps_ll_single_button);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The extra is an index into values(), so 2 selects StepNotification, and a bundle
            // without this key gives 0, which is StepInitial.
            preloadStep = PreloadSteps.values()[bundle.getInt(strTestPreloadStep, 0)];
        } else {
            preloadStep = getPreloadedStep(getDb());
        }

        // StepEnd matches neither branch, so the text and button visibility stay as the layout
        // defines them.
        if (preloadStep == PreloadSteps.StepInitial || preloadStep == PreloadSteps.StepOngoing) {
            txtContent.setText(getString(R.string.pwm_first_notice));
            llTwoButtons.setVisibility(View.VISIBLE);
            llSingleButton.setVisibility(View.GONE);
        } else if (preloadStep == PreloadSteps.StepNotification) {
            txtContent.setText(getString(R.string.pwm_second_notice));
            llTwoButtons.setVisibility(View.GONE);
            llSingleButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns RESULT_OK to the caller, while btnClickRemind below returns RESULT_CANCELED; both
     * then close the screen.
     */
    public void btnClickStartNow(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void btnClickRemind(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Maps the stored number to a step: 0 is StepInitial, 1 is StepOngoing, 2 is StepNotification,
     * and anything else, such as 3 or -1, is StepEnd. A failed read leaves the value at 0, which
     * gives StepInitial.
     */
    public static PreloadSteps getPreloadedStep(BatteryAppDatabase db) {
        long value = 0;
        try {
            value = db.getPropertyDao().getLongValue("SDA_PRELOADED_STEP");
        } catch (Exception e) {
            logger.e("PreloadedSBGActivity.getPreloadedStep: Error  - " + e.getMessage(), e);
        }

        if (value == 0) {
            return PreloadSteps.StepInitial;
        } else if (value == 1) {
            return PreloadSteps.StepOngoing;
        } else if (value == 2) {
            return PreloadSteps.StepNotification;
        } else {
            return PreloadSteps.StepEnd;
        }
    }

    /**
     * Only the intent extra depends on this declaration order, through values(); getPreloadedStep
     * maps each stored number to a step explicitly.
     */
    public enum PreloadSteps { StepInitial, StepOngoing, StepNotification, StepEnd }
}
