package com.solmero.common.clientapi.exception;

public class UnsupportedContentTypeException extends ClientApiException {
	public UnsupportedContentTypeException(String expectedContentType, String actualContentType) {
		super(-1, "\nUnsupported ContentType in response from server: \"" + actualContentType + "\". \nExpected: \"" +  expectedContentType  + "\"");
	}
}
