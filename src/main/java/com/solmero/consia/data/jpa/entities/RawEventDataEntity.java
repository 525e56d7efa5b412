/*
 * Maps one name/value pair that belongs to a raw event. The owning event is held as the foreign
 * column rawEventId, which ORMLite indexes and refreshes into a full RawEventEntity when the row
 * is loaded. The class declares no id field of its own.
 */
package com.solmero.consia.data.jpa.entities;

import com.j256.ormlite.field.DatabaseField;
import com.solmero.consia.data.constants.RawEventDataConstants;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity(name = "RawEventData")
public class RawEventDataEntity implements RawEventDataConstants {

	/**
	 * foreignAutoRefresh loads the referenced event when this row is read; index=true speeds up
	 * fetching every pair for one event.
	 */
	@DatabaseField(columnName = "rawEventId", foreign = true, foreignAutoRefresh = true, index = true)
	private RawEventEntity rawEvent;

	@Column
	private String name;

	@Column
	private String value;

	public RawEventDataEntity() {
	}

	public RawEventDataEntity(final RawEventEntity rawEvent, final String name, final String value) {
		this.rawEvent = rawEvent;
		this.name = name;
		this.value = value;
	}

	public RawEventEntity getRawEvent() {
		return rawEvent;
	}

	public void setRawEvent(RawEventEntity rawEvent) {
		this.rawEvent = rawEvent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("RawEventDataEntity [rawEventId=");
		// Reads the event's id, so rawEvent must be set before toString is called; with a null
		// rawEvent this throws NullPointerException.
		builder.append(rawEvent.getId());
		builder.append(", name=");
		builder.append(name);
		builder.append(", value=");
		builder.append(value);
		builder.append("]");
		return builder.toString();
	}
}
