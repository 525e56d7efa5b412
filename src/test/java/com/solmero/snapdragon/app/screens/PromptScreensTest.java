package com.solmero.snapdragon.app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.AppVersionUpdateActivity;
import com.solmero.snapdragon.app.activities.CRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
// SnapdragonApplication (the manifest's application) does not build yet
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
}
