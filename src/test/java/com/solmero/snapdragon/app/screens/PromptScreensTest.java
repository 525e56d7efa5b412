package com.solmero.snapdragon.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmero.consia.battery.app.services.CRService;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.AppVersionUpdateActivity;
import com.solmero.snapdragon.app.activities.CRActivity;
import com.solmero.snapdragon.app.activities.ConflictingAppActivity;
import com.solmero.snapdragon.app.activities.PromoteGlanceActivity;
import com.solmero.snapdragon.app.activities.WhatsNewActivity;
import com.solmero.snapdragon.app.activities.main.MainActivity;
import com.solmero.snapdragon.app.notifications.TransientNotification;
import com.solmero.snapdragon.app.services.ConflictingAppService;
import com.solmero.snapdragon.app.ui.StartActivity;
import com.solmero.snapdragon.app.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
// the screens open on the databases the test sets up: no app start, a plain Application stands in
@Config(application = android.app.Application.class)
public class PromptScreensTest extends ScreenTest {

    @Test
    public void regularChargeReminderSnoozeAsksForTheNotificationAgainLater() {
        Robolectric.buildActivity(CRActivity.class, new Intent("com.solmero.consia.battery.intent.action.CR_REGULAR")).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent snooze = sent.get(sent.size() - 1);
        assertEquals("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE", snooze.getAction());
        assertEquals("SNOOZE", snooze.getStringExtra("INTENT_NOTIFICATION_EXTRA_DISPALY_MODE"));
        assertEquals(4450, snooze.getIntExtra("INTENT_NOTIFICATION_EXTRA_ID", -1));
    }

