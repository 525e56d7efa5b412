/*
 * Tells the user that the device's chipset is unsupported, shows a tappable device-list link, and
 * closes on OK or back. SplashActivity opens it when the stored VALID_CHIPSET value is not "true".
 */
package com.solmero.snapdragon.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmero.snapdragon.app.R;

public class NonQChipActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayShowCustomEnabled(true);
        // The custom action bar view holds the inflated logo. The logo wraps its width and fills
        // the bar's height. The bar's themed context keeps the container styled like the action
        // bar.
        RelativeLayout customLayout = new RelativeLayout(getActionBar().getThemedContext());
        View actionBarLogo = getLayoutInflater().inflate(R.layout.action_bar_logo, null);
        actionBarLogo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        customLayout.addView(actionBarLogo);
        getActionBar().setCustomView(customLayout);

        setContentView(R.layout.act_nonqchip);

        ((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The device-list URL is passed into the message's format string. The result is parsed as
        // HTML, and LinkMovementMethod lets taps on its links open them.
        String html = getString(R.string.non_qualcomm_chipset, getText(R.string.qualcomm_device_list_url).toString());
        TextView invalidText = (TextView) findViewById(R.id.invalidText);
        invalidText.setText(Html.fromHtml(html));
        invalidText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
