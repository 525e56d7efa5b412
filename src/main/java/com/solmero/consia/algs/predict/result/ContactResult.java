/*
 * Immutable value that pairs a phone number and a communication type with a probability of use;
 * all three fields are set once in the constructor and exposed through getters and toString.
 */
package com.solmero.consia.algs.predict.result;

public class ContactResult {
	private final String phoneNumber;
	private final String communicationType;
	private final double probabilityOfUse;

	public ContactResult(String phoneNumber, String communicationType,
			double probabilityOfUse) {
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
		return "ContactResult [phoneNumber=" + phoneNumber
				+ ", communicationType=" + communicationType
				+ ", probabilityOfUse=" + probabilityOfUse + "]";
	}

}
