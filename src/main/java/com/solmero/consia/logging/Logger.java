/*
 * Defines the logging contract handed out by LoggerFactory: every message method takes a format
 * string plus varargs, the d and e overloads also take a Throwable, and getLevel reports a Level.
 */
package com.solmero.consia.logging;

public interface Logger {

	public enum Level {
		Verbose, Debug, Info, Warning, Error
	}

	public Level getLevel();

	public void d(String massage, Object... args);

	public void d(String message, Throwable ex, Object... args);

	public void e(String message, Object... args);

	public void e(String message, Throwable ex, Object... args);

	public void i(String message, Object... args);

	public void w(String message, Object... args);

	public void v(String message, Object... args);

}
