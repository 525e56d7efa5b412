/*
 * Reads the device call log for a time window and turns each row with a usable number into a call
 * feature whose end is its start plus its duration. query selects the rows in date order, read
 * walks the cursor and counts outgoing calls against all others, and readEach normalises and
 * filters the number before building the feature.
 */
package com.solmero.consia.client.events.call.capture.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.google.common.collect.Lists;
import com.solmero.consia.AppEnums;
import com.solmero.consia.client.events.call.capture.SmsCallFeature;
import com.solmero.consia.client.utils.PhoneNumberTool;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.List;

public class CallLogReader extends LogReader{
	private static final Logger logger = LoggerFactory.getLogger();

	private static final String[] fields = { Calls.NUMBER, Calls.DATE,
			Calls.TYPE, Calls.DURATION, Calls.CACHED_NAME };

	/**
	 * Indices into fields, counted back from its length, give number 0, date 1, type 2, duration 3
	 * and name 4; they must change together with the fields array.
	 */
	static final int numberColumn = fields.length - 5;
	static final int dateColumn = fields.length - 4;
	static final int typeColumn = fields.length - 3;
	static final int durationColumn = fields.length - 2;
	static final int nameColumn = fields.length - 1;
	/**
	 * The window is open at the start and closed at the end, so back-to-back windows that share a
	 * boundary do not read the same call twice.
	 */
	private static final String selection = Calls.DATE + " > ? AND "
			+ Calls.DATE + " <= ?";

	CallLogReader(final ContentResolver contentResolver, List<String> blackList, int zoneOffset, PlaceEntity place, PhoneNumberTool phoneNumberTool){
		super(contentResolver, blackList, zoneOffset, place, phoneNumberTool);
	}

	@Override
	public List<SmsCallFeature> query(long startTime, long endTime)
			throws PersistenceException {
		String[] selectionArgs = { String.valueOf(startTime),
				String.valueOf(endTime) };

		Cursor cursor = contentResolver.query(Calls.CONTENT_URI, fields,
				selection, selectionArgs, Calls.DATE + " ASC");

		List<SmsCallFeature> records = Lists.newArrayList();

		read(cursor, records);

		return records;
	}

	private void read(Cursor cursor, List<SmsCallFeature> records)
			throws PersistenceException {

		int outgoingCount = 0;
		int incomingCount = 0;

		// A null cursor leaves records empty.
		if (cursor == null)
			return;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SmsCallFeature sce = readEach(cursor);
			if (sce != null) {
				records.add(sce);
				if (AppEnums.CallType.OUTGOING.name().equals(sce.getContactType())) {
					++outgoingCount;
				} else {
					// Incoming, missed and any unmapped call types are all counted here.
					++incomingCount;
				}
			}
			cursor.moveToNext();
		}
		cursor.close();

		logger.d("Call Received Count: " + incomingCount + ", Sent Count: "
				+ outgoingCount);

	}

	private SmsCallFeature readEach(Cursor cursor) throws PersistenceException {

		SmsCallFeature callFeature = null;
		boolean inContacts = false;
		String number = phoneNumberTool.getInternationalNumber(cursor.getString(CallLogReader.numberColumn));

		if (!isValidPhoneNumber(number, blackList)) {
			return null;
		}

		int callType = cursor.getInt(CallLogReader.typeColumn);
		AppEnums.CallType ctype = getCallType(callType);

		// The log stores duration in seconds; for example, 90 becomes 90000 ms, and the end time
		// is the start plus that.
		long callLengthMillis = 1000L * cursor.getLong(CallLogReader.durationColumn);
		long startTime = cursor.getLong(CallLogReader.dateColumn);
		long endTime = startTime + callLengthMillis;

		String name = cursor.getString(CallLogReader.nameColumn);
		// Having a cached contact name marks the number as being in contacts.
		if (name != null) {
			inContacts = true;
		}

		callFeature = new SmsCallFeature(startTime, endTime, place.getId(),
				AppEnums.EventType.CALL.name(), number, ctype.name(),
				inContacts);

		return callFeature;
	}

	private static AppEnums.CallType getCallType(int callType) {
		AppEnums.CallType ctype;
		switch (callType) {
		case Calls.INCOMING_TYPE:
			ctype = AppEnums.CallType.INCOMING;
			break;
		case Calls.OUTGOING_TYPE:
			ctype = AppEnums.CallType.OUTGOING;
			break;
		case Calls.MISSED_TYPE:
			ctype = AppEnums.CallType.MISSED;
			break;
		default:
			// Any type other than incoming, outgoing or missed maps to ALL, which is not counted
			// as outgoing.
			ctype = AppEnums.CallType.ALL;
			break;
		}
		return ctype;
	}

}
