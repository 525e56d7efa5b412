package com.solmero.common.clientapi.network.connection;

import com.solmero.common.clientapi.connection.rest.RESTfulServerConnection;
import com.solmero.common.clientapi.exception.ClientApiException;
import com.solmero.common.clientapi.exception.listener.ClientApiExceptionListener;

import java.io.InputStream;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Decorator for RESTfulServerConnection interface. Simply calls through to the decorated connection, but provides the ability to delegate
 * exception handling, based on a subset of interesting exceptions, to a listener.
 *
 */
public class ExceptionCallbackDecorator implements RESTfulServerConnection {

	private RESTfulServerConnection decoratedServerConnection;
	private ClientApiExceptionListener exceptionListener;

	protected ExceptionCallbackDecorator(RESTfulServerConnection decoratedServerConnection,
			ClientApiExceptionListener exceptionListener) {
		this.decoratedServerConnection = decoratedServerConnection;
		this.exceptionListener = exceptionListener;
	}
	
	public Properties getProperties(){
		
		return decoratedServerConnection.getProperties();
	}
	

	public String getDataFromServer(String url,	String queryParameters) throws ClientApiException {
		try {
			return decoratedServerConnection.getDataFromServer(url, queryParameters);
		} catch (ClientApiException e) {
			handleException(e);
			throw e;
		}
	}

	public String deleteDataFromServer(String url, String serializedDataToSend) throws ClientApiException {
		try {
			return decoratedServerConnection.deleteDataFromServer(url, serializedDataToSend);
		} catch (ClientApiException e) {
			handleException(e);
			throw e;
		}
	}
	
	
	public String postDataToServer(String url, String queryParameters, String serializedEntity) throws ClientApiException{
		try{
			return decoratedServerConnection.postDataToServer(url,queryParameters, serializedEntity);
		}catch(ClientApiException e){
			handleException(e);
			throw e;
		}
	}
	
	public String putDataToServer(String url, String queryParameters, String serializedEntity) throws ClientApiException{
		try{
			return decoratedServerConnection.putDataToServer(url, queryParameters,serializedEntity);
		} catch(ClientApiException e){
			handleException(e);
			throw e;
		}
	}
	
	public InputStream getInputStream(String url) throws ClientApiException{
		try{
			return decoratedServerConnection.getInputStream(url);
		}catch(ClientApiException e){
			handleException(e);
			throw e;
		}
	}

	private void handleException(ClientApiException exception) {
		if (exceptionListener.interestedInException(exception)) {
			exceptionListener.exceptionThrown(exception);
		}
	}

	public HttpResponse sendRequestToServer(HttpRequestBase httpRequest) throws ClientApiException {
		try {
			return decoratedServerConnection.sendRequestToServer(httpRequest);
		}  catch (ClientApiException e) {
			handleException(e);
			throw e;
		}
	}

	public void setHttpRequestEntity(HttpEntityEnclosingRequestBase request,
			HttpEntity entity) {
		
		
	}

}
