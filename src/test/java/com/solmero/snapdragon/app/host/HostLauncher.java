package com.solmero.snapdragon.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmero.consia.app.common.ShadowDexFile;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.shadows.ShadowXml;
import com.solmero.snapdragon.app.device.ShadowGpu;
import com.solmero.snapdragon.app.system.service.SnapdragonSystemService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part in starting the app, as Android does it: the manifest's application, then the activity of its
 * MAIN/LAUNCHER intent filter, then each activity a screen starts while the main looper runs. Prints each screen's
 * activity class and the texts it shows. Run by README's start command, left out of the normal test run.
 * The GPU is given by the system properties gpu.vendor and gpu.renderer; each system property prop.NAME is set as
 * the user's value of the app's property NAME (e.g. the backend's URLs) before the launcher activity starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGpu.class, ShadowDexFile.class, ShadowXml.class, HostLauncher.SystemApkInstalled.class})
public class HostLauncher {
    private static final long QUIET_MILLIS = 5000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("prop.")) {
                setProperty(name.substring("prop.".length()), System.getProperty(name));
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        while (intent != null) {
            ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
            intent.setClassName(info.packageName, info.name);
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            System.out.println("== " + info.name);
            print(activity.getWindow().getDecorView());
            intent = nextStarted(app);
        }
    }

    /** Runs the main looper, with what the background threads post to it, until a screen starts another or all is quiet. */
    private static Intent nextStarted(Application app) throws InterruptedException {
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < QUIET_MILLIS; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private static void setProperty(String name, String value) throws Exception {
        ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
        BatteryAppDatabase batteryAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
        try {
            consiaDb.getPropertyDao().setUserValue(name, value);
            batteryAppDb.getPropertyDao().setUserValue(name, value);
        } finally {
            consiaDb.release();
            batteryAppDb.release();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The GPU from the command line; the system APK installed on the device before the app starts. */
    @Implements(Application.class)
    public static class SystemApkInstalled extends ShadowApplication {
        @RealObject
        private Application application;

        @Implementation
        protected void onCreate() {
            ShadowGpu.setGpu(System.getProperty("gpu.vendor", ShadowGpu.QUALCOMM),
                    System.getProperty("gpu.renderer", ShadowGpu.ADRENO));
            SnapdragonSystemService.install(application);
        }
    }
}
