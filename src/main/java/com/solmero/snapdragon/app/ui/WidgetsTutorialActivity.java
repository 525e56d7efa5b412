/*
 * Shows the static widgets tutorial layout; pressing back simply finishes the activity.
 */
package com.solmero.snapdragon.app.ui;

import com.solmero.snapdragon.app.activities.BaseActivity;
import android.os.Bundle;

import com.solmero.snapdragon.app.R;

public class WidgetsTutorialActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_widgets_tutorial);
    }
    
    @Override
    public void onBackPressed() {
        finish();
    }
}
