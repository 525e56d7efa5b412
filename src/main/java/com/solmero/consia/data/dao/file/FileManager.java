package com.solmero.consia.data.dao.file;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.solmero.consia.app.common.file.FileUtil;
import com.solmero.consia.data.constants.DefaultStats;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.StatsEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Helper class to not have too many things on Stats File DAO.
 * 
 */
class FileManager {

	private static final Logger logger = LoggerFactory.getLogger();
	private static final String STATS_TEMP_FILE = "TEMP_CONSIA_STATS_FILE.txt";
	private static final String STATS_BACKUP_FILE = "CONSIA_STATS_BACKUP_FILE.txt";
	private final File statsDaoFile;
	private final Lock writeLock;
	private final Map<String, String> statsCache;

    private RandomAccessFile lockFileHandle;

    private File lockFile;

	// Stores the last time that the write lock was released, i.e. the cache was in sync with the disk
    private long lastStatsLoadTime;

    private File tempFile = null;
    private File backupFile = null;

	/**
	 * Constructor.
	 * 
	 * @param statsDaoFile the stats file
	 * @param writeLock lock guarding writes to the stats cache
	 * @param statsCache in-memory copy of the stats
	 * @throws FileNotFoundException the lock file could not be opened
	 */
	public FileManager(final File statsDaoFile, final Lock writeLock,
			final Map<String, String> statsCache) throws FileNotFoundException {
		this.statsDaoFile = statsDaoFile;
		this.writeLock = writeLock;
		this.statsCache = statsCache;

		tempFile = new File(this.statsDaoFile.getParentFile(),STATS_TEMP_FILE);
        backupFile = new File(this.statsDaoFile.getParentFile(),STATS_BACKUP_FILE);

        logger.d("Storing stats in file:" + this.statsDaoFile.getAbsolutePath()+ ", length: "+this.statsDaoFile.length()+" bytes.");
        logger.d("Stats temp file:" + tempFile.getAbsolutePath()+ ", length: "+tempFile.length()+" bytes.");
        logger.d("Stats backup file:" + backupFile.getAbsolutePath()+ ", length: "+backupFile.length()+" bytes.");

		this.lockFile = new File(this.statsDaoFile.getParentFile(), ".consiaStatsLock");
		this.lockFileHandle = new RandomAccessFile(lockFile, "rws");
	}

	/**
	 * Writes bytes to a temporary file and then swaps the original file with the temporary file.
	 * 
     * @param bytes contents to write to the file.
	 * @throws IOException
	 */
	void atomicWriteToFile(byte[] bytes) throws IOException {

	  //A zero length byte array is only valid for the delete just make sure it is not an issue in all other cases
	  if( bytes.length == 0 ) {
	    // An empty write still goes through the swap. The file then has fewer lines than there are
	    // default stats, so the next recovery writes them back.
	    logger.w("Byte array to write to the stats file: " + statsDaoFile.getAbsolutePath() + " " +
	        "is empty, only valid for delete() operation.");
	  }

    /* Perform the following to make sure the write to file is atomic.
          1. Copy the original file into a temporary file.
          2. Write the contents of the byte array into the temporary file.
          3. Rename the original file to the backup file.
          4. Rename the temp file to the original file.
          5. Delete the backup file.
    */

      Files.copy(statsDaoFile, tempFile);
      Files.write(bytes,tempFile);

      // The original is moved aside before the temp file takes its name. An interruption from here
      // on leaves a backup and a temp file but no stats file. recoverFromWriteFailure repairs that
      // state by promoting the temp file.
      if( !statsDaoFile.renameTo(backupFile) ) {
        logger.w("Problem renaming file: " + statsDaoFile.getAbsolutePath() + " to: " + backupFile.getAbsoluteFile());
        throw new IOException("Problem renaming file: " + statsDaoFile.getAbsolutePath() + " to: " + backupFile.getAbsoluteFile());
      }
      performFileSwitch(tempFile, statsDaoFile);
      // performFileSwitch only logs a failed rename, so success is checked by whether the file
      // exists.
      if( !statsDaoFile.exists() ) {
        throw new IOException("Problem renaming file: " + tempFile.getAbsolutePath() + " to: " + statsDaoFile.getAbsoluteFile());
      }

      if( backupFile != null ) {
        if( backupFile.exists() ) {
          // If the process stops before this delete, the leftover backup is removed at the next
          // startup.
          backupFile.delete();
        }
      }
	}

