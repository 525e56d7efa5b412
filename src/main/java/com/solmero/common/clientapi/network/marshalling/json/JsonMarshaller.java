package com.solmero.common.clientapi.network.marshalling.json;

import com.google.gson.GsonBuilder;
import com.solmero.common.clientapi.network.marshalling.ClientApiResourceMarshaller;

public class JsonMarshaller implements ClientApiResourceMarshaller {

	private final GsonBuilder gsonBuilder=new GsonBuilder().setDateFormat("dd-MM-yyyy'T'HH:mm:ss");
	private static final String HTTP_REQUEST_JSON_HEADER = "application/json";

	public <T> String convertResourceToString(T resource) {
		return gsonBuilder.create().toJson(resource);
	}

	public <T> void writeResourceToString(T resource, Appendable appendable) {
		gsonBuilder.create().toJson(resource,appendable);
	}

	public <T> T convertStringToResource(Class<T> clazz, String serialized) {
		if (serialized == null) {
			return null;
		}
		return gsonBuilder.create().fromJson(serialized, clazz);
	}

	public String getContentType() {
		return HTTP_REQUEST_JSON_HEADER;
	}
}
