/*
 * Manages the on-disk side of the stats store: a key=value text file, a temp file and a backup
 * file used to swap new contents in, and a lock file shared between processes. Writers call
 * prepareForWrite, change the shared map, call writePropertiesToFile and finish with
 * releaseWriteLock. The release time is compared with the file's modification time on the next
 * write to detect changes made by another process. grabLockAndLoadStats first repairs leftovers of
 * an interrupted swap, then loads the file into the map, which is owned by the caller along with
 * the in-process lock.
 */
package com.solmero.consia.data.file;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;

class FileManager {
    private static final Logger logger = LoggerFactory.getLogger();
    private static final String CONSIA_STATS_RECOVERY_TIME = "CONSIA_STATS_RECOVERY_TIME";
    private static final String KEYVALUE_BACKUP_FILE = "_BACKUP_FILE.txt";
    private final Lock writeLock;
    private final File statsDaoFile;
    private final Map<String, String> statsCache;
    private final File tempFile;
    private final File backupFile;
    
    private File lockFile;
    private RandomAccessFile lockFileHandle;
    /**
     * Time of the last lock release in epoch millis; it stays zero until the first release, so a
     * write before then reloads whenever the file has a modification time.
     */
    private long lastStatsLoadTime;

    public FileManager(File statsDaoFile, Lock writeLock, Map<String, String> statsCache) throws FileNotFoundException {
        this.statsDaoFile = statsDaoFile;
        this.writeLock = writeLock;
        this.statsCache = statsCache;
        String name = this.statsDaoFile.getName();
        // The stats file name must contain a dot. For "stats.txt" the partial name is "stats",
        // giving "TEMP_stats_FILE.txt" and "stats_BACKUP_FILE.txt" in the same directory; without
        // a dot, substring(0, -1) throws.
        String partialName = name.substring(0, name.lastIndexOf("."));
        String tempFileName = "TEMP_" + partialName + "_FILE.txt";
        String backUpFileName = partialName + KEYVALUE_BACKUP_FILE;
        this.tempFile = new File(this.statsDaoFile.getParentFile(), tempFileName);
        this.backupFile = new File(this.statsDaoFile.getParentFile(), backUpFileName);

        logger.d("Storing stats in file:" + this.statsDaoFile.getAbsolutePath() + ", length: "
                + this.statsDaoFile.length() + " bytes.");

        logger.d("Stats temp file:" + this.tempFile.getAbsolutePath() + ", length: "
                + this.tempFile.length() + " bytes.");
        logger.d("Stats backup file:" + this.backupFile.getAbsolutePath() + ", length: "
                + this.backupFile.length() + " bytes.");
        this.lockFile = new File(this.statsDaoFile.getParentFile(),
                ".consiaStatsLock");
        // Mode "rws" creates the lock file if it is absent; the handle stays open so that its
        // channel can be locked by later writes.
        this.lockFileHandle = new RandomAccessFile(this.lockFile, "rws");
    }

    void atomicWriteToFile(final byte[] atomicBytesToFlush) throws IOException {
        if (atomicBytesToFlush.length == 0) {
            logger.w("Byte array to write to the stats file: " + statsDaoFile.getAbsolutePath()
                    + " is empty, only valid for delete() operation.");
        }
        /**
         * Copy the current file to Temp, then copy the byte array to temp file
         */
        Files.copy(statsDaoFile, tempFile);
        // The temp file ends up holding exactly the new bytes, overwriting the copy just made.
        Files.write(atomicBytesToFlush, tempFile);
        /**
         * Swap the temp file and consia stats file
         */
        final boolean renameTo = statsDaoFile.renameTo(backupFile);
        if (!renameTo) {
            logger.w("Problem renaming file: " + statsDaoFile.getAbsolutePath() + " to: "
                    + backupFile.getAbsoluteFile());
            throw new IOException("Problem renaming file: " + statsDaoFile.getAbsolutePath() + " to: "
                    + backupFile.getAbsoluteFile());
        } else {
            performFileSwitch(tempFile, statsDaoFile);
            // performFileSwitch only logs a failed rename, so success is checked here by the stats
            // file's existence; on failure the old contents remain in the backup file.
            if (!statsDaoFile.exists()) {
                throw new IOException("Problem renaming file: " + tempFile.getAbsolutePath() + " to: "
                        + statsDaoFile.getAbsoluteFile());
            }
            /**
             * Delete Backup
             */
            if (backupFile != null && backupFile.exists()) {
                backupFile.delete();
            }
        }
    }

