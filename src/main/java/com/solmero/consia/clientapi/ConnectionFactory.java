/*
 * Builds the client network API from configuration properties. It reads a main server URL and a
 * fallback server URL, trims one trailing slash from each, and wires resource clients that all
 * share the given server connection and a single JSON marshaller. If there is no main URL, it
 * returns a NoOpImpl whose getters all yield null. If a fallback URL is set, the system,
 * snapdragon and glance resources use fail-safe variants that try the main server first and then
 * the backup. The file handler always targets the main URL only.
 */
package com.solmero.consia.clientapi;

import com.solmero.common.clientapi.connection.rest.RESTfulServerConnection;
import com.solmero.common.clientapi.network.connection.ClientApiConnectionFactory;
import com.solmero.common.clientapi.network.marshalling.ClientApiResourceMarshaller;
import com.solmero.common.clientapi.network.marshalling.json.JsonMarshaller;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.clientapi.network.NoOpImpl;
import com.solmero.consia.clientapi.network.RestfulImpl;
import com.solmero.consia.clientapi.resource.FileHandlerResourceRESTfulImpl;
import com.solmero.consia.clientapi.resource.SystemResourceFailSafeImpl;
import com.solmero.consia.clientapi.resource.SystemResourceRESTfulImpl;
import com.solmero.consia.network.file.FileHandler;
import com.solmero.consia.network.system.SystemResource;
import com.solmero.snapdragon.clientapi.resource.GlanceResourceFailSafeImpl;
import com.solmero.snapdragon.clientapi.resource.GlanceResourceRESTfulImpl;
import com.solmero.snapdragon.clientapi.resource.SnapdragonResourceFailSafeImpl;
import com.solmero.snapdragon.clientapi.resource.SnapdragonResourceRESTfulImpl;
import com.solmero.snapdragon.network.GlanceResource;
import com.solmero.snapdragon.network.SnapdragonResource;

import java.util.Properties;

public class ConnectionFactory extends ClientApiConnectionFactory<NetworkApi> {
    @Override
    protected NetworkApi buildClientApiConnection(Properties properties, RESTfulServerConnection serverConnection) {
        // One marshaller instance is shared by every resource built below, so they all serialize
        // and decode with the same content type.
        final ClientApiResourceMarshaller resourceMarshaller = new JsonMarshaller();
        String mainServerUrl = getServerUrl(properties);
        String fallbackServerUrl = getServerUrl2(properties);
        // A missing or empty SERVER_URL falls through to the NoOpImpl at the end; a value of just
        // "/" is trimmed to "" and ends up there too.
        if (mainServerUrl != null && mainServerUrl.length() != 0) {
            // Uploads go only to the main server, even when a fallback URL is configured.
            FileHandler fileHandler = new FileHandlerResourceRESTfulImpl(serverConnection, mainServerUrl, resourceMarshaller);
            SystemResource systemResource;
            SnapdragonResource snapdragonResource;
            GlanceResource glanceResource;
            // A missing or empty SERVER_URL2 selects the plain single-server clients; any
            // non-empty value switches all three to the fail-safe variants.
            if ((fallbackServerUrl == null) || (fallbackServerUrl.length() <= 0)) {
                systemResource = new SystemResourceRESTfulImpl(serverConnection, mainServerUrl, resourceMarshaller);
                snapdragonResource = new SnapdragonResourceRESTfulImpl(serverConnection, mainServerUrl, resourceMarshaller);
                glanceResource = new GlanceResourceRESTfulImpl(serverConnection, mainServerUrl, resourceMarshaller);
            } else {
                systemResource = new SystemResourceFailSafeImpl(serverConnection, mainServerUrl, fallbackServerUrl, resourceMarshaller);
                snapdragonResource = new SnapdragonResourceFailSafeImpl(serverConnection, mainServerUrl, fallbackServerUrl, resourceMarshaller);
                glanceResource = new GlanceResourceFailSafeImpl(serverConnection, mainServerUrl, fallbackServerUrl, resourceMarshaller);
            }
            return new RestfulImpl(fileHandler, systemResource, snapdragonResource, glanceResource);
        }
        // Every getter of this result returns null, so callers must check each resource before
        // using it.
        return new NoOpImpl();
    }

    /**
     * Returns null when SERVER_URL is absent; only one trailing slash is removed, so "srv/api/"
     * becomes "srv/api" but "srv/api//" becomes "srv/api/".
     */
    private String getServerUrl(Properties properties) {
        String url = properties.getProperty("SERVER_URL");
        if ((url != null) && (url.endsWith("/"))) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Trims SERVER_URL2 the same way, with the same null and single-slash behaviour.
     */
    private String getServerUrl2(Properties properties) {
        String url = properties.getProperty("SERVER_URL2");
        if ((url != null) && (url.endsWith("/"))) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }
}
