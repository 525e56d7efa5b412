package com.solmero.snapdragon.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.main.MainActivity;
import com.solmero.snapdragon.app.screens.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Executors;

// the screens open on the databases the test sets up: no app start, a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaitStartupCompleteActivityTest extends ScreenTest {

    @Test
    public void waitsUntilTheEulaAcceptedTimeIsSetThenOpensTheMainScreen() throws Exception {
        // the wait polls in the background while the EULA is accepted
        tasksInTheBackground(Executors.newCachedThreadPool());
        Activity wait = Robolectric.buildActivity(WaitStartupCompleteActivity.class).create().get();
        Thread.sleep(600);
        assertNull(nextStarted(wait));

        Activity eula = Robolectric.buildActivity(EulaActivity.class).create().get();
        eula.findViewById(R.id.button_eula_accept).performClick();
        assertEquals(DataUploadOptInActivity.class.getName(), nextStarted(eula).getComponent().getClassName());

        Intent next = null;
        for (int i = 0; i < 30 && next == null; i++) {
            Thread.sleep(100);
            next = nextStarted(wait);
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
