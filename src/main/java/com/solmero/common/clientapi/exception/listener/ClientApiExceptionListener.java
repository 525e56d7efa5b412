package com.solmero.common.clientapi.exception.listener;

import com.solmero.common.clientapi.exception.ClientApiException;

/**
 * Interface to be implemented by classes listening for exceptions on a ClientApiConnection.
 * 
 */
public interface ClientApiExceptionListener {
	public boolean interestedInException(ClientApiException exception);
	
	public void exceptionThrown(ClientApiException exception);
}
