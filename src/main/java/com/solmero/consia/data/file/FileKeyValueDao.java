/*
 * Keeps key-value stats in an in-memory map mirrored to a text file, serving reads from the map
 * and rewriting the whole file after each change. A subclass supplies default records, which the
 * constructor and clearCache pass to FileManager for crash recovery and reloading. The DAO and
 * FileManager share the map and the two halves of one read-write lock. Reads take the read lock,
 * while each write goes through prepareForWrite, which also takes a cross-process file lock and
 * reloads the map if the file changed on disk, and ends with releaseWriteLock in a finally block.
 * An empty stored value stands for null.
 */
package com.solmero.consia.data.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class FileKeyValueDao implements KeyValueDao {
    private static final Logger logger = LoggerFactory.getLogger();
    private final Lock read;
    private final FileManager fileManager;

    private final Map<String, String> statsCache = Maps.newHashMap();
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * keyValuesInFile is called from this constructor, so an override runs before the subclass's
     * own constructor body and must not rely on its fields; any load or recovery failure aborts
     * construction with PersistenceException.
     */
    protected FileKeyValueDao(final File statsDaoFile) throws IOException, PersistenceException {
        Preconditions.checkNotNull(statsDaoFile);
        read = readWriteLock.readLock();
        final Lock write = readWriteLock.writeLock();
        fileManager = new FileManager(statsDaoFile, write, statsCache);
        fileManager.grabLockAndLoadStats(keyValuesInFile());
    }

    /**
     * Default records: recovery treats their count as the minimum expected number of non-empty
     * lines in the file and fills in any that are missing from it.
     */
    protected abstract Collection<KeyValueEntity> keyValuesInFile();

    @Override
    public void setValue(final String name, final String value) throws PersistenceException {        
        // The lock is taken before the try, so a failure to get it propagates without a release;
        // once the lock is held, the finally block always frees both locks.
        final FileLock lock = fileManager.prepareForWrite();
        final KeyValueEntity keyValueEntity = new KeyValueEntity(name, value);
        try {
            updateCache(keyValueEntity);
            saveProperties(lock);
        } catch (final IOException e) {
            throw new PersistenceException("Failed to update stats " + keyValueEntity, e);
        } finally {
            fileManager.releaseWriteLock(lock);
        }
    }
    
    @Override
    public String getValue(final String name) throws PersistenceException {
        read.lock();
        try {
            return getValueFromCache(name);
        } finally {
            read.unlock();
        }
    }

    @Override
    public void clearCache() {
        // Rather than emptying the map, this reruns recovery and reloads the map from disk under
        // the write lock; failures are logged, not thrown.
        try {
            fileManager.grabLockAndLoadStats(keyValuesInFile());
        } catch (final PersistenceException e) {
            logger.e("Failed to clear cache ", e);
        }
    }

    @Override
    public Collection<KeyValueEntity> get() {
        final List<KeyValueEntity> keyValueEntities = Lists.newArrayList();
        read.lock();
        try {
            // Copies entries into new entities while the read lock is held, so the returned list
            // is a snapshot; stored empty values come back as "" here, not null.
            final Set<Entry<String, String>> entrySet = statsCache.entrySet();
            for (final Entry<String, String> entry : entrySet) {
                keyValueEntities.add(new KeyValueEntity(entry.getKey(), entry.getValue()));
            }
        } finally {
            read.unlock();
        }
        return keyValueEntities;
    }

    @Override
    public void batchUpdate(final Collection<KeyValueEntity> keyValueEntities) throws PersistenceException {
        final FileLock lock = fileManager.prepareForWrite();
        try {
            for (final KeyValueEntity entity : keyValueEntities) {
                updateCache(entity);
            }
            saveProperties(lock);
        } catch (final IOException e) {
            throw new PersistenceException("Failed to update batch.", e);
        } finally {
            fileManager.releaseWriteLock(lock);
        }
    }
    
    @Override
    public int batchInsert(final Collection<KeyValueEntity> keyValues) throws PersistenceException {
        // Returns the input size, not the number of new keys: two entities with the same name
        // count as 2 but leave one record.
        batchUpdate(keyValues);
        return keyValues.size();        
    }

    @Override
    public String getStringValue(final String name) throws PersistenceException {
        return getValue(name);
    }

    @Override
    public long getLongValue(final String name) throws PersistenceException {
        final String stringValue = getStringValue(name);
        // A missing key or an empty stored value yields -1, which callers cannot tell apart from a
        // stored -1; a non-numeric value throws NumberFormatException.
        return stringValue == null ? -1 : Long.valueOf(stringValue);
    }

    @Override
    public int getIntValue(final String name) throws PersistenceException {
        final String stringValue = getStringValue(name);
        return stringValue == null ? -1 : Integer.valueOf(stringValue);
    }

    @Override
    public double getDoubleValue(final String name) throws PersistenceException {
        final String stringValue = getStringValue(name);
        return stringValue == null ? -1 : Double.valueOf(stringValue);
    }

    @Override
    public boolean getBooleanValue(final String name) throws PersistenceException {
        final String stringValue = getStringValue(name);
        // A missing or empty value gives false; Boolean.valueOf is true only for "true" in any
        // letter case, so "yes" gives false.
        return stringValue == null ? false : Boolean.valueOf(stringValue);
    }

    @Override
    public int insert(final KeyValueEntity keyValueEntity) throws PersistenceException {
        setValue(keyValueEntity.getName(), keyValueEntity.getValue());
        return 1;
    }

    @Override
    public void createNewOnly(final Collection<KeyValueEntity> keyValueEntities) throws PersistenceException {
        final FileLock lock = fileManager.prepareForWrite();
        try {
            for (final KeyValueEntity entity : keyValueEntities) {
                // A key whose stored value is empty counts as absent, so it is overwritten; the
                // file is rewritten even when nothing was added.
                if(getValueFromCache(entity.getName()) == null) {
                    updateCache(entity);
                }
            }
            saveProperties(lock);
        } catch (final IOException e) {
            throw new PersistenceException("Failed to create new stats " + keyValueEntities, e);
        } finally {
            fileManager.releaseWriteLock(lock);
        }    
    }

    @Override
    public void delete(final String consiaStatsId) throws PersistenceException {
        final FileLock lock = fileManager.prepareForWrite();
        try {
           final String removed = statsCache.remove(consiaStatsId);
           // An unknown name writes nothing and returns; the finally block still releases the
           // locks.
           if (removed == null) {
               logger.w("Could not delete stat with name: " + consiaStatsId + ". Not found in Stats cache.");
               return;
           }
           saveProperties(lock);
        } catch (final IOException e) {
            throw new PersistenceException("Failed to delete stat: " + consiaStatsId, e);
        } finally {
            fileManager.releaseWriteLock(lock);
        }        
    }

    @Override
    public void delete() throws PersistenceException {
        final FileLock lock = fileManager.prepareForWrite();
        try {
            // Writes an empty file, which atomicWriteToFile logs as a warning before swapping it
            // in.
            statsCache.clear();
            saveProperties(lock);
        } catch (final IOException e) {
            throw new PersistenceException("Failed to delete all stats", e);
        } finally {
            fileManager.releaseWriteLock(lock);
        }
    }
    
    @Override
    public float getFloatValue(final String name) throws PersistenceException {
        final String stringValue = getStringValue(name);
        return stringValue == null?-1:Float.valueOf(stringValue);
    }
    
    @Override
    public KeyValueEntity findById(final String id) throws PersistenceException {
        read.lock();
        try {
            String value = statsCache.get(id);
            if(value == null) {
                return null;
            }
            // Unlike getValue, this separates a missing key (null) from a key stored with no value
            // (an entity whose value is null).
            if ("".equals(value)) {
                return new KeyValueEntity(id, null);
            } else {
                return new KeyValueEntity(id, value);
            }
        } finally {
            read.unlock();
        }
        
    }
    
    
    /**
     * Test hook run after each file write while both locks are still held, so an override can
     * stretch the locked window.
     */
    @VisibleForTesting
    protected void simulateSlowWrite() {
        // Place holder for delay while testing
    }

    /**
     * Maps the empty string, which is how a null value is stored, back to null; a missing key also
     * gives null.
     */
    private String getValueFromCache(final String name) {
        final String value = statsCache.get(name);
        return "".equals(value)?null:value;
    }

    private void updateCache(final KeyValueEntity keyValueEntity) {
        // Mutates the caller's entity, replacing a null value with "" so the map never holds null.
        if (keyValueEntity.getValue() == null) {
            keyValueEntity.setValue("");
        }
        statsCache.put(keyValueEntity.getName(), keyValueEntity.getValue());
    }
    
    private void saveProperties(final FileLock lock) throws IOException, PersistenceException {
        // Refuses to write through a file lock that was released or whose channel was closed.
        if (!lock.isValid()) {
            throw new PersistenceException(lock + " not valid");
        }
        fileManager.writePropertiesToFile();
        simulateSlowWrite();
    }
    
    public void deleteFiles() {
        fileManager.deleteFiles();
    }

    @Override
    public void dumpLocal(final OutputStream out) throws IOException, PersistenceException {
        fileManager.dumpLocal(out);
    }
}
