/*
 * Immutable record of one call or SMS event: start and end times, place id, mode, number,
 * direction and contact flag. It round-trips through a comma-separated text form, and it can
 * combine itself with the two events before it into a machine-learning attribute list. Callers
 * sort features with the start-time comparator before pairing them with their predecessors.
 */
package com.solmero.consia.client.events.call.capture;

import com.solmero.consia.location.Place;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.data.attribute.lists.SmsCallAttributeList;

import java.util.Comparator;

public class SmsCallFeature {
	/**
	 * Orders features by ascending start time, so the two events before each one can be found.
	 */
	public static final Comparator<SmsCallFeature> BY_DATE_COMPARATOR = new Comparator<SmsCallFeature>() {
		@Override
		public int compare(SmsCallFeature o1, SmsCallFeature o2) {
			return new Long(o1.startTime).compareTo(o2.startTime);
		}
	};

	private final long startTime;
	private final long endTime;
	private final boolean inContacts;
	private final long placeId;
	private final String contactMode;
	private final String contactNumber;
	private final String contactType;

	public SmsCallFeature(long start, long end, long place, String mode,
			String anum, String ctype, boolean inContacts) {
		startTime = start;
		endTime = end;
		placeId = place;

		contactMode = mode;
		contactNumber = anum;
		contactType = ctype;

		this.inContacts = inContacts;
	}

	/**
	 * Reverses toString by splitting on commas and needs at least seven tokens, ignoring any
	 * extras. Null, empty or short input yields null, and a non-numeric time or place token throws
	 * NumberFormatException. A null field written by toString comes back as the text null.
	 */
	public static SmsCallFeature fromString(String feature) {
		if (feature == null || feature.length() <= 0) {
			return null;
		}

		String[] tokens = feature.split(",");
		if (tokens.length >= 7) {
			return new SmsCallFeature(Long.valueOf(tokens[0]),
					Long.valueOf(tokens[1]), Long.valueOf(tokens[2]),
					tokens[3], tokens[4], tokens[5], Boolean.valueOf(tokens[6]));
		}

		return null;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public boolean getInContacts() {
		return inContacts;
	}

	public AttributeList asAttributeList(long currentTime, boolean inContacts,
			SmsCallFeature last, SmsCallFeature secondLast) {
		int lastSmsCallInMins;
		int secondLastSmsCallInMins;

		// A missing predecessor becomes a placeholder with times of -1, so its duration works out
		// as (-1 - -1)/1000 = 0 seconds.
		if (last == null) {
			last = new SmsCallFeature(-1, -1, Place.UNKNOWN.getId(), null,
					null, null, false);
		}

		if (secondLast == null) {
			secondLast = new SmsCallFeature(-1, -1, Place.UNKNOWN.getId(),
					null, null, null, false);
		}

		// Minutes since each predecessor ended; for example, a currentTime of 600000 and an
		// endTime of 480000 give 120000/60000 = 2.
		lastSmsCallInMins = (int) ((currentTime - last.endTime) / (60 * 1000));
		secondLastSmsCallInMins = (int) ((currentTime - secondLast.endTime) / (60 * 1000));

		return new SmsCallAttributeList(startTime, endTime,
				String.valueOf(placeId), contactMode + ":" + contactNumber,
				last.contactMode, last.contactNumber, last.contactType,
				last.inContacts, (int) ((last.endTime - last.startTime) / 1000),
				lastSmsCallInMins, secondLast.contactMode,
				secondLast.contactNumber, secondLast.contactType,
				secondLast.inContacts,
				(int) ((secondLast.endTime - secondLast.startTime) / 1000),
				secondLastSmsCallInMins, inContacts);
	}

	public String getContactType() {
		return contactType;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(startTime).append(",").append(endTime).append(",")
				.append(placeId).append(",").append(contactMode).append(",")
				.append(contactNumber).append(",").append(contactType)
				.append(",").append(inContacts);
		return builder.toString();
	}
}