    /**
     * Called when you want initiate the recovery the Stats Store. Useful when
     * the recovery was incomplete or stopped or never finished in the previous
     * app session
     * 
     * @throws IOException
     * @throws PersistenceException 
     */
    private void recoverFromWriteFailure(final Collection<KeyValueEntity> keyValueEntities) throws IOException, PersistenceException {
        // There are three outcomes. If the stats file is missing and both leftovers are present,
        // temp is moved into place. If the stats file is present, leftovers are removed and
        // defaults checked. Otherwise nothing is restored.
        logger.d("Checking stats file for previous write failures.");
        logger.d("Stats file exists: " + statsDaoFile.exists() + ", length="
                + statsDaoFile.length() + " bytes.");
        logger.d("Stats Backup file exists: " + backupFile.exists() + ", length="
                + backupFile.length() + " bytes.");
        logger.d("Stats Temp file exists: " + tempFile.exists() + ", length="
                + tempFile.length() + " bytes.");

        /**
         * If Consia Stats File is missing, and Backup and Temp Files are
         * available, recover by replacing
         */
        if (!statsDaoFile.exists()) {
            if (backupFile != null && backupFile.exists() && tempFile != null
                    && tempFile.exists()) {
                logger.d("Stats DAO file("
                        + statsDaoFile
                        + ") is missing but backup file("
                        + backupFile.getAbsolutePath()
                        + " and temp file("
                        + tempFile.getAbsolutePath()
                        + ") exist, recovering from write failure using the temp file.");
                // Swap Temp with Stats
                performFileSwitch(tempFile, statsDaoFile);
            }
            /**
             * If Consia Stats file exists, Remove Temp and Backup files as File
             * Swap already happened.
             */
        } else {
            removeTempAndBackup(keyValueEntities);
        }
        // Creates an empty stats file if none exists, so the following load does not fail on a
        // first run or when nothing could be restored; otherwise it only updates the modification
        // time.
        Files.touch(statsDaoFile);
    }

