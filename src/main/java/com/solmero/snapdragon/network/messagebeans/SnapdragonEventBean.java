/*
 * Records one element of DataUploadBean's events collection: an id, a type and a detail string,
 * and start/end pairs for dates with their time-zone strings, charge, Wi-Fi data, mobile data and
 * CPU values. Callers fill it through the setters; the class derives nothing and checks nothing
 * between the paired values. It overrides no toString, so it logs in Object's class-and-hash form.
 */
package com.solmero.snapdragon.network.messagebeans;

import java.io.Serializable;

public class SnapdragonEventBean implements Serializable {

	/**
	 * The fixed serialVersionUID keeps older serialized events readable after fields change;
	 * absent fields come back as 0 or null.
	 */
	private static final long serialVersionUID = 1L;
	private long eventId;
	private String type;
	private String detail;
	/**
	 * Nothing enforces that an end value follows its start value, so a consumer computing a
	 * difference such as endDate - startDate gets a negative result for an event whose end was
	 * never set, e.g. 0 - startDate.
	 */
	private long startDate;
	private String startDateTz;
	private long endDate;
	private String endDateTz;
	private int startCharge;
	private int endCharge;
	private long startWifiData;
	private long endWifiData;
	private long startMobileData;
	private long endMobileData;
	private long cpuStart;
	private long cpuEnd;

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public String getStartDateTz() {
		return startDateTz;
	}

	public void setStartDateTz(String startDateTz) {
		this.startDateTz = startDateTz;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public String getEndDateTz() {
		return endDateTz;
	}

	public void setEndDateTz(String endDateTz) {
		this.endDateTz = endDateTz;
	}

	public int getStartCharge() {
		return startCharge;
	}

	public void setStartCharge(int startCharge) {
		this.startCharge = startCharge;
	}

	public int getEndCharge() {
		return endCharge;
	}

	public void setEndCharge(int endCharge) {
		this.endCharge = endCharge;
	}

	public long getStartWifiData() {
		return startWifiData;
	}

	public void setStartWifiData(long startWifiData) {
		this.startWifiData = startWifiData;
	}

	public long getEndWifiData() {
		return endWifiData;
	}

	public void setEndWifiData(long endWifiData) {
		this.endWifiData = endWifiData;
	}

	public long getStartMobileData() {
		return startMobileData;
	}

	public void setStartMobileData(long startMobileData) {
		this.startMobileData = startMobileData;
	}

	public long getEndMobileData() {
		return endMobileData;
	}

	public void setEndMobileData(long endMobileData) {
		this.endMobileData = endMobileData;
	}

	public long getCpuStart() {
		return cpuStart;
	}

	public void setCpuStart(long cpuStart) {
		this.cpuStart = cpuStart;
	}

	public long getCpuEnd() {
		return cpuEnd;
	}

	public void setCpuEnd(long cpuEnd) {
		this.cpuEnd = cpuEnd;
	}

}
