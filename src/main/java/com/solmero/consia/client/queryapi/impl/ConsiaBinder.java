package com.solmero.consia.client.queryapi.impl;

import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;

/**
 * Owns one service connection: doBindService opens it and doUnbindService releases it.
 */
public interface ConsiaBinder {

	final static String TAG = "ConsiaLibrary";
	static final String CONSIA_API_KEY = "CONSIA_API_KEY";

	ConsiaService doBindService() throws ConsiaException;

	boolean doUnbindService();

	boolean connected();

	/**
	 * Obtains a boolean flag indicating if the current thread is the UI thread.
	 */
	boolean isMainThread();

}
