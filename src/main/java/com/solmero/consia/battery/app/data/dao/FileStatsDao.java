/*
 * Keeps named stats as key=value lines in one file and serves reads from a sorted in-memory copy.
 * Each change takes an in-process write lock and then an OS lock on a separate lock file;
 * prepareForWrite reloads the copy if the file changed since the last load, the copy is edited,
 * saveProperties rewrites the whole file through a temp file and renames, and releaseWriteLock
 * stamps the load time and drops both locks. Construction and clearCache first run
 * recoverFromWriteFailure, which promotes an orphaned temp file and adds default stats to a short
 * file.
 */
package com.solmero.consia.battery.app.data.dao;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.solmero.consia.app.common.file.FileUtil;
import com.solmero.consia.battery.app.data.constants.entities.StatsEntityConstants;
import com.solmero.consia.battery.app.data.entities.StatsEntity;
import com.solmero.consia.battery.app.data.stats.DefaultStats;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileStatsDao implements StatsDao {

    private static final String PROPERTY_FILE_NAME = "BE_STATS.properties";

    /**
     * File name for the temp file during recovery.
     */
    private static final String STATS_TEMP_FILE = "TEMP_BE_STATS_FILE.txt";

    /**
     * File name for the backup file during recovery.
     */
    private static final String STATS_BACKUP_FILE = "BE_STATS_BACKUP_FILE.txt";
    private final File statsDaoFile;
    /**
     * Receives the new contents in atomicWriteToFile before being renamed onto the stats file.
     */
    private File tempFile = null;
    /**
     * Holds the previous stats file between the two renames of a write; it is deleted once the
     * stats file exists again.
     */
    private File backupFile = null;
    /**
     * A TreeMap, so the file is always written in key order; a stat saved with a null value is
     * held here as an empty string.
     */
    private final Map<String, String> statsCache = Maps.newTreeMap();
    /**
     * These locks only order threads of this process; other processes are kept out by the FileLock
     * on lockFile, which writers take after write.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock read = readWriteLock.readLock();
    private final Lock write = readWriteLock.writeLock();
    private static final Logger logger = LoggerFactory.getLogger();
    /**
     * Stamped at every lock release and compared with the file's modification time in
     * prepareForWrite to decide whether the cache is stale.
     */
    private long lastStatsLoadTime;
    private File lockFile;
    /**
     * Opened in "rws" mode, which creates the lock file when absent; waitForWriteLock reopens it
     * if its channel has been closed.
     */
    private RandomAccessFile lockFileHandle;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile FileStatsDao instance = null;

    FileStatsDao(File statsDaoFile) throws IOException, PersistenceException {

        Preconditions.checkNotNull(statsDaoFile);
        this.statsDaoFile = statsDaoFile;
        this.tempFile =
                new File(this.statsDaoFile.getParentFile(), STATS_TEMP_FILE);
        this.backupFile =
                new File(this.statsDaoFile.getParentFile(), STATS_BACKUP_FILE);

        logger.d("Storing stats in file:"
                + this.statsDaoFile.getAbsolutePath());
        logger.d("Stats temp file:" + this.tempFile.getAbsolutePath());
        logger.d("Stats backup file:" + this.backupFile.getAbsolutePath());
        lockFile = new File(statsDaoFile.getParentFile(), ".beStatsLock");
        // Opening fails with an IOException if the parent directory is missing or not writable,
        // before any stats are read.
        lockFileHandle =
                new RandomAccessFile(
                        lockFile,
                        "rws");
        grabLockAndLoadStats();
    }

    /**
     * Returns a singleton.
     */
    public static StatsDao getInstance() {

        return getInstance(getDefaultDaoFileLocation());
    }

    /**
     * Returns a singleton.
     */
    public static StatsDao getInstance(File dumpFile) {
        // Only the first successful call decides the file; later calls return that instance
        // whatever file they pass, and a failed call leaves instance null so the next one retries.
        if (instance == null) {
            synchronized (FileStatsDao.class) {
                if (instance == null) {
                    try {
                        instance = new FileStatsDao(dumpFile);
                    } catch (Exception e) {
                        throw new RuntimeException(
                                "Problem loading stats from file: "
                                        + dumpFile.getAbsolutePath(), e);
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public void clearCache() throws PersistenceException {

        // Rather than emptying the cache, this repeats the recovery check and rereads the whole
        // file.
        grabLockAndLoadStats();
    }

    @Override
    public Collection<StatsEntity> get() {

        List<StatsEntity> statsEntities = Lists.newArrayList();
        // Held for the whole loop because the name set is a live view of the cache; the nested
        // read locks in getValueFromCache are allowed as read locks are reentrant.
        read.lock();
        try {
            for (String statName : getAllStatNamesFromCache()) {
                statsEntities.add(new StatsEntity(statName,
                        getValueFromCache(statName)));
            }
        } finally {
            read.unlock();
        }
        return statsEntities;
    }

    @Override
    public void update(Collection<StatsEntity> statsEntities)
            throws PersistenceException {

        // One lock and one file rewrite cover the whole batch; if prepareForWrite throws, it has
        // already released its locks.
        FileLock fileLock = prepareForWrite();
        try {
            for (StatsEntity stat : statsEntities) {
                // updateCache changes the caller's entities, turning null values into empty
                // strings; for repeated names the last one wins.
                updateCache(stat);
            }
            saveProperties(fileLock);
        } catch (IOException e) {
            throw new PersistenceException(
                    "Failed to update batch.", e);
        } finally {
            releaseWriteLock(fileLock);
        }

    }

    @Override
    public int create(Collection<StatsEntity> data) throws PersistenceException {

        update(data);
        // Returns the input size, not the number of distinct keys: two entities named "x" give 2
        // although one entry remains.
        return data.size();
    }

    @Override
    public String getStringValue(String key) throws PersistenceException {

        return getValueFromCache(key);
    }

    @Override
    public long getLongValue(String key) throws PersistenceException {

        String value = getStringValue(key);
        // A missing stat or one saved as null gives -1, the same as a stored "-1"; text such as
        // "abc" throws an unchecked NumberFormatException.
        return value == null ? -1 : Long.valueOf(value);
    }

    @Override
    public int getIntValue(String key) throws PersistenceException {

        String value = getStringValue(key);
        return value == null ? -1 : Integer.valueOf(value);
    }

    @Override
    public double getDoubleValue(String key) throws PersistenceException {

        String value = getStringValue(key);
        return value == null ? -1 : Double.valueOf(value);
    }

    @Override
    public boolean getBooleanValue(String key) throws PersistenceException {

        String value = getStringValue(key);
        // Missing gives false, and any text other than "true" in any letter case also gives false.
        return value == null ? false : Boolean.valueOf(value);
    }

    @Override
    public int update(String key, String value) throws Exception {


        return update(new StatsEntity(key, value));
    }

    @Override
    public int create(StatsEntity stats) throws PersistenceException {

        return update(stats);
    }

    @Override
    public void createNewOnly(Collection<StatsEntity> stats)
            throws PersistenceException {

        FileLock fileLock = prepareForWrite();
        try {
            for (StatsEntity stat : stats) {

                // Because getValueFromCache maps empty strings to null, a stat saved with a null
                // value counts as absent and is overwritten. The reload in prepareForWrite lets
                // this check see stats from other processes.
                if (getValueFromCache(stat.getName()) == null) {
                    updateCache(stat);
                }
            }
            saveProperties(fileLock);
        } catch (IOException e) {
            throw new PersistenceException(
                    "Failed to create new stats " + stats, e);
        } finally {
            releaseWriteLock(fileLock);
        }

    }

    @Override
    public int update(StatsEntity stats) throws PersistenceException {

        FileLock fileLock = prepareForWrite();
        try {
            updateCache(stats);
            saveProperties(fileLock);
        } catch (IOException e) {
            throw new PersistenceException(
                    "Failed to update stats " + stats, e);
        } finally {
            releaseWriteLock(fileLock);
        }
        // Always 1 on success, whether the key was new or replaced.
        return 1;
    }

    @Override
    public int deleteById(String id) throws PersistenceException {

        FileLock fileLock = prepareForWrite();
        try {
            // Edits the map directly because the write lock from prepareForWrite is held. A stat
            // saved as null is removed without the warning, since remove returns its empty string.
            String value = statsCache.remove(id);
            if (value == null) {
                logger.w("Could not delete stat with name: " + id
                        + ". Not found in Stats cache.");
            }
            saveProperties(fileLock);
        } catch (IOException e) {
            throw new PersistenceException("Failed to delete stat: " + id, e);
        } finally {
            releaseWriteLock(fileLock);
        }
        // Returns 0 whether or not the stat existed; the file is rewritten either way.
        return 0;
    }

    @Override
    public void delete() throws PersistenceException {

        FileLock fileLock = prepareForWrite();
        try {
            statsCache.clear();
            // Leads to an empty file, which makes atomicWriteToFile log its empty-contents
            // warning.
            saveProperties(fileLock);
        } catch (IOException e) {
            throw new PersistenceException("Failed to delete all stats", e);
        } finally {
            releaseWriteLock(fileLock);
        }

    }

    @Override
    public float getFloatValue(String key) throws PersistenceException {

        String value = getStringValue(key);
        return value == null ? -1f : Float.valueOf(value);
    }

    @Override
    public StatsEntity queryForId(String statName) throws PersistenceException {

        read.lock();
        try {
            // Reads the map directly so a missing stat (null result) differs from one saved with a
            // null value (entity with null value).
            String value = statsCache.get(statName);
            if (value == null) {
                return null;
            } else {
                return "".equals(value)
                        ? new StatsEntity(statName, null)
                        : new StatsEntity(statName, value);
            }
        } finally {
            read.unlock();
        }
    }

    /**
     * Checks the stats file for earlier write failures and loads the stats.
     *
     * @throws PersistenceException
     */

    private void grabLockAndLoadStats() throws PersistenceException {
        // Hold the lock until reading is done so no other writer changes the
        // file while it is being read.
        try {
            // Recovery and reading run under the file lock so no other process is halfway through
            // its rename sequence meanwhile; any failure is wrapped again.
            FileLock fileLock = waitForWriteLock();

            try {
                recoverFromWriteFailure();
                loadStats(fileLock);
            } finally {
                releaseWriteLock(fileLock);
            }

        } catch (Exception e) {
            throw new PersistenceException("Problem loading stats from file.",
                    e);
        }
    }

    private FileLock prepareForWrite() throws PersistenceException {

        // Lock the file before writing so that no other writer writes to it
        // at the same time.
        FileLock fileLock = waitForWriteLock();
        try {
            // If another process wrote after our last release, the modification time is later than
            // lastStatsLoadTime and the cache is reloaded before editing, so its stats are not
            // overwritten.
            long statsFileLastModifiedTime = statsDaoFile.lastModified();
            if (statsFileLastModifiedTime > lastStatsLoadTime) {
                logger.d("Reloading stats as the file was modified @ "
                        + new Date(statsFileLastModifiedTime)
                        + ". Previous load was @ "
                        + new Date(lastStatsLoadTime)
                        + ". Cached records are "
                        + (statsFileLastModifiedTime - lastStatsLoadTime)
                        + " ms stale.");
                loadStats(fileLock);
            }
        } catch (PersistenceException e) {
            // The caller never receives the lock on this path, so it is released here.
            releaseWriteLock(fileLock);
            throw new PersistenceException(
                    "Problem preparing file ("
                            + statsDaoFile + ") for write.", e);
        }
        return fileLock;
    }

    /**
     * Waits for the write lock to be held, so the caller can write to the file.
     *
     * @throws PersistenceException
     *             if lock cannot be held.
     */
    private FileLock waitForWriteLock() throws PersistenceException {

        // Taken before the FileLock because a second thread of this process asking the same
        // channel for an overlapping lock would get an OverlappingFileLockException instead of
        // waiting.
        write.lock();
        try {
            // FileChannel.lock closes the channel when the waiting thread is interrupted, so a
            // closed handle is replaced before locking.
            if (!lockFileHandle.getChannel().isOpen()) {
                lockFileHandle =
                        new RandomAccessFile(
                                lockFile,
                                "rws");
            }
            FileLock fileLock = lockFileHandle.getChannel().lock();
            return fileLock;
        } catch (IOException e) {
            // Undone here because the caller gets no lock to release.
            write.unlock();
            throw new PersistenceException(
                    "Could not lock file("
                            + statsDaoFile + ") for write.", e);
        }
    }

    /**
     * Let go of the write lock on the file.
     */
    private void releaseWriteLock(FileLock fileLock) {

        // Stamped while the file lock is still held, after this process's own write, so that write
        // does not trigger a reload next time.
        try {
            // Manually update the lastStatsLoadTime as we don't want to depend
            // on the File.lastModified which is only accurate to a second.
            lastStatsLoadTime = System.currentTimeMillis();
            fileLock.release();
        } catch (IOException e) {
            logger.e("Problem releasing lock",
                    e);
        }
        // Runs even when release fails; the caller must hold write from waitForWriteLock or unlock
        // throws IllegalMonitorStateException.
        write.unlock();
    }

    /**
     * Retrieve a stat value by its name.
     */
    private String getValueFromCache(String statName) {

        read.lock();
        try {
            String value = statsCache.get(statName);
            // A stat saved as null and a missing stat both return null here.
            value = "".equals(value) ? null : value;
            return value;
        } finally {
            read.unlock();
        }
    }

    /**
     * Reloads all stats from the DAO file. This assumes that the parameter
     * fileLock is already holding the lock for statsDaoFile!
     *
     * @param fileLock
     *            which protects the statsDaoFile from being modified.
     */
    private void loadStats(FileLock fileLock) throws PersistenceException {

        // A released lock, or one whose channel was closed, is rejected before reading.
        if (!fileLock.isValid()) {
            throw new PersistenceException(
                    fileLock + " not valid");
        }
        Map<String, String> tempCache = Maps.newTreeMap();
        try {
            List<String> stats =
                    Files.readLines(statsDaoFile, Charset.defaultCharset());
            for (String line : stats) {
                // Splits at the first '=' only: "a=b=c" gives key "a" and value "b=c", a line
                // without '=' gives an empty value, and a repeated key keeps its last line.
                String[] keyvalue = line.split("=", 2);
                String value = keyvalue.length == 2 ? keyvalue[1] : "";
                tempCache.put(keyvalue[0], value);
            }

            if (tempCache.isEmpty()) {
                logger.w("Stats file looks empty");
            }

            // Replaced only after the whole file parsed, so a read failure leaves the previous
            // cache in place.
            statsCache.clear();
            statsCache.putAll(tempCache);

        } catch (Exception e) {
            logger.e("Problem while initialising file DAO: "
                    + statsDaoFile, e);
            throw new PersistenceException(
                    "Problem while initialising file DAO: "
                            + statsDaoFile, e);
        }
    }

    /**
     * Get the names of all stats in the cache.
     */
    private Set<String> getAllStatNamesFromCache() {

        read.lock();
        try {
            // The read lock covers only this call, so callers iterate the live view under their
            // own lock: get under read, saveProperties under write.
            return statsCache.keySet();
        } finally {
            read.unlock();
        }
    }

    /**
     * Puts the given stat into the in-memory cache.
     *
     * @param stats
     *            the stat to store.
     */
    private void updateCache(StatsEntity stats) {
        // Called only while the write lock is held; the caller's entity is changed in place.
        if (stats.getValue() == null) {
            // Null values are stored as empty strings.
            stats.setValue("");
        }
        statsCache.put(stats.getName(), stats.getValue());
    }

    /**
     * Saves the in-memory properties into the DAO file. This assumes that this
     * thread is holding the write lock for the statsDaoFile.
     *
     * @param fileLock
     *            lock that protects the statsDaoFile from simultaneous writes.
     * @throws PersistenceException
     *             thrown if the lock is not valid.
     */
    private void saveProperties(FileLock fileLock)
            throws PersistenceException, IOException {
        if (!fileLock.isValid()) {
            throw new PersistenceException(
                    fileLock + " not valid");
        }
        StringBuilder builder = new StringBuilder();

        // One line per stat in key order with CRLF endings; a stat held as an empty string is
        // written as "name=".
        for (String statKey : getAllStatNamesFromCache()) {
            builder.append(statKey + "="
                    + Strings.nullToEmpty(getValueFromCache(statKey))
                    + "\r\n");
        }

        // Write the stats contents bytes to the file.
        atomicWriteToFile(builder.toString());
        // Runs after the file is replaced, while both locks are still held.
        simulateSlowWrite();
    }

    @VisibleForTesting
    protected void simulateSlowWrite() {
        // Hook for tests, does nothing by default.
    }

    /**
     * Creates a File for persisting stats Properties.
     */
    private static File getDefaultDaoFileLocation() {
        String statsFileParentDirPath =
                "/data/data/com.solmero.snapdragon.app/databases/ConsiaBatteryApp.db";
        // Uses the directory of the database path; if it cannot be written, falls back to the
        // current working directory.
        File statsDaoDir = new File(statsFileParentDirPath).getParentFile();
        File statsDaoFile = null;
        if (statsDaoDir.canWrite()) {
            statsDaoFile = new File(statsDaoDir, PROPERTY_FILE_NAME);
        } else {
            statsDaoFile = new File(".", PROPERTY_FILE_NAME);
        }
        logger.d("Storing stats files in: " + statsDaoFile);
        return statsDaoFile;
    }

    /**
     * Writes stats contents to file by writing to a temporary file first. This
     * protects the stats file against failures mid write.
     *
     * @throws IOException
     */
    private void atomicWriteToFile(CharSequence fileContents) throws
            IOException {

        if (fileContents.length() == 0) {
            logger.w(
                    "Byte array to write to the stats file: "
                            + this.statsDaoFile.getAbsolutePath()
                            + " is empty, only valid for delete() operation.");
        }
        // 1) Lock stats file (already done)
        // 2) Write to temp file
        Files.copy(this.statsDaoFile, this.tempFile);
        Files.write(fileContents, this.tempFile, Charset.defaultCharset());
        // 3) Rename stats to backup
        boolean renameStatsToBackupSuccess = statsDaoFile.renameTo(backupFile);
        if (!renameStatsToBackupSuccess) {
            logger.w("Problem renaming file: " + statsDaoFile.getAbsolutePath()
                    + " to: " + backupFile.getAbsoluteFile());
            throw new IOException("Problem renaming file: " + statsDaoFile.getAbsolutePath()
                    + " to: " + backupFile.getAbsoluteFile());
        } else {
            // 4) Rename temp to stats
            performFileSwitch(tempFile, statsDaoFile);
            // 5) Cleanup, as we don't expect to need the backup file until next
            // write
            if (backupFile != null && backupFile.exists()
                    && statsDaoFile.exists()) {
                backupFile.delete();
            }
        }
    }

    /**
     * Verifies that the stats file contents are in a healthy state.
     *
     * @throws PersistenceException
     */
    private void recoverFromWriteFailure() throws IOException,
            PersistenceException {

        logger.d(
                "Checking stats file for previous write failures.");
        logger.d(
                "Storing stats in file:"
                        + this.statsDaoFile
                                .getAbsolutePath()
                        + ", length: " + statsDaoFile.length() + " bytes.");
        logger.d("Stats temp file:"
                + tempFile.getAbsolutePath() + ", length: " + tempFile.length()
                + " bytes.");
        logger.d(
                "Stats backup file:"
                        + this.backupFile
                                .getAbsolutePath()
                        + ", length: " + backupFile.length() + " bytes.");
        // A missing stats file with both backup and temp present means a write stopped between its
        // renames, and temp holds the complete new contents; otherwise the touch below creates an
        // empty file.
        if (!statsDaoFile.exists()) {
            if (this.backupFile != null && backupFile.exists()
                    && tempFile != null && tempFile.exists()) {
                logger.w(
                        "Stats DAO file("
                                + statsDaoFile + ") is missing but backup file("
                                + backupFile.getAbsolutePath() + " and temp file("
                                + tempFile.getAbsolutePath()
                                + ") exist, recovering from write failure using the temp file.");
                performFileSwitch(tempFile, statsDaoFile);
            }
        } else if (statsDaoFile.exists()) {

            logger.d(
                    "BE Stats file does exists with length: " + statsDaoFile.length());

            // Only line counts are compared: with 10 default stats, a 7-line file triggers
            // recovery, while a 10-line file lacking some defaults does not.
            int defaultStatsSize = DefaultStats.get().size();
            int statsFileSize = FileUtil.lineCount(statsDaoFile);

            if (statsFileSize < defaultStatsSize) {
                logger.d(
                        "Stats file contains less the default number of Stats: " + defaultStatsSize
                                + ". So we will start the recovery... ");

                recoverDefaultStats();
                logger.d("Stats recovery complete...");
            }

            // The stats file is all good - cleanup backup/temp.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            } else if (backupFile != null && backupFile.exists()) {
                backupFile.delete();
            }
        }

        // Creates an empty stats file when none exists and sets its modification time to now.
        Files.touch(statsDaoFile);
    }

    /**
     * Attempts to rename the fromFile to the toFile, logging a warning on
     * failure.
     */
    private void performFileSwitch(File fromFile, File toFile) {
        boolean fileSwitchSuccess = fromFile.renameTo(toFile);
        if (!fileSwitchSuccess) {
            logger.w("Problem renaming file: "
                    + fromFile.getAbsolutePath() + " to: "
                    + toFile.getAbsoluteFile());
        }
    }

    /**
     * Recovers the stats file by writing the current set of default stats.
     *
     * @throws IOException
     */
    private void recoverDefaultStats() throws IOException {

        StringBuilder builder = new StringBuilder();
        Map<String, String> stats = Maps.newTreeMap();
        // Parsed as in loadStats; defaults then fill only missing names, so existing values are
        // kept.
        for (String line : Files.readLines(statsDaoFile, Charset.defaultCharset())) {
            String[] keyvalue = line.split("=", 2);
            stats.put(keyvalue[0], keyvalue.length == 2 ? keyvalue[1] : "");
        }
        for (StatsEntity s : DefaultStats.get()) {
            if (!stats.containsKey(s.getName())) {
                stats.put(s.getName(), s.getValue());
            }
        }

        // Update recovery time.
        String statsRecoveryTime =
                StatsEntityConstants.BE_STATS_RECOVERY_TIME;
        String currentRecoveryTime = String.valueOf(System.currentTimeMillis());
        stats.put(statsRecoveryTime, currentRecoveryTime);
        for (Map.Entry<String, String> entry : stats.entrySet()) {
            createStatsRecordForFile(builder, entry.getKey(), entry.getValue());
        }

        atomicWriteToFile(builder.toString());
    }

    /**
     * Appends a properly formatted record for the stats file, formatted as
     * "key=value" followed by a line break.
     *
     * @param s
     * @param key
     * @param value
     */
    private static void createStatsRecordForFile(StringBuilder s,
            String key, String value) {

        // Same line format as saveProperties, a null value being written empty.
        s.append(key).append("=").append(Strings.nullToEmpty(value))
                .append("\r\n");
    }
}
