package com.solmero.consia.client.predict.impl;

import android.os.Environment;

import com.solmero.consia.algs.predict.property.PropertyManagerImpl;

import java.io.File;

/**
 * Simple class that provides access to Predict related local file storage directories.
 */
public class MLPredictUtils {
	
	/**
	 * Return the root directory for the machine learning app. Storing its 
	 * processed files and intermediate files. Will create this directory if it doesn't exist.
	 * @return root directory for ML operations.
	 */
	public static File getRootDir() {
		File rootDir;
		// parseBoolean is true only for "true", ignoring case. Any other value, including null,
		// selects the internal data path.
		final boolean usesdcard = Boolean.parseBoolean(new PropertyManagerImpl().getStringProperty("PREDICT_USE_SDCARD"));
		if (usesdcard) {
			final File sdcard = Environment.getExternalStorageDirectory();
			// use sdcard path if configured
			rootDir = new File(sdcard.getPath()+"/" + new PropertyManagerImpl().getStringProperty("DEBUG_DIR") + "/ml-data");
		} else{
			final String datadir = new PropertyManagerImpl().getStringProperty("ML_DATA_DIR_PATH");
			rootDir = new File(datadir);

		}
		// mkdirs also creates missing parents. Its result is not checked, so the returned
		// directory may still be absent.
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}
		return rootDir;
	}

	/**
	 * Returns the directory for temporary resources.
	 * @return path to temp directory for resources.
	 * Will create this directory if it doesn't exist.
	 */
	public static File getTempDir() {
		File tempDir;
		final boolean usesdcard = Boolean.parseBoolean(new PropertyManagerImpl().getStringProperty("PREDICT_USE_SDCARD"));
		if (usesdcard) {
			final File sdcard = Environment.getExternalStorageDirectory();
			// use sdcard path if configured
			tempDir = new File(sdcard.getPath()+"/" + new PropertyManagerImpl().getStringProperty("DEBUG_DIR"));
		}
		else{
			final String datadir = new PropertyManagerImpl().getStringProperty("CONSIA_TEMP_PATH");
			tempDir = new File(datadir);
		}
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		return tempDir;
	}

}
