/*
 * Shows the splash layout, loads initial property values into two databases on a background
 * thread, then checks the chipset and, after a delay read from those properties, routes the user
 * onward. LoadPropertiesTask fills the two database fields in loadProperties and only then, back
 * on the main thread, calls initSBG, so every later step reads properties that are already loaded.
 * Devices that pass go either to the preloaded flow or, through continueAsNormal and launch, to
 * the EULA, data upload opt-in or controls screen; the rest go to NonQChipActivity. Results from
 * the preloaded flow come back through onActivityResult, and onDestroy releases both databases.
 */
package com.solmero.snapdragon.app.ui;

import com.solmero.snapdragon.app.activities.EulaActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.property.impl.BESystemUpdateImpl;
import com.solmero.consia.client.property.impl.ConsiaSystemUpdateImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.BootStrapper;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.SnapdragonApplication;
import com.solmero.snapdragon.app.utils.SBGChipsetValidator;
import com.solmero.snapdragon.app.utils.Util;

public class SplashActivity extends Activity {

    protected static final Logger logger = LoggerFactory.getLogger();

    /**
     * Assigned on the worker thread by loadProperties and read afterwards on the main thread; both
     * stay null until that task has run, which is why onDestroy checks them before releasing.
     */
    private BatteryAppDatabase batteryAppDatabase;
    private ConsiaDatabase consiaDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_splash);

        // Open the DB. Load initial properties.
        new LoadPropertiesTask().execute((Void) null);
    }

    /**
     * Runs inside doInBackground, so the file reads and DAO writes stay off the main thread; each
     * database gets its own initial properties through its own property DAO.
     */
    private void loadProperties() {
        batteryAppDatabase = BatteryAppDatabaseFactory.getInstance().getDb();
        consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
        // Update properties
        new BESystemUpdateImpl().loadInitialPropertiesFromFile(getApplicationContext(), batteryAppDatabase.getPropertyDao());
        new ConsiaSystemUpdateImpl().loadInitialPropertiesFromFile(getApplicationContext(), consiaDb.getPropertyDao());
    }

    private void initSBG() {
        // A true debug flag forces the non-qualifying path even on a valid chipset: flag true with
        // isQChip true still leaves isValidSnapdragonDevice false.
        boolean forceChipsetCheckToFail = batteryAppDatabase.getPropertyDao().getBooleanValue("SDA_DEBUG_FORCE_CHIPSET_CHECK_FAIL");
        boolean isQChip = SBGChipsetValidator.validate(SnapdragonApplication.glVendor,
                SnapdragonApplication.glRenderer, batteryAppDatabase, consiaDb);

        boolean isValidSnapdragonDevice = false;
        if (!forceChipsetCheckToFail && isQChip) {
            isValidSnapdragonDevice = true;
        }

        // The same delay is used for both outcomes, so the splash stays visible for this long
        // before any screen change.
        long displayDelay = batteryAppDatabase.getPropertyDao().getLongValue("SDA_SPLASH_SCREEN_DISPLAY_LENGTH");

        // Created in onPostExecute on the main thread, so every posted runnable also runs on the
        // main thread and may start activities.
        final Handler handler = new Handler();
        if (isValidSnapdragonDevice) {
            // A qualifying chipset
            // If we have accepted EULA then init DI.
            handler.postDelayed(new Runnable() {

                // Posted at 50 ms; when displayDelay is longer, this runs before the routing
                // runnable below.
                public void run() {
                    if (Util.eulaAccepted(batteryAppDatabase)) {
                        BootStrapper.initRoboGuice(getApplicationContext());
                    }
                }
            }, 50);
            handler.postDelayed(new Runnable() {

                public void run() {
                    // A preloaded install still before StepEnd is sent into the preloaded flow; a
                    // finished preload or a normal install continues straight to launch.
                    if (PreloadedSBGActivity.isPreloaded(batteryAppDatabase)) {
                        // Preloaded SBG flow
                        if (PreloadedSBGActivity.getPreloadedStep(batteryAppDatabase) != PreloadedSBGActivity.PreloadSteps.StepEnd) {
                            // Show the pre-load SBG flow.
                            Intent intent = new Intent(SplashActivity.this, com.solmero.snapdragon.app.ui.PreloadedSBGActivity.class);
                            // The splash is not finished here, because it must stay alive to
                            // receive the result in onActivityResult.
                            startActivityForResult(intent, PreloadedSBGActivity.activityID);
                        } else {
                            // Now the user has completed PreloadSteps we want to further down the Flow.
                            continueAsNormal();
                        }
                    } else {
                        // Normal SBG Flow.
                        continueAsNormal();
                    }
                }
            }, displayDelay);
        } else {
            // Not a qualifying chipset. Show message to user.
            handler.postDelayed(new Runnable() {

                public void run() {
                    showNonQChipDialog();
                }
            }, displayDelay);
        }
    }


    /**
     * Finishing right after starting the screen keeps the splash out of the back stack.
     */
    private void showNonQChipDialog() {
        startActivity(new Intent(this, NonQChipActivity.class));
        finish();
    }

    /**
     * Checks run in a fixed order: EULA first, then the data upload opt-in, and only when both are
     * done does ControlsActivity open. If reading the opt-in flag throws, the flag stays false and
     * the opt-in screen is shown.
     */
    private void launch() {
        if (!Util.eulaAccepted(batteryAppDatabase)) {
            logger.v("SplashActivity: Eula not accepted. Launching EulaActivity");
            startActivity(new Intent(this, EulaActivity.class));
        } else {

            boolean firstInstallDataUploadOptInDialog = false;
            try {
                firstInstallDataUploadOptInDialog = batteryAppDatabase.getPropertyDao().getBooleanValue("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG");
            } catch (Exception e) {
                logger.e("SplashActivity: Error: " + e.getMessage(), e);
            }

            if (!firstInstallDataUploadOptInDialog) {
                logger.d("SplashActivity: Not shown data upload opt-in dialog. Launching DataUploadOptInActivity");
                startActivity(new Intent(this, DataUploadOptInActivity.class));
            } else {
                startActivity(new Intent(this, ControlsActivity.class));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result other than OK means the user left the preloaded flow early, so the stored step
        // decides what happens: StepEnd continues normally, StepNotification exits the preload,
        // StepInitial schedules the preload alarm, and StepOngoing just closes. An OK result
        // always exits the preload and continues.
        if (requestCode == PreloadedSBGActivity.activityID) {
            if (resultCode != RESULT_OK) {

                // If the user backs out of the activity then we want to double check if we have now completed the preloaded flow steps.
                // If we have we want to skip to the next request.
                PreloadedSBGActivity.PreloadSteps step = PreloadedSBGActivity.getPreloadedStep(batteryAppDatabase);

                if (step == PreloadedSBGActivity.PreloadSteps.StepEnd) {
                    continueAsNormal();
                } else if (step == PreloadedSBGActivity.PreloadSteps.StepNotification) {
                    PreloadedSBGActivity.exitPreload(this, batteryAppDatabase);
                    finish();
                } else if (step == PreloadedSBGActivity.PreloadSteps.StepInitial) {
                    PreloadedSBGActivity.createPreloadAlarm(this, batteryAppDatabase);
                    finish();
                } else if (step == PreloadedSBGActivity.PreloadSteps.StepOngoing) {
                    // Do nothing.
                    finish();
                }
            } else {
                //Skip user down the normal SBG flow.
                PreloadedSBGActivity.exitPreload(this, batteryAppDatabase);
                continueAsNormal();
            }
        }
    }

    /**
     * launch starts the next screen before finish removes the splash, so the user never lands back
     * on it.
     */
    private void continueAsNormal() {
        launch();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Either field can still be null if the activity is destroyed before the background load
        // has assigned it.
        if (batteryAppDatabase != null) {
            batteryAppDatabase.release();
        }
        if (consiaDb != null) {
            consiaDb.release();
        }
        super.onDestroy();
    }

    /**
     * Because the task is an inner class, it reaches the activity's fields and methods directly;
     * onPostExecute runs only after doInBackground has returned, which orders the property load
     * before initSBG.
     */
    private final class LoadPropertiesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            loadProperties();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            initSBG();
        }
    }
}
