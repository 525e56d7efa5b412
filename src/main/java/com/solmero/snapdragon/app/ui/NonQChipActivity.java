/*
 * Shows a notice whose text is a format string with a URL resource inserted into it. The text is
 * rendered as HTML with links that respond to taps, and both the OK button and the back key simply
 * close the screen.
 */
package com.solmero.snapdragon.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solmero.snapdragon.app.R;

public class NonQChipActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_nonqchip);
        Button btnOk = (Button) findViewById(R.id.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The URL string fills the format argument before Html.fromHtml turns the markup into
        // styled text, and LinkMovementMethod makes the links in that text clickable.
        String msg = getString(R.string.non_qualcomm_chipset, getText(R.string.qualcomm_device_list_url).toString());
        TextView txt = (TextView) findViewById(R.id.invalidText);
        txt.setText(Html.fromHtml(msg));
        txt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
