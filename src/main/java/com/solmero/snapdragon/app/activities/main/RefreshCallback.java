package com.solmero.snapdragon.app.activities.main;

import android.content.Context;

/**
 * Implemented by the pages of the main screen: called when the page is shown, to reload its data.
 */
public interface RefreshCallback {
    void refresh(Context context);
}
