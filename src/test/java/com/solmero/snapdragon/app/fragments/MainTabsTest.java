package com.solmero.snapdragon.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SyncAdapterType;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmero.consia.app.common.ShadowDexFile;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.ml.data.attribute.AttributeConstants;
import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.EulaActivity;
import com.solmero.snapdragon.app.activities.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

// the manifest's application, started as Android starts it
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexFile.class)
public class MainTabsTest {

    @Rule
    public final CloseDatabasesRule databases = new CloseDatabasesRule();

    private Application app;

    @Before
    public void acceptTheEula() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the analytics step asks a backend that refuses at once
        BatteryAppDatabaseFactory.getInstance().getDb().getPropertyDao().setUserValue("SERVER_URL_BE", "http://127.0.0.1:1/be");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // nothing serves Consia's query API here: the tabs' binds to it fail at once, not after its 30 s wait
        shadowOf(app).declareActionUnbindable(ConsiaService.class.getName());
        // a phone with Google location on and no sync adapters (Robolectric answers null for none)
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        Activity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        eula.findViewById(R.id.button_eula_accept).performClick();
        idle();
    }

    @After
    public void releaseConsiaStart() {
        // Consia's start holds these until its upgrade and model builder services run; later tests capture samples
        AttributeConstants.featureUpgradeSignals.getFeatureFilesAvailableSignal().countDown();
        AttributeConstants.featureUpgradeSignals.getModelFilesAvailableSignal().countDown();
    }

    @Test
    public void whileTheAppLearnsEachTabSaysSo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // Status: the benefit meter shows no reading yet, and its link tells how long learning takes
        assertEquals(app.getString(R.string.benefit_title_text), text(main, R.id.benefit_txt_title));
        assertNotNull(((ImageView) main.findViewById(R.id.benefit_image)).getDrawable());
        assertTrue(openLink(main, R.id.benefit_message).startsWith("The app is learning how you use your phone. "));
        assertEquals(View.GONE, main.findViewById(R.id.hint_container).getVisibility());
        // battery life remaining: no estimate during the learning period
        assertEquals(View.GONE, main.findViewById(R.id.normal_container).getVisibility());
        assertEquals("The estimate appears after 2 days of learning.", openLink(main, R.id.blr_hint));

        main.setCurrentTab(BatteryAppConstants.TAB_INDEX_ACTIVITY);
        idle();
        assertEquals(app.getString(R.string.activity_error_msg_in_lm), text(main, R.id.summary_error));
        assertEquals(View.GONE, main.findViewById(R.id.summary_list).getVisibility());

        main.setCurrentTab(BatteryAppConstants.TAB_INDEX_EXTRAS);
        idle();
        ListView extras = (ListView) main.findViewById(R.id.vid_list);
        assertTrue(extras.getHeaderViewsCount() > 0);
        assertEquals(app.getString(R.string.utube_channel_subscribe), text(main, R.id.utube_subscribe));
    }

    @Test
    public void afterLearningTheTabsShowTheBenefitTheTimeLeftAndTheLozenges() throws Exception {
        // learning ended three days ago as IlmHandlerImpl records it, ML is past its learning period, the engine's
        // last estimate is 5 h 20 min (CRHandlerImpl), below the shipped 24-hour ceiling
        long now = System.currentTimeMillis();
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        db.getPropertyDao().setUserValue("ILM_ENABLED", "false");
        db.getPropertyDao().setUserValue("ILM_EXIT_TIME_ACTUAL", String.valueOf(now - TimeUnit.DAYS.toMillis(3)));
        db.getKeyValueDao().setValue("BLR_TIME", String.valueOf(TimeUnit.MINUTES.toMillis(5 * 60 + 20)));
        ConsiaDatabaseFactory.getInstance().getDb().getPropertyDao()
                .setUserValue("ML_FEATURE_CAPTURE_FIRST_RUN_TIME", String.valueOf(now - TimeUnit.DAYS.toMillis(10)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertEquals(app.getString(R.string.benefit_description), openLink(main, R.id.benefit_message));
        assertEquals(View.VISIBLE, main.findViewById(R.id.hint_container).getVisibility());
        assertFalse(text(main, R.id.benefit_hint).isEmpty());
        assertEquals("5", text(main, R.id.blr_hour));
        assertEquals("20", text(main, R.id.blr_minute));

        main.setCurrentTab(BatteryAppConstants.TAB_INDEX_ACTIVITY);
        idle();
        ViewGroup lozenges = (ViewGroup) main.findViewById(R.id.lozenges_list);
        int[] titles = {R.string.activity_battery_level_title, R.string.activity_wifi_title, R.string.activity_app_refresh_title,
                R.string.activity_ipb_title, R.string.activity_lpm_title};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(app.getString(titles[i]), ((TextView) lozenges.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // nothing recorded on this phone yet
        assertEquals(app.getString(R.string.activity_battery_level_summary_text, "0h 00m"),
                ((TextView) lozenges.getChildAt(0).findViewById(R.id.summary)).getText().toString());
    }

    @Test
    public void aRecreatedMainScreenStillRefreshesItsTabs() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.recreate();
        idle();
        MainActivity main = controller.get();
        main.setCurrentTab(BatteryAppConstants.TAB_INDEX_ACTIVITY);
        idle();
        assertEquals(app.getString(R.string.activity_error_msg_in_lm), text(main, R.id.summary_error));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the link in a text and answers the message of the dialog it opens. */
    private static String openLink(Activity screen, int id) {
        TextView view = (TextView) screen.findViewById(id);
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
