package com.solmero.snapdragon.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.main.MainActivity;
import com.solmero.snapdragon.app.wimd.WimdActivity;
import com.solmero.snapdragon.app.wimd.WimdCpuGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.concurrent.Executors;

// the screens open on the databases the test sets up: no app start, a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WimdActivityTest extends ScreenTest {

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void play(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MainActivity extrasTab() {
        // as on a device: the main screen's pages load in the background
        tasksInTheBackground(Executors.newSingleThreadExecutor());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setCurrentTab(BatteryAppConstants.TAB_INDEX_EXTRAS);
        idle();
        return main;
    }

    /** Opens WIMD as the Extras tab does and lets the chip's opening animation run to the general info. */
    private ActivityController<WimdActivity> openWimd(Intent intent) {
        ActivityController<WimdActivity> wimd = Robolectric.buildActivity(WimdActivity.class, intent).setup();
        play(3000);
        return wimd;
    }

    @Test
    public void extrasTabOpensWimdWhoseCpuModuleShowsItsTextsGraphAndVideo() throws Exception {
        // the code's debug hook: the board of a Snapdragon 800 phone
        db.getPropertyDao().setUserValue("WIMD_DEBUG_FAKE_SOC", "hammerhead");
        MainActivity main = extrasTab();
        main.findViewById(R.id.wimd_row).performClick();
        Intent started = nextStarted(main);
        assertEquals(WimdActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<WimdActivity> controller = openWimd(started);
        WimdActivity wimd = controller.get();
        assertEquals(app.getString(R.string.wimd_soc_800_general_soc_description),
                text(wimd.findViewById(R.id.wimd_info_dlg_main_txt)));
        wimd.findViewById(R.id.wimd_info_dlg_sub_close_btn).performClick();
        play(5000);

        wimd.findViewById(R.id.cpu).performClick();
        assertEquals(app.getString(R.string.wimd_module_dlg_title_cpu), text(wimd.findViewById(R.id.wimd_module_desc_title)));
        assertEquals(app.getString(R.string.wimd_soc_800_module_cpu_tech_info),
                text(wimd.findViewById(R.id.wimd_module_desc_sub_title)));
        ViewGroup extras = (ViewGroup) wimd.findViewById(R.id.wimd_module_desc_video_container);
        assertTrue(extras.getChildAt(1) instanceof WimdCpuGraph);
        // SDA_WIMD_CPU_VIDEO is id:minutes:seconds
        assertEquals("1:45", text(extras.getChildAt(0).findViewById(R.id.vid_duration)));

        extras.getChildAt(0).findViewById(R.id.vid_play).performClick();
        Intent video = nextStarted(wimd);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getData().toString().endsWith("SMs4_phO1JA"));
        // the video plays over WIMD, which stays
        controller.pause().stop();
        assertFalse(wimd.isFinishing());
    }

    @Test
    public void backClosesTheOpenDialogBeforeTheScreenAndLeavingClosesWimd() throws Exception {
        db.getPropertyDao().setUserValue("WIMD_DEBUG_FAKE_SOC", "hammerhead");
        ActivityController<WimdActivity> controller = openWimd(new Intent(app, WimdActivity.class));
        WimdActivity wimd = controller.get();

        wimd.onBackPressed();
        play(5000);
        assertFalse(wimd.isFinishing());
        // a module with neither video nor graph
        wimd.findViewById(R.id.dsp).performClick();
        assertEquals(View.GONE, wimd.findViewById(R.id.wimd_module_desc_video_container).getVisibility());
        wimd.onBackPressed();
        play(1000);
        assertFalse(wimd.isFinishing());

        controller.pause().stop();
        assertTrue(wimd.isFinishing());
    }

    @Test
    public void extrasTabOffersWimdOnlyOnAKnownBoardMatchedByDeviceOrModel() {
        assertNull(extrasTab().findViewById(R.id.wimd_row));

        ShadowBuild.setModel("NEXUS 5");
        assertNotNull(extrasTab().findViewById(R.id.wimd_row));
    }
}
