package com.solmero.consia.network.system.messagebeans;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PropertyListBean implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private List<PropertyBean> properties;

    public List<PropertyBean> getProperties() {
        return properties;
    }

    public void setProperties(List<PropertyBean> properties) {
        this.properties = properties;
    }
    
}
