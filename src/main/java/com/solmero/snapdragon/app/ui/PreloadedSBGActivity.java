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
            preloadStep = PreloadSteps.values()[bundle.getInt(strTestPreloadStep, 0)];
        } else {
            preloadStep = getPreloadedStep(getDb());
        }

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

    public void btnClickStartNow(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void btnClickRemind(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public static boolean isPreloaded(BatteryAppDatabase db) {
        try {
            return db.getPropertyDao().getBooleanValue("SDA_PRELOADED");
        } catch (Exception e) {
            logger.e("PreloadedSBGActivity.isPreloaded: Error  - " + e.getMessage(), e);
        }
        return false;
    }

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

    public static void setPreloadStep(BatteryAppDatabase db, PreloadSteps step) {
        try {
            db.getPropertyDao().insertOrUpdateUserValue("SDA_PRELOADED_STEP",
                    String.valueOf(step.ordinal()));
        } catch (PersistenceException e) {
            logger.e("PreloadedSBGActivity.setPreloadStep: Error  - " + e.getMessage(), e);
        }
    }

    public static void createPreloadAlarm(Context context, BatteryAppDatabase db) {
        try {
            long delay = db.getPropertyDao().getLongValue("SDA_PRELOADED_INTERVAL");
            long alarmTime = System.currentTimeMillis() + delay;

            db.getPropertyDao().insertOrUpdateUserValue("SDA_PRELOAD_ALARM_DATE", String.valueOf(alarmTime));
            Intent alarmIntent = new Intent(context, PreloadSBGReceiver.class);
            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingAlarmIntent);
        } catch (Exception e) {
            logger.e("PreloadedSBGActivity.createPreloadAlarm: Error  - " + e.getMessage(), e);
        }

        setPreloadStep(db, PreloadSteps.StepOngoing);
    }

    public static void exitPreload(Context context, BatteryAppDatabase db) {
        try {
            db.getPropertyDao().insertOrUpdateUserValue("SDA_PRELOAD_ALARM_DATE", "0");
        } catch (PersistenceException e) {
            logger.e("PreloadedSBGActivity.exitPreload: Error  - " + e.getMessage(), e);
        }

        Intent alarmIntent = new Intent(context, PreloadSBGReceiver.class);
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingAlarmIntent);
        PreloadedSBGActivity.setPreloadStep(db, PreloadedSBGActivity.PreloadSteps.StepEnd);
    }

    public static void restartPreloadAlarm(Context context) {
        BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            PropertyEntity alarmDateEntity = db.getPropertyDao().queryForId("SDA_PRELOAD_ALARM_DATE");
            long alarmTime = alarmDateEntity != null ? Long.parseLong(alarmDateEntity.getValue()) : 0;

            if (alarmTime != 0) {
                Intent alarmIntent = new Intent(context, PreloadSBGReceiver.class);
                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingAlarmIntent);
                logger.d("PreloadedSBGActivity.restartPreloadAlarm : alarm restarted - " + alarmTime);
            }
        } catch (Exception e) {
            logger.e("PreloadedSBGActivity.restartPreloadAlarm : Unable to restart preload alarm - ", e);
        } finally {
            if (db != null) {
                db.release();
            }
        }
    }


    public enum PreloadSteps { StepInitial, StepOngoing, StepNotification, StepEnd }
}
