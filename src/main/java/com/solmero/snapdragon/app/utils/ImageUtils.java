package com.solmero.snapdragon.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.solmero.snapdragon.app.R;

/**
 * Bitmap helpers for greyed icons and the battery image with text.
 */
public class ImageUtils {
    /**
     * A BitmapDrawable's bitmap is used directly. Other drawables are drawn at their intrinsic
     * size, and an intrinsic size of -1, as for a ColorDrawable, makes createBitmap throw.
     */
    public static Drawable convertToGrayScale(Context context, Drawable drawable, int alpha) {
        Bitmap bmpOriginal;
        if (drawable instanceof BitmapDrawable) {
            bmpOriginal = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // icons of Android 8 and later are adaptive, not bitmaps: draw them into one
            bmpOriginal = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight());
            drawable.draw(new Canvas(bmpOriginal));
        }
        Bitmap bmpGrayscale = convertToGrayScale(bmpOriginal, alpha);

        return new BitmapDrawable(context.getResources(), bmpGrayscale);
    }

    /**
     * Returns a new ARGB_8888 bitmap and leaves the original untouched. Saturation 0 removes
     * colour, and alpha from 0 to 255 scales opacity, so 128 gives about half.
     */
    public static Bitmap convertToGrayScale(Bitmap bmpOriginal, int alpha) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        paint.setColor(Color.DKGRAY);
        paint.setAlpha(alpha);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);

        return bmpGrayscale;
    }

    public static Bitmap drawTextToBatteryImage(Context context, String text) {
        // First get the Bitmap image of battery
        Bitmap bmpBatteryStat = BitmapFactory.decodeResource(context.getResources(), R.drawable.sg_benefit_normal);

        // Fall back to ARGB_8888 when the bitmap config is unknown
        Bitmap.Config bmpConfig = bmpBatteryStat.getConfig();
        if (bmpConfig == null) {
            bmpConfig = Bitmap.Config.ARGB_8888;
        }

        // Copy this bitmap so that it is supporting mutable feature
        Bitmap bmpText = bmpBatteryStat.copy(bmpConfig, true);

        // Canvas class provides method to draw, but we first need a storage so Bitmap class does that
        Canvas batteryStatCanvas = new Canvas(bmpText);

        // Creating a paint brush
        Paint batteryStatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Setting brush color, transparency and size
        batteryStatPaint.setColor(Color.argb(204, 255, 255, 255));
        // The size is 70 raw pixels, not scaled by screen density.
        batteryStatPaint.setTextSize(70);

        // Get the text bounds so that we can draw the text area using the text bound
        Rect textRect = new Rect();
        // text must not be null.
        batteryStatPaint.getTextBounds(text, 0, text.length(), textRect);

        // Centres the text in the right 37% of the image. For a width of 200 and a text width of
        // 40: 126 + 37 − 20 = 143.
        float xPos = (bmpText.getWidth() * 0.63f) + (((bmpText.getWidth() * 0.37f) / 2.0f) - (textRect.width() / 2.0f));
        // drawText takes the baseline, so the height is added back below. For a height of 100 and
        // a text height of 50, yPos is 25 and the baseline is 75.
        float yPos = (bmpText.getHeight() - textRect.height()) / 2.0f;

        // Finally draw on canvas
        batteryStatCanvas.drawText(text, xPos, yPos + textRect.height(), batteryStatPaint);

        return bmpText;
    }
}
