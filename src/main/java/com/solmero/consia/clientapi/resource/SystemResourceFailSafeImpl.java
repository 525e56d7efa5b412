/*
 * Makes system queries fail over from a main server to a backup server. It holds two
 * SystemResourceRESTfulImpl clients, one per URL, built on the same connection and marshaller.
 * Each method calls the main client first; on any Exception it repeats the same call against the
 * backup. The main failure is discarded, so if the backup also fails, only the backup's exception
 * reaches the caller. Nothing is remembered between calls: every call tries the main server again
 * first. Throwables that are not Exceptions, such as Errors, are not caught and skip the backup.
 */
package com.solmero.consia.clientapi.resource;

import com.solmero.common.clientapi.connection.rest.RESTfulServerConnection;
import com.solmero.common.clientapi.network.marshalling.ClientApiResourceMarshaller;
import com.solmero.consia.network.system.SystemResource;
import com.solmero.consia.network.system.messagebeans.AppRefreshInfoListBean;
import com.solmero.consia.network.system.messagebeans.AuditLogBean;
import com.solmero.consia.network.system.messagebeans.EventBlacklistBean;
import com.solmero.consia.network.system.messagebeans.PropertyListBean;

public class SystemResourceFailSafeImpl implements SystemResource {
    private final SystemResourceRESTfulImpl mainSystemResource;
    private final SystemResourceRESTfulImpl backupSystemResource;

    /**
     * Both clients are created up front and differ only in URL; connection settings such as
     * SENDER_ID properties apply to both.
     */
    public SystemResourceFailSafeImpl(RESTfulServerConnection serverConnection, String serverUrlMain, String serverUrlBackup, ClientApiResourceMarshaller marshaller) {
        mainSystemResource = new SystemResourceRESTfulImpl(serverConnection, serverUrlMain, marshaller);
        backupSystemResource = new SystemResourceRESTfulImpl(serverConnection, serverUrlBackup, marshaller);
    }

    @Override
    public PropertyListBean getProperties() throws Exception {
        // Catching Exception also catches marshaller failures while decoding the main response, so
        // a malformed reply from the main server triggers the backup too.
        try {
            return mainSystemResource.getProperties();
        } catch (Exception e) {
            // Fall back onto backup server
            return backupSystemResource.getProperties();
        }
    }

    @Override
    public String getVersion() throws Exception {
        // The version text is returned from whichever server answered, so callers cannot tell
        // whether it came from the backup.
        try {
            return mainSystemResource.getVersion();
        } catch (Exception e) {
            // Fall back onto backup server
            return backupSystemResource.getVersion();
        }
    }

    @Override
    public EventBlacklistBean getEventBlacklist() throws Exception {
        try {
            return mainSystemResource.getEventBlacklist();
        } catch (Exception e) {
            // Fall back onto backup server
            return backupSystemResource.getEventBlacklist();
        }
    }

    @Override
    public AppRefreshInfoListBean getAppRefreshInfoList() throws Exception {
        try {
            return mainSystemResource.getAppRefreshInfoList();
        } catch (Exception e) {
            // Fall back onto backup server
            return backupSystemResource.getAppRefreshInfoList();
        }
    }

    /**
     * On fallback, the same audit log bean is serialized and posted again, this time to the backup
     * server.
     */
    @Override
    public PropertyListBean getProperties(AuditLogBean auditLogBean) throws Exception {
        try {
            return mainSystemResource.getProperties(auditLogBean);
        } catch (Exception e) {
            // Fall back onto backup server
            return backupSystemResource.getProperties(auditLogBean);
        }
    }
}
