package com.solmero.consia.client.queryapi;

import android.os.RemoteException;

import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.client.queryapi.impl.ConsiaBinder;
import com.solmero.consia.client.queryapi.impl.PredictManagerMessagingImpl;
import com.solmero.consia.client.queryapi.impl.Status;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Responsible for managing the versioning of the query API calls, and also providing some exception handling for exceptions
 * thrown by the ConsiaService, eg. the ConsiaNotAvailableException is thrown when a client calls a method on the
 * ConsiaService and the user has disabled Consia.
 */
final class ClientApiProxy implements InvocationHandler {
	
    /** Exception message when the ConsiaService is not binded. */
	private static final String UNBINDED_EXCEPTION_MESSAGE = "ConsiaService was not binded";
	
    /** Exception message for when the ConsiaService version mismatch for a method call. */
	private static final String VERSION_MISMATCH_MESSAGE = "ConsiaService was older version";
	
    /** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger();
	
    /** The list of supported server's API version. */
	private List<Integer> serverSupportedVersions;
	
    /** The predict manager for message processing. */
	private final PredictManagerMessagingImpl predictManager;

    /** The client side skelater for the ConsiaService. */
	private final ConsiaService consiaService;
	
    /** The Consia binder for reconnection. */
	private final ConsiaBinder consiaBinder;
	
