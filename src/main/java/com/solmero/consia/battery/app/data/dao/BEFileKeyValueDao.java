package com.solmero.consia.battery.app.data.dao;

import com.solmero.consia.battery.app.data.stats.DefaultKeyValues;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.file.FileKeyValueDao;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * File backed key/value DAO holding the BatteryEngine stats, seeded with the default key values.
 */
public class BEFileKeyValueDao extends FileKeyValueDao {

	private static final String PROPERTY_FILE_NAME = "BE_STATS.properties";
	private static final Logger logger = LoggerFactory.getLogger();

	private static BEFileKeyValueDao instance = null;

	/**
	 * Singleton accessor.
	 *
	 * @return singleton instance
	 */
	public static FileKeyValueDao getInstance() {
		// Double-checked lock. A failed load leaves instance null, so the next call retries and
		// throws again with the file path.
		if (instance == null) {
			synchronized (FileKeyValueDao.class) {
				if (instance == null) {
					File propertyFile = getDefaultDaoFileLocation();

					try {
						instance = new BEFileKeyValueDao(propertyFile);
					} catch (Exception e) {
						throw new RuntimeException("Problem loading stats from file" + propertyFile, e);
					}
				}
			}
		}
		return instance;
	}

	/**
	 * Specifies the properties file to look for.
	 *
	 * @param file
	 * @throws IOException
	 * @throws PersistenceException
	 */
	protected BEFileKeyValueDao(File file) throws IOException, PersistenceException {
		super(file);
	}

	@Override
	protected Collection<KeyValueEntity> keyValuesInFile() {
		// Supplies the default key values this file is seeded with.
		return DefaultKeyValues.get();
	}

	/**
	 * The default location of the BE stats properties file: the app's databases directory if
	 * writable, otherwise the current directory.
	 *
	 * @return Property file
	 */
	public static File getDefaultDaoFileLocation() {
        // Only the parent directory of this database path is used, so the stats file sits beside
        // the database.
        File parentFile = new File("/data/data/com.solmero.snapdragon.app/databases/ConsiaBatteryApp.db").getParentFile();
		File propertyFile;

		// canWrite is false when the directory does not exist, so the stats file then goes in the
		// working directory.
		if (parentFile.canWrite()) {
			propertyFile = new File(parentFile, PROPERTY_FILE_NAME);
		} else {
			propertyFile = new File(".",PROPERTY_FILE_NAME);
		}

		logger.d("Storing stats files in: " + propertyFile);

		return propertyFile;
	}
}