    private void removeTempAndBackup(final Collection<KeyValueEntity> keyValueEntities) throws IOException {
        logger.d("Consia Stats file exists with length: " + statsDaoFile.length());
        // For example, with 10 defaults and a file of 7 non-empty lines, missing defaults are
        // merged in and the file is rewritten; blank lines are not counted.
        final int defaultStatsCount = keyValueEntities.size();
        // Check the Stats record count and attempt recovery only if it less than defaults
        if (lineCount(statsDaoFile) < defaultStatsCount) {
            logger.w("Stats contains less the default number of Stats: "
                + defaultStatsCount + "So we will start the recovery...");
            recoverDefaultStats(keyValueEntities);
            logger.w("Stats recovery complete...");
        }
        // Only one leftover is deleted per call: the temp file if present, otherwise the backup.
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        } else if (backupFile != null && backupFile.exists()) {
            backupFile.delete();
        }
    }

    /**
     * Counts non-empty lines. A read failure happens before the loop runs, so it is logged and 0
     * is returned, which makes the caller attempt recovery whenever there is at least one default.
     */
    private static int lineCount(final File statsDaoFile) {
        BufferedReader reader = null;
        int nonEmptyStatsCount = 0;
        try {
            reader = Files.newReader(statsDaoFile,
                    Charset.defaultCharset());
            for (final String line : CharStreams.readLines(reader)) {
                nonEmptyStatsCount = (line != null && line.length() > 0) ? nonEmptyStatsCount + 1
                        : nonEmptyStatsCount;
            }
        } catch (final Exception e) {
            logger.e("Problem reading file: " + statsDaoFile, e);
        } finally {
            Closeables.closeQuietly(reader);
        }
        logger.d("Number of lines: " + nonEmptyStatsCount + " in file: "
                + statsDaoFile.getAbsolutePath());
        return nonEmptyStatsCount;
    }

    /**
     * A failed rename is only logged, not thrown.
     */
    private void performFileSwitch(final File oldFile, final File newFile) {
        final boolean renameTo = oldFile.renameTo(newFile);
        if (!renameTo) {
            logger.w("Problem renaming file: " + oldFile.getAbsolutePath() + " to: "
                    + newFile.getAbsoluteFile());
        }
    }

    private void recoverDefaultStats(final Collection<KeyValueEntity> keyValueEntities) throws IOException {
        final StringBuilder builder = new StringBuilder();
        final Map<String, String> existingStats;
        try {
            existingStats = readPropertiesFromFile(statsDaoFile);
        } catch (final PersistenceException e) {
            throw new IOException("Problem reading file: " + statsDaoFile, e);
        }

        // Existing values take priority: only names absent from the file get the default, so a
        // stored value is never reset.
        for (KeyValueEntity entity : keyValueEntities) {
            // Use the default stats object for records missing from the file
            if (!existingStats.containsKey(entity.getName())) {
                existingStats.put(entity.getName(), entity.getValue());
            }
        }

        // Add a stats recovery record in the Stats file
        existingStats.put(CONSIA_STATS_RECOVERY_TIME, String.valueOf(System
                .currentTimeMillis()));
        // The map now also holds a recovery-time record with the current millis, which adds one
        // line to later counts; every entry is then written out.
        for (final Entry<String, String> entry : existingStats.entrySet()) {
            createStatsRecordForFile(builder, entry.getKey(), entry.getValue());
        }
        atomicWriteToFile(builder.toString().getBytes());
    }
    
    /**
     * Loads the stats into a {@link Map} for reading/writing. Assumes
     * exclusivity is provided by the given {@link FileLock}.
     * @throws PersistenceException 
     */
    void loadStats(final FileLock lock) throws PersistenceException {                
        // The lock must still be valid, so the map is only reloaded while this process holds the
        // file lock.
        if (!lock.isValid()) {
            throw new PersistenceException(lock + " not valid");
        }
        final Map<String, String> loadedStats = readPropertiesFromFile(statsDaoFile);
        if (loadedStats.isEmpty()) {
            logger.w("Stats file looks empty");
        }
        // Clears and refills the caller's map in place instead of replacing it, since the DAO
        // keeps a reference to the same instance.
        statsCache.clear();
        statsCache.putAll(loadedStats);
    }
    
    Map<String, String> readPropertiesFromFile(final File propertiesFile) throws PersistenceException {
        // A TreeMap keeps keys sorted, so recovery rewrites the records in key order.
        final Map<String, String> loadedStats = Maps.newTreeMap();
        try {
            final List<String> lines = Files.readLines(propertiesFile,
                    Charset.defaultCharset());
            for (String string : lines) {
                // Splits at the first '=' only: "a=b=c" gives key "a" and value "b=c", and "flag"
                // gives key "flag" with value "".
                final String[] splits = string.split("=", 2);
                if (splits == null || splits.length <= 0) {
                    continue;
                }
                loadedStats.put(splits[0], splits.length == 2 ? splits[1] : "");
            }
            return loadedStats;
        } catch (final Exception e) {
            logger.e("Problem while initialising file DAO: " + propertiesFile, e);
            // Any failure, including a missing file, is wrapped in PersistenceException.
            throw new PersistenceException("Problem while initialising file DAO: " + propertiesFile, e);
        }
    }

    /**
     * Serializes the whole map, not just the changed keys; the caller must hold the write lock so
     * that the map cannot change during the loop.
     */
    void writePropertiesToFile() throws IOException {
        final StringBuilder builder = new StringBuilder();
        final Set<Entry<String, String>> entrySet = statsCache.entrySet();
        for (final Entry<String, String> entry : entrySet) {
            createStatsRecordForFile(builder, entry.getKey(), entry.getValue());            
        }
        atomicWriteToFile(builder.toString().getBytes());                
    }

    private static void createStatsRecordForFile(final StringBuilder builder,
            final String statName, final String statValue) {
        // Each record is "name=value" ended by CRLF; a null value is written as nothing, so it
        // reads back as "".
        builder.append(statName).append("=")
                .append(Strings.nullToEmpty(statValue)).append("\r\n");
    }
    
    /**
     * Grab a lock that can be used to write to the file
     * @return a {@link FileLock}
     * @throws PersistenceException
     */
    FileLock prepareForWrite() throws PersistenceException {
        final FileLock lock = waitForWriteLock();        
        try {
            final long statsDiskLastModified = statsDaoFile.lastModified();
            // A modification time later than this process's last release means another process
            // wrote the file. For example, if the map was loaded at 1000 ms and the file was
            // written elsewhere at 1500 ms, 1500 > 1000 triggers a reload so that change is not
            // overwritten.
            if (statsDiskLastModified > lastStatsLoadTime) {
                logger.d("Reloading stats as the file was modified @ "
                        + new Date(statsDiskLastModified) + ". Previous load was @ " + new Date(lastStatsLoadTime)
                        + ". Cached records are " + (statsDiskLastModified - lastStatsLoadTime) + " ms stale.");
                loadStats(lock);                
            }
            // Send back the lock
            return lock;
        } catch (final PersistenceException ex) {
            // On failure both locks are freed before rethrowing, so the caller gets no lock to
            // release.
            releaseWriteLock(lock);            
            throw new PersistenceException("Problem preparing file (" + statsDaoFile +") for write.", ex);
        }
    }

    private FileLock waitForWriteLock() throws PersistenceException {
        // The in-process write lock is taken first so that threads of this JVM queue on it;
        // FileChannel.lock then blocks until no other process holds the file lock, and it would
        // throw if one JVM already held an overlapping lock.
        writeLock.lock();
        try {
            /**
             * Instantiate file handler and Lock the channel on same file 
             * descriptor
             */
            if (!lockFileHandle.getChannel().isOpen()) {
                // A closed channel cannot be locked, so a fresh handle on the same lock file
                // replaces it.
                lockFileHandle = new RandomAccessFile(lockFile, "rws");
            }
            return lockFileHandle.getChannel().lock();
        } catch (final IOException e) {
            // Only IOException is caught here; it releases the in-process lock, because the caller
            // receives no lock to release.
            writeLock.unlock();
            throw new PersistenceException("Could not lock file("+ statsDaoFile + ") for write.", e);
        }
    }
    
    void releaseWriteLock(final FileLock lock) {
        try {
            // The time is stamped before releasing so that this process's own earlier write does
            // not look newer than the load on the next prepareForWrite.
            lastStatsLoadTime = System.currentTimeMillis();
            lock.release();
        } catch (final IOException e) {
            logger.e("Problem releasing lock", e);
        }
        // This runs even if releasing the file lock fails, and it must run on the thread that took
        // the lock, as ReentrantReadWriteLock requires.
        writeLock.unlock();
    }

    void grabLockAndLoadStats(Collection<KeyValueEntity> keyValueEntities) throws PersistenceException {
        try {
            final FileLock lock = waitForWriteLock();
            try {
                // Recovery must come before loading, because it may move the temp file into place
                // or add default records that the load then picks up.
                recoverFromWriteFailure(keyValueEntities);
                loadStats(lock);
            } finally {
                releaseWriteLock(lock);
            }
        } catch (final Exception e) {
            // Every exception, from locking, recovery or loading, is rethrown as
            // PersistenceException with the cause kept.
            throw new PersistenceException("Problem loading stats from file.", e);
        }
    }

    /**
     * Removes the stats, backup and temp files but leaves the lock file, and takes no lock.
     */
    void deleteFiles() {
        if(statsDaoFile.exists()) {
            statsDaoFile.delete();
        }
        if(backupFile.exists()) {
            backupFile.delete();
        }
        if(tempFile.exists()) {
            tempFile.delete();
        }
    }

    public void dumpLocal(OutputStream out) throws IOException {
        // Copies the stats file's bytes as they are on disk, without parsing them.
        Files.copy(statsDaoFile, out);
    }
}
