/*
 * Shows the branded splash and loads initial properties into both databases off the main thread.
 * It then chooses the next screen. If the stored chipset flag is not "true", it opens
 * NonQChipActivity after the splash delay. Otherwise it may start RoboGuice shortly afterwards,
 * and after the same delay routes through the preload, EULA, data opt-in and startup-time checks.
 * Both database handles are obtained in onCreate and released in onDestroy.
 */
package com.solmero.snapdragon.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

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
import com.solmero.snapdragon.app.activities.main.MainActivity;
import com.solmero.snapdragon.app.utils.BrandingLogo;
import com.solmero.snapdragon.app.utils.PreLoadUtil;
import com.solmero.snapdragon.app.utils.Util;

public class SplashActivity extends Activity {

    protected static final Logger logger = LoggerFactory.getLogger();

    /**
     * Both handles come from their factories in onCreate, and every routing check reads through
     * them.
     */
    private BatteryAppDatabase batteryAppDatabase;
    private ConsiaDatabase consiaDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);

        consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
        batteryAppDatabase = BatteryAppDatabaseFactory.getInstance().getDb();

        BrandingLogo setLogo = new BrandingLogo(getApplicationContext());
        setLogo.display((ImageView) findViewById(R.id.logoView));
        setLogo.retrieve();

        // Property loading runs in the background. startApp runs afterwards on the main thread in
        // onPostExecute, so its lookups see the loaded values.
        new initAppTask().execute();
    }

    /**
     * As a non-static inner class, it calls the activity's private methods directly.
     */
    private final class initAppTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg) {
            loadProperties();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                startApp();
            } catch (Exception e) {
                // Any exception from startApp is only logged. The splash then stays up and no next
                // screen is opened.
                logger.e("Failed to init SBG", e);
            }
        }
    }

    /**
     * Seeds both databases through their system-update helpers. The battery-app helper gets the
     * property, refresh-info and sync-provider DAOs. The Consia helper gets the property and
     * event-blacklist DAOs.
     */
    private void loadProperties() {
        BESystemUpdateImpl beSystemUpdate = new BESystemUpdateImpl();
        beSystemUpdate.loadInitialPropertiesFromFile(getApplicationContext(), batteryAppDatabase.getPropertyDao(),
                batteryAppDatabase.getAppRefreshInfoDao(), batteryAppDatabase.getAppRefreshSyncProviderToAppDao());

        ConsiaSystemUpdateImpl consiaSystemUpdate = new ConsiaSystemUpdateImpl();
        consiaSystemUpdate.loadInitialPropertiesFromFile(getApplicationContext(), consiaDb.getPropertyDao(), consiaDb.getEventBlacklistDao());
    }

    private void startApp() throws Exception {
        String validChipset = batteryAppDatabase.getKeyValueDao().getStringValue("VALID_CHIPSET");
        // The comparison is case-insensitive against "true", so null or any other stored value
        // counts as an invalid chipset.
        boolean isChipSetValid = Boolean.toString(true).equalsIgnoreCase(validChipset);

        // This delay in milliseconds is used by both the valid and invalid chipset paths.
        long timerValue = batteryAppDatabase.getPropertyDao().getLongValue("SDA_SPLASH_SCREEN_DISPLAY_LENGTH");

        if (isChipSetValid) {
            initAndLaunchApp(timerValue);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNonQChipDialog();
                }
            }, timerValue);
        }
    }

    /**
     * Both runnables go to one main-thread Handler. RoboGuice is initialised after 50 ms, and only
     * if the EULA is already accepted. The launch runs after timerValue ms.
     */
    private void initAndLaunchApp(long timerValue) {
        Handler handler = new Handler();

        // short delay before initialising roboguice
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Util.eulaAccepted(batteryAppDatabase)) {
                    BootStrapper.initRoboGuice(getApplicationContext());
                }
            }
        }, 50);

        // launch the app
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launch();
                // The splash finishes after handing off, so back from the next screen does not
                // return here.
                finish();
            }
        }, timerValue);
    }

    private void showNonQChipDialog() {
        Intent intentInvalidChip = new Intent(this, NonQChipActivity.class);
        startActivity(intentInvalidChip);
        finish();
    }

    /**
     * The checks run in order and the first match decides the screen. A preloaded app whose
     * preload experience is not done goes to InitialPreLoadExperienceActivity. Next, an unaccepted
     * EULA goes to EulaActivity, then an unshown opt-in goes to DataUploadOptInActivity. Only
     * after all three does isValidEulaTime choose between MainActivity and
     * WaitStartupCompleteActivity.
     */
    private void launch() {
        if (PreLoadUtil.isMainAppPreloaded(batteryAppDatabase) && !PreLoadUtil.isPreLoadExperienceDone(batteryAppDatabase)) {
            // Preloaded SBG flow
            startActivity(new Intent(SplashActivity.this, InitialPreLoadExperienceActivity.class));
            return;
        }

        if (!Util.eulaAccepted(batteryAppDatabase)) {
            logger.v("SplashActivity: Eula not accepted. Launching EulaActivity");
            Intent intent = new Intent(SplashActivity.this, EulaActivity.class);
            startActivity(intent);
            return;
        }

        // Defaults to false, so a failed read sends the user to the opt-in screen rather than past
        // it.
        boolean isDataOptInShown = false;

        try {
            isDataOptInShown = batteryAppDatabase.getPropertyDao().getBooleanValue("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG");
        } catch (Exception e) {
            logger.e("SplashActivity: Error: " + e.getMessage(), e);
        }

        if (!isDataOptInShown) {
            logger.d("SplashActivity: Not shown data upload opt-in dialog. Launching DataUploadOptInActivity");
            Intent intent = new Intent(SplashActivity.this, DataUploadOptInActivity.class);
            startActivity(intent);
            return;
        }

        if (Util.isValidEulaTime()) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
        } else {
            // WaitStartupCompleteActivity keeps polling isValidEulaTime and opens MainActivity
            // once it returns true.
            Intent intent = new Intent(SplashActivity.this, WaitStartupCompleteActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Each handle is released only if it was obtained.
        if (batteryAppDatabase != null) {
            batteryAppDatabase.release();
        }
        if(consiaDb != null){
            consiaDb.release();
        }
        super.onDestroy();
    }
}
