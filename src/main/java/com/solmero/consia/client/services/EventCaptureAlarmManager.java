/*
 * Starts and stops the repeating alarm that fires the capture-event service as the screen state
 * changes. Both paths build the same PendingIntent for CaptureEventService, so a cancel matches
 * the alarm that was set earlier.
 */
package com.solmero.consia.client.services;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.scheduler.Scheduler;

/**
 * Schedule/unschedule Event Capture background service depending on the current state of users phone.
 * 
 */
public class EventCaptureAlarmManager {
	private static final Logger logger = LoggerFactory.getLogger();
	private final Context context;

	public EventCaptureAlarmManager(Context context) {
		this.context = context;
	}

	public void screenOffAndLocked() {
		logger.d("SCREEN OFF & LOCKED - Cancel CES alarm if set");
		PendingIntent captureEventIntent = getCaptureEventIntent();
		getScheduler().cancelAlarm(captureEventIntent);
	}

	void setEventCaptureAlarmAsUserPresent(final long mSecs) {
		logger.d("SCREEN ON & UNLOCKED - Setting CES alarm");
		PendingIntent captureEventIntent = getCaptureEventIntent();
		// The enable flag and the interval are named by property keys; RTC alarms do not wake the
		// device, so a due alarm fires once the device is awake.
		getScheduler().scheduleRepeatingService("CAPTURE_SERVICE_ENABLED", "CAPTURE_INTERVAL", AlarmManager.RTC,
				captureEventIntent, mSecs);
	}

	private Scheduler getScheduler() {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A new Scheduler wraps the system AlarmManager on each call; none is kept between calls.
		Scheduler scheduler = new Scheduler(alarmManager);
		return scheduler;
	}

	private PendingIntent getCaptureEventIntent() {
		return CaptureEventService.getIntent(context.getApplicationContext(), null);
	}

	public static boolean isScreenLocked(Context context) {
		KeyguardManager kgmgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard restricts input, that is, while the lock screen is showing.
		return kgmgr.inKeyguardRestrictedInputMode();
	}
}
