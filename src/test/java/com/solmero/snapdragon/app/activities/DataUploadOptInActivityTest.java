package com.solmero.snapdragon.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.solmero.snapdragon.app.activities.tutorial.TutorialActivity;
import com.solmero.snapdragon.app.screens.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// the screens open on the databases the test sets up: no app start, a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataUploadOptInActivityTest extends ScreenTest {

    // runs the main looper up to the next screen: the widget refresh it broadcasts is not delivered here
    private Intent answer(int button) {
        Activity optIn = Robolectric.buildActivity(DataUploadOptInActivity.class).create().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        Intent next = null;
        for (int i = 0; i < 20 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            next = shadowOf(optIn).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void okSharesDataRecordsTheAnswerAndOpensTheTutorial() throws Exception {
        assertEquals(TutorialActivity.class.getName(), answer(DialogInterface.BUTTON_POSITIVE).getComponent().getClassName());
        assertEquals("true", property("SDA_DATA_UPLOAD_USER_OPT_IN"));
        assertEquals("TRUE", property("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG"));
    }

    @Test
    public void noThanksSharesNothingButIsAlsoAnAnswer() throws Exception {
        assertEquals(TutorialActivity.class.getName(), answer(DialogInterface.BUTTON_NEGATIVE).getComponent().getClassName());
        assertEquals("false", property("SDA_DATA_UPLOAD_USER_OPT_IN"));
        assertEquals("TRUE", property("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG"));
    }
}
