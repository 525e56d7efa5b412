/*
 * FileStatsDao keeps stats as name/value strings in an in-memory map and persists them through
 * FileManager, which shares that map and the write half of this class's read-write lock. Reads
 * take the read lock and answer from the cache alone, never touching the file. Each mutating
 * method calls prepareForWrite, which takes the in-process write lock plus a file lock and reloads
 * the cache if the file changed since the last release. It then edits the cache, normally rewrites
 * the whole file, and releases both locks in a finally block. Null values are stored as empty
 * strings and read back as null.
 */
package com.solmero.consia.data.dao.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.solmero.consia.data.dao.StatsDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.StatsEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileStatsDao implements StatsDao {

    private static final Logger logger = LoggerFactory.getLogger();
    private static final String PROPERTY_FILE_NAME = "CONSIA_STATS.properties";
    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly constructed instance.
     */
    private static volatile FileStatsDao instance = null;

    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock read = this.readWriteLock.readLock();

    /**
     * A plain HashMap, so every access must hold the read lock or the write lock; FileManager
     * clears and refills this same map when it reloads.
     */
    private final Map<String, String> statsCache = Maps.newHashMap();

    private final FileManager fileManager;

    FileStatsDao(File statsDaoHomeDir) throws IOException, PersistenceException {
        Preconditions.checkNotNull(statsDaoHomeDir);

        ReentrantReadWriteLock.WriteLock write = this.readWriteLock.writeLock();
        // statsDaoHomeDir is handed to FileManager as the stats file itself; that file's parent
        // directory holds the lock, temp and backup files.
        this.fileManager = new FileManager(statsDaoHomeDir, write, this.statsCache);

        // Runs FileManager's crash recovery and fills the cache before the instance can be
        // published.
        this.fileManager.grabLockAndLoadStats();
    }

    /**
     * Returns a thread-safe FileStatsDao instance that lives in the default
     * database directory.
     * 
     * @return A thread-safe FileStatsDao instance.
     */
    public static StatsDao getInstance() {
        return getInstance(getDefaultDaoFileLocation());
    }

    /**
     * Returns a thread-safe FileStatsDao instance backed by the stats file
     * given as argument.
     * 
     * @param statsDaoFile
     *            Stats file path.
     * @return A thread-safe FileStatsDao instance.
     */
    public static StatsDao getInstance(File statsDaoFile) {
        // Only the first successful call creates the instance, so a later call with a different
        // file still gets the first one. If construction fails, instance stays null and the next
        // call tries again.
        if (instance == null) {
            synchronized (FileStatsDao.class) {
                if (instance == null) {
                    try {
                        instance = new FileStatsDao(statsDaoFile);
                    } catch (Exception e) {
                        throw new RuntimeException("Problem loading stats from file" + statsDaoFile, e);
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public void clearCache() throws PersistenceException {
        // Despite the name, this rereads the file after the recovery checks and replaces the cache
        // contents rather than leaving it empty.
        this.fileManager.grabLockAndLoadStats();
    }

    /**
     * Note this does a shallow copy... in theory this should be ok as everything
     * in the stats entity is a string therefore immutable.
     * 
     * @see com.solmero.consia.data.dao.StatsDao#get()
     */
    @Override
    public Collection<StatsEntity> get() {
        final List<StatsEntity> stats = Lists.newArrayList();
        // Copies the entries under the read lock so later writes cannot change the returned list;
        // empty values appear here as "" rather than null.
        read.lock();
        try {
            for (Map.Entry<String, String> stat : this.statsCache.entrySet()) {
                stats.add(new StatsEntity(stat.getKey(), stat.getValue()));
            }
        } finally {
            read.unlock();
        }
        return stats;
    }

    @Override
    public void batchUpdate(Collection<StatsEntity> stats) throws PersistenceException {
        // The cache may be reloaded from disk here, so these updates are applied on top of
        // whatever another process last wrote.
        final FileLock fileLock = this.fileManager.prepareForWrite();
        try {
        	for (StatsEntity entity : stats) {
        		updateCache(entity);
        	}
            saveProperties(fileLock);
        } catch (IOException e) {
            throw new PersistenceException("Failed to update batch.", e);
        } finally {
            // Releasing also records the current time as the load time, so this process's own
            // write does not trigger a reload on the next prepareForWrite.
            this.fileManager.releaseWriteLock(fileLock);
        }
    }

    @Override
    public int batchInsert(Collection<StatsEntity> stats) throws PersistenceException {
        batchUpdate(stats);
        // Returns the input size whether the names were new or already present.
        return stats.size();
    }

	@Override
	public void batchInsertAndUpdate(Collection<StatsEntity> statsToInsert,
			Collection<StatsEntity> statsToUpdate) throws PersistenceException {

        final FileLock fileLock = this.fileManager.prepareForWrite();
        try {
        	// Updates are applied before inserts, so a name in both collections keeps the insert
        	// value.
        	for (StatsEntity entity : Iterables.concat(statsToUpdate, statsToInsert)) {
        		updateCache(entity);
        	}
            saveProperties(fileLock);
        } catch (IOException e) {
            throw new PersistenceException("Problem encountered while executing batchInsertAndUpdate.", e);
        } finally {
            this.fileManager.releaseWriteLock(fileLock);
        }
	}

    @Override
    public String getStringValue(String name) throws PersistenceException {
        read.lock();
        try {
            return getValueFromCache(name);
        } finally {
            read.unlock();
        }
    }

    @Override
    public long getLongValue(String name) throws PersistenceException {
        final String value = getStringValue(name);
        // A missing or empty stat gives -1; a stored "42" gives 42, while a non-numeric value
        // throws NumberFormatException.
        return value == null ? -1 : Long.valueOf(value);
    }

    @Override
    public int getIntValue(String name) throws PersistenceException {
        final String value = getStringValue(name);
        return value == null ? -1 : Integer.valueOf(value);
    }

    @Override
    public double getDoubleValue(String name) throws PersistenceException {
        final String value = getStringValue(name);
        return value == null ? -1 : Double.valueOf(value);
    }

    @Override
    public boolean getBooleanValue(String name) throws PersistenceException {
        final String value = getStringValue(name);
        // Boolean.valueOf gives true only for "true" in any letter case; anything else, or a
        // missing stat, gives false.
        return value == null ? false : Boolean.valueOf(value);
    }

    @Override
    public int insert(StatsEntity stat) throws PersistenceException {
        return updateEntity(stat);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solmero.consia.data.dao.StatsDao#updateEntity(com.solmero.consia.data.
     * jpa.entities.StatsEntity)
     */
    @Override
    public int updateEntity(StatsEntity stat) throws PersistenceException {
        final FileLock fileLock = this.fileManager.prepareForWrite();
        try {
            updateCache(stat);
            saveProperties(fileLock);
        } catch (IOException e) {
            throw new PersistenceException("Failed to update stats " + stat, e);
        } finally {
            this.fileManager.releaseWriteLock(fileLock);
        }
        // Returns 1 whenever the write completes without an exception.
        return 1;
    }

	@Override
	public void createNewOnly(Collection<StatsEntity> stats) throws PersistenceException {
		final FileLock fileLock = this.fileManager.prepareForWrite();
		try {
			for (StatsEntity stat : stats) {
				// Stats stored with an empty value count as absent here, so they are overwritten;
				// the file is rewritten even when nothing was added.
				if (getValueFromCache(stat.getName()) == null) {
					updateCache(stat);
				}
			}
			saveProperties(fileLock);
		} catch (IOException e) {
			throw new PersistenceException("Failed to create new stats " + stats, e);
		} finally {
			this.fileManager.releaseWriteLock(fileLock);
		}
	}

    @Override
    public void performTableHouseKeeping() throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Object> performTableHouseKeepingAndReturnDeletedIds() throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solmero.consia.data.dao.StatsDao#delete(java.lang.String)
     */
    @Override
    public void delete(String name) throws PersistenceException {
        final FileLock fileLock = this.fileManager.prepareForWrite();
        try {
            final String remove = this.statsCache.remove(name);
            if (remove == null) {
                logger.w("Could not delete stat with name: " + name + ". Not found in Stats cache.");
                // This early return skips saveProperties, but the finally block still releases
                // both locks.
                return;
            }
            saveProperties(fileLock);
        } catch (IOException e) {
            throw new PersistenceException("Failed to delete stat: " + name, e);
        } finally {
            this.fileManager.releaseWriteLock(fileLock);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solmero.consia.data.dao.StatsDao#delete()
     */
    @Override
    public void delete() throws PersistenceException {
        final FileLock fileLock = this.fileManager.prepareForWrite();
        try {
            this.statsCache.clear();
            // Writes an empty byte array, which FileManager accepts but logs as a warning.
            saveProperties(fileLock);
        } catch (IOException e) {
            throw new PersistenceException("Failed to delete all stats", e);
        } finally {
            this.fileManager.releaseWriteLock(fileLock);
        }
    }

    @Override
    public float getFloatValue(String name) throws PersistenceException {
        final String value = getStringValue(name);
        return value == null ? -1 : Float.valueOf(value);
    }

    @Override
    public StatsEntity getStatsEntityFor(String name) throws PersistenceException {
        read.lock();
        try {
            String stat = this.statsCache.get(name);
            if (stat == null) {
                return null;
            }

            // If stats value is empty then pass in null
            if ("".equals(stat)) {
                // Maps an empty stored value back to null, matching how updateCache stored it.
                return new StatsEntity(name, null);
            }

            return new StatsEntity(name, stat);
        } finally {
            read.unlock();
        }
    }

    /**
     * A subclass can override this to delay inside saveProperties while both the in-process and
     * file locks are still held.
     */
    @VisibleForTesting
    protected void simulateSlowWrite() {
        // Test hook; does nothing by default.
    }

    private String getValueFromCache(String name) {
        final String value = this.statsCache.get(name);
        // Treats "" like a missing key, so callers cannot tell an empty stat from an absent one.
        return "".equals(value) ? null : value;
    }

    private void updateCache(StatsEntity stat) {
        if (stat.getValue() == null) {
            // Changes the caller's entity in place, turning a null value into "".
            stat.setValue("");
        }
        this.statsCache.put(stat.getName(), stat.getValue());
    }

    private void saveProperties(FileLock fileLock) throws IOException, PersistenceException {
        // Refuses to write if the file lock has been released or its channel closed.
        if (!fileLock.isValid()) {
            throw new PersistenceException(fileLock + " not valid");
        }
        this.fileManager.writePropertiesToFile();
        simulateSlowWrite();
    }

    private static File getDefaultDaoFileLocation() {
        // Uses the directory of the database path; if it is not writable, the stats file goes in
        // the current working directory instead.
        File databaseDirectory = new File("/data/data/com.solmero.snapdragon.app/databases/consia.db").getParentFile();
        File output;
        if (!databaseDirectory.canWrite()) {
            output = new File(".", PROPERTY_FILE_NAME);
        } else {
            output = new File(databaseDirectory, PROPERTY_FILE_NAME);
        }
        logger.d("Storing stats files in: " + output);
        return output;
    }

    @Override
    public int update(String name, String value) throws Exception {
        // Goes through updateEntity, so it always returns 1 on success and null values are stored
        // as "".
        return updateEntity(new StatsEntity(name, value));
    }
}