	/**
	 * Instantiates a new client api proxy.
	 *
	 * @param predictManager the predict manager for message processing
	 * @param consiaService the client side skelater for the ConsiaService.
	 * @param consiaBinder the Consia binder for reconnection
	 */
	ClientApiProxy(PredictManagerMessagingImpl predictManager, ConsiaService consiaService, ConsiaBinder consiaBinder) {
		this.predictManager = predictManager;
		this.consiaService = consiaService;
		this.consiaBinder = consiaBinder;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object result;
		// Methods declared on Object, such as toString, equals and hashCode, go straight to the
		// predict manager. They skip the connection, version and status checks, so they still work
		// while the service is unbound.
		if (method.getDeclaringClass().equals(Object.class)) {
			result = method.invoke(predictManager, args);
		} else {
            // close skips the connection and version checks, so a client can still close after the
            // binding or version lookup has failed.
            if (!method.getName().equals("close")) {
            	ensureConnected();
                ensureVersion(method);
            }

            try {
                result = execWithAuth(method, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so callers see the exception the predict manager
                // threw, such as a ConsiaException, rather than InvocationTargetException.
                throw e.getCause();
            }

            // The status after close is never checked, so a failed close does not raise here.
            if (!method.getName().equals("close")) {
                checkIfCallSucceeded(method);
            }
        }
		
		return result;
	}
	
	/**
	 * Exec with auth.
	 *
	 * @param method the method
	 * @param args the args
	 * @return the object
	 * @throws IllegalAccessException the illegal access exception
	 * @throws InvocationTargetException the invocation target exception
	 * @throws ConsiaException the consia exception
	 * @throws SecurityException the security exception
	 */
	private Object execWithAuth(Method method, Object[] args) throws IllegalAccessException, InvocationTargetException, ConsiaException, SecurityException {
		// The status read next is the one this call left. A 401 triggers one re-authentication and
		// a single retry. If the retry also fails, the status check in invoke reports it.
		Object result = method.invoke(predictManager, args);
		
		Status callStatus = predictManager.getCallStatus();
		if (callStatus.getCode() == 401) {
			// re-authenticate and try once more
	        if (!predictManager.authenticate()) {
	            throw new SecurityException("Consia failed to authenticate(): " + callStatus.getCode() + " - " + callStatus.getDescription());
	        }
	        result = method.invoke(predictManager, args);
	    }
		
		return result;
	}
	
	/**
	 * Check if call succeeded.
	 *
	 * @param method the method
	 * @throws ConsiaNotAvailableException if the service reports the call status 404
	 * @throws ConsiaException if method call is not successful
	 */
	private void checkIfCallSucceeded(Method method) throws ConsiaNotAvailableException, ConsiaException {
		// A 404 status maps to ConsiaNotAvailableException. Any other non-ok status becomes a
		// generic ConsiaException naming the method and the code.
		Status callStatus = predictManager.getCallStatus();
		if (!callStatus.isOk()) {
			if (callStatus.getCode() == 404) {
				throw new ConsiaNotAvailableException();
			}
			
		    throw new ConsiaException("Consia failed to process call " + method.getName() + "(): " + callStatus.getCode() + " - " + callStatus.getDescription());
		}
	}
	
	/**
	 * Ensure version if the requested method call is supported by the server.
	 *
	 * @param method the method
	 * @throws ConsiaException if method call is not supported
	 */
	private void ensureVersion(Method method) throws ConsiaException {
		try {
			// The server's version list is fetched once per proxy and cached. A RemoteException
			// leaves the cache null, so the next call asks again.
			if (serverSupportedVersions == null) {
				serverSupportedVersions = toIntegerList(consiaService.getSupportedClientVersions());
				logger.d("Server supports API calls of version " + serverSupportedVersions);
			}

			// The version comes from the interface that declares the method. For example,
			// queryEvent is declared in ConsiaAPIV2, so 2 must be in the server's list.
			final Integer callingMethodApiVersion = getCallingMethodApiVersion(method);
			if (!serverSupportedVersions.contains(callingMethodApiVersion)) {
				logger.w("Server supports API calls of version " + serverSupportedVersions
						+ " but the API call: " + method + " requires API version: " + callingMethodApiVersion);
				throw new ConsiaException(VERSION_MISMATCH_MESSAGE);
			}
		} catch (RemoteException e) {
			throw new ConsiaException(VERSION_MISMATCH_MESSAGE, e);
		}
	}
	
    /**
     * To integer list.
     *
     * @param ints the ints
     * @return List of integer
     */
	private static List<Integer> toIntegerList(int[] ints) {
		// Null stays null and an empty array gives an immutable empty list. Otherwise each value
		// is boxed, so {1, 2, 3} becomes [1, 2, 3].
		List<Integer> result;
		if (ints == null) {
			result = null;
		} else if (ints.length == 0) {
			result = Collections.emptyList();
		} else {
			Integer[] vals = new Integer[ints.length];
			for (int i = 0; i < ints.length; i++) {
				vals[i] = ints[i];
			}

			result = Arrays.asList(vals);
		} 

		return result;
	}

	/**
	 * Gets the calling method API version.
	 *
	 * @param method the method
	 * @return Integer of calling method
	 * @throws ConsiaException the consia exception
	 */
	private static Integer getCallingMethodApiVersion(Method method) throws ConsiaException {

		final Class<?> declaringClass = method.getDeclaringClass();
		// Every interface that declares API methods must carry ConsiaApiVersion. Runtime retention
		// lets it be read here.
		if (!declaringClass.isAnnotationPresent(ConsiaApiVersion.class)) {
			throw new ConsiaException("The class: " + declaringClass + " must be annotated with: " + ConsiaApiVersion.class);
		}

		return declaringClass.getAnnotation(ConsiaApiVersion.class).value();
	}
	
	/**
	 * Rebinding is tried only off the main thread, because binding can block. On the main thread
	 * an unbound service fails at once with ConsiaException.
	 */
	private void ensureConnected() throws ConsiaException {
		if (!consiaBinder.connected()) {
			if (consiaBinder.isMainThread()) {
				logger.d("No service found, and cannot do reconnecting in main thread.");
			} else {
				logger.d("No service found, reconnect now ...");
				consiaBinder.doBindService();
			}
		}
		
		if (!consiaBinder.connected()) {
			throw new ConsiaException(UNBINDED_EXCEPTION_MESSAGE);
		}
	}
}
