/*
 * Contract for reading call and SMS records in a time window as features, and for storing a batch
 * of them.
 */
package com.solmero.consia.client.events.call.capture;

import java.util.List;

public interface CallCapturer {
	public List<SmsCallFeature> captureCall(long startTime, long endTime);

	public List<SmsCallFeature> captureSMS(long startTime, long endTime);
	
	public void writeEvents(Iterable<SmsCallFeature> collectedEvents) throws Exception;

}
