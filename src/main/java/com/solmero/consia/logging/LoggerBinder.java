/*
 * Holds the one Logger that LoggerFactory returns; it starts as a SysOutLogger until
 * bindLoggerInstance replaces it.
 */
package com.solmero.consia.logging;

import com.solmero.consia.logging.impl.SysOutLogger;

public final class LoggerBinder {

	private static final LoggerBinder SINGLETON = new LoggerBinder();
	private Logger logger;

	public static LoggerBinder getSingleton() {
		return SINGLETON;
	}

	private LoggerBinder() {
		logger = new SysOutLogger();
	}

	public synchronized void bindLoggerInstance(final Logger logger) {
		this.logger = logger;
	}

	/**
	 * Synchronized like the setter so a rebind is visible to later getLogger calls.
	 */
	synchronized Logger getLoggerInstance() {
		return logger;
	}

}
