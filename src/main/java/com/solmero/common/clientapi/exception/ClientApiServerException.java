package com.solmero.common.clientapi.exception;

public class ClientApiServerException extends ClientApiException {
	public ClientApiServerException(int errCode, String errorDescription) {
		super(errCode, errorDescription);
	}
}
