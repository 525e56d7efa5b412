package com.solmero.consia.client.queryapi;

/**
 * Contact response.
 * This class is used to express the most likely contact
 * at a given moment for the User
 */
public class ContactResult {
	
	/**
	 * The phone number of the contact
	 */
	protected String phoneNumber;
	
	/**
	 * The type of communication with this contact
	 */
	protected String communicationType;
	
	/**
	 * The probability of communicating with this contact
	 */
	protected double probabilityOfUse;

	/**
	 * No value is checked, including a probability outside 0.0 to 1.0. There are no setters, so
	 * only this package or subclasses can change the protected fields.
	 */
	public ContactResult(String phoneNumber, String communicationType,
			double probabilityOfUse) {
		super();
		this.phoneNumber = phoneNumber;
		this.communicationType = communicationType;
		this.probabilityOfUse = probabilityOfUse;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getCommunicationType() {
		return communicationType;
	}

	public double getProbabilityOfUse() {
		return probabilityOfUse;
	}

	@Override
	public String toString() {
		return "AppResult [phoneNumber=" + phoneNumber
				+ ", communicationType=" + communicationType
				+ ", probabilityOfUse=" + probabilityOfUse + "]";
	}
}
