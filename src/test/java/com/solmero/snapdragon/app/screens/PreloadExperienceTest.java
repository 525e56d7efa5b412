package com.solmero.snapdragon.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.InitialPreLoadExperienceActivity;
import com.solmero.snapdragon.app.activities.PreloadExperienceStep2Activity;
import com.solmero.snapdragon.app.activities.SplashActivity;
import com.solmero.snapdragon.app.data.property.PropertyConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

// the screens open on the databases the test sets up: no app start, a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreloadExperienceTest extends ScreenTest {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void remindLaterSetsTheReminderWhoseNotificationOpensStepTwoWhichStartsTheApp() throws Exception {
        ActivityController<InitialPreLoadExperienceActivity> initial =
                Robolectric.buildActivity(InitialPreLoadExperienceActivity.class, new Intent(app, InitialPreLoadExperienceActivity.class)).setup();
        long pressed = System.currentTimeMillis();
        initial.get().findViewById(R.id.btn_remind).performClick();
        initial.pause();

        ShadowAlarmManager.ScheduledAlarm reminder = alarms().getNextScheduledAlarm();
        // six days later
        assertEquals(PropertyConstants.DEFAULT_PRELOADED_REMIND_AFTER_TIME, reminder.triggerAtTime - pressed, 1000);
        assertEquals(String.valueOf(reminder.triggerAtTime), property("SDA_PRELOADED_REMIND_DUE_TIME"));
        assertEquals("1", property("SDA_PRELOADED_EXPERIENCE_STEP"));

        // the alarm goes off: its receiver raises the notification that opens step two
        reminder.operation.send();
        idle();
        assertEquals("true", property("SDA_PRELOADED_REMIND_ALARM_DONE"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(25255252);
        assertEquals("Tap to start saving battery", notification.tickerText.toString());
        PreloadExperienceStep2Activity step2 = Robolectric.buildActivity(PreloadExperienceStep2Activity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals("0", property("SDA_PRELOADED_REMIND_DUE_TIME"));

        step2.findViewById(R.id.btn_start_now).performClick();
        assertEquals(SplashActivity.class.getName(), nextStarted(step2).getComponent().getClassName());
        assertEquals("3", property("SDA_PRELOADED_EXPERIENCE_STEP"));
    }

    @Test
    public void startNowOpensTheAppAndSetsNoReminder() throws Exception {
        ActivityController<InitialPreLoadExperienceActivity> initial =
                Robolectric.buildActivity(InitialPreLoadExperienceActivity.class, new Intent(app, InitialPreLoadExperienceActivity.class)).setup();
        initial.get().findViewById(R.id.btn_start_now).performClick();
        initial.pause();

        assertEquals(SplashActivity.class.getName(), nextStarted(initial.get()).getComponent().getClassName());
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals("3", property("SDA_PRELOADED_EXPERIENCE_STEP"));
    }
}