	/**
	 * Performs validation on the state of the stats file. Will restore the stats file from either
   * the temp file or the default stats. this function should always be run when the lock
   * is grabbed.
	 *
   * @throws IOException we were not able to read or write to the stats file.
   * @throws PersistenceException we were not able to restore the default stats.
	 */
	private void recoverFromWriteFailure() throws IOException, PersistenceException {
    /*
        Perform the following checks to confirm that there are no errors with the file system state.
        1. If the consia stats file does not exist but both the backup file and the temp file do, a write
           was interrupted; the temp file holds the newest data and becomes the stats file.
        2. If the stats file exists but holds fewer lines than there are default stats, the default
           stats are written back.
        3. If the stats file exists, a leftover temp file (or otherwise backup file) is deleted.
    */
    logger.d("Checking stats file for previous write failures.");
    logger.d("Stats file exists: " + statsDaoFile.exists() + ", length="+statsDaoFile.length()+" bytes.");
    logger.d("Stats Backup file exists: " + backupFile.exists() + ", length="+backupFile.length()+" bytes.");
    logger.d("Stats Temp file exists: " + tempFile.exists() + ", length="+tempFile.length()+" bytes.");

    /*
        The previous Stats file is not even on the filesystem, the temp file should be used if it exists.
        and hope for the best.
     */
    if( !statsDaoFile.exists() ) {
      //Check if we are in the middle of writing out the file, if that is the case perform the recovery.
      if( backupFile != null && backupFile.exists() &&
          tempFile != null && tempFile.exists() ) {

        logger.d("Stats DAO file(" + statsDaoFile + ") is missing but backup file(" +
                 backupFile.getAbsolutePath() + " and temp file(" +
                 tempFile.getAbsolutePath() + ") exist, recovering from write failure using the temp file.");

        // The temp file already holds the new contents. If only one of the two files exists,
        // nothing is restored here.
        performFileSwitch(tempFile, statsDaoFile);
      }
    } else {
      logger.d("Consia Stats file exists with length: "+statsDaoFile.length());

      int defaultStatsSize = DefaultStats.get().size();
      int statsFileLineCount = FileUtil.lineCount(statsDaoFile);

      //If there are less then the number of default stats then we are missing some default stats.
      if( statsFileLineCount < defaultStatsSize ) {
        logger.w("Stats contains less the default number of Stats: " + defaultStatsSize + "So we will start the recovery...");
        recoverDefaultStats();
        logger.w("Stats recovery complete...");
      }

      //If we already have a stats file and the temp or backup file. Lets delete them to clean out.
      if( tempFile != null && tempFile.exists() ) {
        tempFile.delete();
      } else if ( backupFile != null && backupFile.exists()) {
          backupFile.delete();
      }
    }

    //Update the last modified date of the consia stats to be the current date.
    Files.touch(statsDaoFile);
  }

  private void performFileSwitch( final File old, final File newFile  ) {
    if( !old.renameTo(newFile) ) {
      logger.w("Problem renaming file: " + old.getAbsolutePath() + " to: " + newFile.getAbsoluteFile());
    }
  }

  /**
   * Restore the stats file to have all the default stats in it.
   * @throws IOException Problem with writing to the stats file.
   */
  private void recoverDefaultStats() throws IOException {
    StringBuilder sb = new StringBuilder();
    final Map<String, String> stats;
    try {
      stats = readPropertiesFromFile(statsDaoFile);
    } catch (PersistenceException e) {
      throw new IOException("Problem reading file: " + statsDaoFile, e);
    }

    for(StatsEntity statsEntity: DefaultStats.get()) {
      // Values already in the file are kept; only missing defaults are added.
      if( !stats.containsKey(statsEntity.getName()) ) {
        stats.put(statsEntity.getName(), statsEntity.getValue());
      }
    }

    stats.put("CONSIA_STATS_RECOVERY_TIME", String.valueOf(System.currentTimeMillis()));
    // The map is a TreeMap, so records are written in key order.
    for( Map.Entry<String, String> entry : stats.entrySet() ) {
      createStatsRecordForFile(sb, entry.getKey(), entry.getValue());
    }

    //Perform the atomic write on the default stats.
    atomicWriteToFile(sb.toString().getBytes());
  }

	/**
	 * Loads the stats. Wrap this in a lock
	 * 
	 * @throws PersistenceException
	 */
	void loadStats(FileLock lock) throws PersistenceException {
		// A released lock, or one whose channel is closed, no longer guards the read.
		if (!lock.isValid()) {
			throw new PersistenceException(lock + " not valid");
		}

		// The file is read before the cache is cleared, so a failed read leaves the cache
		// unchanged.
		Map<String, String> stats = readPropertiesFromFile(this.statsDaoFile);
		if (stats.isEmpty()) {
			logger.w("Stats file looks empty");
		}

		// Refilled in place because the DAO reads this same map instance.
		statsCache.clear();
		statsCache.putAll(stats);
	}

