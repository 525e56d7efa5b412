package com.solmero.snapdragon.app.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.EulaActivity;
import com.solmero.snapdragon.app.activities.TransparentActivity;
import com.solmero.snapdragon.app.activities.WidgetsTutorialActivity;
import com.solmero.snapdragon.app.services.AppWidgetUpdateWakeLockService;
import com.solmero.snapdragon.app.ui.AboutActivity;
import com.solmero.snapdragon.app.ui.HelpActivity;
import com.solmero.snapdragon.app.receivers.AppWidgetToggleReceiver;
import com.solmero.snapdragon.app.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

// the screens open on the databases the test sets up: no app start, a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InfoScreensTest extends ScreenTest {

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The e-mail that a chooser started by the screen offers. */
    private Intent email(android.app.Activity screen) {
        Intent chooser = nextStarted(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void widgetsTutorialShowsHowToAddAWidgetAndBackCloses() {
        WidgetsTutorialActivity tutorial = Robolectric.buildActivity(WidgetsTutorialActivity.class,
                new Intent(app, WidgetsTutorialActivity.class)).setup().get();

        assertEquals(app.getString(R.string.widgets_tutorial_text), text(tutorial.findViewById(R.id.textView1)));
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void aboutOpensTheEulaPrivacyAndLicencesAndSendsFeedback() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();

        about.findViewById(R.id.act_about_show_eula).performClick();
        Intent eula = nextStarted(about);
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
        assertFalse(eula.getBooleanExtra("showprivacy", false));
        about.findViewById(R.id.act_about_show_privacy).performClick();
        assertTrue(nextStarted(about).getBooleanExtra("showprivacy", false));

        about.findViewById(R.id.act_about_show_osl).performClick();
        assertEquals(FileUtil.rawResourceAsString(app, R.raw.oslicenses),
                text(ShadowDialog.getLatestDialog().findViewById(R.id.osl_content)));

        about.findViewById(R.id.act_about_feedback).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent feedback = email(about);
        assertArrayEquals(new String[] { app.getString(R.string.send_feedback_email) },
                feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.send_feedback_subject), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void feedbackWithDataCarriesTheAppVersionAndTheDevice() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();

        about.findViewById(R.id.act_about_feedback).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.feedback_dlg_checkbox)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(email(about).getStringExtra(Intent.EXTRA_TEXT).contains("SBG Version: 1.0\n"));
    }

    @Test
    public void fiveTapsOnTheCopyrightTurnOnDebugLogging() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        View copyright = about.findViewById(R.id.text_copyright);

        for (int tap = 0; tap < 4; tap++) {
            copyright.performClick();
        }
        assertFalse("Debug".equals(property("LOG_LEVEL")));
        copyright.performClick();
        assertEquals("Debug", property("LOG_LEVEL"));
    }

    @Test
    public void helpShowsTheFaqAndItsAddressWritesAnEmail() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class)).setup().get();
        ListView faq = (ListView) help.findViewById(R.id.faq_list);

        // the list header, then the second question
        View row = faq.getAdapter().getView(2, null, faq);
        assertEquals("How do I contact you?", text(row.findViewById(R.id.faq_question)));
        TextView answer = (TextView) row.findViewById(R.id.faq_answer);
        assertEquals("Write to batteryguru@qualcomm.com.", answer.getText().toString());

        Spanned shown = (Spanned) answer.getText();
        shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(answer);
        Intent mail = email(help);
        assertArrayEquals(new String[] { "batteryguru@qualcomm.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.faq_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void brightnessWidgetToggleIsAppliedToTheWindow() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30);

        new AppWidgetToggleReceiver().onReceive(app, new Intent("com.solmero.snapdragon.app.ui.appwidget.ACTION_BRIGHTNESS"));
        Intent toggle = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AppWidgetUpdateWakeLockService.class, toggle).create().get().doWakefulWork(toggle, 0);

        // low goes to mid; the window takes the new level at once
        assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        Intent transparent = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(),
                app.getPackageManager().resolveActivity(transparent, 0).activityInfo.name);
        TransparentActivity screen = Robolectric.buildActivity(TransparentActivity.class, transparent).setup().get();
        assertEquals(128 / 255.0f, screen.getWindow().getAttributes().screenBrightness, 0.0001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lowPowerModesZeroBrightnessLeavesTheWindowDimButVisible() {
        // low power mode's brightness feature: manual mode at level 0
        AndroidSystemUtils.toggleBrightness(app, true, null);

        Intent transparent = shadowOf(app).getNextStartedActivity();
        TransparentActivity screen = Robolectric.buildActivity(TransparentActivity.class, transparent).setup().get();
        assertEquals(25 / 255.0f, screen.getWindow().getAttributes().screenBrightness, 0.0001f);
    }
}
