package com.solmero.common.clientapi.exception.listener;

import com.solmero.common.clientapi.exception.ClientApiException;
import com.solmero.common.clientapi.exception.ClientApiNetworkException;
import com.solmero.common.clientapi.exception.ClientApiRequestException;

import java.util.Arrays;

public class DefaultExceptionListener implements ClientApiExceptionListener {

	//Generic default listener that only listens for network and request exceptions. Override the getInterestingExceptions() method to return a subset of exceptions that your prefer to listen to.
	@SuppressWarnings("unchecked")
	private Class<?>[] interestingExceptions = new Class[] {
		ClientApiNetworkException.class,
		ClientApiRequestException.class
	};
	
	public void exceptionThrown(ClientApiException exception) {
		handleException(exception);
	}

	public boolean interestedInException(ClientApiException exception) {
		return Arrays.asList(getInterestingExceptions()).contains(exception.getClass());
	}
	
	protected Class<?>[] getInterestingExceptions() {
		return interestingExceptions;
	}
	
	protected void handleException(ClientApiException exception) {
		System.err.println("Interesting exception thrown: " + exception.getMessage());
	}
}
