package com.solmero.snapdragon.app.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.tutorial.TutorialActivity;
import com.solmero.snapdragon.app.screens.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

// the screens are opened one by one: a plain Application stands in while SnapdragonApplication is not built
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainActivityTest extends ScreenTest {

    @Test
    public void tappingATabShowsItsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_scroller)).getChildAt(0);
        assertEquals(4, tabs.getChildCount());

        tabs.getChildAt(BatteryAppConstants.TAB_INDEX_EXTRAS).performClick();
        idle();

        assertEquals(BatteryAppConstants.TAB_INDEX_EXTRAS, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(BatteryAppConstants.TAB_INDEX_EXTRAS).isSelected());
    }

    @Test
    public void menuOpensTheTutorialInHelpModeAndHidesTheDeveloperItems() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.dev_menu_upload_data).isVisible());

        shadowOf(main).clickMenuItem(R.id.menu_tutorial);

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("hide_other_button", false));
        assertEquals(BatteryAppConstants.RESULT_DONT_RELOAD_APPS, started.requestCode);
    }
}
