package com.solmero.snapdragon.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView whose overscroll glow takes a given colour.
 */
public class SBGScrollView extends ScrollView {

    public SBGScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEdgeEffectColor(int color) {
        setTopEdgeEffectColor(color);
        setBottomEdgeEffectColor(color);
    }
}
