package com.solmero.common.clientapi.exception;

public class ClientApiException extends Exception {
	private static final long serialVersionUID = -6383902999976864241L;
	private int serverErrorCode = -1;
	private String errorDescription;

	public ClientApiException(int errCode, String errorDescription) {
		super("ErrorCode: " + errCode + ", " + errorDescription);
		this.errorDescription = errorDescription;
		this.serverErrorCode = errCode;
	}

	public ClientApiException(String errorDescription, Exception e) {
		super(errorDescription, e);
		this.errorDescription = errorDescription;
 	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public int getServerErrorCode() {
		return serverErrorCode;
	}

}
