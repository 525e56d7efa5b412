/*
 * Lists the other installed apps returned by Util.getListOfConflictingApps in a dialog that cannot
 * be cancelled. Its OK button closes the dialog and finishes the activity. When the list is null
 * or empty, no dialog is built.
 */
package com.solmero.snapdragon.app.activities;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.utils.FileUtil;
import com.solmero.snapdragon.app.utils.Util;

import java.util.List;

public class ConflictingAppActivity extends BaseActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// super.onCreate is inside the try, so a failure while creating the activity or building
		// the warning is only logged.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.act_dialog);
			displayWarning();
		} catch (Exception e) {
			logger.e("ConflictingAppActivity: error", e);
		}
	}

	private void displayWarning() {
		List<String> conflictingApps = Util.getListOfConflictingApps(this);
		logger.d("ConflictingAppActivity: conflictingApps:" + conflictingApps);
		
		if (conflictingApps != null && conflictingApps.size() > 0) {
			final String messageTitle = getText(R.string.title_battery_saving_hint).toString();
			
			// The message is the intro text, a blank line, then one app per line; for example,
			// apps A and B give intro, empty line, A, B.
			StringBuilder msg = new StringBuilder(getText(R.string.message_other_batt_app));
			msg.append(FileUtil.NEW_LINE);
			msg.append(FileUtil.NEW_LINE);
			for(String app : conflictingApps) {
				msg.append(app);
				msg.append(FileUtil.NEW_LINE);
			}
			
			final OnClickListener positiveListener = new OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					finish();
				}
			};
			final Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(messageTitle)
			.setMessage(msg.toString())
			.setCancelable(false)
			.setPositiveButton(getString(R.string.button_ok), positiveListener);

			final AlertDialog alert = builder.create();
			alert.show();			
		}
	}
}
