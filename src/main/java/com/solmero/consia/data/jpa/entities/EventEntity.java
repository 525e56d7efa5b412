/*
 * Persistent record of an event at a place, holding start and end pairs for time, time-zone
 * offset, battery charge, wifi and mobile data counters and CPU time, plus totals and process
 * details. The constructors fill both halves of each pair from one snapshot, so a new event has
 * equal start and end readings until the end setters are called. endDate is derived as startDate
 * plus duration only at construction; the setters never recompute it. place and eventType are
 * ORMLite foreign fields stored as placeId and eventTypeId and refreshed automatically when an
 * event is loaded.
 */
package com.solmero.consia.data.jpa.entities;

import com.j256.ormlite.field.DatabaseField;
import com.solmero.consia.data.constants.EventConstants;
import com.solmero.consia.data.housekeep.HouseKeepingDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity(name = "Event")
public class EventEntity implements EventConstants {

	/**
	 * Generated by the persistence layer on insert; holds Java's default 0 before that.
	 */
	@Id
	@GeneratedValue
	private int id;

	@Column
	private long startDate;

	/**
	 * The only field of this entity marked with HouseKeepingDate.
	 */
	@Column
	@HouseKeepingDate
	private long endDate;

	@Column
	private long duration;

	@Column
	private long count;

	/**
	 * Both offsets are set from the same tzOffset by the constructors.
	 */
	@Column
	private int startDateTz;

	@Column
	private int endDateTz;

	@Column
	private int startCharge;

	@Column
	private int endCharge;

	@Column
	private long startWifiData;

	@Column
	private long endWifiData;

	@Column
	private long startMobileData;

	@Column
	private long endMobileData;

	@Column
	private long startCpuTime;

	@Column
	private long endCpuTime;

	@Column
	private String importance;

	@Column
	private long wifiData;

	@Column
	private long mobileData;

	@Column
	private int pid;

	@Column
	private int reasonPid;

	@Column
	private String network;

	@Column
	private int userId;

	@Column
	private String phoneNumber;

	/**
	 * foreignAutoRefresh makes ORMLite load the whole PlaceEntity along with the event instead of
	 * just its id.
	 */
	@DatabaseField(foreign = true, columnName = "placeId", foreignAutoRefresh = true)
	private PlaceEntity place;

	/**
	 * Same auto-refresh as place, so loaded events carry a populated EventTypeEntity.
	 */
	@DatabaseField(foreign = true, columnName = "eventTypeId", foreignAutoRefresh = true)
	private EventTypeEntity eventType;

	// No-args constructor required for persistence.
	public EventEntity() {
	}

	/**
	 * endDate is computed once here: startDate 1000 and duration 250 give endDate 1250.
	 */
	public EventEntity(PlaceEntity place, long startDate, long duration, long count, EventTypeEntity eventType, int tzOffset) {
		this.place = place;
		this.startDate = startDate;
		this.endDate = this.startDate + duration;
		this.duration = duration;
		this.count = count;
		this.eventType = eventType;
		this.startDateTz = tzOffset;
		this.endDateTz = tzOffset;
	}

	/**
	 * Charge, wifi and mobile counters start and end on the same reading; only startCpuTime is
	 * set, so endCpuTime, wifiData and mobileData keep their default 0.
	 */
	public EventEntity(PlaceEntity place, long startDate, long duration, long count, EventTypeEntity eventType, int batteryLevel, long wifiData, long mobileData, int tzOffset,
			long cpuTime) {
		this(place, startDate, duration, count, eventType, tzOffset);
		this.startCharge = batteryLevel;
		this.endCharge = batteryLevel;
		this.startWifiData = wifiData;
		this.endWifiData = wifiData;
		this.startMobileData = mobileData;
		this.endMobileData = mobileData;
		this.startCpuTime = cpuTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getStartDate() {
		return startDate;
	}

	/**
	 * Does not change endDate; set it too if the end must follow the new start.
	 */
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * endDate is left as it was; the caller keeps duration and endDate consistent.
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public int getStartDateTz() {
		return startDateTz;
	}

	public void setStartDateTz(int startDateTz) {
		this.startDateTz = startDateTz;
	}

	public int getEndDateTz() {
		return endDateTz;
	}

	public void setEndDateTz(int endDateTz) {
		this.endDateTz = endDateTz;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getCount() {
		return this.count;
	}

	public PlaceEntity getPlace() {
		return place;
	}

	public void setPlace(PlaceEntity place) {
		this.place = place;
	}

	public EventTypeEntity getEventType() {
		return eventType;
	}

	public void setEventType(EventTypeEntity eventType) {
		this.eventType = eventType;
	}

	public int getStartCharge() {
		return startCharge;
	}

	/**
	 * The value stored is the start battery charge despite the parameter name.
	 */
	public void setStartCharge(int deviceState) {
		this.startCharge = deviceState;
	}

	public int getEndCharge() {
		return endCharge;
	}

	public void setEndCharge(int deviceState) {
		this.endCharge = deviceState;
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

	public long getStartCpuTime() {
		return startCpuTime;
	}

	public void setStartCpuTime(long startCpuTime) {
		this.startCpuTime = startCpuTime;
	}

	public long getEndCpuTime() {
		return endCpuTime;
	}

	public void setEndCpuTime(long endCpuTime) {
		this.endCpuTime = endCpuTime;
	}

	public String getImportance() {
		return this.importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// place and eventType are printed through their own toString, so with auto-refresh this
		// includes the linked entities' fields.
		builder.append("EventEntity [id=").append(id).append(", eventType=").append(eventType).append(", startDate=").append(startDate).append(", endDate=").append(endDate)
				.append(", duration=").append(duration).append(", count=").append(count).append(", place=").append(place).append(", startCharge=").append(startCharge)
				.append(", endCharge=").append(endCharge).append(", startWifiData=").append(startWifiData).append(", endWifiData=").append(endWifiData).append(", startMobileData=")
				.append(startMobileData).append(", endMobileData=").append(endMobileData).append(", startMobileDataTz=").append(startDateTz).append(", endMobileDataTz=")
				.append(endDateTz).append(", startCpuTime=").append(startCpuTime).append(", endCpuTime=").append(endCpuTime).append(", importance=").append(importance)
				.append(", wifiData=").append(wifiData).append(", mobileData=").append(mobileData).append(", pid=").append(pid).append(", reasonPid=").append(reasonPid)
				.append(", network=").append(network).append(", userId=").append(userId).append("]");
		return builder.toString();
	}

	public long getWifiData() {
		return wifiData;
	}

	public void setWifiData(long wifiData) {
		this.wifiData = wifiData;
	}

	public long getMobileData() {
		return mobileData;
	}

	public void setMobileData(long mobileData) {
		this.mobileData = mobileData;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getReasonPid() {
		return reasonPid;
	}

	public void setReasonPid(int reasonPid) {
		this.reasonPid = reasonPid;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @param phoneNumber
	 *            the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
