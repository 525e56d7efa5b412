package com.solmero.snapdragon.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.solmero.shadows.ShadowXml;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.SnapdragonApplication;
import com.solmero.snapdragon.app.activities.EulaActivity;
import com.solmero.snapdragon.app.activities.InitialPreLoadExperienceActivity;
import com.solmero.snapdragon.app.activities.NonQChipActivity;
import com.solmero.snapdragon.app.activities.SplashActivity;
import com.solmero.snapdragon.app.activities.WidgetsTutorialActivity;
import com.solmero.snapdragon.app.device.ShadowGpu;
import com.solmero.snapdragon.app.screens.ScreenTest;
import com.solmero.snapdragon.app.system.service.SnapdragonSystemService;
import com.solmero.snapdragon.app.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Executors;

// the screens open on the databases the test sets up: no app start, a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowGpu.class, ShadowXml.class})
public class StartActivityTest extends ScreenTest {

    private Intent launch(Intent intent) {
        return nextStarted(Robolectric.buildActivity(StartActivity.class, intent).create().get());
    }

    /** The splash that the launcher opens, once its settings are loaded and its time is up. */
    private Intent afterSplash(String glVendor, String glRenderer) {
        ShadowGpu.setGpu(glVendor, glRenderer);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch(new Intent(Intent.ACTION_MAIN))).create().get();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return nextStarted(splash);
    }

    @Test
    public void launcherReadsTheGpuStoresTheChipsetCheckAndOpensTheSplash() throws Exception {
        ShadowGpu.setGpu(ShadowGpu.QUALCOMM, ShadowGpu.ADRENO);
        Activity start = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).create().get();

        assertEquals(SplashActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        assertTrue(start.isFinishing());
        assertEquals(ShadowGpu.ADRENO, SnapdragonApplication.glRenderer);
        assertEquals("true", db.getKeyValueDao().getStringValue("VALID_CHIPSET"));
    }

    @Test
    public void splashSendsANonQualcommDeviceToNonQChipAndAQualcommOneToTheEula() {
        assertEquals(NonQChipActivity.class.getName(), afterSplash("ARM", "Mali-T628").getComponent().getClassName());
        assertEquals(EulaActivity.class.getName(), afterSplash(ShadowGpu.QUALCOMM, ShadowGpu.ADRENO).getComponent().getClassName());
    }

    @Test
    public void splashOfAPreloadedDeviceOpensThePreloadExperienceUntilItIsDone() throws Exception {
        db.getPropertyDao().setUserValue("SDA_PRELOADED_DO_EXPERIENCE", "true");
        assertEquals(InitialPreLoadExperienceActivity.class.getName(),
                afterSplash(ShadowGpu.QUALCOMM, ShadowGpu.ADRENO).getComponent().getClassName());

        db.getPropertyDao().setUserValue("SDA_PRELOADED_EXPERIENCE_STEP", "3");
        assertEquals(EulaActivity.class.getName(), afterSplash(ShadowGpu.QUALCOMM, ShadowGpu.ADRENO).getComponent().getClassName());
    }

    /** The splash that the launcher opens, with its logo view once the main looper has run what its tasks post. */
    private ImageView splashLogo(File logo) throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch(new Intent(Intent.ACTION_MAIN))).create().get();
        ImageView view = (ImageView) splash.findViewById(R.id.logoView);
        for (int i = 0; i < 400 && (!logo.exists() || view.getDrawable() == null); i++) {
            idle();
            Thread.sleep(5);
        }
        return view;
    }

    @Test
    public void splashSavesTheMakersLogoFromTheSystemServiceAndTheNextSplashShowsIt() throws Exception {
        SnapdragonSystemService.install(app);
        // the logo is fetched off the main thread, as the system-service client demands
        tasksInTheBackground(Executors.newCachedThreadPool());
        File logo = new File(app.getFilesDir(), "brand_logo.png");

        assertNull(splashLogo(logo).getDrawable());
        assertTrue(logo.exists());
        assertNotNull(splashLogo(logo).getDrawable());
    }

    @Test
    public void sbgLaunchOpensTheNamedScreenOnceTheEulaIsAcceptedOrWhenForced() {
        Intent launch = Util.getSBGLaunchIntent(app, WidgetsTutorialActivity.class);
        assertEquals(SplashActivity.class.getName(), launch(launch).getComponent().getClassName());
        assertEquals(WidgetsTutorialActivity.class.getName(),
                launch(Util.getSBGLaunchIntent(app, WidgetsTutorialActivity.class, true)).getComponent().getClassName());

        Activity eula = Robolectric.buildActivity(EulaActivity.class).create().get();
        eula.findViewById(R.id.button_eula_accept).performClick();
        nextStarted(eula);

        assertEquals(WidgetsTutorialActivity.class.getName(), launch(launch).getComponent().getClassName());
    }
}
