/*
 * Wraps a list of blacklist items as a JAXB root element that is also Java serializable. The list
 * stays null until set, and the setter keeps the caller's reference.
 */
package com.solmero.consia.network.system.messagebeans;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EventBlacklistBean implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private List<EventBlacklistItemBean> blacklist;

    public List<EventBlacklistItemBean> getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(List<EventBlacklistItemBean> blacklist) {
        this.blacklist = blacklist;
    }
    
}
