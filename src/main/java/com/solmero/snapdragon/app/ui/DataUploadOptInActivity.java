/*
 * Presents a non-cancelable data-sharing opt-in dialog on top of its layout. The dialog text is
 * HTML with its URL passed in as a format argument. setTextViewHTML replaces every link in that
 * text with a span that opens EulaActivity in privacy mode instead of following the URL. Either
 * button stores the choice through DataSharing.enable; nextActivity then records that the
 * first-install dialog was shown, launches TutorialActivity and finishes.
 */
package com.solmero.snapdragon.app.ui;

import com.solmero.snapdragon.app.activities.BaseActivity;
import com.solmero.snapdragon.app.activities.EulaActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solmero.consia.battery.app.data.dao.PropertyDao;
import com.solmero.consia.battery.app.data.entities.PropertyEntity;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.data.DataSharing;

/**
 * Dialog that asks user if they wish to opt-in to data sharing.
 */
public class DataUploadOptInActivity extends BaseActivity {
    /**
     * Set in displayOptInDialog from builder.create(); nextActivity dismisses it when non-null.
     */
    private DialogInterface dialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_data_upload_opt_in);
        displayOptInDialog();

    }

    /**
     * Make data upload opt-in dialog.
     */
    private void displayOptInDialog() {
        // The URL string from resources is substituted into the HTML template, so the link target
        // is defined by the resources.
        String dialogText = getString(R.string.data_sharing_dlg_txt, getText(R.string.data_sharing_dlg_url)
                .toString());

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dlg_data_upload_opt_in, null);

        TextView optinText = (TextView) layout.findViewById(R.id.optin_content);

        setTextViewHTML(optinText, dialogText);
        // The movement method is what lets the ClickableSpans added by setTextViewHTML receive
        // taps.
        optinText.setMovementMethod(LinkMovementMethod.getInstance());


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancelable, so the user must pick OK or No thanks; both paths end in nextActivity.
        builder.setView(layout)
                .setCancelable(false)
                .setTitle(R.string.data_upload_opt_in_dlg_title)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        optInDataUpload();

                    }
                })
                .setNegativeButton(getString(R.string.button_no_thanks), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        optOutDataUpload();
                    }
                });


        dialog = builder.create();
        builder.show();
    }


    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // The replacement span reuses the original's range and flags, and the URLSpan is then
        // removed, so a tap only launches the privacy screen and does not also open the URL.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // Show the privacy statement instead of following the link
                Intent launcher = new Intent(DataUploadOptInActivity.this, EulaActivity.class);
                launcher.putExtra("showprivacy", true);
                startActivity(launcher);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    private void setTextViewHTML(TextView text, String html) {

        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Scans the whole parsed text; with no links, the array is empty and the text is set
        // unchanged.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);

    }

    /**
     * Opt-in for data upload and proceed to next activity.
     */
    public void optInDataUpload() {
        DataSharing.enable(true, this);
        nextActivity();
    }

    /**
     * Opt-out of data upload and proceed to next activity.
     */
    public void optOutDataUpload() {
        DataSharing.enable(false, this);
        nextActivity();
    }

    private void nextActivity() {
        PropertyDao propertyDao = getDb().getPropertyDao();
        try {
            // The marker is written only when it is missing, null or empty, so an existing
            // non-empty value such as "FALSE" is left as is.
            PropertyEntity dialogProperty = propertyDao.queryForId("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG");

            if (dialogProperty == null || dialogProperty.getValue() == null || "".equals(dialogProperty.getValue())) {
                PropertyEntity entity = new PropertyEntity("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG", null, "TRUE");
                propertyDao.insertOrUpdate(entity);
            }
        } catch (Exception e) {
            // A database failure is only logged; the tutorial still launches.
            logger.e("DataUploadOptInActivity: Error: " + e.getMessage(), e);
        }

        if (dialog != null) {
            dialog.dismiss();
        }
        logger.d("DataUploadOptInActivity: First time use. Launching TutorialActivity");
        // The tutorial follows either choice, and finish() takes this screen off the back stack.
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
        finish();

    }
}
