package com.solmero.consia.client.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.solmero.consia.client.receivers.CallEventServiceReceiver;
import com.solmero.consia.client.services.CallEventService;

/**
 * Schedules the call event capture when the SMS provider changes.
 */
public class SmsObserver extends ContentObserver {

	private final Context context;

	public SmsObserver(Handler handler, Context context) {
		super(handler);
		this.context = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		CallEventServiceReceiver.scheduleAlarm(context, CallEventService.SMS);
	}
}
