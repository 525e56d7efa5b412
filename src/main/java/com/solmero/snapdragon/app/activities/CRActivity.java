/*
 * Shows one charge-reminder dialog, chosen by the launching intent's action, and then finishes.
 * handleIntentAction picks the initial, regular or extra dialog. Each one cancels its own
 * notification and calls displayDialog, which renders an HTML message whose links open
 * CRSettingsActivity. The regular and extra dialogs offer snooze, which broadcasts a snooze intent
 * keyed by notification id, or dismiss. The initial dialog writes both reminder flags, marks the
 * intro as done and schedules the CR service, and its OK path also starts that service at once.
 */
package com.solmero.snapdragon.app.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.handlers.chargereminder.CRUtils;
import com.solmero.consia.battery.app.services.CRService;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.settings.CRSettingsActivity;

/**
 * Implements OnCancelListener so that displayDialog can pass this, making a back press or an
 * outside tap finish the activity too.
 */
public class CRActivity extends BaseActivity implements OnCancelListener {


	public static final String CHARGE_REMINDER_DIALOG = "CHARGE_REMINDER_DIALOG";

	/**
	 * snooze maps REGULAR to 4450 and EXTRA to 4451; any other mode, such as INITIAL, maps to no
	 * id.
	 */
	private static final int INITIAL = 0;
	
	private static final int REGULAR = 1;

