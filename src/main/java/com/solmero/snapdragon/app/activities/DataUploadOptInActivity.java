/*
 * Asks whether the user agrees to data sharing, through a dialog that cannot be cancelled and
 * whose HTML text has links that open EulaActivity. Either answer calls DataSharing.enable with
 * true or false and then nextActivity. nextActivity broadcasts an ongoing-notification update and
 * records that the dialog was answered. It then refreshes all widgets, starts TutorialActivity and
 * finishes.
 */
package com.solmero.snapdragon.app.activities;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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

import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.tutorial.TutorialActivity;
import com.solmero.snapdragon.app.data.DataSharing;
import com.solmero.snapdragon.app.ui.appwidget.AppWidgetController;

public class DataUploadOptInActivity extends BaseActivity  {

	private DialogInterface dialog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_dialog);
		displayOptInDialog();
	}

	private void displayOptInDialog() {

		final String url = getText(R.string.data_sharing_dlg_url).toString();
		// The data_sharing_dlg_url text is formatted into data_sharing_dlg_txt before the result
		// is parsed as HTML.
		final String content = getString(R.string.data_sharing_dlg_txt, url);
		final View v = LayoutInflater.from(this).inflate(R.layout.dlg_data_upload_opt_in, null);
		final TextView contentTextView = (TextView)v.findViewById(R.id.optin_content);
		setTextViewHTML(contentTextView, content);
		contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

		final Builder builder = new AlertDialog.Builder(this);
		// Because the dialog cannot be cancelled, back and outside taps do nothing, so only OK or
		// No thanks leaves it, and both lead to nextActivity.
		builder.setView(v)
		.setCancelable(false)
		.setTitle(R.string.data_upload_opt_in_dlg_title)
		.setPositiveButton(getString(R.string.button_ok), new OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				optInDataUpload();
			}
		})
		.setNegativeButton(getString(R.string.button_no_thanks), new OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				optOutDataUpload();
			}
		});
		
		this.dialog = builder.create();

		builder.show();
	}
	
	
	private void makeLinkClickable(final SpannableStringBuilder strBuilder, final URLSpan span)
	{
	    // Start, end and flags are read before the original span is removed, so the replacement
	    // covers the same text with the same span flags.
	    final int start = strBuilder.getSpanStart(span);
	    final int end = strBuilder.getSpanEnd(span);
	    final int flags = strBuilder.getSpanFlags(span);
	    final ClickableSpan clickable = new ClickableSpan() {
	        @Override
			public void onClick(final View view) {
				// Any link opens EulaActivity with showprivacy set to true instead of following
				// the URL itself.
				final Intent intent = new Intent(DataUploadOptInActivity.this, EulaActivity.class);
				intent.putExtra("showprivacy", true);
				startActivity(intent);
	        }
	    };
	    strBuilder.setSpan(clickable, start, end, flags);
	    strBuilder.removeSpan(span);
	}

	private void setTextViewHTML(final TextView text, final String html)
	{
	    final CharSequence sequence = Html.fromHtml(html);
	    final SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);	    
	    // Scans the whole parsed text and swaps each URLSpan in place; text without links is set
	    // as it is.
	    final URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
	    for(final URLSpan span : urls) {
	    	makeLinkClickable(strBuilder, span);
	    }
	    text.setText(strBuilder);
	}	
	
	
	public void optInDataUpload() {
		DataSharing.enable(true, this);
		nextActivity();
	}

	public void optOutDataUpload() {
		DataSharing.enable(false, this);
		nextActivity();
	}

	private void nextActivity() {

		// update ongoing notification
		final Intent intent = new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE");
		sendBroadcast(intent);
				

		// record that the opt-in dialog has been answered (user property)
		final PropertyDao propertyDao = getDb().getPropertyDao();

		PropertyEntity property;
		try {
			property = propertyDao.findById("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG");

			// Writes "TRUE" only when the property is absent, null or an empty string, so an
			// existing value is kept. A lookup or write failure is logged and the flow goes on.
			if((property==null) || (property.getValue() == null) || ("".equals(property.getValue()))) {
				propertyDao.setUserValue("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG", "TRUE");
			}
		}
		catch (Exception e) {
			logger.e("DataUploadOptInActivity: Error: " + e.getMessage(), e);
		}

		
		if (dialog != null) {
			dialog.dismiss();
		}

		// update widgets
		AppWidgetController.refreshAllWidgets(this);

		logger.d("DataUploadOptInActivity: First time use. Launching TutorialActivity");
		// Both answers reach this point, so the tutorial follows whether the user opted in or out.
		startActivity(new Intent(this, TutorialActivity.class));
		finish();
	}
	
	

}
