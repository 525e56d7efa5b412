/*
 * Wraps another Logger so that each message goes first to it and then, with a timestamp, process
 * id and level letter, to the end of a file. Each logging method forwards to the wrapped logger,
 * then calls an appendToLogFile overload, which formats the line and writes it with the platform
 * default charset. When a throwable is given, its stack trace follows as a second append. Write
 * failures are reported to the wrapped logger, not thrown. Formatting errors fall back to the raw
 * message.
 */
package com.solmero.consia.client.logging;

import com.google.common.base.Throwables;
import com.google.common.io.Files;
import com.solmero.consia.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLoggingDecorator implements Logger {
  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
   */
  private static final ThreadLocal<DateFormat> dateFormatThreadLocal =
      new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
          // The pattern is day/month/two-digit year, a dash, then 24-hour time with milliseconds.
          return new SimpleDateFormat("dd/MM/yy-HH:mm:ss.SSS");
        }
      };

  private final Logger decoratedLogger;
  private final File logFile;

  protected FileLoggingDecorator(Logger decoratedLogger, File logFile) {
    this.decoratedLogger = decoratedLogger;
    this.logFile = logFile;
  }

  /**
   * Static factory that returns the decorator as a plain Logger. The constructor is protected.
   */
  public static Logger create(Logger logger, File file) {
    return new FileLoggingDecorator(logger, file);
  }

  @Override
  public void d(String message, Object... args) {
    decoratedLogger.d(message, args);
    appendToLogFile(Logger.Level.Debug, message, args);
  }

  @Override
  public void d(String message, Throwable e, Object... args) {
    decoratedLogger.d(message, e, args);
    appendToLogFile(Logger.Level.Debug, message, e, args);
  }

  @Override
  public void e(String message, Object... args) {
    decoratedLogger.e(message, args);
    appendToLogFile(Logger.Level.Error, message, args);
  }

  @Override
  public void e(String message, Throwable e, Object... args) {
    decoratedLogger.e(message, e, args);
    // Uses the overload without a level, which always writes the Error letter.
    appendToLogFile(message, e, args);
  }

  @Override
  public void i(String message, Object... args) {
    decoratedLogger.i(message, args);
    appendToLogFile(Logger.Level.Info, message, args);

  }

  @Override
  public void w(String message, Object... args) {
    decoratedLogger.w(message, args);
    appendToLogFile(Logger.Level.Warning, message, args);
  }

  @Override
  public void v(String message, Object... args) {
    decoratedLogger.v(message, args);
    appendToLogFile(Logger.Level.Verbose, message, args);
  }

  /**
   * The level is the wrapped logger's. The file append itself never filters by level.
   */
  @Override
  public Level getLevel() {
    return decoratedLogger.getLevel();
  }

  /**
   * Same as the level-taking overload below, with the level fixed to Error.
   */
  private void appendToLogFile(String message, Throwable e, Object... args) {
    try {
      Files.append(
          formatButIgnoreFormattingException(Level.Error, message, args),
          logFile, Charset.defaultCharset());
      // The stack trace is written as a separate append after the message line, with a trailing
      // newline.
      Files.append(
          Throwables.getStackTraceAsString(e).concat("\n"),
          logFile, Charset.defaultCharset());
    } catch (IOException ioException) {
      // Reports the failure through the wrapped logger only, so a broken file never propagates to
      // the caller.
      decoratedLogger.e("Problem logging to file(%s)",
          ioException, logFile.getAbsolutePath());
    }
  }

  protected void appendToLogFile(Level level, String message, Throwable e,
      Object... args) {
    try {
      Files.append(
          formatButIgnoreFormattingException(level, message, args),
          logFile, Charset.defaultCharset());
      Files.append(
          Throwables.getStackTraceAsString(e).concat("\n"),
          logFile, Charset.defaultCharset());
    } catch (IOException ioException) {
      decoratedLogger.e("Problem logging to file(%s)",
          ioException, logFile.getAbsolutePath());
    }
  }

  protected void appendToLogFile(Level level, String message, Object... args) {
    try {
      Files.append(formatButIgnoreFormattingException(level, message, args),
          logFile, Charset.defaultCharset());
    } catch (IOException e) {
      decoratedLogger.e("Problem logging to file(%s)", e, logFile
          .getAbsolutePath());
    }

  }

  /**
   * Prints one formatted Verbose line, for example a timestamp, the pid, (V) and Hello.
   */
  public static void main(String[] args) {
    System.out.println(formatButIgnoreFormattingException(Level.Verbose,
        "Hello"));
  }

  /**
   * Format the message with the given args, but ignore any formatting
   * exceptions
   *
   * @param message
   * @param args
   * @return The formatted message
   */
  private static String formatButIgnoreFormattingException(Level logLevel,
      String message, Object... args) {
    try {
      if (message != null) {
        // The message is trimmed, then formatted with args, then wrapped. For Level.Warning the
        // letter is W. The added newline separates entries in the file.
        message = String.format("%s [%d] (%s) %s\n", timestamp(), android.os.Process.myPid(), logLevel.name()
            .charAt(0), String.format(message.trim(), args));
      }
    } catch (Exception e) {
      // Ignored
    }
    // Returns the original message, unstamped and with no newline, if formatting throws. Returns
    // null if the message was null.
    return message;
  }

  private static String timestamp() {
    return dateFormatThreadLocal.get().format(new Date());
  }
}
