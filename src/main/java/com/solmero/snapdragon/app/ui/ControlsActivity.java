/*
 * Runs the main control screen: a status panel that shows one of five states (disabled, location
 * warning, learning progress, saving started, benefit meter) above a list of managed apps whose
 * refresh mode the user can change. On each resume the app list is rebuilt on a background task
 * when needed, behind a progress dialog that only appears after a short delay; otherwise the
 * adapter is refreshed in place. Either path ends in updateUI, which picks the panel from stored
 * properties and fills the benefit details. The reloadApps flag ties the lifecycle together:
 * onPause sets it, onActivityResult clears it for screens opened from the menu, and onResume reads
 * it. onCreate also restores scheduled alarms if their pending intent is gone.
 */
package com.solmero.snapdragon.app.ui;

import com.solmero.snapdragon.app.activities.BaseActivity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.battery.app.benefit.BenefitFactory;
import com.solmero.consia.battery.app.benefit.BenefitUtils;
import com.solmero.consia.battery.app.common.BatteryAppConstants.AppRefreshMode;
import com.solmero.consia.battery.app.common.BatteryAppConstants.InactivityShutdownMode;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.handlers.apprefresh.impl.AppRefreshSuperRunImpl;
import com.solmero.consia.battery.app.sync.AppSyncManager;
import com.solmero.consia.battery.app.sync.AppSyncManagerFactory;
import com.solmero.consia.battery.app.utils.NetworkUtils;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshSuperRun;
import com.solmero.consia.client.benefit.Benefit;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.scheduler.Scheduler;
import com.solmero.consia.server.common.AppRefreshStateType;
import com.solmero.consia.server.common.GoogleLocationServicesCapableType;
import com.solmero.consia.sync.SyncableApp;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.SnapdragonApplication;
import com.solmero.snapdragon.app.benefit.BatteryBenefitUtil;
import com.solmero.snapdragon.app.data.upload.DataUpload;
import com.solmero.snapdragon.app.notifications.OnGoingNotification;
import com.solmero.snapdragon.app.ui.settings.SettingsActivity;
import com.solmero.snapdragon.app.utils.ImageUtils;
import com.solmero.snapdragon.app.utils.UserBenefitImageUtil;
import com.solmero.snapdragon.app.utils.Util;
import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import roboguice.util.RoboAsyncTask;

public class ControlsActivity extends BaseActivity {

    /**
     * Delay in milliseconds before the loading dialog is shown, so a list that loads within half a
     * second never flashes a dialog.
     */
    private static final long MIN_PROGRESS_DLG_WAIT = 500L;

    /**
     * Used as the request code for every screen started for a result; a return with this code
     * skips the next app list reload.
     */
    private static final int RESULT_DONT_RELOAD_APPS = 11111;
    /**
     * Returned by AppListInitializerTask when no apps were found or the wait was interrupted;
     * onPostExecute then empties the adapter.
     */
    private static final int RESULT_NO_APPS = 11112;

    /**
     * Starts true so the first onResume loads the list; onPause sets it back to true and
     * onActivityResult clears it.
     */
    private boolean reloadApps = true;

    private LinearLayout sgDisabledContainer;
    private LinearLayout enableGoogleLocationAlert;
    private LinearLayout learningModeContainer;
    private LinearLayout batterySavingStartedContainer;
    private TextView batterySavingStartedTitleText;
    private TextView batterySavingStartedText;
    /**
     * Distinct from benefitConatiner: this one holds the grayscale preview that
     * CreateBackgroundTask reveals, while benefitConatiner holds the live meter.
     */
    private LinearLayout benefitContainer;

	private AsyncTask<Void,Void,Integer> appListInitializerTask;

    private LinearLayout arContainer;
    private ListView appListView;
    private AppRefreshAdapter appRefreshAdapter;
    private AppRefreshHelper appRefreshHelper;
    private AppInfoLoader appInfoLoader;
    private TextView appEmptyTextView;
    private AppSyncManager appSyncManagerNoCache;

    /**
     * Eleven meter images indexed 0 to 10, so the level from UserBenefitImageUtil.getImageId must
     * stay in that range or setBenefitDetails throws.
     */
    private static final int BENEFIT_NUMBER_IMAGES[] = new int[] { R.drawable.sg_benefit_0,
        R.drawable.sg_benefit_1, R.drawable.sg_benefit_2, R.drawable.sg_benefit_3, R.drawable.sg_benefit_4,
        R.drawable.sg_benefit_5, R.drawable.sg_benefit_6, R.drawable.sg_benefit_7, R.drawable.sg_benefit_8,
        R.drawable.sg_benefit_9, R.drawable.sg_benefit_10, };

    private LinearLayout benefitConatiner;

    private TextView benefitHintText;
    private ImageView benefitReadingImage;
    private ImageView benefitARImage;
    private ImageView benefitWifiImage;

    /**
     * Volatile because it is created in the loading task, shown from a timer callback and cleared
     * from lifecycle methods; null means no dialog is pending or showing.
     */
    private volatile ProgressDialog progressDialog;

