/*
 * Logger that discards every message, argument and exception, for binding through LoggerBinder
 * when output should be silenced.
 */
package com.solmero.consia.logging.impl;

import com.solmero.consia.logging.Logger;

public class NoOpLoggerImpl implements Logger {

	@Override
	public Level getLevel() {
		// Reported only; none of the message methods here consult it.
		return Level.Info;
	}

	@Override
	public void d(String massage, Object... args) {
	}

	@Override
	public void d(String message, Throwable ex, Object... args) {
	}

	@Override
	public void e(String message, Object... args) {
	}

	@Override
	public void e(String message, Throwable ex, Object... args) {
	}

	@Override
	public void i(String message, Object... args) {
	}

	@Override
	public void w(String message, Object... args) {
	}

	@Override
	public void v(String message, Object... args) {
	}

}