    @Test
    public void updateAvailableShowsWhatsNewAndOpensTheDownload() {
        Bundle extras = new Bundle();
        extras.putInt("currentVersion", 52);
        extras.putString("whatsNew", "Faster charging reminders");
        extras.putString("downloadUrl", "http://127.0.0.1/sbg.apk");
        AppVersionUpdateActivity update = Robolectric.buildActivity(AppVersionUpdateActivity.class,
                new Intent(app, AppVersionUpdateActivity.class).putExtras(extras)).setup().get();

        assertEquals("Faster charging reminders", ((TextView) update.findViewById(R.id.whatsnew)).getText().toString());
        update.download(null);
        Intent started = nextStarted(update);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/sbg.apk"), started.getData());
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void initialChargeReminderOptInTurnsOnBothRemindersAndStartsTheService() throws Exception {
        Intent prompt = new Intent("com.solmero.consia.battery.intent.action.CR_INITIAL").putExtra("NOTIFICATION_ORIGINAL_ID", 4449);
        CRActivity cr = Robolectric.buildActivity(CRActivity.class, prompt).setup().get();
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("true", property("CR_REGULAR_ENABLED"));
        assertEquals("true", property("CR_EXTRA_ENABLED"));
        assertEquals("true", db.getKeyValueDao().getStringValue("CR_INITIAL_INTRO_DONE"));
        assertEquals(CRService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(cr.isFinishing());
    }

    @Test
    public void initialChargeReminderNoThanksTurnsBothOffAndStartsNothing() throws Exception {
        Robolectric.buildActivity(CRActivity.class, new Intent("com.solmero.consia.battery.intent.action.CR_INITIAL")).setup();
        press(AlertDialog.BUTTON_NEGATIVE);

        assertEquals("false", property("CR_REGULAR_ENABLED"));
        assertEquals("false", property("CR_EXTRA_ENABLED"));
        assertEquals("true", db.getKeyValueDao().getStringValue("CR_INITIAL_INTRO_DONE"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void earlyChargeReminderDismissClosesWithoutSnoozing() {
        CRActivity cr = Robolectric.buildActivity(CRActivity.class, new Intent("com.solmero.consia.battery.intent.action.CR_EXTRA")).setup().get();
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(cr.isFinishing());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals("com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE", sent.getAction());
        }
    }

    /** The intent of the notification the app raised with this id. */
    private Intent notificationIntent(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static List<String> shownTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.whats_new_version)).getText().toString());
            texts.add(((TextView) row.findViewById(R.id.whats_new_text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void whatsNewFromItsNotificationListsEachVersionsNewsNewestFirstAndOkOpensTheApp() throws Exception {
        // what BE's what's-new check leaves after an update from 42 to 52
        db.getKeyValueDao().setValue("WHATS_NEW_SHOW_ON_START", "true");
        Bundle afterUpdate = new Bundle();
        afterUpdate.putInt("INTENT_EXTRA_LAST_VERSION", 42);
        TransientNotification.displayNotification(app, 4452, afterUpdate);
        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, notificationIntent(4452)).setup().get();

        assertEquals(Arrays.asList("Version 52", "Inactivity power boost\nWhat's in my device\n", "Version 42", "Low power mode settings\n",
                "Version 24", "Charge reminders\n"), shownTexts((ListView) whatsNew.findViewById(R.id.whats_new_list)));
        assertFalse(Util.isWhatsNewExist());
        whatsNew.findViewById(R.id.button_ok).performClick();
        Intent started = nextStarted(whatsNew);
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("sbg://" + MainActivity.class.getName(), started.getDataString());
        assertTrue(started.getBooleanExtra(Util.EXTRA_FORCE_ACTIVITY_LAUNCH, false));
    }

    @Test
    public void whatsNewFromTheMenuOnlyClosesOnOk() {
        // as on a device: the main screen's pages load in the background
        tasksInTheBackground(Executors.newSingleThreadExecutor());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_whats_new);
        Intent opened = shadowOf(main).getNextStartedActivity();
        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, opened).setup().get();

        whatsNew.findViewById(R.id.button_ok).performClick();

        assertTrue(whatsNew.isFinishing());
        assertNull(nextStarted(whatsNew));
    }

    @Test
    public void glancePromotionOkOpensTheStoreLinkAndNoThanksOpensNothing() throws Exception {
        db.getPropertyDao().setUserValue("GET_GLANCE_URL", "market://details?id=com.solmero.snapdragon.glance");
        TransientNotification.displayNotification(app, 4453, new Bundle());
        Intent promotion = notificationIntent(4453);

        PromoteGlanceActivity ok = Robolectric.buildActivity(PromoteGlanceActivity.class, promotion).setup().get();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Yes_dlg", db.getKeyValueDao().getStringValue("PROMOTE_GLANCE_PROMOTION_RESPONSE"));
        assertEquals(Uri.parse("market://details?id=com.solmero.snapdragon.glance"), nextStarted(ok).getData());

        PromoteGlanceActivity noThanks = Robolectric.buildActivity(PromoteGlanceActivity.class, promotion).setup().get();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("No_dlg", db.getKeyValueDao().getStringValue("PROMOTE_GLANCE_PROMOTION_RESPONSE"));
        assertNull(nextStarted(noThanks));
        assertTrue(noThanks.isFinishing());
    }

    @Test
    public void conflictingAppServiceOpensTheWarningThatNamesTheAppAndOkClosesIt() {
        ApplicationInfo juiceDefender = new ApplicationInfo();
        juiceDefender.packageName = "com.latedroid.juicedefender";
        juiceDefender.nonLocalizedLabel = "JuiceDefender";
        PackageInfo installed = new PackageInfo();
        installed.packageName = juiceDefender.packageName;
        installed.applicationInfo = juiceDefender;
        shadowOf(app.getPackageManager()).installPackage(installed);
        ConflictingAppService service = Robolectric.buildService(ConflictingAppService.class).create().get();
        service.onStartCommand(new Intent(app, ConflictingAppService.class), 0, 1);
        idle();

        Intent warning = shadowOf(app).getNextStartedActivity();
        ConflictingAppActivity conflicting = Robolectric.buildActivity(ConflictingAppActivity.class, warning).setup().get();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("\n\nJuiceDefender\n"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(conflicting.isFinishing());
    }
}
