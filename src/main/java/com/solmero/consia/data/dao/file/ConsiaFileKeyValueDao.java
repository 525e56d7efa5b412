/*
 * Provides one shared FileKeyValueDao backed by a properties file, with its initial entries taken
 * from DefaultKeyValues. Callers go through getInstance, where the first call creates the instance
 * with the given file and every later call returns that same instance.
 */
package com.solmero.consia.data.dao.file;

import com.solmero.consia.data.constants.DefaultKeyValues;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.file.FileKeyValueDao;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class ConsiaFileKeyValueDao extends FileKeyValueDao {
	private static final String PROPERTY_FILE_NAME = "CONSIA_STATS.properties";

	private static ConsiaFileKeyValueDao instance = null;
	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * The default location is worked out, and logged, on every call, but it only takes effect on
	 * the first call.
	 */
	public static FileKeyValueDao getInstance() {
		return getInstance(getDefaultDaoFileLocation());
	}

	/**
	 * Double-checked lock, where the second null test stops two threads that both saw null from
	 * each building an instance. A construction failure is rethrown unchecked, with the file in
	 * the message.
	 */
	public static FileKeyValueDao getInstance(File file) {
		if (instance == null) {
			synchronized (FileKeyValueDao.class) {
				if (instance == null) {
					try {
						instance = new ConsiaFileKeyValueDao(file);
					} catch (Exception e) {
						throw new RuntimeException(
								"Problem loading stats from file" + file, e);
					}
				}
			}
		}
		return instance;
	}

	protected ConsiaFileKeyValueDao(File file) throws IOException,
			PersistenceException {
		super(file);
	}

	
	@Override
	protected Collection<KeyValueEntity> keyValuesInFile() {
		return DefaultKeyValues.get();
	}

	public static File getDefaultDaoFileLocation() {
		File statsFile;
		File dbfile = new File("/data/data/com.solmero.snapdragon.app/databases/consia.db");
		File dbfiledir = dbfile.getParentFile();
		// Uses the directory that holds the app database when it is writable, and otherwise the
		// process's working directory.
		if (dbfiledir.canWrite()) {
			statsFile = new File(dbfiledir, PROPERTY_FILE_NAME);
		} else {
			statsFile = new File(".", PROPERTY_FILE_NAME);
		}
		logger.d("Storing stats files in: " + statsFile);
		return statsFile;
	}

}
