/*
 * Shows a glance promotion dialog over an otherwise empty screen. The user's answer is stored
 * under PROMOTE_GLANCE_PROMOTION_RESPONSE, and the activity then closes. Accepting also opens the
 * URL held in the GET_GLANCE_URL property, when one is set. Cancelling the dialog closes the
 * activity without storing any answer.
 */
package com.solmero.snapdragon.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.snapdragon.app.R;

public class PromoteGlanceActivity extends BaseActivity implements DialogInterface.OnCancelListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_dialog);

        showDialog(R.string.promote_glance_dlg_title,
                R.string.promote_glance_dlg_message,
                R.string.button_no_thanks,
                R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining stores NO_DLG and closes without opening anything.
                        setPromoteGlanceResponse(false);
                        dialog.dismiss();
                        finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The response is saved before the URL is read. A failed property lookup
                        // or a failed activity start therefore still leaves YES_DLG recorded. Such
                        // exceptions are only logged, and the dialog is still dismissed and the
                        // activity closed.
                        setPromoteGlanceResponse(true);
                        try {
                            String glanceUrl = getDb().getPropertyDao().getStringValue("GET_GLANCE_URL");
                            // A null or empty URL skips the launch without notice.
                            if(!TextUtils.isEmpty(glanceUrl)) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(glanceUrl)));
                            }
                        } catch (Exception e) {
                            logger.e("PromoteGlanceActivity open glance url error : ", e);
                        }
                        dialog.dismiss();
                        finish();
                    }
                });

    }

    /**
     * Stores the text form of YES_DLG or NO_DLG. A PersistenceException is logged and the choice
     * is not stored.
     */
    private void setPromoteGlanceResponse(boolean accept) {
        try {
            String dlgPromote = BatteryAppConstants.PromoteGlanceResponse.YES_DLG.toString();
            String dlgDoNotPromote = BatteryAppConstants.PromoteGlanceResponse.NO_DLG.toString();

            String response = accept ? dlgPromote : dlgDoNotPromote;

            getDb().getKeyValueDao().setValue("PROMOTE_GLANCE_PROMOTION_RESPONSE", response);
        } catch (PersistenceException e) {
            logger.e("PromoteGlanceActivity.setPromoteGlanceResponse : ", e);
        }
    }

    private void showDialog(int dialogTitleId, int dialogTextId, int negativeBtnLabelId, int positiveBtnLabelId, final DialogInterface.OnClickListener negativeListener,
                            final DialogInterface.OnClickListener positiveListener) {

        String dialogText = getString(dialogTextId);

        // set the custom dialog view
        LayoutInflater inflater = LayoutInflater.from(this);
        // The message text goes into the optin_content view of the dlg_data_upload_opt_in layout,
        // which serves as the dialog body.
        View layout = inflater.inflate(R.layout.dlg_data_upload_opt_in, null);
        TextView description = (TextView) layout.findViewById(R.id.optin_content);
        description.setText(dialogText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout)
                .setCancelable(true)
                .setTitle(dialogTitleId)
                .setPositiveButton(positiveBtnLabelId, positiveListener)
                .setNegativeButton(negativeBtnLabelId, negativeListener)
                .setOnCancelListener(this);
        builder.create();
        builder.show();
    }

    /**
     * Runs only when the dialog is cancelled rather than answered, so nothing is stored.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
