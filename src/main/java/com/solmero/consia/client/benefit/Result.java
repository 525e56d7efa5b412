package com.solmero.consia.client.benefit;

/**
 * Result of a discharge rate or saving calculation.
 */
public class Result {

	private Status status;
	private float value;
	private String message;
	private float savingsHours;
	private float dischargeHours;
	private long fromTime;
	private long toTime;

	public Result(Status status, float value, String message) {
		this.status = status;
		this.value = value;
		this.message = message;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSavingsHours(float savingsHours) {
		this.savingsHours = savingsHours;
	}

	public void setDischargeHours(float dischargeHours) {
		this.dischargeHours = dischargeHours;
	}

	public void setFromTime(long fromTime) {
		this.fromTime = fromTime;
	}

	public void setToTime(long toTime) {
		this.toTime = toTime;
	}

	@Override
	public String toString() {
		return status + " " + value + " (" + toTime + " - " + fromTime + ", discharge hours " + dischargeHours
				+ ", savings hours " + savingsHours + "): " + message;
	}
}
