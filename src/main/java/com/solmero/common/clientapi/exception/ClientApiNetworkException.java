package com.solmero.common.clientapi.exception;

public class ClientApiNetworkException extends ClientApiException {
	public ClientApiNetworkException(String errorDescription, Exception e) {
		super(errorDescription, e);
	}
}
