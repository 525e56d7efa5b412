package com.solmero.consia.client.events.app.capture;

public interface AppCapturer {
	/**
	 * Captures the foreground app; captures of the same app are queued (KeyValue CAPTURE_EVENT_QUEUE_INFO).
	 */
	void captureApp(long captureDate);

	/**
	 * Writes the queued app captures as APP raw events and empties the queue.
	 */
	void flushQueue();
}
