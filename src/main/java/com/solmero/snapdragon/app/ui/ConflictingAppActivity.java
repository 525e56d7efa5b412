/*
 * Shows the installed apps that Util reports as conflicting in a non-cancelable warning dialog,
 * whose OK button closes the activity. When the list is null or empty, no dialog appears and the
 * activity stays open.
 */
package com.solmero.snapdragon.app.ui;

import com.solmero.snapdragon.app.activities.BaseActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.utils.FileUtil;
import com.solmero.snapdragon.app.utils.Util;

import java.util.List;

public class ConflictingAppActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception from setup or from building the dialog is logged rather than crashing the
        // screen.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.act_data_upload_opt_in);
            displayWarning();
        } catch(Exception e) {
            logger.e("ConflictingAppActivity: error", e);
        }
    }

    private void displayWarning() {
        final List<String> conflictingApps = Util.getListOfConflictingApps(this);
        logger.d("ConflictingAppActivity: conflictingApps:"+conflictingApps);
        if (conflictingApps != null  && conflictingApps.size()>0) {
            final String title = getText(R.string.title_battery_saving_hint).toString();
            // The message is the warning text, a blank line, then one package name per line; for
            // packages a and b, each of a and b is followed by its own line break.
            final StringBuilder message =
                    new StringBuilder(getText(R.string.message_other_batt_app)).append(FileUtil.NEW_LINE)
                            .append(FileUtil.NEW_LINE);
            for(final String packageName: conflictingApps) {
                message.append(packageName)
                        .append(FileUtil.NEW_LINE);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(ConflictingAppActivity.this);
            // Not cancelable, so back cannot dismiss it; OK is the only way out, and it also
            // finishes the activity.
            builder.setTitle(title).setMessage(message.toString())
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ConflictingAppActivity.this.finish();
                        }
                    });
            builder.create().show();
        }
    }
}
