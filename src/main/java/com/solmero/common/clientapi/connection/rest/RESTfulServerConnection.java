package com.solmero.common.clientapi.connection.rest;

import com.solmero.common.clientapi.exception.ClientApiException;

import java.io.InputStream;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Sends requests to the client API server. In RESTfulServerConnectionImpl, the String methods send
 * acceptContentType as both the Accept and the Content-Type header and check the response type
 * against it. sendRequestToServer is for callers that build their own request and need the whole
 * HttpResponse. setHttpRequestEntity gives such requests the same body handling, including
 * optional gzip compression. Network failures and error statuses are reported as
 * ClientApiException.
 */
public interface RESTfulServerConnection {

	/**
	 * @return the properties used to configure the connection
	 */
	Properties getProperties();

	/**
	 * Connect to a web server and get data.
	 * 
	 * @param url
	 *            The destination of the request.
	 * @return If the server responds with data they will be returned in the
	 *         String, if the server responds with no data the String will be
	 *         null.
	 * @throws ClientApiException
	 */
	public String getDataFromServer(final String url,
			final String acceptContentType)
			throws ClientApiException;

	/**
	 * Connect to a web server with http DELETE action.
	 * 
	 * @param url
	 *            The destination of the request.
	 * @return If the server responds with data they will be returned in the
	 *         String, if the server responds with no data the String will be
	 *         null.
	 * @throws ClientApiException
	 */
	public String deleteDataFromServer(final String url,
			final String acceptContentType)
			throws ClientApiException;

	/**
	 * Connect to a web server and post data.
	 * 
	 * @param url
	 *            The destination of the request.
	 * @param params
	 *            The parameters to send to the server
	 * @return If the server responds with data they will be returned in the
	 *         String, if the server responds with no data the String will be
	 *         null.
	 * @throws ClientApiException
	 */
	public String postDataToServer(final String url, final String params,
			final String acceptContentType)
			throws ClientApiException;

	/**
	 * Connect to a web server with http PUT action.
	 * 
	 * @param url
	 *            The destination of the request.
	 * @param params
	 *            The parameters to send to the server
	 * @return If the server responds with data they will be returned in the
	 *         String, if the server responds with no data the String will be
	 *         null.
	 * @throws ClientApiException
	 */
	public String putDataToServer(final String url, final String params,
			final String acceptContentType)
			throws ClientApiException;

	/**
	 * Open a stream to the data at the given URL.
	 * 
	 * @param url
	 * @return the content stream, or null if nothing was found
	 * @throws ClientApiException
	 */
	public InputStream getInputStream(String url) throws ClientApiException;

	/** 
	 * @return The HTTPResponse from the server for this request
	 */
	HttpResponse sendRequestToServer(HttpRequestBase request) throws ClientApiException;

	/** Convenience method to set the HttpRequestEntity on a request */
	void setHttpRequestEntity(HttpEntityEnclosingRequestBase httpPost, HttpEntity entity);


}
