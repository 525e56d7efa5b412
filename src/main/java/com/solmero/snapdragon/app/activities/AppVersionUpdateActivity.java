package com.solmero.snapdragon.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solmero.snapdragon.app.R;

/**
 * Shows what is new in the update that notification 4446 announces, and downloads it from its URL.
 * Extras (AppVersionUpdateService): "currentVersion", "whatsNew", "downloadUrl".
 */
public class AppVersionUpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_update);

        final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        ((TextView) findViewById(R.id.whatsnew)).setText(extras.getString("whatsNew"));

        findViewById(R.id.button_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("downloadUrl"))));
                finish();
            }
        });
    }
}
