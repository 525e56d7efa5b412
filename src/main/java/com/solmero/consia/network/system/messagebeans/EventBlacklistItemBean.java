package com.solmero.consia.network.system.messagebeans;

import com.solmero.consia.server.common.EventType;

import java.io.Serializable;

public class EventBlacklistItemBean implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String name;
    private EventType category;
    private String detail;
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public EventType getCategory() {
        return category;
    }
    public void setCategory(EventType category) {
        this.category = category;
    }
    public String getDetail() {
        return detail;
    }
    public void setDetail(String detail) {
        this.detail = detail;
    }
    
}
