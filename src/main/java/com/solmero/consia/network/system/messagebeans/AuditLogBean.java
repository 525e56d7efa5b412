package com.solmero.consia.network.system.messagebeans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AuditLogBean implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String timezone;
    private String deviceId;
    private String appVersion;
    private int versionCode;
    
    public AuditLogBean(String timezone, String deviceId, String appVersion, int versionCode) {
        this.timezone = timezone;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.versionCode = versionCode;
    }
    
}
