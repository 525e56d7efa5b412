package com.solmero.consia.client.events.compress;

import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;

import java.util.List;

/**
 * Raw event compressor interface. Provides methods to compress raw events.
 */
public interface RawEventCompressor {

	/**
	 * Compress events at an interval.
	 */
	void compressEventsAtInterval(long currentTime);

	/**
	 * Each of these takes the raw events of one kind and returns the compressed events built from
	 * them.
	 */
	List<EventEntity> compressAppRawEvents(List<RawEventEntity> apps);

	List<EventEntity> compressRadioRawEvents(List<RawEventEntity> radio);

	List<EventEntity> compressScreenEvents(List<RawEventEntity> screen);

	List<EventEntity> compressConnectionRawEvents(List<RawEventEntity> connection);

	List<EventEntity> compressBatteryRawEvents(List<RawEventEntity> battery);

}
