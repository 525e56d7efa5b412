/*
 * Static-only access point that reads LoggerBinder's current Logger on every call.
 */
package com.solmero.consia.logging;

public final class LoggerFactory {

	private LoggerFactory() {
		/* noop */
	}

	public static Logger getLogger() {
		return LoggerBinder.getSingleton().getLoggerInstance();
	}

}
