/*
 * Records one captured event: type and detail strings, a capture time with a separate zone field,
 * the place where it happened, and device readings for mobile data, wifi data, battery charge and
 * cpu time. The place is stored as the foreign column placeId, which ORMLite refreshes into a
 * PlaceEntity when the row is loaded. Both value constructors accept any Place and copy its id,
 * name and fix count into a new PlaceEntity. The id is generated when the row is saved, so it
 * stays 0 on a freshly built event.
 */
package com.solmero.consia.data.jpa.entities;

import com.j256.ormlite.field.DatabaseField;
import com.solmero.consia.data.constants.RawEventConstants;
import com.solmero.consia.location.Place;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity(name = "RawEvent")
public class RawEventEntity implements RawEventConstants {

	/**
	 * Generated on save with the provider's default strategy; a new instance keeps 0 until then.
	 */
	@Id
	@GeneratedValue
	private int id;

	@DatabaseField(columnName = "placeId", foreign = true, foreignAutoRefresh = true)
	private PlaceEntity place;

	@Column
	private String type;

	@Column
	private String detail;

	@Column
	private long captureDate;

	@Column
	private int captureDateTz;

	@Column
	private long mobileDataLevel;
	
	@Column
	private long wifiDataLevel;
	
	@Column
	private int batteryCharge;
	
	@Column
	private long cpuTime;


	public RawEventEntity() {
	}
	
	/**
	 * Leaves the four device readings at 0; a null place leaves the place field null.
	 */
	public RawEventEntity(final String type, final String detail, final long captureDate, final Place place, final int captureDateTz) {
		this.type = type;
		this.detail = detail;
		this.captureDate = captureDate;
		this.captureDateTz = captureDateTz;
		
		// The parameter is typed Place, so this calls the Place overload, and even a PlaceEntity
		// argument is copied into a new PlaceEntity instead of being stored as is.
		setPlace(place);
	}

	public RawEventEntity(final String type, final String detail, final long captureDate, final Place place, final int captureDateTz, final long mobileDataLevel, final long wifiDataLevel, final int batteryCharge, final long cpuTime) {
		// Delegates the shared fields and place conversion first, then fills the device readings.
		this(type, detail, captureDate, place, captureDateTz);

		this.mobileDataLevel = mobileDataLevel;
		this.wifiDataLevel = wifiDataLevel;
		this.batteryCharge = batteryCharge;
		this.cpuTime = cpuTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public long getCaptureDate() {
		return captureDate;
	}

	public void setCaptureDate(long captureDate) {
		this.captureDate = captureDate;
	}

	public int getCaptureDateTz() {
		return captureDateTz;
	}

	public void setCaptureDateTz(int captureDateTz) {
		this.captureDateTz = captureDateTz;
	}

	public PlaceEntity getPlace() {
		return place;
	}

	/**
	 * Stores the given entity directly, null included, unlike the Place overload.
	 */
	public void setPlace(PlaceEntity place) {
		this.place = place;
	}

	/**
	 * Support for the standard Place interface; a null place is ignored.
	 */
	public void setPlace(final Place place) {
		if (place != null) {
			// Copies only id, name and fix count; first-visit fields, grids and bounds of the
			// source are not carried over, and the foreign column records the place by id.
			this.place = new PlaceEntity(place.getId(), place.getName(), place.getNumFixes());
		}
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("RawEventEntity [id=");
		builder.append(id);
		builder.append(", type=");
		builder.append(type);
		builder.append(", detail=");
		builder.append(detail);
		builder.append(", captureDate=");
		builder.append(captureDate);
		builder.append(", captureDateTz=");
		builder.append(captureDateTz);
		builder.append(", place=");
		// Appends the PlaceEntity's own toString, so the output nests its id, name, fix count and
		// grid list.
		builder.append(place);
		builder.append(", mobileDataLevel=");
		builder.append(mobileDataLevel);
		builder.append(", wifiDataLevel=");
		builder.append(wifiDataLevel);
		builder.append(", batteryCharge=");
		builder.append(batteryCharge);
		builder.append(", cpuTime=");
		builder.append(cpuTime);
		builder.append("]");
		return builder.toString();
	}

	public long getMobileDataLevel() {
		return mobileDataLevel;
	}

	public void setMobileDataLevel(long mobileDataLevel) {
		this.mobileDataLevel = mobileDataLevel;
	}

	public long getWifiDataLevel() {
		return wifiDataLevel;
	}

	public void setWifiDataLevel(long wifiDataLevel) {
		this.wifiDataLevel = wifiDataLevel;
	}

	public int getBatteryCharge() {
		return batteryCharge;
	}

	public void setBatteryCharge(int batteryCharge) {
		this.batteryCharge = batteryCharge;
	}

	public long getCpuTime() {
		return cpuTime;
	}

	public void setCpuTime(long cpuTime) {
		this.cpuTime = cpuTime;
	}

}
