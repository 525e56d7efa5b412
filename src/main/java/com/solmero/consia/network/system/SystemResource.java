/*
 * Declares the server calls for system data: a version string, property lists, app refresh
 * settings and an event blacklist. The no-argument property call is deprecated in favour of one
 * that takes an audit log. Each call may throw any Exception.
 */
package com.solmero.consia.network.system;

import com.solmero.consia.network.system.messagebeans.AppRefreshInfoListBean;
import com.solmero.consia.network.system.messagebeans.AuditLogBean;
import com.solmero.consia.network.system.messagebeans.EventBlacklistBean;
import com.solmero.consia.network.system.messagebeans.PropertyListBean;

public interface SystemResource {
    public String getVersion() throws Exception;
    @Deprecated
    public PropertyListBean getProperties() throws Exception;
    public PropertyListBean getProperties(AuditLogBean auditLog) throws Exception;
    public AppRefreshInfoListBean getAppRefreshInfoList() throws Exception;
    public EventBlacklistBean getEventBlacklist() throws Exception;
}
