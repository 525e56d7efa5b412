/*
 * Logger that prints every call to standard output with no level filtering, passing all methods
 * through one formatting helper; the Throwable overloads also append the exception text and print
 * its stack trace.
 */
package com.solmero.consia.logging.impl;

import com.solmero.consia.logging.Logger;

import java.util.IllegalFormatException;

public class SysOutLogger implements Logger {

	@Override
	public Level getLevel() {
		return Level.Verbose;
	}

	/**
	 * Formats with String.format and falls back to the raw message on a bad specifier or
	 * mismatched arguments, e.g. "%d" with a String argument prints "%d" unformatted.
	 */
	private static void out(String message, Object... args) {
		try {
			System.out.println(String.format(message, args));
		} catch (IllegalFormatException ex) {
			System.out.println(message);
		}
	}

	@Override
	public void d(String massage, Object... args) {
		out(massage, args);
	}

	@Override
	public void d(String message, Throwable ex, Object... args) {
		// The exception text is joined before formatting, so a '%' in it is parsed as a specifier
		// and can trigger the raw-message fallback.
		out(message + ". with Exception: " + ex, args);
		ex.printStackTrace(System.out);
	}

	@Override
	public void e(String message, Object... args) {
		out(message, args);
	}

	@Override
	public void e(String message, Throwable ex, Object... args) {
		out(message + ". with Exception: " + ex, args);
		ex.printStackTrace(System.out);
	}

	@Override
	public void i(String message, Object... args) {
		out(message, args);
	}

	@Override
	public void w(String message, Object... args) {
		out(message, args);
	}

	@Override
	public void v(String message, Object... args) {
		out(message, args);
	}

}
