package com.solmero.consia.client.utils;

import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class PhoneNumberTool {

	private static final Logger logger = LoggerFactory.getLogger();
	private static final int PHONE_NUMBER_SHORT_CODE_LENGTH = 5;

	private final PhoneNumberUtil phoneNumberUtil;
	private final String countryIso;
	private final int networkIso;

	public PhoneNumberTool(TelephonyManager telephonyManager) {
			countryIso = telephonyManager.getSimCountryIso().toUpperCase();
			phoneNumberUtil = PhoneNumberUtil.getInstance();
			networkIso = phoneNumberUtil.getCountryCodeForRegion(countryIso);
	}

	/**
	 * 
	 * @param phoneNumber
	 * @return National number
	 */
	public String getNationalNumber(String phoneNumber) {
		try {
			boolean notShortCode = (phoneNumber != null) && (phoneNumber.trim().length() > PHONE_NUMBER_SHORT_CODE_LENGTH);
			if (notShortCode) {
				final Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(phoneNumber,countryIso);
				phoneNumber = String.valueOf(parsedNumber.getNationalNumber());
			}
		} catch (final NumberParseException e) {
			logger.d("Failed to get national number - " + phoneNumber);
		}

		return phoneNumber;
	}

	/**
	 * 
	 * @param phoneNumber
	 * @return International number
	 */
	public String getInternationalNumber(String phoneNumber) {
		try {
			boolean notShortCode = ((phoneNumber != null) && (phoneNumber.trim().length() > PHONE_NUMBER_SHORT_CODE_LENGTH));
			if (notShortCode) {
				final Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(phoneNumber, countryIso);
				phoneNumber = String.valueOf(parsedNumber.getCountryCode()) + parsedNumber.getNationalNumber();
			}
		} catch (final NumberParseException e) {
			logger.d("Failed to get international number - " + phoneNumber);
		}

		return phoneNumber;
	}
}
