package com.solmero.common.clientapi.network.connection;

import com.solmero.common.clientapi.connection.rest.ConnectionErrorHandler;
import com.solmero.common.clientapi.connection.rest.RESTfulServerConnection;
import com.solmero.common.clientapi.connection.rest.RESTfulServerConnectionImpl;
import com.solmero.consia.logging.Logger;

import java.util.Properties;

/**
 * Base factory for projects wishing to employ ClientApi mechanics.
 */
public abstract class ClientApiConnectionFactory<T> {
	
	public static final String CLIENT_API_DISABLED = "false";
	public static final String CLIENT_API_ENABLED = "true";
	public static final String CLIENT_API_DEBUG_MODE_ENABLED = "DEBUG_MODE";
	public static final String CLIENT_API_GZIP_COMPRESSION_ENABLED = "GZIP_COMPRESSION_ENABLED";
	
	public static final String CLIENT_API_SERVER_URL = "SERVER_URL";
	public static final String CLIENT_API_SERVER_URL_BACKUP = "SERVER_URL2";
	public static final String CLIENT_API_SENDER_ID = "SENDER_ID";
	public static final String CLIENT_API_GOOGLE_TEST_HTTP_CONNECTION_URL = "http://clients3.google.com/generate_204";
	public static final String CLIENT_API_USER_AGENT = "USER_AGENT";

	/**
	 * HTTP Connection timeout. Default is 8000 milliseconds.
	 */
	public static final String CLIENT_API_HTTP_CONNECTION_TIMEOUT = "HTTP_CONNECTION_TIMEOUT";
	public static final String CLIENT_API_HTTP_CONNECTION_TIMEOUT_DEFAULT = "8000";

	/**
	 * HTTP Socket read timeout. Default is 15000 milliseconds.
	 */
	public static final String CLIENT_API_HTTP_SOCKET_READ_TIMEOUT = "HTTP_SOCKET_READ_TIMEOUT";
	public static final String CLIENT_API_HTTP_SOCKET_READ_TIMEOUT_DEFAULT = "15000";

	
	public synchronized T getClientApiConnection(Properties clientApiProperties, Logger logger, String userAgent) {
		ConnectionErrorHandler connectionErrorHandler = getConnectionErrorHandler(logger);
		return buildClientApiConnection(clientApiProperties, new RESTfulServerConnectionImpl(clientApiProperties, logger, connectionErrorHandler, userAgent));
	}
	
	protected ConnectionErrorHandler getConnectionErrorHandler(Logger logger) {
		return new ConnectionErrorHandler(logger);
	}
	
	protected abstract T buildClientApiConnection(Properties clientApiProperties, RESTfulServerConnection restfulServerConnection);
}
