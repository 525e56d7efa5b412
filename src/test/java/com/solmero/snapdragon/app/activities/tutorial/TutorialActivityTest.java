package com.solmero.snapdragon.app.activities.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.WaitStartupCompleteActivity;
import com.solmero.snapdragon.app.screens.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// the screens open on the databases the test sets up: no app start, a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TutorialActivityTest extends ScreenTest {

    /** Swipes through the five pages and clicks "next" on the last. */
    private Activity readAll(Intent intent) {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).create().start().resume().get();
        NavigationViewFlipper pages = (NavigationViewFlipper) tutorial.findViewById(R.id.view_slider);
        assertEquals(5, pages.getChildCount());
        for (int page = 0; page < 4; page++) {
            long t = SystemClock.uptimeMillis();
            tutorial.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
            tutorial.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 300, 0));
            tutorial.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        }
        assertEquals(4, pages.getDisplayedChild());
        pages.getChildAt(4).findViewById(R.id.button_next).performClick();
        return tutorial;
    }

    @Test
    public void fromTheMenuTheLastPageHasOkWhichJustCloses() {
        Activity tutorial = readAll(new Intent().putExtra("hide_other_button", true));

        assertTrue(tutorial.isFinishing());
        assertNull(nextStarted(tutorial));
        NavigationViewFlipper pages = (NavigationViewFlipper) tutorial.findViewById(R.id.view_slider);
        assertEquals(tutorial.getString(R.string.button_ok), ((Button) pages.getChildAt(4).findViewById(R.id.button_next)).getText());
    }

    @Test
    public void onFirstRunTheLastPageWaitsForTheStartUpUntilTheEulaTimeIsSet() {
        Activity tutorial = readAll(new Intent());

        assertEquals(WaitStartupCompleteActivity.class.getName(), nextStarted(tutorial).getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachPageDrawsWithItsProgressImage() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent()).setup().get();
        NavigationViewFlipper pages = (NavigationViewFlipper) tutorial.findViewById(R.id.view_slider);
        Canvas screen = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        for (int page = 0; page < 5; page++) {
            pages.setDisplayedChild(page);
            pages.draw(screen);
        }
    }
}