	/**
	 * Read in the properties file an convert them to a map.
	 * 
	 * @param source the file to read
	 * @return the stats keyed by name
	 * @throws PersistenceException the file could not be read
	 */
	Map<String, String> readPropertiesFromFile(File source) throws PersistenceException {
		final Map<String, String> stats = Maps.newTreeMap();
		try {
			// Uses the platform default charset, the same one used by getBytes() on the write
			// side.
			final List<String> lines = Files.readLines(source, Charset.defaultCharset());
			for (String line : lines) {
				// The limit of 2 keeps any further '=' inside the value. A line with no '='
				// becomes a key with an empty value, and for a repeated key the last line wins.
				final String[] split = line.split("=", 2);
				stats.put(split[0], split.length == 2 ? split[1] : "");
			}

			return stats;
		} catch (Exception e) {
			logger.e("Problem while initialising file DAO: " + source, e);
			throw new PersistenceException("Problem while initialising file DAO: " + source, e);
		}
	}

	/**
	 * Writes properties to file. Wrap in a lock
	 * 
	 * @throws IOException
	 */
	void writePropertiesToFile() throws IOException {

		final StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : statsCache.entrySet()) {
            createStatsRecordForFile(sb, entry.getKey(), entry.getValue());
		}
		atomicWriteToFile(sb.toString().getBytes());
	}

    /**
     * Simple method for saving a stats record to the file.
     * @param sb String builder
     * @param key Key for the record
     * @param value Stat value
     */
    private static void createStatsRecordForFile(final StringBuilder sb, final String key, final String value)
    {
        // Lines end in CRLF, which readLines strips. A null value is written as empty. A key
        // containing '=' or a line break would not read back as written.
        sb.append(key).append("=").append(Strings.nullToEmpty(value)).append("\r\n");
    }

	/**
	 * Prepares file for write
	 * 
	 * @throws PersistenceException
	 */
	FileLock prepareForWrite() throws PersistenceException {
		final FileLock lock = waitForWriteLock();
		try {
			final long currentFileModTime = statsDaoFile.lastModified();
			// Reloads only if the file changed after the last release, meaning another process
			// wrote it. Example: last release at 1000 ms and file modified at 1500 ms gives a
			// cache 500 ms stale, which is reloaded. A missing file reports 0 and never causes a
			// reload.
			if (currentFileModTime > lastStatsLoadTime) {
				logger.d("Reloading stats as the file was modified @ "+new Date(currentFileModTime)+". Previous load was @ "+new Date(lastStatsLoadTime)+"." +
						" Cached records are "+(currentFileModTime-lastStatsLoadTime)+" ms stale.");
				loadStats(lock);
			}
			// On success the caller holds both locks and must return them through
			// releaseWriteLock.
			return lock;
		} catch (PersistenceException e) {
			releaseWriteLock(lock);
			throw new PersistenceException("Problem preparing file (" + this.statsDaoFile + ") for write.", e);
		}
	}

	private FileLock waitForWriteLock() throws PersistenceException {
		// Locks in two layers. writeLock stops other threads in this JVM and the file lock stops
		// other processes. The in-process lock must come first, because a FileChannel lock belongs
		// to the whole JVM and a second overlapping lock() from the same JVM throws instead of
		// waiting.
		this.writeLock.lock();
        try {
            // Interrupting a thread that is blocked on the channel closes the channel, so a closed
            // channel is reopened before locking.
            if (!this.lockFileHandle.getChannel().isOpen()) {
                this.lockFileHandle = new RandomAccessFile(this.lockFile, "rws");
            }

            return this.lockFileHandle.getChannel().lock();
        } catch (IOException e) {
            // Unlocks here so a failed file lock does not leave every later writer blocked on
            // writeLock.
            writeLock.unlock();
            throw new PersistenceException("Could not lock file(" + this.statsDaoFile + ") for write.", e);
        }
	}

	/**
	 * Releases the write lock
	 * 
	 * @param lock the file lock to release
	 */
	void releaseWriteLock(FileLock lock) {
        try {
			// Set before the release so that this holder's own writes do not count as outside
			// changes in the next prepareForWrite.
			lastStatsLoadTime = System.currentTimeMillis();
            lock.release();
        } catch (IOException e) {
            logger.e("Problem releasing lock", e);
        }
		// Runs even if releasing the file lock failed. It must run on the thread that took
		// writeLock.
		this.writeLock.unlock();
	}

	void grabLockAndLoadStats() throws PersistenceException {
		try {
			FileLock lock = waitForWriteLock();
			try {
                recoverFromWriteFailure();
				loadStats(lock);
			} finally {
				releaseWriteLock(lock);
			}
		} catch (Exception e) {
			throw new PersistenceException("Problem loading stats from file.", e);
		}
	}
}
