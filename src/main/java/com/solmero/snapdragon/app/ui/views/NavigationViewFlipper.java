/*
 * Flipper that, after drawing its children, overlays a progress image chosen by the index of the
 * displayed child. The image is scaled to 40% of the view's width and pinned to the bottom center.
 * Both constructors call init, which builds the two paints once.
 */
package com.solmero.snapdragon.app.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.solmero.snapdragon.app.R;

public class NavigationViewFlipper extends ViewFlipper {
  
  int radius = 7;
  int padding = 2;

  Context context = null;

  Paint selectedPaint;
  Paint unselectedPaint;

  public NavigationViewFlipper(Context context) {
    super(context);
    this.context = context;
    init();
  }

  public NavigationViewFlipper(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    init();
  }

  private void init() {
    selectedPaint = new Paint();
    selectedPaint.setColor(Color.WHITE);
    selectedPaint.setStyle(Paint.Style.FILL);

    unselectedPaint = new Paint();
    unselectedPaint.setColor(Color.WHITE);
    unselectedPaint.setStyle(Paint.Style.STROKE);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {

    int viewHeight = this.getHeight();
    int viewWidth = this.getWidth();

    // Children are drawn first so that the progress image drawn afterwards lands on top of them.
    super.dispatchDraw(canvas);

    Resources r = this.getResources();
    int currentSelectedIndex = this.getDisplayedChild();

    Bitmap sg_tuto_prog;

    // There is one drawable per page, looked up by getDisplayedChild(), so the displayed index
    // must stay between 0 and 4; the bitmap is decoded again on every draw.
    int sg_tuto_prog_bitmaps[] = new int[] {R.drawable.sg_tutorial_prog_1,
        R.drawable.sg_tutorial_prog_2, R.drawable.sg_tutorial_prog_3,
        R.drawable.sg_tutorial_prog_4, R.drawable.sg_tutorial_prog_5};
    sg_tuto_prog = BitmapFactory.decodeResource(r, sg_tuto_prog_bitmaps[currentSelectedIndex]);

    Rect destRect = new Rect();
    int bmpWidth = viewWidth * 4 / 10; // 40% of the view's width
    // Height keeps the bitmap's aspect ratio, and multiplying before dividing limits integer
    // truncation; for example, a 1000 px wide view and a 200x50 bitmap give a 400 x 100 image.
    int bmpHeight = bmpWidth * sg_tuto_prog.getHeight() / sg_tuto_prog.getWidth();

    // For a 1000 px view this gives left 300 and right 700, centering the 400 px image, while its
    // bottom sits on the view's bottom edge.
    destRect.left = viewWidth * 3 / 10; // 30% of the view from the left
    destRect.right = viewWidth * 7 / 10; // 30% from the right
    destRect.bottom = viewHeight;
    destRect.top = viewHeight - bmpHeight;

    canvas.drawBitmap(sg_tuto_prog, null, destRect, null);
  }

}
