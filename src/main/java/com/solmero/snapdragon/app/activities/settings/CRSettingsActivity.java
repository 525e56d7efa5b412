/*
 * Shows and edits the charge reminder settings. Each value is kept in the property table of the
 * battery app database, not in the preference framework's own storage. Every read or write gets
 * the database from BatteryAppDatabaseFactory and releases it in a finally block. setUIValues
 * reloads every property and rewrites the checks, values and summaries; it runs on resume, after
 * each change handled by onPreferenceChange, after the ringtone picker returns and after a level
 * dialog is confirmed. Toggling a reminder resets its stats and reschedules the reminder service
 * through Scheduler, and level thresholds are picked with a 0 to 100 slider dialog.
 */
package com.solmero.snapdragon.app.activities.settings;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.chargereminder.CRUtils;
import com.solmero.consia.battery.app.handlers.chargereminder.impl.CRConditionFacadeImpl;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;

public class CRSettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Dialog kinds passed to showSliderDialog, which getSliderContent maps to the regular or the
	 * extra threshold property.
	 */
	private static final int TYPE_REGULAR = 0;
	private static final int TYPE_EXRA = 1;

	private static final Logger logger = LoggerFactory.getLogger();
	private SBGSwitchPreference regularCREnable;
	private SBGListPreference regularCRTime;
	private SBGSwitchPreference extraCREnable;
	private SBGSwitchPreference extraCRTone;
	private SBGSwitchPreference crLevel;
	private SBGSwitchPreference extraCRLevel;
	private SBGSwitchPreference crVibrate;

	/**
	 * Tone URI string last loaded from or saved to CR_EXTRA_TONE; addExtraToIntent uses it as the
	 * tone the picker shows as selected.
	 */
	private String currentUri = null;
	/**
	 * Threshold percentages cached by setUIValues; getSliderContent uses them as the slider's
	 * starting position.
	 */
	private int regularCRLevel;
	private int extraCRLevelValue;
	private Scheduler scheduler;
	/**
	 * Lets onActivityResult recognise the result of the ringtone picker started in
	 * onPreferenceClick.
	 */
	private static final int RINGTONE_SELECT_REQUEST_CODE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.menu_charge_reminders);
		findViewById(android.R.id.list).setPadding(0, 0, 0, 0);
		addPreferencesFromResource(R.xml.charge_reminder_settings);

		// The casts assume the settings XML declares these keys with the custom preference
		// classes; any other type throws ClassCastException here.
		regularCREnable = (SBGSwitchPreference) findPreference("settings_charge_reminder_enable");
		regularCRTime = (SBGListPreference) findPreference("settings_items_charge_reminder_time");
		extraCREnable = (SBGSwitchPreference) findPreference("settings_charge_reminder_early_charge_enable");
		extraCRTone = (SBGSwitchPreference) findPreference("settings_charge_reminder_tone");
		crLevel = (SBGSwitchPreference) findPreference("settings_items_charge_reminder_level");
		extraCRLevel = (SBGSwitchPreference) findPreference("settings_items_charge_reminder_level_extra");
		crVibrate = (SBGSwitchPreference) findPreference("settings_charge_reminder_vibrate")
                ;
		// Switches and the time list report new values through onPreferenceChange, while the tone
		// and both level items only react to taps through onPreferenceClick, because their values
		// come from the picker or the slider dialog.
		regularCREnable.setOnPreferenceChangeListener(this);
		regularCRTime.setOnPreferenceChangeListener(this);
		extraCREnable.setOnPreferenceChangeListener(this);
		extraCRTone.setOnPreferenceClickListener(this);
		crLevel.setOnPreferenceClickListener(this);
		extraCRLevel.setOnPreferenceClickListener(this);
		crVibrate.setOnPreferenceChangeListener(this);
		// Scheduler wraps the system AlarmManager and is later used to reschedule the reminder
		// service and notifications.
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		scheduler = new Scheduler(am);
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Reloads from the database on every resume, so the screen shows the stored values rather
		// than any state the preferences kept.
		setUIValues();
	}

	/**
	 * Reads all reminder properties in one database session and pushes them into the preferences.
	 * If any read or UI update throws, the steps after it are skipped and the error is logged, so
	 * some items can keep their old values; the database is released in every case.
	 */
	private void setUIValues() {
		String extraTone;
		String regularTime;
		boolean regularEnabled;

		boolean extraEnabled;
		boolean vibrateEnabled;
		BatteryAppDatabase db = null;
		try {
			db = BatteryAppDatabaseFactory.getInstance().getDb();
			regularEnabled = db.getPropertyDao().getBooleanValue(
					"CR_REGULAR_ENABLED");
			regularTime = db.getPropertyDao().getStringValue(
					"CR_REGULAR_TIME");
            extraEnabled = db.getPropertyDao().getBooleanValue(
					"CR_EXTRA_ENABLED");
			extraTone = db.getPropertyDao().getStringValue(
					"CR_EXTRA_TONE");
			vibrateEnabled = db.getPropertyDao().getBooleanValue(
					"CR_NOTIFICATION_VIBRATE_ENABLED");
			regularCRLevel = db.getPropertyDao().getIntValue(
					"CR_REGULAR_CHARGE_LEVEL_THRESHOLD");
			extraCRLevelValue = db.getPropertyDao().getIntValue(
					"CR_EXTRA_CHARGE_LEVEL_THRESHOLD");
			crVibrate.setChecked(vibrateEnabled);
			regularCREnable.setChecked(regularEnabled);
			// The summary shows the display label for the stored time code, found by
			// getSummaryString; a stored value matching the third entry of the values array shows
			// the third entry of the labels array.
			regularCRTime.setValue(regularTime);
			regularCRTime.setSummary(getResources().getString(
					R.string.settings_charge_reminder_message_time,
					getSummaryString(regularTime)));
			extraCREnable.setChecked(extraEnabled);
			// Keeps currentUri in step with the stored tone, so the next picker launch preselects
			// it.
			currentUri = extraTone;
			extraCRTone.setSummary(getRingtoneName(extraTone));
			// Both thresholds appear as percentages formatted through R.string.percentage_level
			// inside the level message.
			crLevel.setSummary(getResources().getString(
					R.string.settings_charge_reminder_message_level,
					getString(R.string.percentage_level, regularCRLevel)));
			extraCRLevel.setSummary(getResources().getString(
					R.string.settings_charge_reminder_message_level,
					getString(R.string.percentage_level, extraCRLevelValue)));
		} catch (Exception e) {
			logger.e("CRSettingsActivity: Unable to set values.", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}

	}

	/**
	 * Saves the changed value to the database itself and then returns false, so the framework
	 * neither stores nor applies newValue; setUIValues then sets the widget from the saved
	 * property instead. The enable switches reset the matching stats with -1L and reschedule the
	 * reminder service. A time change reschedules the regular notification only when the condition
	 * facade reports a regular reminder as pending at the current time.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference == regularCREnable) {
			updateProperty("CR_REGULAR_ENABLED",
					String.valueOf(((Boolean) newValue).booleanValue()));
			CRUtils.updateRegularStats(-1L);
			scheduler.scheduleCRService(this);
		} else if (preference == extraCREnable) {
			updateProperty("CR_EXTRA_ENABLED",
					String.valueOf(((Boolean) newValue).booleanValue()));
			CRUtils.updateExtraStats(-1L);
			scheduler.scheduleCRService(this);
		} else if (preference == regularCRTime) {
			updateProperty("CR_REGULAR_TIME",
					((String) newValue));
			// One timestamp is given to both the facade and the scheduler, so the pending check
			// and the scheduled notification refer to the same instant.
			long currentTime = System.currentTimeMillis();
			CRConditionFacadeImpl f = new CRConditionFacadeImpl(this,
					currentTime);
			if (f.isRegularCRPending()) {
				scheduler.scheduleCRRegularNotification(this, currentTime);
			}

		} else if (preference == crVibrate) {
			updateProperty("CR_NOTIFICATION_VIBRATE_ENABLED",
					String.valueOf(((Boolean) newValue).booleanValue()));
		}
		setUIValues();
		return false;
	}

	/**
	 * Writes one user value in its own database session; a failure is logged and swallowed, so
	 * callers cannot tell whether the write happened.
	 */
	private void updateProperty(String key, String value) {
		try {
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance()
					.getDb();
			db.getPropertyDao().setUserValue(key, value);

		} catch (Exception e) {
			logger.e("CRSettingsActivity.updateProperty error ", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}

	}

	/**
	 * The action bar's up arrow closes the activity; the event is still passed to super.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the tone item reports the click as handled; the level items open a slider dialog but
	 * still return false.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference == extraCRTone) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources()
					.getString(R.string.settings_charge_reminder_title_tone));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                    RingtoneManager.TYPE_NOTIFICATION);
			// Fills in the tone to preselect and the default entry before the picker starts.
			addExtraToIntent(intent);
			startActivityForResult(intent, RINGTONE_SELECT_REQUEST_CODE);
			return true;
		} else if (preference == crLevel) {
			showSliderDialog(TYPE_REGULAR);
		} else if (preference == extraCRLevel) {
			showSliderDialog(TYPE_EXRA);
		}

		return false;
	}

	/**
	 * Acts only on the picker's request code. On RESULT_OK, a null picked URI, which the picker
	 * returns when Silent is chosen, is stored as the marker RINGTONE_SILENT; otherwise the URI
	 * string is stored. A cancelled pick leaves the property unchanged, and setUIValues runs for
	 * any request code.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == RINGTONE_SELECT_REQUEST_CODE) {
			BatteryAppDatabase db = null;
			try {
				db = BatteryAppDatabaseFactory.getInstance().getDb();
				if (resultCode == RESULT_OK) {
					Uri uri = intent
							.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					String toneUri = uri != null ? uri.toString()
							: "RINGTONE_SILENT";
					db.getPropertyDao().setUserValue(
							"CR_EXTRA_TONE",
							String.valueOf(toneUri));
					currentUri = toneUri;
				}
			} catch (Exception e) {
				logger.e("CRSettingsActivity: Unable to toggle controls  - ", e);
			} finally {
				if (db != null) {
					db.release();
				}
			}
		}
		setUIValues();
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Sets the picker's preselected and default tones from the stored CR_EXTRA_TONE. With no
	 * stored value, both point to the system default notification sound. With the silent marker,
	 * both are passed as null. With any other value, currentUri is preselected and the system
	 * default is offered as the default entry.
	 */
	private void addExtraToIntent(Intent params) {
		try {
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance()
					.getDb();
			String value = db.getPropertyDao().getStringValue(
					"CR_EXTRA_TONE");
			if (value == null) {
				params.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						Settings.System.DEFAULT_NOTIFICATION_URI);
				params.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
						Settings.System.DEFAULT_NOTIFICATION_URI);
			} else if (value.equalsIgnoreCase("RINGTONE_SILENT")) {
				params.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						(Uri) null);
				params.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
						(String) null);
			} else {
				if (currentUri != null) {
					params.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
							Uri.parse(currentUri));
				}
				params.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
						Settings.System.DEFAULT_NOTIFICATION_URI);
			}
		} catch (Exception e) {
			logger.e("CRSettingsActivity: error retrieving tone", e);
		} finally {
			BatteryAppDatabaseFactory.getInstance().release();
		}

	}

	/**
	 * Maps a stored time value to its display label by position in two parallel resource arrays,
	 * comparing without regard to case. Returns an empty string for null or for a value not found
	 * in the values array.
	 */
	private String getSummaryString(String summary) {
		String[] arrValuesToBeSaved = null;
		String[] arrValuesToBeDisplayed = null;
		if (summary != null) {
			arrValuesToBeSaved = getResources().getStringArray(
					R.array.settings_items_charge_reminder_time_values);
			arrValuesToBeDisplayed = getResources().getStringArray(
					R.array.settings_items_charge_reminder_time);
			for (int i = 0; i < arrValuesToBeSaved.length; i++) {
				if (summary.equalsIgnoreCase(arrValuesToBeSaved[i])) {
					return arrValuesToBeDisplayed[i];
				}
			}
		} else {
			return "";
		}

		return "";
	}

	/**
	 * Returns the silent text for the marker, the system default notification's title when no tone
	 * is stored, and otherwise the picked tone's title, or null when RingtoneManager cannot
	 * resolve that URI.
	 */
	private String getRingtoneName(String toneUri) {
		String rtName = null;
		if ("RINGTONE_SILENT".equalsIgnoreCase(toneUri)) {
			rtName = getString(R.string.settings_charge_reminder_message_silent);
		} else if (toneUri == null) {
			Ringtone rt = RingtoneManager.getRingtone(this,
					Settings.System.DEFAULT_NOTIFICATION_URI);
			rtName = rt.getTitle(this);
		} else {
			Ringtone rt = RingtoneManager.getRingtone(this, Uri.parse(toneUri));
			if (rt != null) {
				rtName = rt.getTitle(this);
			}
		}
		return rtName;
	}

	/**
	 * Views of the open slider dialog; onProgressChanged updates level as the seekbar moves, and
	 * each showSliderDialog call replaces them.
	 */
	private View dlg;
	private SeekBar seekbar;
	private TextView level;

	private void showSliderDialog(int type) {
		dlg = getLayoutInflater().inflate(R.layout.dlg_charge_reminder_level,
				null, false);

		seekbar = (SeekBar) dlg.findViewById(R.id.seekbar);
		level = (TextView) dlg.findViewById(R.id.level);
		// The 0 to 100 range matches a battery percentage, and the cached threshold sets the start
		// position.
		seekbar.setMax(100);
		seekbar.setOnSeekBarChangeListener(this);

		AlertDialog.Builder confirmMsg = new AlertDialog.Builder(this);

		final SliderContent sliderContent = getSliderContent(type);
		CharSequence dlgTitle = sliderContent.title;
		CharSequence dlgMsg = sliderContent.msg;
		seekbar.setProgress(sliderContent.progressLevel);
		level.setText(getString(R.string.percentage_level,
				sliderContent.progressLevel));
		confirmMsg
				.setTitle(dlgTitle)
				.setMessage(dlgMsg)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only OK saves, using the seekbar's final position: dragging to
								// 35 stores "35" under the property chosen for the type.
								// setUIValues then refreshes the cached threshold and the summary.
								// Cancel has no listener, so the dialog just closes and nothing is
								// stored.
								int value = seekbar.getProgress();
								updateProperty(sliderContent.propertyToChange,
										String.valueOf(value));
								dialog.dismiss();
								setUIValues();
							}
						})
				.setNegativeButton(R.string.button_cancel, null).setView(dlg);

		confirmMsg.create().show();

	}

	/**
	 * Builds the title, message, starting value and target property for a dialog kind; an unknown
	 * type leaves every field null or 0.
	 */
	private SliderContent getSliderContent(int type) {
		SliderContent result = new SliderContent();
		switch (type) {
		case TYPE_REGULAR:
			result.title = getString(R.string.settings_charge_reminder_title_level);
			result.msg = getString(R.string.settings_charge_reminder_dialog_message_level);
			result.progressLevel = regularCRLevel;
			result.propertyToChange = "CR_REGULAR_CHARGE_LEVEL_THRESHOLD";
			break;
		case TYPE_EXRA:
			result.title = getString(R.string.settings_charge_reminder_title_level_extra);
			result.msg = getString(R.string.settings_charge_reminder_dialog_message_level);
			result.progressLevel = extraCRLevelValue;
			result.propertyToChange = "CR_EXTRA_CHARGE_LEVEL_THRESHOLD";
			break;
		default:
			break;
		}

		return result;
	}

	private class SliderContent {
		CharSequence title;
		CharSequence msg;
		int progressLevel;
		String propertyToChange;
	}

	/**
	 * Keeps the percentage label in step with the slider, whether it is moved by touch or by
	 * setProgress in showSliderDialog.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (level != null) {
			level.setText(getString(R.string.percentage_level, progress));
		}

	}

	/**
	 * Empty because the listener interface requires it; only progress changes matter here.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
