/*
 * Installs a process-wide handler for uncaught exceptions. When a thread dies, it logs the
 * throwable and writes its stack trace to a timestamped text file under the app's files directory.
 * If the logger level is Debug or Verbose and a storage directory can be resolved from stored
 * properties, it writes a second copy there and stores that copy's path under
 * "LAST_UNCAUGHT_EXCEPTION". It then passes the exception to the handler that was the default
 * before init and exits with status 10. The instance is a shared singleton, and init does nothing
 * once an earlier default handler has been captured.
 */
package com.solmero.consia;

import android.content.Context;

import com.google.common.base.Throwables;
import com.google.common.io.Files;
import com.solmero.consia.app.common.file.FileUtil;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
  public static final String EXCEPTIONS_FOLDER = "/uncaughtexceptions/";
  /**
   * Created lazily; getInstance is synchronized so concurrent first calls still build one
   * instance.
   */
  private static UncaughtExceptionHandler me;
  /**
   * A non-null value marks the handler as installed, so later init calls keep the first context
   * and logger.
   */
  private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
  private Context context;
  private Logger logger;
  private File storageDirectory;

  private UncaughtExceptionHandler() {
  }

  public synchronized static UncaughtExceptionHandler getInstance() {
    if (me == null) {
      me = new UncaughtExceptionHandler();
    }

    return me;
  }


  public synchronized void init(Context context, Logger logger) {
    if (defaultUncaughtExceptionHandler == null) {

      // Captured before replacing it, so uncaughtException can still hand the crash on to the
      // previous default.
      defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(this);
      this.context = context;
      this.logger = logger;

    }
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    // The crash is recorded before the earlier handler gets control; handleException catches its
    // own exceptions, so a failure while recording does not stop the hand-off.
    handleException(ex);
    defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    // Ends the process with status 10 in case the earlier handler returned without doing so.
    System.exit(10); // exit with error code
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Cloning always fails, so no second instance can be made this way.
    throw new CloneNotSupportedException();
  }

  private void handleException(Throwable e) {
    logger.e("Uncaught Exception: ", e);
    String fileName;

    try {
      // The name is computed once, so both copies of the trace get the same timestamped file name.
      fileName = getFileName();
      writeExceptionToFile(e, context.getFilesDir(), fileName);
      storageDirectory = getStorageDirectory();
      if (isDebugOrVerboseEnabled() && storageDirectory != null) {
        String fileSaved = writeExceptionToFile(e, storageDirectory, fileName);
        logger.d("UncaughtExceptionHandler: exception saved to: %s", fileSaved);
        setValue("LAST_UNCAUGHT_EXCEPTION", fileSaved);
      }

    } catch (Exception ex) {
      // Any I/O or database failure is only logged, and whatever was not yet written is skipped.
      logger.e("UncaughtExceptionHandler", ex);
    }
  }

  private String writeExceptionToFile(Throwable e, File parentFolder, String fileName) throws IOException {
    String fileSaved = null;
    // Returns null without writing. For the files-directory copy the result is ignored; for the
    // storage copy that null becomes the logged and stored path.
    if (!parentFolder.canRead() || !parentFolder.canWrite()) {
      return fileSaved;
    }

    // EXCEPTIONS_FOLDER has slashes on both sides, so it is appended to the absolute path as text.
    // mkdir creates only this one level, whose parent was just checked.
    File folder = new File(parentFolder.getAbsolutePath() + EXCEPTIONS_FOLDER);
    if (!folder.exists()) {
      folder.mkdir();
    }

    File file =  new File(folder, fileName);
    String stackTrace = Throwables.getStackTraceAsString(e);
    // Overwrites any earlier file with the same name.
    Files.write(stackTrace, file, Charset.defaultCharset());

    return file.getPath();
  }

  private boolean isDebugOrVerboseEnabled() {
    return logger.getLevel() == Logger.Level.Debug || logger.getLevel() == Logger.Level.Verbose;
  }

  private String getFileName() {
    // The name has second resolution and uses the default locale's digits.
    String DATE_FORMAT_NOW = "yyMMdd_HHmmss";
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.getDefault());
    String date = sdf.format(new Date());
    return date + ".txt";
  }

  /**
   * Reads "STORAGE_DIRECTORY" through FileUtil and appends the "DEBUG_DIR" property as a subfolder
   * when that property is non-empty. On any exception it logs and returns what was resolved so
   * far. Every getDb is paired with a release in finally.
   */
  private File getStorageDirectory() {
    PropertyInterface propertyDao = ConsiaDatabaseFactory.getInstance().getDb().getPropertyDao();
    File finalFile = null;
    try {
      File file = FileUtil.getStorageDirectory(propertyDao, "STORAGE_DIRECTORY");
      // Set before the DEBUG_DIR lookup, so a failure there still returns the base directory
      // instead of null.
      finalFile = file;
      String debugDir = propertyDao.getStringValue("DEBUG_DIR");
      finalFile = ((debugDir == null) || (debugDir.length() == 0)) ? file : new File(file, debugDir);
    } catch (Exception e) {
      logger.e("Problem accessing sd card with error", e);
    } finally {
      ConsiaDatabaseFactory.getInstance().release();
    }
    return finalFile;
  }

  /**
   * Uses the same acquire-and-release pairing as getStorageDirectory; persistence errors are
   * logged, not thrown.
   */
  private void setValue(String name, String value) {
    KeyValueInterface keyValueDao = ConsiaDatabaseFactory.getInstance().getDb().getKeyValueDao();
    try {
      keyValueDao.setValue(name, value);
    } catch (PersistenceException e) {
      logger.e("Problem setting stat value: " + value + " for name: " + name + " with error", e);
    } finally {
      ConsiaDatabaseFactory.getInstance().release();
    }
  }
}
