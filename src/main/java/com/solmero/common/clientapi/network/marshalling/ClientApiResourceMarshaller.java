package com.solmero.common.clientapi.network.marshalling;

import com.solmero.common.clientapi.exception.ClientApiException;

public interface ClientApiResourceMarshaller {
	public <T> String convertResourceToString(T resource) throws ClientApiException;
	
	public <T> void writeResourceToString(T resource, Appendable appendable);
	
	public <T> T convertStringToResource(Class<T> clazz, String input) throws ClientApiException;
	
	public String getContentType();
}
