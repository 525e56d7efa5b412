package com.solmero.common.clientapi.exception;

public class ClientApiRequestException extends ClientApiException {

	public ClientApiRequestException(int errCode, String errorDescription) {
		super(errCode, errorDescription);
	}

}