    /**
     * -1 means no reading has been taken yet, which makes refreshBenefitReading report true on the
     * first call.
     */
    private int currentBenefitMeterLevel = -1;

    /**
     * Set on each row click and read later by doAppControlOptionSelected, so that method needs a
     * row to have been clicked first.
     */
    private AppRefreshStateEntity selectedApp;

    private final OnItemClickListener rowCLickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Remembering the row here lets the dialog report only the chosen mode; the app it
            // applies to is taken from this field.
            selectedApp = appRefreshAdapter.getItem(position);

            AppControlDialogFragment appControlDialog = AppControlDialogFragment.newInstance(selectedApp.getName() + " "
                    + getString(R.string.app_control_dlg_title),
                    AppRefreshMode.parseString(selectedApp.getMode()));

            // The tag is also used by onPause to find and dismiss this dialog.
            appControlDialog.show(getSupportFragmentManager(), "AppControlDialogFragment");
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refreshes the ongoing notification each time the screen is created.
        OnGoingNotification.update(this);

        setContentView(R.layout.act_controls);
        // Built with caching off, and shared by the helper, the loading task and the
        // unsyncable-app lookup so all of them see current sync data.
        appSyncManagerNoCache = AppSyncManagerFactory.create(this, getDb(), false, false);
        appRefreshHelper = new AppRefreshHelper(getDb(), this, appSyncManagerNoCache);
        // The default activity icon is handed to the loader, which uses it as a fallback image for
        // rows.
        appInfoLoader = new AppInfoLoader(this, getPackageManager().getDefaultActivityIcon());
        appRefreshAdapter = new AppRefreshAdapter(this, appInfoLoader, appRefreshHelper);

        sgDisabledContainer = (LinearLayout) findViewById(R.id.sg_disabled_container);
        enableGoogleLocationAlert = (LinearLayout)findViewById(R.id.google_location_alert_container);

        // Tapping the warning opens the system location settings so the user can turn on the
        // service that showGLSWarning checks.
        enableGoogleLocationAlert.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        learningModeContainer = (LinearLayout)findViewById(R.id.learning_mode_container);
        batterySavingStartedContainer = (LinearLayout) findViewById(R.id.battery_saving_started_container);
        batterySavingStartedTitleText = (TextView) findViewById(R.id.battery_saving_started_title);
        batterySavingStartedText = (TextView) findViewById(R.id.battery_saving_started_message);
        benefitConatiner = (LinearLayout) findViewById(R.id.benefit_container);

        benefitContainer = (LinearLayout) findViewById(R.id.benefit_container_);

