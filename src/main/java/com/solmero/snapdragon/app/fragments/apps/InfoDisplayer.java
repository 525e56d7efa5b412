/*
 * Swaps a drawable into an image view when run, so the update can be posted as a Runnable to
 * whatever thread owns the view.
 */
package com.solmero.snapdragon.app.fragments.apps;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class InfoDisplayer implements Runnable {
    private final Drawable drawable;
    private final ImageView imageView;

    public InfoDisplayer(Drawable drawable, ImageView imageView) {
        this.drawable = drawable;
        this.imageView = imageView;
    }

    public void run() {
        imageView.setImageDrawable(drawable);
    }
}
