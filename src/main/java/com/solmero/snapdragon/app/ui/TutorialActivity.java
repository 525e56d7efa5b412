/*
 * Runs a paged tutorial in a NavigationViewFlipper whose pages advance with a next button or with
 * horizontal flings, and on the last page that button closes the activity, opening
 * ControlsActivity first unless the launching intent asked for help mode. Touches on each page's
 * ScrollView and touches reaching the activity itself all go to one GestureDetector, whose onFling
 * callback moves the flipper and picks slide animations for the direction. onCreate must run
 * before any touch or click handler, since it creates the detector and the flipper they use.
 */
package com.solmero.snapdragon.app.ui;

import com.solmero.snapdragon.app.activities.BaseActivity;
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
import com.solmero.snapdragon.app.ui.views.NavigationViewFlipper;

/**
 * Activity used for initial tutorial
 */
public class TutorialActivity extends BaseActivity implements View.OnClickListener,
		GestureDetector.OnGestureListener, View.OnTouchListener {
	/**
	 * Duration in milliseconds shared by all four slide animations.
	 */
	private static final int FLING_ANIM_DELAY = 300;
	/**
	 * Used as the largest vertical travel, in pixels, that onFling still accepts as a page swipe.
	 */
	private static final int MAX_HORIZONTAL_FLING = 260;
	/**
	 * Smallest absolute horizontal fling velocity, in pixels per second, that turns a page.
	 */
	private static final int MIN_FLING_SPEED = 190;
	/**
	 * Used as the smallest horizontal travel, in pixels, that onFling needs before it turns a
	 * page.
	 */
	private static final int MIN_VERTICAL_FLING = 125;
	protected static final Logger logger = LoggerFactory.getLogger();
	private NavigationViewFlipper viewFlipper;
	/**
	 * Index of the last page rather than a count: with 4, pages 0 to 4 are expected, so the layout
	 * needs at least five flipper children for the lookup of the next button in onCreate to find a
	 * view.
	 */
	private int tutorial_length=4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before any ScrollView gets this activity as its touch listener, because onTouch
		// forwards straight into this detector.
		gestureDetector = new GestureDetector(this);

		setContentView(R.layout.act_tutorial);

		viewFlipper = (NavigationViewFlipper) findViewById(R.id.view_slider);
		// Forward animations are the default; onFling swaps in the reverse pair for backward
		// swipes and restores these for forward ones.
		viewFlipper.setInAnimation(enterFromRightAnimation());
		viewFlipper.setOutAnimation(exitToLeftAnimation());

		// Read once here so both the button label below and the exit path in onClick see the same
		// mode.
		inHelpMode = getIntent().getBooleanExtra("hide_other_button",
				false);

		final View v = viewFlipper.getChildAt(0);

		// Every flipper child must contain a ScrollView with id scroll; each one forwards its
		// touches so a swipe over scrolling content still turns pages.
		for (int i = 0; i < viewFlipper.getChildCount(); i++) {
			ScrollView scrollView = (ScrollView) viewFlipper.getChildAt(i)
					.findViewById(R.id.scroll);

			scrollView.setOnTouchListener(this);
		}

		// The swipe hint is made visible only on the first page.
		final View swipe = v.findViewById(R.id.swipe_instruction);
		swipe.setVisibility(View.VISIBLE);

		// Only the next button on the page at index tutorial_length is made visible here; buttons
		// on other pages keep whatever visibility the layout gives them.
		final View nextButton = viewFlipper.getChildAt(tutorial_length)
				.findViewById(R.id.button_next);
		nextButton.setVisibility(View.VISIBLE);
		
		// In help mode the last page's button reads OK, because it then only closes the tutorial.
		if(inHelpMode){
			((Button)nextButton).setText(R.string.button_ok);
		}
	}

	private boolean inHelpMode = false;

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		if (R.id.button_next == v.getId()) {
			// For example, on page 2 the button shows page 3; on page 4, which equals
			// tutorial_length, it leaves instead.
			if (viewFlipper.getDisplayedChild() < tutorial_length) {
				viewFlipper.showNext();
			} else {
				// ControlsActivity is started only in normal mode, but finish runs in both modes,
				// so help mode just returns to the caller.
				if (!inHelpMode) {
					final Intent controlsActivity = new Intent(this,
							ControlsActivity.class);
					startActivity(controlsActivity);
				}

				finish();
			}
		}
	}

	private Animation enterFromRightAnimation() {
		// Slides the incoming page from one parent width to the right into place, with no vertical
		// movement.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		inFromRight.setDuration(FLING_ANIM_DELAY);

		return inFromRight;
	}

	/**
	 * Slides the outgoing page from its place to one parent width to the left.
	 */
	private Animation exitToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		outtoLeft.setDuration(FLING_ANIM_DELAY);

		return outtoLeft;
	}

	/**
	 * Mirror of the right-entry animation, used when a swipe goes back a page.
	 */
	private Animation enterFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		inFromLeft.setDuration(FLING_ANIM_DELAY);

		return inFromLeft;
	}

	/**
	 * Mirror of the left-exit animation, used when a swipe goes back a page.
	 */
	private Animation exitToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		outtoRight.setDuration(FLING_ANIM_DELAY);

		return outtoRight;
	}

	private GestureDetector gestureDetector;

	/**
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Feeds activity-level touches to the detector, which calls onFling below when it
		// recognises a fling.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 *      android.view.MotionEvent)
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false after forwarding so the ScrollView still handles the same event and keeps
		// scrolling.
		onTouchEvent(event);
		return false;
	}

	/**
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent,
	 *      android.view.MotionEvent, float, float)
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		/*
		 * Check if this is a vertical or horizontal fling. If vertical,
		 * ignore it
		 */
		if (Math.abs(e1.getY() - e2.getY()) > MAX_HORIZONTAL_FLING) {
			// A fling with more than 260 pixels of vertical travel, such as 300, is treated as
			// vertical and turns no page.
			return false;
		}

		final int displayedChild = viewFlipper.getDisplayedChild();
		final float absoluteVelocityX = Math.abs(velocityX);

		// Example: start x 500, end x 300 gives 200 > 125; with velocity 800 > 190 on page 1 < 4
		// this goes to the next page, while on the last page the condition fails and nothing
		// moves.
		if (((e1.getX() - e2.getX()) > MIN_VERTICAL_FLING)
				&& absoluteVelocityX > MIN_FLING_SPEED
				&& displayedChild < tutorial_length) {
			// Reset to forward animations because a previous backward swipe may have left the
			// reverse pair set.
			viewFlipper.setInAnimation(enterFromRightAnimation());
			viewFlipper.setOutAnimation(exitToLeftAnimation());
			// Fling left
			viewFlipper.showNext();
		} else if (((e2.getX() - e1.getX()) > MIN_VERTICAL_FLING)
				&& absoluteVelocityX > MIN_FLING_SPEED && displayedChild > 0) {

			// Reverse animations are set only for backward swipes, which are allowed only past the
			// first page.
			viewFlipper.setInAnimation(enterFromLeftAnimation());
			viewFlipper.setOutAnimation(exitToRightAnimation());
			// Fling right
			viewFlipper.showPrevious();
		}

		// Always returns false, so the fling is never reported as consumed, whether or not a page
		// turned.
		return false;
	}

	/**
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent,
	 *      android.view.MotionEvent, float, float)
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	/**
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
