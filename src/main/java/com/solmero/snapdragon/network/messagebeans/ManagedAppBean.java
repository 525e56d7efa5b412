/*
 * Describes one entry of DataUploadBean's managedApps collection as a three-field Serializable
 * bean with plain accessors and a toString for logging.
 */
package com.solmero.snapdragon.network.messagebeans;

import java.io.Serializable;

public class ManagedAppBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String packageName;
	private long allowedSyncTime;
	private String arSetting;
	
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public long getAllowedSyncTime() {
		return allowedSyncTime;
	}
	public void setAllowedSyncTime(long allowedSyncTime) {
		this.allowedSyncTime = allowedSyncTime;
	}
	public String getArSetting() {
		return arSetting;
	}
	public void setArSetting(String arSetting) {
		this.arSetting = arSetting;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// This output appears inside DataUploadBean.toString when the managedApps collection
		// prints its elements; a null packageName or arSetting prints as null.
		builder.append("ManagedAppBean [packageName=").append(packageName)
				.append(", allowedSyncTime=").append(allowedSyncTime)
				.append(", arSetting=").append(arSetting).append("]");
		return builder.toString();
	}
	

}