	private static final int EXTRA = 2;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_dialog);
		handleIntentAction();
	}

	private void handleIntentAction() {
		final String action = getIntent().getAction();
		// Actions match case-insensitively; a null or unknown action finishes at once without a
		// dialog, because equalsIgnoreCase(null) is false.
		if ("com.solmero.consia.battery.intent.action.CR_INITIAL".equalsIgnoreCase(action)) {
			showInitialDialog();
		} else if ("com.solmero.consia.battery.intent.action.CR_REGULAR".equalsIgnoreCase(action)) {
			showRegularDialog(REGULAR);
		} else if ("com.solmero.consia.battery.intent.action.CR_EXTRA".equalsIgnoreCase(action)) {
			showExtraDialog(EXTRA);
		} else {
			finish();
		}
	}

	private void showExtraDialog(final int mode) {
		
		final OnClickListener onSnooze = new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// snooze with CR ID
				snooze(mode);
				dialog.dismiss();
				finish();
			}
		};
		
		final OnClickListener onDismiss = new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				finish();
			}
		};

		
		// dismiss notification with id
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 4451 is the same id that snooze sends for EXTRA.
		notificationManager.cancel(4451);
		
		// Snooze is wired as the negative button and dismiss as the positive one, following
		// displayDialog's parameter order.
		displayDialog(
				R.string.title_charge_reminder_early,
				R.string.message_charge_reminder_early,
				R.string.button_snooze,
				R.string.button_dismiss,
				onSnooze,
				onDismiss);
		
	}

	/**
	 * Builds a cancelable dialog from a title and an HTML message resource, reusing the
	 * optin_content view of dlg_data_upload_opt_in for the text. Arguments pair by position: the
	 * third and fifth go to the negative button, the fourth and sixth to the positive one.
	 */
	private void displayDialog(
			final int messageTitle,
			final int messageText,
			final int negativeButtonText,
			final int positiveButtonText,
			final OnClickListener negativeButtonListener, 
			final OnClickListener positiveButtonListener) {
		
		final String content = getString(messageText);
		final View v = LayoutInflater.from(this).inflate(R.layout.dlg_data_upload_opt_in, null);
		final TextView contentTextView = (TextView)v.findViewById(R.id.optin_content);
		setTextViewHTML(contentTextView, content);
		// Without LinkMovementMethod the ClickableSpans set by setTextViewHTML would render but
		// ignore taps.
		contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		final Builder builder = new AlertDialog.Builder(this);
		builder.setView(v)
		.setCancelable(true)
		.setTitle(messageTitle)
		.setPositiveButton(positiveButtonText, positiveButtonListener)
		.setNegativeButton(negativeButtonText, negativeButtonListener)
		.setOnCancelListener(this);

		final AlertDialog alert = builder.create();
		alert.show();		
		
	}

	private void showRegularDialog(final int mode) {
		
		final OnClickListener onSnooze = new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// snooze with CR ID
				snooze(mode);
				dialog.dismiss();
				finish();
			}
		};
		
		final OnClickListener onDismiss = new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				finish();
			}
		};

		// dismiss notification with id
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 4450 is the same id that snooze sends for REGULAR.
		notificationManager.cancel(4450);

		displayDialog(
				R.string.title_charge_reminder_significant,
				R.string.message_charge_reminder_significant,
				R.string.button_snooze,
				R.string.button_dismiss,
				onSnooze,
				onDismiss);
		
	}

	private void showInitialDialog() {
		final Bundle extras = getIntent().getExtras(); 
		// Missing extras and a missing key both give -1.
		final int extraId = (extras == null) ? -1 : extras.getInt("NOTIFICATION_ORIGINAL_ID", -1);
		// Passed below as the negative ("no thanks") listener: it turns both flags off but still
		// records the intro as done and schedules the service.
		final OnClickListener posListener = new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				updateCR(false);
				recordIntroDone();
				scheduleService();
				dialog.dismiss();
				finish();
			}
		};

		
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(4449);

		// OK gets InitialDialogOkbuttonListener, which turns the flags on and also starts the
		// service right away.
		displayDialog(
				R.string.title_charge_reminder_initial,
				R.string.message_charge_reminder_initial,
				R.string.button_no_thanks,
				R.string.button_ok,
				posListener,
				new InitialDialogOkbuttonListener(extraId));
		
	}
	
	
	private void startCrService() {
		try {
			// If this write throws, the service start is skipped and only a log entry remains.
			getDb().getKeyValueDao().setValue("BLR_LAST_UPDATE_TIME", String.valueOf(0));
			WakeLockManager.startWakeLockService(getApplicationContext(), CRService.class);
		} catch (final Exception e) {
			logger.e("CRActivity.startCrService()", e);
		}
	}
	
	private void snooze(final int mode) {
		// -1 means no id, so no broadcast is sent for such a mode.
		int cancelId = -1;
		if (mode == REGULAR) {
		    cancelId = 4450;
		} else if (mode == EXTRA) {
		    cancelId = 4451;
		}
		
		if (cancelId >= 0) {
			final Intent snoozeAction = CRUtils.getCRSnoozeIntent(this, cancelId);
			sendBroadcast(snoozeAction);		    
		}
		
	}

	private void updateCR(final boolean value) {
		try {
			// Both flags always get the same "true" or "false" value; if the first write throws,
			// the second is skipped and the error is only logged.
			getDb().getPropertyDao().setUserValue("CR_REGULAR_ENABLED", String.valueOf(value));
			getDb().getPropertyDao().setUserValue("CR_EXTRA_ENABLED", String.valueOf(value));
		} catch (final Exception e) {
			logger.e("CRActivity.updateRegularCR()",e);
		}
	}

	private void recordIntroDone() {
		try {
			getDb().getKeyValueDao().setValue("CR_INITIAL_INTRO_DONE", String.valueOf(true));
		} catch (final Exception e) {
			logger.e("CRActivity.recordIntroDone()",e);
		}
	}

	private void scheduleService() {
		final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		final Scheduler scheduler = new Scheduler(alarmManager);
		scheduler.scheduleCRService(this);
	}

	private void makeLinkClickable(final SpannableStringBuilder strBuilder, final URLSpan span)
	{
	    // Range and flags are read before removeSpan, because a removed span has no position; the
	    // new span then covers exactly the old link text.
	    final int start = strBuilder.getSpanStart(span);
	    final int end = strBuilder.getSpanEnd(span);
	    final int flags = strBuilder.getSpanFlags(span);
	    final ClickableSpan clickable = new ClickableSpan() {
	        @Override
			public void onClick(final View view) {
				// Every link opens CRSettingsActivity, whatever its URL.
				final Intent intent = new Intent(CRActivity.this, CRSettingsActivity.class);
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
	    // Text with no links gives an empty array and is set unchanged.
	    final URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
	    for(final URLSpan span : urls) {
	    	makeLinkClickable(strBuilder, span);
	    }
	    text.setText(strBuilder);
	}	
	
	@Override
	public void onCancel(final DialogInterface dialog) {
		finish();
	}
	
	private final class InitialDialogOkbuttonListener implements OnClickListener {
		private final int extraId;
		
		private InitialDialogOkbuttonListener(final int extraId) {
			this.extraId = extraId;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// Same steps as the no-thanks path but with the flags on; startCrService runs after
			// dismiss and before finish.
			updateCR(true);
			recordIntroDone();
			scheduleService();
			dialog.dismiss();
			startCrService();
			finish();
		}

	}
}
