/*
 * Holds a second kind of upload payload as a mutable Serializable bean: identity and timing values
 * set one by one, plus two ordered lists of GlanceNVPBean and GlanceNotificationBean items. Unlike
 * DataUploadBean it has no @XmlRootElement annotation, and its timestamp is named uploadTime with
 * its own uploadTimeTz string. The accessors copy nothing and check nothing; toString concatenates
 * all fields for logging.
 */
package com.solmero.snapdragon.network.messagebeans;

import java.io.Serializable;
import java.util.List;

public class GlanceDataUploadBean implements Serializable{

	/**
	 * Kept at 1 so instances serialized before a field change can still be read back, with missing
	 * fields left at their defaults.
	 */
	private static final long serialVersionUID = 1L;
	private String appVersion;
	private String ciid;
	private long uploadTime;
	private String uploadTimeTz;
	private String deviceId;
	private long firstInstallTime;
	private String firstInstallTimeTz;
	private int appVersionCode;
	/**
	 * Lists, unlike the Collection fields in DataUploadBean, keep element order; the setters keep
	 * the caller's list reference, and both lists are null until set.
	 */
	private List<GlanceNVPBean> nvpList;
	private List<GlanceNotificationBean> notificationList;
	/**
	 * Defaults to false, so a bean whose setter was never called reports false.
	 */
	private boolean installedBatteryGuru;
	
	
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public String getCiid() {
		return ciid;
	}
	public void setCiid(String ciid) {
		this.ciid = ciid;
	}
	public long getUploadTime() {
		return uploadTime;
	}
	public void setUploadTime(long uploadTime) {
		this.uploadTime = uploadTime;
	}
	public String getUploadTimeTz() {
		return uploadTimeTz;
	}
	public void setUploadTimeTz(String uploadTimeTz) {
		this.uploadTimeTz = uploadTimeTz;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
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
	public int getAppVersionCode() {
		return appVersionCode;
	}
	public void setAppVersionCode(int appVersionCode) {
		this.appVersionCode = appVersionCode;
	}
	public List<GlanceNVPBean> getNvpList() {
		return nvpList;
	}
	public void setNvpList(List<GlanceNVPBean> nvpList) {
		this.nvpList = nvpList;
	}
	public List<GlanceNotificationBean> getNotificationList() {
		return notificationList;
	}
	public void setNotificationList(List<GlanceNotificationBean> notificationList) {
		this.notificationList = notificationList;
	}
	public boolean isInstalledBatteryGuru() {
		return installedBatteryGuru;
	}
	public void setInstalledBatteryGuru(boolean installedBatteryGuru) {
		this.installedBatteryGuru = installedBatteryGuru;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Null strings and lists print as null, and each list contributes its own toString;
		// primitive fields print as numbers or true/false, e.g. uploadTime=0 when never set.
		builder.append("GlanceDataUploadBean [appVersion=").append(appVersion)
				.append(", ciid=").append(ciid).append(", uploadTime=")
				.append(uploadTime).append(", uploadTimeTz=")
				.append(uploadTimeTz).append(", deviceId=").append(deviceId)
				.append(", firstInstallTime=").append(firstInstallTime)
				.append(", firstInstallTimeTz=").append(firstInstallTimeTz)
				.append(", appVersionCode=").append(appVersionCode)
				.append(", nvpList=").append(nvpList)
				.append(", notificationList=").append(notificationList)
				.append(", installedBatteryGuru=").append(installedBatteryGuru).append("]");
		return builder.toString();
	}
		
}