        benefitHintText = (TextView) findViewById(R.id.benefit_hint);
        final Button helpBtn = (Button) findViewById(R.id.benefit_question_mark_button);
        helpBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                getBenefitDescDialog().show();
            }
        });

        benefitReadingImage = (ImageView) findViewById(R.id.benefit_image);
        benefitARImage = (ImageView) findViewById(R.id.benefit_ar_image);
        benefitWifiImage = (ImageView) findViewById(R.id.benefit_wifi_image);

        arContainer = (LinearLayout) findViewById(R.id.ar_container);
        appListView = (ListView) findViewById(R.id.app_list);
        appEmptyTextView = (TextView) findViewById(R.id.managed_applications_list_empty);

        appListView.setAdapter(appRefreshAdapter);
        appListView.setOnItemClickListener(rowCLickListener);

        // Runs on every create, which restores alarms when their pending intent has been lost.
        rescheduleAlarmsIfNecessary();

        Benefit.getInstance().init(this, ConsiaDatabaseFactory.getInstance().getDb());
    }

    /**
     * Package-private entry point for the chosen mode; it does nothing when the mode equals the
     * row's current one, which avoids a needless background write and list reload.
     */
    void doAppControlOptionSelected(AppRefreshMode mode) {

        if (mode != AppRefreshMode.parseString(selectedApp.getMode())) {
            updateAppMode(mode, selectedApp);
        }
    }

    private void updateAppMode(final AppRefreshMode mode, final AppRefreshStateEntity app) {

        // The mode change and list reload both hit the database, so they run off the main thread,
        // and only the view work runs in onPostExecute.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(final Void... params) {
                try {
                    appRefreshHelper.updateAppMode(app, mode);
                    // The adapter list is replaced from the stored states after the write, so the
                    // row shows the saved mode rather than the one that was clicked.
                    appRefreshAdapter.setApps(getDb().getAppRefreshStateDao().get());
                } catch (Exception e) {
                    // Errors are only logged; onPostExecute still refreshes the view, so a failed
                    // write shows the mode as it was.
                    logger.e("ControlsActivity.updateAppMode(): Failed: " + e.getMessage(), e);
                }
                return -1;
            }

            @Override
            protected void onPostExecute(final Integer result) {

                // Recomputed after each change because the stored states it reads may have just
                // changed.
                appRefreshAdapter.willShowAppRefreshState = Util.willShowAppRefreshState(getDb());

                appRefreshAdapter.notifyDataSetChanged();

                // The benefit hint depends on how many apps are set to ALLOW, so the panel is
                // rebuilt after every mode change.
                updateUI();
            }
        }.execute();
    }

    private Dialog getBenefitDescDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only the OK button closes it.
        builder.setTitle(R.string.benefit_desc_dlg_title)
                .setMessage(R.string.benefit_description)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

	private void createAppListInitializerTask() {

		//create apps list
		appListInitializerTask = new AppListInitializerTask();
		appListInitializerTask.execute();

	}

	/**
	 * cancel(true) also interrupts the task's worker thread; clearing the field lets onResume
	 * start a fresh task.
	 */
	private void cancelAppListInitializerTask() {
		if (this.appListInitializerTask != null) {
			this.appListInitializerTask.cancel(true);

			this.appListInitializerTask = null;
		}
	}

	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.be_menu, menu);

        MenuItem dev_menu_ar_logs = menu.findItem(R.id.dev_menu_ar_logs);
        MenuItem dev_menu_wifi_logs = menu.findItem(R.id.dev_menu_wifi_logs);

        // Log viewer items appear only when both the console app and dev mode are available,
        // matching the check made again when an item is tapped.
        if(showLogsInConsole()){
            if(dev_menu_ar_logs != null) dev_menu_ar_logs.setVisible(true);
            if(dev_menu_wifi_logs != null) dev_menu_wifi_logs.setVisible(true);
        }else{
            if(dev_menu_ar_logs != null) dev_menu_ar_logs.setVisible(false);
            if(dev_menu_wifi_logs != null) dev_menu_wifi_logs.setVisible(false);
        }

        MenuItem uploadItem = menu.findItem(R.id.dev_menu_upload_data);
        MenuItem notifyOtherBattAppItem = menu.findItem(R.id.dev_menu_notify_other_batt_app);
        MenuItem menuLps = menu.findItem(R.id.menu_low_power_mode);

        // Upload and test items are for dev mode only; the low power item is hidden in both
        // branches.
        if (Util.isDevModeEnabled()) {
            if (uploadItem != null) uploadItem.setVisible(true);
            if (notifyOtherBattAppItem != null) notifyOtherBattAppItem.setVisible(true);
            if( menuLps != null) menuLps.setVisible(false);
        }
        else
        {
            if (uploadItem != null) uploadItem.setVisible(false);
            if (notifyOtherBattAppItem != null) notifyOtherBattAppItem.setVisible(false);
            if( menuLps != null) menuLps.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returning true without calling super keeps the menu built in onCreateOptionsMenu unchanged
     * each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Checks the request code, not the result code, so any return from a screen started with
        // it (settings, tutorial, help, about) counts, whatever result that screen set. The system
        // calls this before onResume, so clearing reloadApps here makes the next onResume redraw
        // the current list instead of reloading it.
        if (requestCode == RESULT_DONT_RELOAD_APPS) {
            reloadApps = false;
            appRefreshAdapter.willShowAppRefreshState = Util.willShowAppRefreshState(getDb());
            appRefreshAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Built before the switch and used only by the two log cases, each of which adds its own
        // boolean extra.
        Intent intent = new Intent("com.solmero.consia.battery.app.console.VIEWLOGS");
        Bundle b = new Bundle();

        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), RESULT_DONT_RELOAD_APPS);
                break;
            case R.id.menu_low_power_mode:
                startActivity(new Intent(this, LPMSettings.class));
                break;
            case R.id.menu_widgets:
                startActivity(new Intent(this, WidgetsTutorialActivity.class));
                break;
            case R.id.menu_tutorial:
                final Intent tutorialIntent = new Intent(this, TutorialActivity.class);
                tutorialIntent.putExtra("hide_other_button", true);
               // The extra asks the tutorial to hide its other button, and the request code keeps
               // the app list from reloading on return.
               startActivityForResult(tutorialIntent, RESULT_DONT_RELOAD_APPS);
              break;
            case R.id.menu_help:
                startActivityForResult(new Intent(this, HelpActivity.class), RESULT_DONT_RELOAD_APPS);
                break;
            case R.id.menu_about:
                startActivityForResult(new Intent(this, AboutActivity.class), RESULT_DONT_RELOAD_APPS);
                break;
            case R.id.dev_menu_upload_data:
                // Runs the upload on a background task, and a toast reports the result.
                new UploadDataTask(this).execute();
                break;
            case R.id.dev_menu_ar_logs:
                if(showLogsInConsole()){
                    logger.d("Viewing logs for GLOBAL APP_REFRESH");
                    b.putBoolean("LOGS_VIEW_AR_GLOBAL", true);
                    intent.putExtras(b);

                    startActivity(intent);
                }else{
                    logger.d("Console is not available to view GLOBAL APP_REFRESH");
                }
                break;

            case R.id.dev_menu_wifi_logs:
                if(showLogsInConsole()){
                    logger.d("Viewing logs for GLOBAL WIFI logs");
                    b.putBoolean("LOGS_VIEW_WIFI_GLOBAL", true);
                    intent.putExtras(b);

                    startActivity(intent);
                }else{
                    logger.d("Console is not available to view GLOBAL APP_REFRESH");
                }
                break;

            case R.id.dev_menu_notify_other_batt_app:
                startActivity(new Intent(this, TestLocalizationActivity.class));
                break;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Picks exactly one status panel in priority order: disabled, then location warning, then
     * learning mode, then saving not yet long enough out of learning mode, then charging too much,
     * and finally the benefit meter. For example, with GLOBAL_ENABLED true, no location warning
     * and the learning flag false, a device that was only recently out of learning mode gets the
     * saving-started panel. Any exception is logged and the rest is skipped, so views can be left
     * hidden by onResume.
     */
    private void updateUI() {

        try {

            if (!getDb().getPropertyDao().getBooleanProperty("GLOBAL_ENABLED")) {

                sgDisabledContainer.setVisibility(View.VISIBLE);
                enableGoogleLocationAlert.setVisibility(View.GONE);
                learningModeContainer.setVisibility(View.GONE);
                batterySavingStartedContainer.setVisibility(View.GONE);
                benefitConatiner.setVisibility(View.GONE);

            }else{

                if(showGLSWarning()){

                    sgDisabledContainer.setVisibility(View.GONE);
                    enableGoogleLocationAlert.setVisibility(View.VISIBLE);
                    learningModeContainer.setVisibility(View.GONE);
                    batterySavingStartedContainer.setVisibility(View.GONE);
                    benefitConatiner.setVisibility(View.GONE);

                } else {
                    // While this flag is true the app is still learning, and the panel shows the
                    // hours left instead of any benefit.
                    if (getDb().getPropertyDao().getBooleanValue("FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS")) {

                        setLearningProgress();

                        sgDisabledContainer.setVisibility(View.GONE);
                        enableGoogleLocationAlert.setVisibility(View.GONE);
                        learningModeContainer.setVisibility(View.VISIBLE);
                        batterySavingStartedContainer.setVisibility(View.GONE);
                        benefitConatiner.setVisibility(View.GONE);

                    } else if (!BenefitUtils.isOutILMLongEnough(getDb(), (new Date()).getTime())) {

                        sgDisabledContainer.setVisibility(View.GONE);
                        enableGoogleLocationAlert.setVisibility(View.GONE);
                        learningModeContainer.setVisibility(View.GONE);
                        batterySavingStartedContainer.setVisibility(View.VISIBLE);
                        benefitConatiner.setVisibility(View.GONE);
                        batterySavingStartedText.setText(R.string.battery_saving_started_message_text);

                        createGrayscaleBenefitBG();

                    } else if (!BenefitUtils.isOffChargeForLongEnough()) {

                        sgDisabledContainer.setVisibility(View.GONE);
                        enableGoogleLocationAlert.setVisibility(View.GONE);
                        learningModeContainer.setVisibility(View.GONE);
                        batterySavingStartedContainer.setVisibility(View.VISIBLE);
                        benefitConatiner.setVisibility(View.GONE);
                        // Only this branch sets the title text; the previous branch leaves
                        // whatever the layout or an earlier call put there.
                        batterySavingStartedTitleText.setText(R.string.benefit_title_text);
                        batterySavingStartedText.setText(R.string.battery_saving_phone_charging_alot_text);

                        createGrayscaleBenefitBG();

                    } else {

                        sgDisabledContainer.setVisibility(View.GONE);
                        enableGoogleLocationAlert.setVisibility(View.GONE);
                        learningModeContainer.setVisibility(View.GONE);
                        batterySavingStartedContainer.setVisibility(View.GONE);
                        benefitConatiner.setVisibility(View.VISIBLE);
                        setBenefitDetails();
                    }
                }
            }

            // The app section is shown in every state because onResume hides it until this point.
            arContainer.setVisibility(View.VISIBLE);

            if (appRefreshAdapter.getCount() > 0) {
                appListView.setVisibility(View.VISIBLE);
                appEmptyTextView.setVisibility(View.GONE);
            } else {
                appListView.setVisibility(View.GONE);
                appEmptyTextView.setVisibility(View.VISIBLE);
            }
        }catch(Exception ex) {
            logger.e("ControlsActivity: error updating UI", ex);
        }

    }

    /**
     * Turns the stored learning-mode exit time into whole hours left, and the notification's own
     * helper formats them, so the screen and the notification show the same wording.
     */
    private void setLearningProgress() throws Exception {

        Date learningModeExit = Util.getLearningModeExit(getDb());

        int learningHoursLeft = Util.getHoursTo(learningModeExit);
        TextView learningTextView = (TextView)findViewById(R.id.learning_mode_message);
        String timeStr =  OnGoingNotification.getLearningModeProgressText(this, learningHoursLeft);
        learningTextView.setText(String.format(getString(R.string.learning_mode_message_text), timeStr));

    }

    /**
     * Reads the stored capability setting (AUTO when unset) and returns true only when location
     * services should be used but are off. That is either the setting TRUE with the service
     * disabled, or AUTO on a capable device with the service disabled. FALSE, and AUTO on an
     * incapable device, never warn. For example, AUTO, capable and disabled makes every clause
     * false, so the negation gives true.
     */
    private boolean showGLSWarning() {

        GoogleLocationServicesCapableType csGLSC = getDb().getPropertyDao().getEnumValue(GoogleLocationServicesCapableType.class, "GOOGLE_LOCATION_SERVICES_CAPABLE", GoogleLocationServicesCapableType.AUTO);

        return !((csGLSC.equals(GoogleLocationServicesCapableType.TRUE) && NetworkUtils.isGoogleLocationServicesEnabled(this)) ||
                (csGLSC.equals(GoogleLocationServicesCapableType.AUTO) && NetworkUtils.isGoogleLocationServicesCapable(this) && NetworkUtils.isGoogleLocationServicesEnabled(this)) ||
                (GoogleLocationServicesCapableType.FALSE.equals(csGLSC)) ||
                (csGLSC.equals(GoogleLocationServicesCapableType.AUTO) && !NetworkUtils.isGoogleLocationServicesCapable(this)));


    }

    /**
     * The meter image is set only when the reading is stale, so between refreshes the image
     * already in the view stays on screen.
     */
    private void setBenefitDetails() throws Exception {

        if (refreshBenefitReading()) {
            // This stored level also feeds refreshBenefitReading, so once it is set the meter is
            // refreshed only when the stored reading ages out.
            currentBenefitMeterLevel = UserBenefitImageUtil.getImageId(getDb(), BenefitFactory.getInstance().getBenefit());
            logger.d("ControlsActivity: got fresh benefit reading. currentBenefitMeterLevel:" + currentBenefitMeterLevel);
            benefitReadingImage.setImageDrawable(getResources().getDrawable(BENEFIT_NUMBER_IMAGES[currentBenefitMeterLevel]));

            // Recalculates the stored benefit after the image was chosen from the previous value.
            BatteryBenefitUtil.calculateBatteryBenefit(this.getApplicationContext(), this.getDb());
        }

        boolean isARon = getDb().getPropertyDao().getBooleanProperty("REFRESH_MGMT_ENABLED");
        boolean isWifiOn = getDb().getPropertyDao().getBooleanProperty("WIFI_MGMT_ENABLED");
        boolean isOff = getDb().getPropertyDao()
            .getEnumValue(InactivityShutdownMode.class, "INACTIVITY_SHUTDOWN",
                InactivityShutdownMode.OFF) == InactivityShutdownMode.OFF;

        // Hints are chosen in priority order: refresh management off, then too many apps allowed,
        // then wifi management off, then inactivity shutdown off, and only then the good-state
        // message.
        if (!isARon) {
            benefitHintText.setText(R.string.benefit_hint_enable_ar);
        } else if (tooManySetToALLOW()) {
            benefitHintText.setText(R.string.benefit_hint_set_more);
        } else if (!isWifiOn) {
            benefitHintText.setText(R.string.benefit_hint_enable_wifi);
        } else if (isOff) {
            benefitHintText.setText(R.string.benefit_hint_enable_is);
        } else {
            benefitHintText.setText(R.string.benefit_hint_good);
        }

        // Status icons are updated on every call, even when the meter image is not.
        benefitARImage.setImageResource(isARon ? R.drawable.sg_benefit_ar_on : R.drawable.sg_benefit_ar_off);
        benefitWifiImage.setImageResource(isWifiOn ? R.drawable.sg_benefit_wifi_on : R.drawable.sg_benefit_wifi_off);
    }

    /**
     * Whether the benefit reading needs refreshing: not set yet or stale
     */
    private boolean refreshBenefitReading() throws Exception {

        // Compares the time the stored benefit was generated with a refresh period in minutes. For
        // example, with 30 minutes the limit is 1,800,000 ms, so a reading generated 31 minutes
        // ago (1,860,000 ms) is stale and the method returns true. The multiplication is done in
        // long arithmetic because refreshTimeMins is a long.
        final long generatedTime = getDb().getStatsDao().getLongValue("AR_USER_BENEFIT_GENERATED_TIME");
        final long refreshTimeMins =
            getDb().getPropertyDao().getLongValue("SDA_BENEFIT_REFRESH_READING_MINS");

        return currentBenefitMeterLevel < 0 || System.currentTimeMillis() - generatedTime > refreshTimeMins * 60 * 1000;
    }

    /**
     * Returns true when the share of listed apps in ALLOW mode reaches the stored percentage. For
     * example, 3 of 10 apps gives 3 / 10 * 100 = 30, which meets a limit of 30 because the test is
     * >=. Float division keeps fractions such as 1 of 3 (33.3). An empty list returns false
     * without reading the limit.
     */
    private boolean tooManySetToALLOW() throws Exception {
        float allowCount = 0;
        float size = appRefreshAdapter.getCount();

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                AppRefreshStateEntity app = appRefreshAdapter.getItem(i);
                if (AppRefreshMode.ALLOW.name().equals(app.getMode())) {
                    allowCount++;
                }
            }

            final float maxAllowAllowedPercent =
                getDb().getPropertyDao().getFloatValue("SDA_BENEFIT_HINT_ALLOW_PERCENT");

            if (allowCount / size * 100f >= maxAllowAllowedPercent) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPause() {

        super.onPause();
		// Cancelling here keeps a task that finishes later from touching views while the screen is
		// paused; a cancelled AsyncTask does not run onPostExecute.
		cancelAppListInitializerTask();

        // Done here because the cancelled task would otherwise leave its dialog and timer in
        // place.
        dismissProgressDialog();

        AppControlDialogFragment appControlDialog =
            (AppControlDialogFragment) getSupportFragmentManager().findFragmentByTag("AppControlDialogFragment");

        // getDialog() is checked so dismiss is only called on a fragment that actually holds a
        // dialog.
        if (appControlDialog != null && appControlDialog.getDialog() != null) {
            appControlDialog.dismiss();
        }

        // Any departure forces a reload on return unless onActivityResult clears the flag first.
        reloadApps = true;
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Every panel and the app section start hidden; they stay hidden until the loading task or
        // updateUI below makes them visible.
        sgDisabledContainer.setVisibility(View.GONE);
        enableGoogleLocationAlert.setVisibility(View.GONE);
        learningModeContainer.setVisibility(View.GONE);

        batterySavingStartedContainer.setVisibility(View.GONE);
        benefitConatiner.setVisibility(View.GONE);
        arContainer.setVisibility(View.GONE);

        // An empty adapter also forces a reload, so a list that came back empty is retried even
        // when the flag was cleared.
        if (reloadApps || appRefreshAdapter.getCount() == 0) {
            logger.v("ControlsActivity.onResume() reloading apps");
			createAppListInitializerTask();
        } else {
            appRefreshAdapter.willShowAppRefreshState = Util.willShowAppRefreshState(getDb());
            appRefreshAdapter.notifyDataSetChanged();
            updateUI();
        }
    }

    @Override
    protected void onDestroy() {

        // The icon loader is cleared and stopped before the task is cancelled, so nothing is left
        // in memory after the screen goes.
        if (appInfoLoader != null) {
            appInfoLoader.clearCache();
            appInfoLoader.stop();
        }

		// Cancels the task before the dialog is dismissed, so it cannot recreate the dialog
		// afterwards.
		this.cancelAppListInitializerTask();

        this.dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Only the icon cache is dropped under memory pressure; the loader keeps running.
     */
    @Override
    public void onLowMemory() {
        if (appInfoLoader != null) {
            appInfoLoader.clearCache();
        }

        super.onLowMemory();
    }

    @Override
    public void finish() {
        // Dismissing here avoids leaving a dialog attached to a closing window.
        this.dismissProgressDialog();
        super.finish();
    }

    /**
     * Clearing the field matters as much as dismissing: AppListInitializerTask only builds a new
     * dialog when the field is null, and the timer only shows a non-null one.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Both the console app and dev mode must be available; the menu and the item handlers both use
     * this check.
     */
    private boolean showLogsInConsole(){
        return (((SnapdragonApplication) this.getApplication()).isConsoleAvailable() && Util.isDevModeEnabled());
    }

    /**
     * RoboAsyncTask injects DataUpload into this inner task; call runs off the main thread and
     * onSuccess runs on it.
     */
    private final class UploadDataTask extends RoboAsyncTask<String> {

        @Inject
        private DataUpload dataUpload;

        private Context context;

        private DataUploadResultBean resultBean;

        private UploadDataTask(final Context context) {
            super(context);
            this.context = context;
        }

        /**
         * The result string is taken before the machine-learning upload runs, so that upload's
         * outcome does not change the string returned. Any exception is logged and leaves null, or
         * the earlier string, as the result.
         */
        @Override
        public String call() throws Exception {

            String resultString = null;

            try {
                this.resultBean = this.dataUpload.uploadData(ControlsActivity.this.getDb(), this.context);
                resultString = this.resultBean.getResult();
                this.dataUpload.uploadMlData(ControlsActivity.this.getDb(), this.context);
            } catch (Exception e) {
                logger.e("Error uploading data", e);
            }

            return resultString;
        }

        @Override
        protected void onSuccess(final String result) throws Exception {

            // Anything other than the exact string "success", null included, shows the failure
            // toast.
            if ("success".equals(result)) {
                Toast.makeText(ControlsActivity.this, R.string.data_upload_succeeded, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(ControlsActivity.this, R.string.data_upload_failed, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Used by both saving-started branches. It refreshes the stored benefit when stale but does
     * not update currentBenefitMeterLevel, so while that is -1 every call here recalculates. The
     * title is then hidden, the status holder dimmed, and the bitmaps are decoded and converted on
     * a background task.
     */
    private void createGrayscaleBenefitBG() throws Exception {

        if (refreshBenefitReading()) {
            BatteryBenefitUtil.calculateBatteryBenefit(this.getApplicationContext(), this.getDb());
        }

        findViewById(R.id.benefit_txt_title_).setAlpha(0);
        findViewById(R.id.benefit_status_holder_).setAlpha(0.4f);

        // Replaces the image's layout params with wrap-content sizing, dropping any rules it had
        // in its RelativeLayout.
        benefitReadingImage.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        new CreateBackgroundTask().execute();

    }

    /**
     * Decodes four drawables and converts each with ImageUtils.convertToGrayScale off the main
     * thread; the views are only touched in onPostExecute. The bitmaps are kept in fields so
     * doInBackground can hand them to the UI thread.
     */
    private final class CreateBackgroundTask extends AsyncTask<Bitmap,Void,Void>{

        private Bitmap benefitImage;
        private Bitmap questionMark;
        private Bitmap arOn;
        private Bitmap wifiOn;

        @Override
        protected Void doInBackground(Bitmap... params) {

            // Always uses the fixed image at index 8 as a preview, whatever the user's actual
            // level is.
            benefitImage = BitmapFactory.decodeResource(getResources(), R.drawable.sg_benefit_8);
            benefitImage = ImageUtils.convertToGrayScale(benefitImage, 102);

            questionMark = BitmapFactory.decodeResource(ControlsActivity.this.getResources(),
                    R.drawable.sg_benefit_help_up);
            questionMark = ImageUtils.convertToGrayScale(questionMark, 102);

            arOn = BitmapFactory.decodeResource(ControlsActivity.this.getResources(),
                    R.drawable.sg_benefit_ar_on);
            arOn = ImageUtils.convertToGrayScale(arOn, 255);

            wifiOn = BitmapFactory.decodeResource(ControlsActivity.this.getResources(),
                    R.drawable.sg_benefit_wifi_on);
            wifiOn = ImageUtils.convertToGrayScale(wifiOn, 255);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Each view is updated only if its bitmap decoded, so one failed image does not block
            // the others.
            if (benefitImage != null) {
                ((ImageView) findViewById(R.id.benefit_image_)).setImageBitmap(benefitImage);
            }

            if (questionMark != null) {
                ((ImageView) findViewById(R.id.benefit_question_mark_img_)).setImageBitmap(questionMark);
            }

            if (arOn != null) {
                ((ImageView) findViewById(R.id.benefit_ar_image_)).setImageBitmap(arOn);
            }

            if (wifiOn != null) {
                ((ImageView) findViewById(R.id.benefit_wifi_image_)).setImageBitmap(wifiOn);
            }

            // The preview container is only shown once its images are in place.
            benefitContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the app list in the background, filling the adapter from the background thread, and
     * finishes on the UI thread. The result is RESULT_NO_APPS when nothing was found or the wait
     * was interrupted, 0 when cancelled (onPostExecute is then skipped by AsyncTask), and -1 on
     * success.
     */
    private final class AppListInitializerTask extends AsyncTask<Void,Void,Integer>{

        /**
         * Filled by superRunThread and read by the task thread only after join returns, so the two
         * threads never touch it at the same time.
         */
        private final Collection<AppRefreshStateEntity> apps = new ArrayList<AppRefreshStateEntity>();

        private final AppRefreshSuperRun superRun;

        private CountDownTimer progressDisplayCountDown;

        private Thread superRunThread;

        private AppListInitializerTask(){
            // Built on the UI thread when the task is created, using the activity's database and
            // the shared no-cache sync manager.
            this.superRun = new AppRefreshSuperRunImpl(ControlsActivity.this, getDb(), appSyncManagerNoCache, false);
        }

        @Override
        protected void onPreExecute() {

            // A dialog that is still set from an earlier run is reused; its timer is not
            // restarted.
            try {
                // display loading message only when we need to reload apps
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(ControlsActivity.this);
                    progressDialog.setMessage(getString(R.string.message_loading_apps));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);

                    // The dialog is built now but shown only when the timer ends, so onPostExecute
                    // can cancel the timer and skip it on fast loads.
                    createCountDownTimer();

                    progressDisplayCountDown.start();
                }
            } catch (Exception ignored) {
            }
        }

        private void createCountDownTimer() {
            // The tick interval is longer than the total time, so onTick never fires and only
            // onFinish matters, after 500 ms.
            progressDisplayCountDown = new CountDownTimer(MIN_PROGRESS_DLG_WAIT, MIN_PROGRESS_DLG_WAIT + 1) {

                public void onTick(final long millisUntilFinished) {
                }

                public void onFinish() {
                    // The field may have been cleared by dismissProgressDialog before the timer
                    // ended; the null check keeps a finished load from showing the dialog.
                    if (progressDialog != null) {
                        progressDialog.show();

                    }
                }
            };
        }

        @Override
        protected void onPostExecute(final Integer result) {

            // An empty result replaces any previous list so updateUI shows the empty message; on
            // success the adapter was already filled in doInBackground.
            if(result == RESULT_NO_APPS){
                appRefreshAdapter.setApps(Collections.<AppRefreshStateEntity> emptyList());
            }

            appRefreshAdapter.willShowAppRefreshState = Util.willShowAppRefreshState(getDb());
            appRefreshAdapter.notifyDataSetChanged();

            // Cancelled before dismissing so the timer cannot show the dialog after the load has
            // finished.
            if (progressDisplayCountDown != null) {
                progressDisplayCountDown.cancel();
            }

            dismissProgressDialog();

            updateUI();

        }

        @Override
        protected void onCancelled() {
            // Interrupts the helper thread, which is also what makes join throw when the wait is
            // cut short.
            if (this.superRunThread != null) {
                this.superRunThread.interrupt();
            }
        }

        @Override
        protected Integer doInBackground(final Void... params) {

            // The super run is run on its own thread and joined, so an interrupt during the wait
            // ends the task at once with RESULT_NO_APPS instead of waiting for the run to finish.
            this.superRunThread = new Thread() {

                @Override
                public void run() {
                    final Collection<AppRefreshStateEntity> executeResult = AppListInitializerTask.this.superRun.execute();

                    // A null result adds nothing, so it is treated the same as no apps.
                    if (executeResult != null) {
                        AppListInitializerTask.this.apps.addAll(executeResult);
                    }
                }
            };

            this.superRunThread.start();

            try {
                this.superRunThread.join();
            } catch (final InterruptedException e) {
                return RESULT_NO_APPS;
            }

            if (this.apps.isEmpty()) {
                return RESULT_NO_APPS;
            } else {

                // Cancellation is checked between steps so a cancelled load stops before
                // prefetching icons or changing the adapter.
                if (this.isCancelled()) {
                    return 0;
                }

                // Read once, outside the loop; the negation is passed as the second argument to
                // every icon prefetch.
                final boolean appRefreshEnabled = appRefreshHelper.isAppRefreshEnabled();

                for (final AppRefreshStateEntity app : this.apps) {

                    if (this.isCancelled()) {
                        return 0;
                    }

                    appInfoLoader.preFetchIcon(app.getPkg(), !appRefreshEnabled);
                    // Each app is checked against the whole list, which is why the list is fully
                    // collected before the loop.
                    appRefreshHelper.detectUserOverride(app, this.apps);
                }

                // These rows are appended after the loop, so they get no icon prefetch or override
                // check. Each gets a NEVER state and -1 for the number fields.
                if (getDb().getPropertyDao().getBooleanValue("AR_SHOW_UNMAPPED_CONTENT_PROVIDERS")) {
                    for (final SyncableApp app : appSyncManagerNoCache.getUnSyncableApps().values()) {

                        if (this.isCancelled()) {
                            return 0;
                        }

                        final AppRefreshStateEntity entity =
                            new AppRefreshStateEntity(app.getLabel(), app.getPackageName(), false, -1, -1, -1,
                                AppRefreshStateType.NEVER.name(), -1, -1, null, false, -1);
                        this.apps.add(entity);
                    }
                }

                // The adapter gets the same collection object, including the appended rows.
                appRefreshAdapter.setApps(this.apps);
            }

            return -1;

        }

    }

    /**
     * Reschedules alarms only when the SystemUpdateService pending intent is missing. Services are
     * scheduled only outside airplane mode, and core data capture only when APP_ON is set, which
     * also receives the airplane-mode result. Errors are logged, and both databases are released
     * in finally whether or not scheduling ran.
     */
    private void rescheduleAlarmsIfNecessary() {
        final BatteryAppDatabase appDb = BatteryAppDatabaseFactory.getInstance().getDb();
        final ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
        try {
            if (!Scheduler.isExistingSystemUpdateServicePendingIntent(this)) {
                logger.i("ControlsActivity.rescheduleAlarmsIfNecessary: alarms need to be rescheduled, SystemUpdateService PendingIntent does not exist");
                final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                final boolean schedule = !AndroidSystemUtils.isInAirplaneMode(this.getApplicationContext());
                if (schedule) {
                      final com.solmero.consia.battery.app.utils.Scheduler appScheduler =
                              new com.solmero.consia.battery.app.utils.Scheduler(alarmManager);
                      appScheduler.scheduleServices(this, "SCHEDULED",
                        "Force-stop alarms recovery", "BE");
                } else {
                    logger.i("ControlsActivity.rescheduleAlarmsIfNecessary: not rescheduling BE alarms because in airplane mode");
                }

                if (consiaDb.getPropertyDao().getBooleanValue("APP_ON")) {
                    new Scheduler(alarmManager).scheduleCoreServices(this, schedule);
                } else {
                    logger.d("ControlsActivity.rescheduleAlarmsIfNecessary: not rescheduling data capture alarms - APP_ON is false");
                }
            } else {
                logger.i("ControlsActivity.rescheduleAlarmsIfNecessary: alarms do not need to be rescheduled");
            }
        } catch (Exception ex) {
            logger.e("ControlsActivity.rescheduleAlarmsIfNecessary: Error: " + ex.getMessage(), ex);
        } finally {
            if (appDb != null) {
                appDb.release();
            }

            if (consiaDb != null) {
                consiaDb.release();
            }
        }
    }

    /**
     * True only after learning mode has ended: the flag is cleared and its stored time is above
     * zero.
     */
    private boolean isOutOfLM() {

        return !getDb().getPropertyDao().getBooleanValue("FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS") &&
                getDb().getPropertyDao().getLongValue("FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS_TIME") > 0;

    }

}
