package com.solmero.snapdragon.app.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.server.BackendServer;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.settings.SettingsActivity;
import com.solmero.snapdragon.app.activities.tutorial.TutorialActivity;
import com.solmero.snapdragon.app.screens.ScreenTest;
import com.solmero.snapdragon.app.ui.AboutActivity;
import com.solmero.snapdragon.app.ui.HelpActivity;
import com.solmero.snapdragon.app.ui.TestLocalizationActivity;
import com.solmero.snapdragon.app.utils.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Executors;

// the screens open on the databases the test sets up: no app start, a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainActivityTest extends ScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void pagesLoadInTheBackground() {
        // as on a device: a page's loading task does not stop the screen
        tasksInTheBackground(Executors.newSingleThreadExecutor());
    }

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
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.dev_menu_test_functions).isVisible());

        shadowOf(main).clickMenuItem(R.id.menu_tutorial);

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("hide_other_button", false));
        assertEquals(BatteryAppConstants.RESULT_DONT_RELOAD_APPS, started.requestCode);
    }

    @Test
    public void menuOpensSettingsHelpAndAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertNotNull(open(SettingsActivity.class, main).getFragmentManager().findFragmentById(R.id.settings_frag));
        shadowOf(main).clickMenuItem(R.id.menu_help);
        ListView faq = (ListView) open(HelpActivity.class, main).findViewById(R.id.faq_list);
        // a header, then one row per question and answer pair
        assertEquals(1 + main.getResources().getStringArray(R.array.faq).length / 2, faq.getAdapter().getCount());
        shadowOf(main).clickMenuItem(R.id.menu_about);
        assertEquals("1.0", ((TextView) open(AboutActivity.class, main).findViewById(R.id.act_about_version_number)).getText().toString());
    }

    private static void devMode() throws Exception {
        // the developer switch: a file SP in .consia on the storage
        File consia = new File(Environment.getExternalStorageDirectory(), ".consia");
        assertTrue(consia.mkdirs() && new File(consia, "SP").createNewFile());
    }

    @Test
    public void devModeMenuUploadsTheDataNowAndSaysSo() throws Exception {
        devMode();
        BackendServer server = new BackendServer(0, folder.getRoot());
        try {
            ConsiaDatabaseFactory.getInstance().getDb().getPropertyDao().setUserValue("SERVER_URL", server.url("/consia"));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

            shadowOf(main).clickMenuItem(R.id.dev_menu_upload_data);
            for (int wait = 0; ShadowToast.getLatestToast() == null && wait < 200; wait++) {
                Thread.sleep(50);
                idle();
            }

            assertEquals(app.getString(R.string.data_upload_succeeded), ShadowToast.getTextOfLatestToast());
            assertTrue(new File(folder.getRoot(), "consia/snapdragon/dataupload/1.json").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void devModeMenuOpensTheTestFunctionsThatRaiseANoticeAndClearTheFirstRunFlags() throws Exception {
        devMode();
        db.getPropertyDao().setUserValue("SDA_FIRST_INSTALL_EULA_ACCEPTED", "TRUE");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.dev_menu_upload_data).isVisible());

        shadowOf(main).clickMenuItem(R.id.dev_menu_test_functions);
        Intent started = nextStarted(main);
        assertEquals(TestLocalizationActivity.class.getName(), started.getComponent().getClassName());
        TestLocalizationActivity test = Robolectric.buildActivity(TestLocalizationActivity.class, started).setup().get();

        test.findViewById(R.id.btn_one_time_notify).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4443);
        assertEquals(app.getString(R.string.notification_power_saving_on_for_apps), shadowOf(notice).getContentTitle());

        test.findViewById(R.id.btn_clear_firsts).performClick();
        assertFalse(Util.eulaAccepted(db));
        assertTrue(test.isFinishing());
    }

    /** Opens the screen the main screen started for a result, checking it is the one expected. */
    private static <T extends Activity> T open(Class<T> screen, MainActivity main) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }
}
