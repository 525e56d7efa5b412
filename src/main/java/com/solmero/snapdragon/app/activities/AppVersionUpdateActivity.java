package com.solmero.snapdragon.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.solmero.snapdragon.app.R;

/**
 * Shows what is new in the available version (notification 4446) and opens its download url.
 * Extras: currentVersion, whatsNew, downloadUrl and test, as AppVersionUpdateService and TestLocalizationActivity put them.
 */
public class AppVersionUpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_update);
        ((TextView) findViewById(R.id.whatsnew)).setText(getIntent().getStringExtra("whatsNew"));
    }

    public void download(View view) {
        String downloadUrl = getIntent().getStringExtra("downloadUrl");
        if (!TextUtils.isEmpty(downloadUrl)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
        }
        finish();
    }

    public void remindLater(View view) {
        finish();
    }
}
