package com.solmero.snapdragon.app.activities.tutorial;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.solmero.snapdragon.app.R;

/**
 * This class extends android.widget.ViewFlipper to display a progress indicator for the
 * tutorial at the bottom. The indicator for the displayed page is stored in an image file and is
 * drawn between 0.3x and 0.7x of the flipper width.
 */
public class NavigationViewFlipper
    extends ViewFlipper
{
  /*
   * Radius for the Ball to be drawn
   */
  int radius = 7;

  /*
   * Number of Pixel between Balls
   */
  int padding = 2;

  /*
   * Context of the View Group
   */
  Context context = null;

  /*
   * Selected Paint
   */
  Paint selectedPaint = new Paint();

  /*
   * Unselected Paint
   */
  Paint unselectedPaint = new Paint();

  public NavigationViewFlipper(Context context)
  {
    super(context);
    this.context = context;
    init();
  }

  /**
   * For loading XML
   */
  public NavigationViewFlipper(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
    init();
  }



  private void init()
  {
    selectedPaint.setColor(Color.WHITE);
    selectedPaint.setStyle(Style.FILL);

    unselectedPaint.setColor(Color.WHITE);
    unselectedPaint.setStyle(Style.STROKE);

  }

  @Override
  protected void dispatchDraw(Canvas canvas)
  {
    // The children are drawn first so the progress image sits on top of the page.
    super.dispatchDraw(canvas);

    int canvasHeight = getHeight();
    int canvasWidth = getWidth();

    Resources res = getResources();
    // The displayed child index selects the image. ids has five entries, so only indices 0 to 4
    // are valid and the flipper must not hold more than five pages.
    int cnt = this.getDisplayedChild();
    int[] ids = {R.drawable.sg_tutorial_prog_1, R.drawable.sg_tutorial_prog_2,
        R.drawable.sg_tutorial_prog_3, R.drawable.sg_tutorial_prog_4, R.drawable.sg_tutorial_prog_5};
    Bitmap photo = BitmapFactory.decodeResource(res, ids[cnt]);

    Rect dst = new Rect();
    dst.left = canvasWidth * 3 / 10;
    dst.right = canvasWidth * 7 / 10;
    dst.bottom = canvasHeight;
    // Keeps the image's aspect ratio at 0.4 of the flipper width. Example: width 1000 and a 200x50
    // image give 400 * 50 / 200 = 100, so top = height - 100. Integer division truncates at each
    // step.
    dst.top = canvasHeight - (canvasWidth * 4 / 10 * photo.getHeight() / photo.getWidth());

    canvas.drawBitmap(photo, null, dst, null);

  }

}
