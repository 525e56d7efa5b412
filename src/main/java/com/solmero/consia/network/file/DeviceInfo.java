package com.solmero.consia.network.file;

import java.io.Serializable;

/**
 * What the device says about itself to the server: sent as JSON with uploads and property requests.
 */
public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imei;
    private String timezone;
    private String userAgent;
    private String model;
    private String hardwareDescription;
    private String appVersion;
    private String androidVersion;
    private String androidRelease;
    private String androidBuildCode;
    private String clientDatabaseVersion;

    public String getImei() {
        return imei;
    }
    public void setImei(String imei) {
        this.imei = imei;
    }
    public String getTimezone() {
        return timezone;
    }
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
    public void setModel(String model) {
        this.model = model;
    }
    public void setHardwareDescription(String hardwareDescription) {
        this.hardwareDescription = hardwareDescription;
    }
    public String getAppVersion() {
        return appVersion;
    }
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }
    public String getAndroidRelease() {
        return androidRelease;
    }
    public void setAndroidRelease(String androidRelease) {
        this.androidRelease = androidRelease;
    }
    public String getAndroidBuildCode() {
        return androidBuildCode;
    }
    public void setAndroidBuildCode(String androidBuildCode) {
        this.androidBuildCode = androidBuildCode;
    }
    public void setClientDatabaseVersion(String clientDatabaseVersion) {
        this.clientDatabaseVersion = clientDatabaseVersion;
    }

    @Override
    public String toString() {
        return "DeviceInfo [imei=" + imei + ", timezone=" + timezone + ", userAgent=" + userAgent + ", model=" + model
                + ", hardwareDescription=" + hardwareDescription + ", appVersion=" + appVersion
                + ", androidVersion=" + androidVersion + ", androidRelease=" + androidRelease
                + ", androidBuildCode=" + androidBuildCode + ", clientDatabaseVersion=" + clientDatabaseVersion + "]";
    }
}
