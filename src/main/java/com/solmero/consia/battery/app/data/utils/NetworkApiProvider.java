/*
 * Creates the single NetworkApi connection used to talk to the server when Guice constructs this
 * provider with the named context identifier. Connection settings come from stored properties plus
 * the device IMEI. They are passed to ConnectionFactory along with the logger and identifier, and
 * get hands back the resulting object.
 */
package com.solmero.consia.battery.app.data.utils;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solmero.common.clientapi.network.connection.ClientApiConnectionFactory;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.clientapi.ConnectionFactory;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.network.file.DeviceInfo;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class NetworkApiProvider {
    
    private static final Logger logger = LoggerFactory.getLogger();
    
    private String contextIdentifier;
    
    private NetworkApi networkApi;
    private final ClientApiConnectionFactory<NetworkApi> 
        clientApiConnectionFactory;


    @Inject
    public NetworkApiProvider(@Named("context_identifier") String contextIdentifier) {
        this.contextIdentifier = contextIdentifier;
        clientApiConnectionFactory = new ConnectionFactory();
        // DeviceInfoProvider.init must have run before this constructor, because the result of
        // getInstance is dereferenced directly here.
        networkApi = clientApiConnectionFactory.getClientApiConnection(
            loadProperties(DeviceInfoProvider.getInstance().get()), 
            logger, contextIdentifier);
    }
    

    /**
     * Gets the network api that can be used to talk to the server.
     * @return {@link NetworkApi}
     */
    public NetworkApi get() {
        return networkApi;
    }

    
    /**
     * Loads the connection properties from the database.
     * @return {@link Properties}
     */
    private Properties loadProperties(DeviceInfo deviceInfo) {
        Properties props;
        // The finally block releases the database handle whether loading succeeds or fails.
        BatteryAppDatabase db = 
            BatteryAppDatabaseFactory.getInstance().getDb();
        
        try {
            props = new Properties();

            String serverUrl = db.getPropertyDao()
            .getStringValue("SERVER_URL_BE");
            // Missing server URLs are stored as empty strings because Properties rejects null
            // values.
            props.put("SERVER_URL", (serverUrl == null) ? "" : serverUrl);
            String serverUrl2 = db.getPropertyDao()
            .getStringValue("SERVER_URL2_BE");
            props.put("SERVER_URL2", (serverUrl2 == null) ? "" : serverUrl2);
            // GZIP_COMPRESSION_ENABLED is only ever present as "false"; when the stored flag is
            // true, the key is left out entirely.
            if (!db.getPropertyDao().getBooleanValue("GZIP_COMPRESSION_ENABLED")) {
                // only set this when false
                props.put("GZIP_COMPRESSION_ENABLED", "false");
            }

            
            // The value is 60 seconds converted to milliseconds, which is 60000, stored as a
            // number rather than a string.
            props.put("HTTP_SOCKET_READ_TIMEOUT",
                    TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            
            // SENDER_ID
            if (deviceInfo.getImei() == null) {
                props.put("SENDER_ID", "Unknown");
                logger.w("DeviceInfo not initialised, IMEI not available"
                    + " for network communication. Please investigate!");
            } else {
                props.put("SENDER_ID",
                        deviceInfo.getImei());
            }
            
            // DEBUG_MODE is added, as "true", only when the stored flag is set.
            if (db.getPropertyDao().getBooleanValue("DEBUG_MODE")) {
                props.put("DEBUG_MODE", "true");
            }
                        
        } catch (PersistenceException e) {
            // A persistence failure discards any keys already set and returns an empty Properties.
            // The connection is still created, but without server URLs or a sender id.
            props = new Properties();
            logger.e("Failed to load properties", e, new Object[]{});
        } finally {
            if (db != null) {
                db.release();
            }
        }
        return props;
    }
}
