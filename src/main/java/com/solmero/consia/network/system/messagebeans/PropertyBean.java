package com.solmero.consia.network.system.messagebeans;

import java.io.Serializable;

public class PropertyBean implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String name;
    private String data;
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getData() {
        return data;
    }
    public void setData(String data) {
        this.data = data;
    }
    
}
