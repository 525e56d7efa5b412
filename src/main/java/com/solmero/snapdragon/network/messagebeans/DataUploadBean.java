/*
 * Carries one upload payload as a mutable bean: scalar readings, one nested AppStatusBean and two
 * collections of ManagedAppBean and SnapdragonEventBean are set through the setters and read back
 * through the getters, with no validation or derived state anywhere. The @XmlRootElement
 * annotation lets JAXB marshal an instance as a top-level XML element, and Serializable lets it
 * travel through Java object serialization as well. toString is the only method with logic, and it
 * just concatenates every field for logging.
 */
package com.solmero.snapdragon.network.messagebeans;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB by default binds the public getter/setter pairs below, including the boolean is-getters,
 * and needs the implicit no-argument constructor, so adding a constructor with parameters requires
 * keeping a no-argument one as well.
 */
@XmlRootElement
public class DataUploadBean implements Serializable {

	/**
	 * Fixed at 1 so serialized streams stay compatible after fields are added or removed; a field
	 * absent from the stream is left at its Java default when read.
	 */
	private static final long serialVersionUID = 1L;
	private String snapdragonAppVersion;
	private String ciid;
	private String timeZone;
	/**
	 * Primitive fields such as this one default to 0 or false, so an upload whose setter was never
	 * called cannot be told apart from one that reported a real zero or false.
	 */
	private long time;
	private String deviceId;
	private long firstInstallTime;
	private String firstInstallTimeTz;
	private AppStatusBean appStatus;
	/**
	 * Both collections are stored as the exact references passed to their setters, so later
	 * changes made by the caller show up here; they stay null until set.
	 */
	private Collection<ManagedAppBean> managedApps;
	private Collection<SnapdragonEventBean> events;
	private boolean locationUnavailable;
	private int screenBrightnessLevel;
	private boolean gpsEnabled;
	private int batteryCapacityMah;
	private int batteryCurrentNow;
	private boolean glsCapable;
	private int appVersionCode;
	private boolean glanceCandidate;
	private boolean installedGlance;

	public String getSnapdragonAppVersion() {
		return snapdragonAppVersion;
	}

	public void setSnapdragonAppVersion(String snapdragonAppVersion) {
		this.snapdragonAppVersion = snapdragonAppVersion;
	}

	public String getCiid() {
		return ciid;
	}

	public void setCiid(String ciid) {
		this.ciid = ciid;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getFirstInstallTime() {
		return firstInstallTime;
	}

	public void setFirstInstallTime(long firstInstallTime) {
		this.firstInstallTime = firstInstallTime;
	}

	public String getFirstInstallTimeTz() {
		return firstInstallTimeTz;
	}

	public void setFirstInstallTimeTz(String firstInstallTimeTz) {
		this.firstInstallTimeTz = firstInstallTimeTz;
	}

	public AppStatusBean getAppStatus() {
		return appStatus;
	}

	public void setAppStatus(AppStatusBean appStatus) {
		this.appStatus = appStatus;
	}

	public Collection<ManagedAppBean> getManagedApps() {
		return managedApps;
	}

	public void setManagedApps(Collection<ManagedAppBean> managedApps) {
		this.managedApps = managedApps;
	}

	public Collection<SnapdragonEventBean> getEvents() {
		return events;
	}

	public void setEvents(Collection<SnapdragonEventBean> events) {
		this.events = events;
	}

	public boolean isLocationUnavailable() {
		return locationUnavailable;
	}

	public void setLocationUnavailable(boolean locationUnavailable) {
		this.locationUnavailable = locationUnavailable;
	}

	public int getScreenBrightnessLevel() {
		return screenBrightnessLevel;
	}

	public void setScreenBrightnessLevel(int screenBrightnessLevel) {
		this.screenBrightnessLevel = screenBrightnessLevel;
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	public int getBatteryCapacityMah() {
		return batteryCapacityMah;
	}

	public void setBatteryCapacityMah(int batteryCapacityMah) {
		this.batteryCapacityMah = batteryCapacityMah;
	}

	public int getBatteryCurrentNow() {
		return batteryCurrentNow;
	}

	public void setBatteryCurrentNow(int batteryCurrentNow) {
		this.batteryCurrentNow = batteryCurrentNow;
	}

	public boolean isGlsCapable() {
		return glsCapable;
	}

	public void setGlsCapable(boolean glsCapable) {
		this.glsCapable = glsCapable;
	}

	public int getAppVersionCode() {
		return appVersionCode;
	}

	public void setAppVersionCode(int appVersionCode) {
		this.appVersionCode = appVersionCode;
	}

	public boolean isGlanceCandidate() {
		return glanceCandidate;
	}

	public void setGlanceCandidate(boolean glanceCandidate) {
		this.glanceCandidate = glanceCandidate;
	}

	public boolean isInstalledGlance() {
		return installedGlance;
	}

	public void setInstalledGlance(boolean installedGlance) {
		this.installedGlance = installedGlance;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Fields are written in a fixed order that mostly follows the declarations but puts time
		// before timeZone; null strings and collections print as null, and nested beans contribute
		// their own toString output, e.g. a fresh bean prints ciid=null, time=0.
		// SnapdragonEventBean has no toString of its own, so events appear in Object's
		// class-and-hash form.
		builder.append("DataUploadBean [snapdragonAppVersion=")
				.append(snapdragonAppVersion).append(", ciid=").append(ciid)
				.append(", time=").append(time).append(", timeZone=")
				.append(timeZone).append(", deviceId=").append(deviceId)
				.append(", firstInstallTime=").append(firstInstallTime)
				.append(", firstInstallTimeTz=").append(firstInstallTimeTz)
				.append(", appStatus=").append(appStatus)
				.append(", managedApps=").append(managedApps)
				.append(", events=").append(events)
				.append(", locationUnavailable=").append(locationUnavailable)
				.append(", screenBrightnessLevel=")
				.append(screenBrightnessLevel).append(", gpsEnabled=")
				.append(gpsEnabled).append(", batteryCapacityMah=")
				.append(batteryCapacityMah).append(", batteryCurrentNow=")
				.append(batteryCurrentNow).append(", glsCapable=")
				.append(glsCapable).append(", appVersionCode=")
				.append(appVersionCode).append(", glanceCandidate=")
				.append(glanceCandidate).append(", installedGlance=")
				.append(installedGlance).append("]");
		return builder.toString();

	}

}
