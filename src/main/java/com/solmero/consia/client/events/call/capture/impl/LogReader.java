/*
 * Base for the call and SMS readers, holding the content resolver, blacklist, zone offset, place
 * and number tool that each subclass uses, plus the shared number filter.
 */
package com.solmero.consia.client.events.call.capture.impl;

import android.content.ContentResolver;

import com.solmero.consia.client.events.call.capture.SmsCallFeature;
import com.solmero.consia.client.utils.PhoneNumberTool;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PlaceEntity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LogReader {
	private static Pattern phonePattern = Pattern.compile("[0123456789+()]+");
	protected final ContentResolver contentResolver;
	protected final int zoneOffset;
	protected final PhoneNumberTool phoneNumberTool;
	protected final PlaceEntity place;
	protected final List<String> blackList;

	LogReader(final ContentResolver contentResolver, List<String> blackList,
			int zoneOffset, PlaceEntity place, PhoneNumberTool phoneNumberTool) {

		this.contentResolver = contentResolver;
		this.blackList = blackList;
		this.zoneOffset = zoneOffset;
		this.place = place;
		this.phoneNumberTool = phoneNumberTool;

	}

	/**
	 * find() accepts any string with at least one digit, plus sign or parenthesis, so abc1 passes.
	 * A blacklisted number is rejected only on an exact string match, and a null blacklist skips
	 * that check.
	 */
	protected static boolean isValidPhoneNumber(String number,
			final List<String> blackList) {
		Matcher matcher = phonePattern.matcher(number);
		boolean isValid = matcher.find();

		if (blackList != null) {
			return (!blackList.contains(number) && isValid);
		}

		return isValid;
	}

	protected abstract List<SmsCallFeature> query(long startTime, long endTime)
			throws PersistenceException;

}
