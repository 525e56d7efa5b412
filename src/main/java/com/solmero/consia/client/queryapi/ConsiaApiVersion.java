package com.solmero.consia.client.queryapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to control PredictManagerAPI version.
 * 
 * Has an important role in the RPC or AIDL API, for when the Proxy object checks to see if
 * the supported version for a method call against the ConsiaService is in the list of supported
 * Consia API versions. 
 * 
 * You should update the Annotation value any time you want to support a new 
 * method call against the API.
 */
@Retention(RetentionPolicy.RUNTIME)
@interface ConsiaApiVersion {
	
	/**
	 * Value for the Annotation.
	 *
	 * @return value
	 */
	public int value();
}
