package com.solmero.snapdragon.app.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.SnapdragonApplication;
import com.solmero.snapdragon.app.activities.SplashActivity;
import com.solmero.snapdragon.app.activities.WhatsNewActivity;
import com.solmero.snapdragon.app.utils.Util;

/**
 * The launcher, and the way into the app from notifications and widgets ({@link Util#getSBGLaunchIntent}).
 * It checks the chipset, then opens the splash screen, or the activity named in the intent's data
 * ("sbg://" + class name) once the EULA is accepted or when the launch is forced.
 */
public class StartActivity extends Activity {
    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readGpu();

        BatteryAppDatabase batteryAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
        ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
        try {
            boolean validChipset = Util.isValidChipset(this, batteryAppDb, consiaDb);
            startActivity(nextActivity(validChipset, batteryAppDb));
        } finally {
            batteryAppDb.release();
            consiaDb.release();
        }
        finish();
    }

    private Intent nextActivity(boolean validChipset, BatteryAppDatabase batteryAppDb) {
        Class<?> target = getTarget(getIntent().getData());
        boolean force = getIntent().getBooleanExtra(Util.EXTRA_FORCE_ACTIVITY_LAUNCH, false);
        boolean started = validChipset && Util.eulaAccepted(batteryAppDb);

        if (target != null && (force || started)) {
            if (!force && Util.isWhatsNewExist()) {
                Intent whatsNew = new Intent(this, WhatsNewActivity.class);
                whatsNew.putExtra("INTENT_EXTRA_LAST_VERSION", getWhatsNewVersion(batteryAppDb));
                return whatsNew;
            }
            return new Intent(this, target);
        }

        Util.incrementSplashScreenCountLaunches(batteryAppDb);
        return new Intent(this, SplashActivity.class);
    }

    private int getWhatsNewVersion(BatteryAppDatabase batteryAppDb) {
        try {
            return batteryAppDb.getKeyValueDao().getIntValue("WHATS_NEW_APP_VERSION");
        } catch (Exception e) {
            logger.e("StartActivity: Error reading WHATS_NEW_APP_VERSION", e);
            return 0;
        }
    }

    private Class<?> getTarget(Uri data) {
        if (data == null || !data.toString().startsWith(Util.INTENT_DATA_PREFIX)) {
            return null;
        }
        String className = data.toString().substring(Util.INTENT_DATA_PREFIX.length());
        try {
            getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
            Class<?> target = Class.forName(className, false, getClassLoader());
            return Activity.class.isAssignableFrom(target) ? target : null;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            logger.e("StartActivity: No activity " + className, e);
            return null;
        }
    }

    /**
     * Reads the GPU's GL vendor and renderer, for the chipset check, through an off-screen GL context.
     */
    private void readGpu() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0,
                configs, 0, 1, numConfigs, 0);
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);

        SnapdragonApplication.glVendor = GLES20.glGetString(GLES20.GL_VENDOR);
        SnapdragonApplication.glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);

        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
    }
}
