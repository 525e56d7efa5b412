/*
 * Gates a widget request on EULA acceptance. With extras present and the EULA accepted, it returns
 * RESULT_OK with the "appWidgetId" extra and finishes at once. In every other case it shows a
 * notice whose OK button opens StartActivity. Both OK and cancel return RESULT_CANCELED.
 */
package com.solmero.snapdragon.app.ui;

import com.solmero.snapdragon.app.activities.BaseActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.utils.Util;

/**
 * Activity that tells the user the app has not been started yet while the EULA is not accepted.
 */
public class EulaNotAcceptedActivity extends BaseActivity {
    private DialogInterface dialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_dialog);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing id defaults to 0, and that value is echoed back in the result unchanged.
            int widgetId = extras.getInt("appWidgetId", 0);

            if (!Util.eulaAccepted(getDb())) {
                // EULA not yet accepted
                displayOptInDialog();
            } else {
                // Report back to widget manager that this thing is now ok
                Intent resultValue = new Intent();
                resultValue.putExtra("appWidgetId", widgetId);
                // The result carries back the same id the caller passed in.
                setResult(RESULT_OK, resultValue);
                finish();
            }
        } else {
            // EULA not yet accepted
            displayOptInDialog();
        }
    }

    private void displayOptInDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Cancelable, unlike the opt-in dialogs, so pressing back reaches the cancel listener
        // below.
        builder.setMessage(R.string.widget_not_started)
                .setCancelable(true)
                .setTitle(R.string.app_name)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent launcher = new Intent(getApplicationContext(), StartActivity.class);
                        startActivity(launcher);

                        // Opening StartActivity does not change the outcome: the caller still
                        // receives RESULT_CANCELED.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        dialog = builder.create();
        builder.show();
    }
}
