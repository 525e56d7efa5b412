/*
 * Contract for turning a batch of raw events into compressed EventEntity records, as
 * ScreenCompressor does.
 */
package com.solmero.consia.client.events.compress.impl;

import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;

import java.util.List;

interface TypedEventCompressor {
	public List<EventEntity> compress(List<RawEventEntity> rawEvents);
}
