package com.solmero.consia.client.logging;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.solmero.consia.logging.Logger;

import java.util.List;

/**
 * Implementation of Default Uncaught Exception Handler.
 */
public class UncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler { // NO_UCD

	/**
	 * Created lazily. getInstance is synchronized so only one instance is made.
	 */
	private static UncaughtExceptionHandler me;
	private static final String TAG = UncaughtExceptionHandler.class
			.getSimpleName();
	private Context context;
	private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
	private Logger logger;
	private boolean silentMode;

	/**
	 * Default private constructor.
	 */
	private UncaughtExceptionHandler() {
		// prevent instantiation
	}

	/**
	 * Returns a singleton instance of the Default Uncaught Exception Handler.
	 * 
	 * @return DefaultUncaughtExceptionHandler - the singleton instance.
	 */
	public static synchronized UncaughtExceptionHandler getInstance() {
		if (me == null) {
			me = new UncaughtExceptionHandler();
		}
		return me;
	}

	/**
	 * Initializes the Default Uncaught Exception Handler.
	 * 
	 * @param context
	 *            -the android Context.
	 * @param logger
	 *            - the logger to use for logging uncaught exceptions.
	 */
	public synchronized void init(Context context, Logger logger) {
		// Only the first init takes effect, and later contexts or loggers are ignored. The
		// previous default handler is kept so it can be delegated to.
		if (defaultUncaughtExceptionHandler == null) {
			// default handler
			defaultUncaughtExceptionHandler = Thread
					.getDefaultUncaughtExceptionHandler();
			// set default handler
			Thread.setDefaultUncaughtExceptionHandler(this);
			this.context = context;
			this.logger = logger;
		}
	}

	/**
	 * Sets silent mode.
	 * 
	 * @param silentMode
	 *            - "true" if background so no popup for user. "false" if
	 *            foreground show popup.
	 */
	public synchronized void setSilentMode(boolean silentMode) {
		this.silentMode = silentMode;
	}

	/**
	 * Where all the action happens when an uncaught exception occurs.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {

		// get the exception logger
		ExceptionLoggerWorker exceptionLoggerWorker = handleException(throwable);
		if (exceptionLoggerWorker != null) {
			// ensure the worker thread has completed before shutting down
			while (exceptionLoggerWorker.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e(TAG,
							"UncaughtExceptionHandler.uncaughtException(): Error : ",
							e);
				}
			}
		}

		int pid = android.os.Process.myPid();
		// The process is killed only when silent mode is on and the app is not in the foreground.
		// Otherwise the previous default handler decides.
		if (silentMode == true && appOnForeground() == false) {
			// silent, no error dialogs
			Log.d(TAG,
					"UncaughtExceptionHandler.uncaughtException(): Killing process pid: "
							+ pid);
			// kill the process!
			android.os.Process.killProcess(pid);
			// no need to notify android
			System.exit(10);
		} else {
			// either app is in foreground or whoever your handler wants to be
			defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
		}
	}

	/**
	 * @return boolean - "true" if app is in foreground and "false" if not
	 */
	private boolean appOnForeground() {

		boolean bResult = false;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am
				.getRunningAppProcesses();
		if (appProcesses != null) {
			String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				// 100 is the value of RunningAppProcessInfo.IMPORTANCE_FOREGROUND. The name must
				// equal the package name exactly, so processes named with a suffix do not count.
				if (appProcess.importance == 100) {
					if (appProcess.processName.equals(packageName)) {
						bResult = true;
						break;
					}
				}
			}
		}
		return bResult;
	}

	/**
	 * Spawns a thread which logs the uncaught exception.
	 * 
	 * @param throwable
	 *            - the uncaught exception.
	 * 
	 * @return ExceptionLoggerWorker - the worker thread.
	 */
	private ExceptionLoggerWorker handleException(final Throwable throwable) {
		// Logging runs on its own thread, which uncaughtException waits on before ending the
		// process.
		ExceptionLoggerWorker ret = new ExceptionLoggerWorker(throwable);
		ret.start();
		return ret;
	}

	/**
	 * This simply prevents getting a second instance of this class.
	 * 
	 * @throws CloneNotSupportedException
	 * 
	 * @return only throws the exception.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException { // NO_UCD
		throw new CloneNotSupportedException();
	}

	/**
	 * Thread which performs the logging.
	 */
	private final class ExceptionLoggerWorker extends Thread {

		private Throwable throwable;

		/**
		 * Constructor.
		 * 
		 * @param throwable
		 *            - The uncaught exception.
		 */
		ExceptionLoggerWorker(Throwable throwable) {
			this.throwable = throwable;
		}

		@Override
		public void run() {
			logger.e("Uncaught Exception: ", this.throwable);
		}
	}
}
