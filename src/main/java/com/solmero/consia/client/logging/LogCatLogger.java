package com.solmero.consia.client.logging;

import android.util.Log;

import com.solmero.consia.logging.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class LogCatLogger implements Logger {

  /** Configure log monitoring frequency here -- 100 is default **/
  private static final int LOG_FREQUENCY = 100;

  private final AtomicInteger logEnabledCheck = new AtomicInteger(0);
  private final AtomicInteger logLevelCheck = new AtomicInteger(0);

  private volatile boolean isLogEnabled = false;
  protected final String tagName;
  protected final boolean isProductionMode;
  /**
   * Starts at Verbose but is replaced on the first logAtLevel call, because that counter starts at
   * 0.
   */
  protected volatile Level configuredLogLevel = Logger.Level.Verbose;

  public LogCatLogger(String tagName, boolean isProductionMode) {
    this.tagName = tagName;
    this.isProductionMode = isProductionMode;
  }

  @Override
  public Level getLevel() {
    // Fixed at Info, so once the level is refreshed, Verbose and Debug calls are dropped.
    return Level.Info;
  }

  /**
   * Does this subclass want to log to logcat?
   *
   * @return Should the application log to logcat for this logging instance
   */
  protected boolean logToLogCat() {
    return true;
  }

  /**
   * Returns if the application should log to LogCat.
   *
   * @param level
   *          The level of logging
   * @return Should log to logcat
   */
  protected boolean shouldLogToLogcat(Level level) {
    return loggingEnabled() && logAtLevel(level);
  }

  /**
   * Checks if logging is enabled. Logging is disabled in production mode.
   *
   * @return True if logging is enabled
   */
  protected boolean loggingEnabled() {

    /*
     * Instead of checking every single time, a volatile is refreshed only
     * every LOG_FREQUENCY calls
     */
    if (logEnabledCheck.getAndIncrement() % LOG_FREQUENCY == 0) {
      // The first call (counter 0) refreshes, so the initial false is never returned. After that,
      // a change in logToLogCat() shows only at the next multiple of 100. After int overflow,
      // multiples of 100 still leave remainder 0, so refreshes go on.
      isLogEnabled = !isProductionMode && logToLogCat();
    }

    return isLogEnabled;
  }

  protected boolean logAtLevel(Level level) {
    /*
     * Instead of checking every single time, a volatile is refreshed only
     * every LOG_FREQUENCY calls
     */
    if (logLevelCheck.getAndIncrement() % LOG_FREQUENCY == 0) {
      configuredLogLevel = getLevel();
    }

    // Relies on the Level constants being declared from least to most severe.
    return level.ordinal() >= configuredLogLevel.ordinal();
  }

  @Override
  public void v(String message, Object... args) {
    if (shouldLogToLogcat(Level.Verbose)) {
      Log.v(tagName, formatButIgnoreFormattingException(message, args));
    }
  }

  @Override
  public void d(String message, Object... args) {
    if (shouldLogToLogcat(Level.Debug)) {
      Log.d(tagName, formatButIgnoreFormattingException(message, args));
    }
  }

  @Override
  public void d(String message, Throwable e, Object... args) {
    if (shouldLogToLogcat(Level.Debug)) {
      Log.d(tagName, formatButIgnoreFormattingException(message, args), e);
    }
  }

  @Override
  public void i(String message, Object... args) {
    if (shouldLogToLogcat(Level.Info)) {
      Log.i(tagName, formatButIgnoreFormattingException(message, args));
    }
  }

  @Override
  public void w(String message, Object... args) {
    if (shouldLogToLogcat(Level.Warning)) {
      Log.w(tagName, formatButIgnoreFormattingException(message, args));
    }
  }

  @Override
  public void e(String message, Object... args) {
    if (shouldLogToLogcat(Level.Error)) {
      Log.e(tagName, formatButIgnoreFormattingException(message, args));
    }
  }

  @Override
  public void e(String message, Throwable e, Object... args) {
    if (shouldLogToLogcat(Level.Error)) {
      Log.e(tagName, formatButIgnoreFormattingException(message, args), e);
    }
  }

  /**
   * Format the message with the given args, but ignore any formatting
   * exceptions
   *
   * @param message
   * @param args
   * @return The formatted message
   */
  protected static String formatButIgnoreFormattingException(String message,
      Object... args) {
    try {
      if (message != null) {
        // Unlike the file logger, this adds no timestamp and does no trimming. A bad format string
        // or mismatched args leaves the raw message.
        message = String.format(message, args);
      }
    } catch (Exception e) {
      // Ignored.
    }
    return message;
  }

}
