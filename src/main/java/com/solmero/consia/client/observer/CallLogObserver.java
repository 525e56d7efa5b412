package com.solmero.consia.client.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.solmero.consia.client.receivers.CallEventServiceReceiver;
import com.solmero.consia.client.services.CallEventService;

/**
 * Schedules the call event capture when the call log changes.
 */
public class CallLogObserver extends ContentObserver {

	private final Context context;

	public CallLogObserver(Handler handler, Context context) {
		super(handler);
		this.context = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		CallEventServiceReceiver.scheduleAlarm(context, CallEventService.CALL);
	}
}
