/*
 * Holds an icon drawable together with a flag that says whether it is grayscale; both values are
 * fixed when the object is constructed.
 */
package com.solmero.snapdragon.app.fragments.apps;

import android.graphics.drawable.Drawable;

/**
 * Wraps an icon with its grayscale flag.
 */
public class DrawableState {
    private Drawable drawable;
    private boolean isGrayScale;

    DrawableState(Drawable icon, boolean isGrayscale) {
        drawable = icon;
        isGrayScale = isGrayscale;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public boolean isGrayScale() {
        return isGrayScale;
    }
}
