/*
 * Wraps a list of app refresh entries so that JAXB can read or write it as a root element. The
 * list is null until set, and the setter keeps the caller's reference.
 */
package com.solmero.consia.network.system.messagebeans;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AppRefreshInfoListBean implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private List<AppRefreshInfoBean> appRefreshInfoList;

    public List<AppRefreshInfoBean> getAppRefreshInfoList() {
        return appRefreshInfoList;
    }

    public void setAppRefreshInfoList(List<AppRefreshInfoBean> appRefreshInfoList) {
        this.appRefreshInfoList = appRefreshInfoList;
    }
    
}
