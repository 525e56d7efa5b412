package com.solmero.snapdragon.app.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.solmero.snapdragon.app.activities.tutorial.TutorialActivity;
import com.solmero.snapdragon.app.screens.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// the screens are opened one by one: a plain Application stands in while SnapdragonApplication is not built
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataUploadOptInActivityTest extends ScreenTest {

    private Activity answer(int button) {
        Activity optIn = Robolectric.buildActivity(DataUploadOptInActivity.class).create().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        return optIn;
    }

    @Test
    public void okSharesDataRecordsTheAnswerAndOpensTheTutorial() throws Exception {
        Activity optIn = answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(TutorialActivity.class.getName(), nextStarted(optIn).getComponent().getClassName());
        assertEquals("true", property("SDA_DATA_UPLOAD_USER_OPT_IN"));
        assertEquals("TRUE", property("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG"));
    }

    @Test
    public void noThanksSharesNothingButIsAlsoAnAnswer() throws Exception {
        Activity optIn = answer(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(TutorialActivity.class.getName(), nextStarted(optIn).getComponent().getClassName());
        assertEquals("false", property("SDA_DATA_UPLOAD_USER_OPT_IN"));
        assertEquals("TRUE", property("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG"));
    }
}
