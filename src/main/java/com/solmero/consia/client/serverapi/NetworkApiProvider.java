package com.solmero.consia.client.serverapi;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.solmero.common.clientapi.network.connection.ClientApiConnectionFactory;
import com.solmero.consia.clientapi.ConnectionFactory;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.network.file.DeviceInfo;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class NetworkApiProvider implements Provider<NetworkApi> {

	private static final Logger logger = LoggerFactory.getLogger();

	public final DeviceInfo deviceInfo;

	@Inject
	@Named("context_identifier")
	private String contextIdentifier;
	
	private final ClientApiConnectionFactory<NetworkApi> clientApiConnectionFactory;

	@Inject
	public NetworkApiProvider(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	
		clientApiConnectionFactory = new ConnectionFactory();
	}
	
	@Override
	public NetworkApi get() {
		Properties props = loadProperties();
		return clientApiConnectionFactory.getClientApiConnection(props, logger, contextIdentifier);
	}

	private Properties loadProperties() {
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			Properties properties = new Properties();

			String SERVER_URL = db.getPropertyDao().getStringValue("SERVER_URL");
			properties.put("SERVER_URL", SERVER_URL != null? SERVER_URL : "");
			
			String SERVER_URL2 = db.getPropertyDao().getStringValue("SERVER_URL2");
			properties.put("SERVER_URL2", SERVER_URL2 != null? SERVER_URL2 : "");
			
			boolean gzip_compression = db.getPropertyDao().getBooleanValue("GZIP_COMPRESSION_ENABLED");
			if(!gzip_compression) {
				properties.put("GZIP_COMPRESSION_ENABLED", "false");
			}
			properties.put("HTTP_SOCKET_READ_TIMEOUT", TimeUnit.MILLISECONDS.convert(60L, TimeUnit.SECONDS));
			
			if (db.getPropertyDao().getBooleanValue("DEBUG_MODE")) {
				properties.put("DEBUG_MODE", "true");
			}

			return properties;
		} catch (PersistenceException e) {
			logger.e("Failed accessing db: " + e.getMessage(), e);
			throw new RuntimeException("Failed accessing db: " + e.getMessage(), e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
	}

}
