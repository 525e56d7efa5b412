/*
 * Reads system data from one server under the "system" URL prefix. Properties, version, event
 * blacklist and app refresh info are fetched through getDataFromServer. Properties can also be
 * requested by posting an audit log. Apart from the version, each response is decoded by the
 * marshaller into a bean class, and the marshaller's content type is what each request asks for.
 * Exceptions from the connection or marshaller propagate unwrapped; the fail-safe wrapper relies
 * on this to switch to its backup.
 */
package com.solmero.consia.clientapi.resource;

import com.solmero.common.clientapi.connection.rest.ClientApiUrlBuilder;
import com.solmero.common.clientapi.connection.rest.RESTfulServerConnection;
import com.solmero.common.clientapi.network.marshalling.ClientApiResourceMarshaller;
import com.solmero.consia.network.system.SystemResource;
import com.solmero.consia.network.system.messagebeans.AppRefreshInfoListBean;
import com.solmero.consia.network.system.messagebeans.AuditLogBean;
import com.solmero.consia.network.system.messagebeans.EventBlacklistBean;
import com.solmero.consia.network.system.messagebeans.PropertyListBean;

public class SystemResourceRESTfulImpl implements SystemResource {
    private final RESTfulServerConnection restfulServerConnection;
    private final ClientApiResourceMarshaller marshaller;
    private final ClientApiUrlBuilder urlBuilder;

    public SystemResourceRESTfulImpl(RESTfulServerConnection restfulServerConnection, String serverUrl, ClientApiResourceMarshaller marshaller) {
        this.restfulServerConnection = restfulServerConnection;
        this.marshaller = marshaller;
        // The prefix is fixed as "system"; each method appends its own path.
        this.urlBuilder = new ClientApiUrlBuilder(serverUrl, "system");
    }

    @Override
    public PropertyListBean getProperties() throws Exception {
        // This shares the "/property" path with the audit-log overload below; the two differ only
        // in fetching versus posting.
        String requestUrl = urlBuilder.buildRequestUrl("/property");
        return marshaller.convertStringToResource(com.solmero.consia.network.system.messagebeans.PropertyListBean.class,
            restfulServerConnection.getDataFromServer(requestUrl, marshaller.getContentType()));
    }

    @Override
    public String getVersion() throws Exception {
        String requestUrl = urlBuilder.buildRequestUrl("/version");
        // Requested as text/plain and returned as raw text, with no marshaller decoding.
        return restfulServerConnection.getDataFromServer(requestUrl, "text/plain");
    }

    @Override
    public EventBlacklistBean getEventBlacklist() throws Exception {
        String requestUrl = urlBuilder.buildRequestUrl("/eventblacklist");
        // The raw response string is decoded straight into an EventBlacklistBean; a response of
        // another shape fails in the marshaller.
        return marshaller.convertStringToResource(com.solmero.consia.network.system.messagebeans.EventBlacklistBean.class,
            restfulServerConnection.getDataFromServer(requestUrl,marshaller.getContentType()));
    }

    @Override
    public AppRefreshInfoListBean getAppRefreshInfoList() throws Exception {
        String requestUrl = urlBuilder.buildRequestUrl("/apprefreshinfolist");
        return marshaller.convertStringToResource(com.solmero.consia.network.system.messagebeans.AppRefreshInfoListBean.class,
            restfulServerConnection.getDataFromServer(requestUrl, marshaller.getContentType()));
    }

    @Override
    public PropertyListBean getProperties(AuditLogBean bean) throws Exception {
        // The bean is serialized with the same marshaller whose content type labels the post, and
        // the reply is decoded as a PropertyListBean.
        String requestUrl = urlBuilder.buildRequestUrl("/property");
        String beanData = marshaller.convertResourceToString(bean);
        String data = restfulServerConnection.postDataToServer(requestUrl, beanData, marshaller.getContentType());
        return marshaller.convertStringToResource(com.solmero.consia.network.system.messagebeans.PropertyListBean.class, data);
    }
}
