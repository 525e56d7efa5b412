/*
 * Shows either the license text or the privacy statement, chosen by the boolean "showprivacy"
 * intent extra. In EULA mode the visible buttons depend on whether acceptance is already stored in
 * the database. pressConfirm then either just closes, or on first acceptance starts the bootstrap
 * task and the data-upload opt-in screen before closing. A privacy link rendered through
 * SBGHtmlTagHandler calls back into htmlTagClicked, which shows an informational dialog.
 */
package com.solmero.snapdragon.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.solmero.snapdragon.app.BootStrapper;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.utils.FileUtil;
import com.solmero.snapdragon.app.utils.SBGHtmlTagHandler;
import com.solmero.snapdragon.app.utils.Util;

public class EulaActivity extends BaseActivity implements SBGHtmlTagHandler.SBGHtmlTagClickedListener {
	/**
	 * Read once in onCreate; pressConfirm branches on it, so privacy mode never reaches the
	 * bootstrap step.
	 */
	private boolean willShowPrivacy = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show full-EULA or local-privacy support
		setContentView(R.layout.act_eula);	
		TextView eulaContent = (TextView) findViewById(R.id.eula_content);
		
        willShowPrivacy = this.getIntent().getBooleanExtra("showprivacy", false);
        TextView privacyLink = (TextView) findViewById(R.id.eula_privacy_link);
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
        privacyLink.setText(Html.fromHtml(getString(R.string.eula_privacy_policy_link_txt),
                null,
                new SBGHtmlTagHandler(this)));
        
        if (willShowPrivacy) {
        	// Show privacy statement
        	eulaContent.setText(Html.fromHtml(getString(R.string.privacy_statement)));
        	eulaContent.setMovementMethod(LinkMovementMethod.getInstance());
        	
        	// Privacy mode offers only OK, since there is nothing to accept or decline.
        	findViewById(R.id.button_eula_accept_decline).setVisibility(View.GONE);
        	findViewById(R.id.button_eula_ok).setVisibility(View.VISIBLE);
        } else {
        	// Show full EULA
        	eulaContent.setText(getEula());
        	
        	// An already accepted EULA is shown read-only with OK; otherwise Accept/Decline are
        	// shown and OK is hidden.
        	final boolean accepted = Util.eulaAccepted(getDb());
        	
        	findViewById(R.id.button_eula_accept_decline).setVisibility(accepted ? View.GONE : View.VISIBLE);
        	findViewById(R.id.button_eula_ok).setVisibility(accepted ? View.VISIBLE : View.GONE);
        }
	}
	
	/**
	 * implements the @see SBGHtmlTagClickedListener
	 */
	public void htmlTagClicked(View widget, String tagValue) {
		// Redraws the clicked link text before the dialog opens over it.
		widget.invalidate();
		
		new AlertDialog.Builder(EulaActivity.this)
			.setTitle(getString(R.string.eula_privacy_policy_dlg_title))
			.setMessage(getString(R.string.eula_privacy_policy_dlg_txt))
			.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.create()
			.show();
	}
	
	private String getEula() {
		// The empty default means a missing or unreadable raw resource shows a blank EULA instead
		// of crashing the screen.
		String eula = "";
		try {
			eula = FileUtil.rawResourceAsString(this, R.raw.eula);
		} catch (Exception e) {
			logger.e("EulaActivity: Error Reading EULA form resources: " + e.getMessage(), e);
		}
		return eula;
	}
	
	/**
	 * OK was clicked.
	 * If the EULA was shown and not yet accepted, record acceptance and start the app.
	 * @param v
	 */
	public void pressConfirm(View v) {
		if (willShowPrivacy) {
			finish();
		}
		else {
			// Acceptance is read again at click time rather than reused from onCreate; when it is
			// already recorded, the screen simply closes.
			if (!Util.eulaAccepted(getDb())) {
				logger.v("EulaActivity: First time app start");

				// KICK EVERYTHING OFF!!! Records the acceptance, starts the services and runs the analytics
				new BootStrapper.BootStrapAppTask(getApplicationContext()).execute();

				// launch opt-in dialog activity
				Intent intent = new Intent(this, DataUploadOptInActivity.class);
				// The opt-in screen takes over from this one, because the finish() below runs on
				// every non-privacy path.
				startActivity(intent);
			}
			finish();
		}
	}
	
	/**
	 * Decline was pressed. Don't do anything but exit
	 * @param v
	 */
	public void pressDecline(View v) {
		finish();
	}
}
