/*
 * Shows the tutorial pages held in a NavigationViewFlipper and moves between them by horizontal
 * fling or the next button. Touches on each page's ScrollView are forwarded to a GestureDetector
 * whose onFling checks distance, direction and speed and sets matching slide animations. Pressing
 * next on the last page closes the activity in help mode. Otherwise it checks for Google services,
 * turning Wi-Fi management off and showing a dialog when they are missing. It then starts
 * MainActivity or WaitStartupCompleteActivity depending on the EULA time check.
 */
package com.solmero.snapdragon.app.activities.tutorial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ScrollView;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.BaseActivity;
import com.solmero.snapdragon.app.activities.WaitStartupCompleteActivity;
import com.solmero.snapdragon.app.activities.main.MainActivity;
import com.solmero.snapdragon.app.data.property.SBGProperties;
import com.solmero.snapdragon.app.utils.SystemUtil;
import com.solmero.snapdragon.app.utils.Util;

/**
 * This class will display the tutorial pages.
 */
public class TutorialActivity
    extends BaseActivity
    implements View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener
{
  /**
   * Largest vertical travel, in pixels, a gesture may have and still count as a page fling.
   */
  private static final int MAX_HORIZONTAL_FLING = 260;
  /**
   * Smallest horizontal travel, in pixels, for a page fling.
   */
  private static final int MIN_VERTICAL_FLING = 125;
  /**
   * Smallest horizontal fling speed, in pixels per second as reported by GestureDetector.
   */
  private static final int MIN_FLING_SPEED = 190;
  protected static final Logger logger = LoggerFactory.getLogger();

  private NavigationViewFlipper viewFlipper;
  private GestureDetector gestureDetector;
  /**
   * Index of the last page, counted from zero, so five flipper children are expected; the next
   * button is shown on this page and paging forward stops here.
   */
  private int tutorial_length = 4;
  /**
   * Set from the hide_other_button intent extra; when true the last button reads OK and only
   * closes the tutorial.
   */
  private boolean inHelpMode;
  /**
   * Duration in milliseconds of every slide animation.
   */
  private static final int FLING_ANIM_DELAY = 300;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The activity is its own gesture listener, so detected flings arrive in onFling.
    gestureDetector = new GestureDetector(this);
    setContentView(R.layout.act_tutorial);
    initViewFlipper();
  }


  /**
   * Sets up the buttons accordingly
   */
  private void initViewFlipper()
  {
    viewFlipper = (NavigationViewFlipper) findViewById(R.id.view_slider);
    // Forward slide animations are the default; onFling replaces them per direction.
    viewFlipper.setInAnimation(enterFromRightAnimation());
    viewFlipper.setOutAnimation(exitToLeftAnimation());
    // Each child is expected to contain a ScrollView with id scroll; without the listener the
    // ScrollViews would take the touches needed for fling detection.
    for (int i = 0; i < viewFlipper.getChildCount(); i++)
    {
      ScrollView sv = (ScrollView) viewFlipper.getChildAt(i).findViewById(R.id.scroll);
      sv.setOnTouchListener(this);
    }
    viewFlipper.getChildAt(0).findViewById(R.id.swipe_instruction).setVisibility(View.VISIBLE);
    // Only the page at tutorial_length gets its next button made visible here, so the button
    // appears on the last page.
    Button nextButton =
        (Button) viewFlipper.getChildAt(tutorial_length).findViewById(R.id.button_next);
    nextButton.setVisibility(View.VISIBLE);
    inHelpMode = getIntent().getBooleanExtra("hide_other_button", false);
    if (inHelpMode)
      nextButton.setText(R.string.button_ok);
  }

  /**
   * OnClick method launches the next activity or moves to the next flipper screen based on the
   * button
   */
  @Override
  public void onClick(View v)
  {
    if (R.id.button_next == v.getId())
    {
      // For example, on page 2 the button moves to page 3; on page 4, the last, it leaves the
      // tutorial.
      if (viewFlipper.getDisplayedChild() < tutorial_length)
        viewFlipper.showNext();
      else
      {
        if (!inHelpMode)
        {
          startMainActivity();
        }
        else
          finish();
      }
    }
  }

  /**
   * Start the main activity
   */
  private void startMainActivity()
  {
    // Without Google services the tutorial stays open behind the dialog, whose button does the
    // navigation instead.
    if (!SystemUtil.isGoogleServicesInstalled(TutorialActivity.this))
    {
      // Wi-Fi management is switched off in the stored properties before the dialog is shown.
      SBGProperties.be().setPropertyValue("WIFI_MGMT_ENABLED", false);
      buildNoGlsDialog().show();
    }
    else
    {
      // Util.isValidEulaTime decides between MainActivity and WaitStartupCompleteActivity; finish
      // removes the tutorial from the back stack.
      if (Util.isValidEulaTime())
      {
        startActivity(new Intent(this, MainActivity.class));
      }
      else
      {
        startActivity(new Intent(this, WaitStartupCompleteActivity.class));
      }
      finish();
    }
  }

  /**
   * Alert Dialog to be shown if the user doesnt have GLS
   */
  private AlertDialog buildNoGlsDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.app_name);
    // Non-cancelable, so back does not dismiss the dialog and the OK button is the normal way on;
    // both listeners perform the same navigation.
    builder.setCancelable(false);
    builder.setMessage(R.string.tutorial_no_GLS);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        if (Util.isValidEulaTime())
        {
          startActivity(new Intent(TutorialActivity.this, MainActivity.class));
        }
        else
        {
          startActivity(new Intent(TutorialActivity.this, WaitStartupCompleteActivity.class));
        }
        finish();
      }
    });
    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int arg1)
      {
        if (Util.isValidEulaTime())
        {
          startActivity(new Intent(TutorialActivity.this, MainActivity.class));
        }
        else
        {
          startActivity(new Intent(TutorialActivity.this, WaitStartupCompleteActivity.class));
        }
        finish();
      }
    });
    return builder.create();
  }

  /**
   * Slides the incoming page from one parent width to the right into place; the other three
   * builders differ only in start and end offsets.
   */
  private Animation enterFromRightAnimation()
  {
    Animation outtoLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
    outtoLeft.setInterpolator(new AccelerateInterpolator());
    outtoLeft.setDuration(FLING_ANIM_DELAY);
    return outtoLeft;
  }

  private Animation exitToLeftAnimation()
  {
    Animation outtoLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
    outtoLeft.setInterpolator(new AccelerateInterpolator());
    outtoLeft.setDuration(FLING_ANIM_DELAY);
    return outtoLeft;
  }

  private Animation enterFromLeftAnimation()
  {
    Animation inFromLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
    inFromLeft.setInterpolator(new AccelerateInterpolator());
    inFromLeft.setDuration(FLING_ANIM_DELAY);
    return inFromLeft;
  }

  private Animation exitToRightAnimation()
  {
    Animation outtoRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
    outtoRight.setInterpolator(new AccelerateInterpolator());
    outtoRight.setDuration(FLING_ANIM_DELAY);
    return outtoRight;
  }

  /**
   * Touches on the activity itself also go to the gesture detector.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // give the gesture detector a chance to detect and invoke
    // appropriate gesture event handling callbacks
    return this.gestureDetector.onTouchEvent(event);
  }

  @Override
  /*
   * Forwards Touch event to the the gesture event handling method
   */
  public boolean onTouch(View v, MotionEvent event)
  {
    // Returning false lets the ScrollView still handle the touch, so pages keep scrolling while
    // flings are detected.
    onTouchEvent(event);
    return false;
  }

  @Override
  /*
   * Not used methods
   */
  public boolean onDown(MotionEvent e)
  {
    return false;
  }

  @Override
  /*
   * The fling event handler. max vertical fling is a constant to ensure that this works well even for diagonal fling inputs
   */
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    // check diagonal fling
    if (Math.abs(e1.getY() - e2.getY()) > MAX_HORIZONTAL_FLING)
    {
      return false;
    }
    int childIndex = viewFlipper.getDisplayedChild();
    float absX = Math.abs(velocityX);

    // Example: a swipe from x=500 to x=300 with 40 px vertical drift at 1000 px/s on page 2 passes
    // all checks and shows page 3; the same swipe on page 4 does nothing.
    if (e1.getX() - e2.getX() > MIN_VERTICAL_FLING
        && absX > MIN_FLING_SPEED && childIndex < tutorial_length)
    {//if next to be seen
      viewFlipper.setInAnimation(enterFromRightAnimation());
      viewFlipper.setOutAnimation(exitToLeftAnimation());
      viewFlipper.showNext();
    } else if (e2.getX() - e1.getX() > MIN_VERTICAL_FLING
        && absX > MIN_FLING_SPEED && childIndex > 0)
    {//if previous to be seen
      // A rightward swipe meeting the same limits goes back a page, except on the first page.
      viewFlipper.setInAnimation(enterFromLeftAnimation());
      viewFlipper.setOutAnimation(exitToRightAnimation());
      viewFlipper.showPrevious();
    }
    // Returns false whether or not a page changed.
    return false;
  }

  @Override
  /*
   * Not used method
   */
  public void onLongPress(MotionEvent e)
  {
  }

  @Override
  /*
   * Not used method
   */
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
      float distanceY)
  {
    return false;
  }

  @Override
  /*
   * Not used method
   */
  public void onShowPress(MotionEvent e)
  {
  }

  @Override
  /*
   * Not used method
   */
  public boolean onSingleTapUp(MotionEvent e)
  {
    return false;
  }
}
