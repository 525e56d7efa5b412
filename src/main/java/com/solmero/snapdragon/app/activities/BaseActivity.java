/*
 * Common base for the app's screens. onCreate obtains a shared database handle from the factory,
 * subclasses read it through getDb, and onDestroy releases it, so the handle is valid only between
 * those two callbacks. It also offers two environment checks: a developer-mode check that looks
 * for a marker file under the configured storage directory, and a check that some installed
 * activity resolves the console log intent.
 */
package com.solmero.snapdragon.app.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.solmero.consia.app.common.file.FileUtil;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.util.List;

import roboguice.activity.RoboFragmentActivity;

public abstract class BaseActivity extends RoboFragmentActivity {
    protected static Logger logger = LoggerFactory.getLogger();
    /**
     * Assigned in onCreate and released in onDestroy; it is not cleared on release, so it must not
     * be used once super.onDestroy() has run.
     */
    private BatteryAppDatabase db;
    public static final String CONSOLE_LOG_VIEW_INTENT = "com.solmero.consia.battery.app.console.VIEWLOGS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = BatteryAppDatabaseFactory.getInstance().getDb();

    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that follows an onCreate which never assigned the
        // handle.
        if (db != null) {
            db.release();
        }
        super.onDestroy();
    }

    protected final BatteryAppDatabase getDb() {
        return db;
    }


    protected boolean isDevModeEnabled() {
        boolean devMode = false;
        try {
            // Developer mode is on only when <storage>/.consia/SP exists. Any exception, including
            // one from a null db, is caught below and yields false.
            File storageDirectory = FileUtil.getStorageDirectory(db.getPropertyDao(), "STORAGE_DIRECTORY");

            if (storageDirectory.canRead()) {
                String path = storageDirectory.getPath();
                File fileSP = new File(path + File.separatorChar + ".consia", "SP");
                if (fileSP.exists()) {
                    devMode = true;
                    logger.d("Developer Mode id ON");
                }
            } else {
                logger.e("BaseActivity.isDevModeEnabled(): Problem reading storage location. Cannot read directory:" + storageDirectory.getAbsolutePath());
            }
        } catch (Exception e) {
            logger.e("BaseActivity.isDevModeEnabled(): Problem accessing sd card" + e.getMessage(), e);
        }
        return devMode;
    }

    /**
     * @return true if an app handling the console log view intent is available on the system
     */
    protected boolean isConsoleAvailable() {
        Intent intent = new Intent(
                CONSOLE_LOG_VIEW_INTENT);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activityList = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity that accepts the default category matches the intent; an
        // empty result means no console is installed.
        return activityList != null && activityList.size() > 0;
    }
}
