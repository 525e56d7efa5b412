/*
 * Purges old rows from the event and API-log tables, compacts the database file, then trims the ML
 * samples files. performDatabaseCleanUpIfRequired runs only when the PURGE_ENABLED and APP_ON
 * properties are both true and enough time has passed since the LAST_PURGE_TIMESTAMP kept in the
 * key-value table. It releases the database handle when it is done. Trimming runs only after a
 * purge in the same call: it selects files in the ML root directory by the configured extension
 * and passes each one to the injected FeatureFileHouseKeeping with a retention window in days.
 */
package com.solmero.consia.client.services;

import com.google.common.base.Stopwatch;
import com.google.inject.Inject;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.client.predict.impl.MLPredictUtils;
import com.solmero.consia.client.util.MLUtils;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.housekeep.DatabaseHouseKeepService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.MLFeatureUtils;
import com.solmero.consia.ml.data.feature.FeatureFileHouseKeeping;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.TimeUnit;

public class ConsiaDbHouseKeepService extends DatabaseHouseKeepService {

    private static final Logger logger = LoggerFactory.getLogger();
    /**
     * Property key for the retention window; it is read only when ML data upload is enabled.
     */
    private final String PREDICT_ML_NUM_DAYS_HISTORY_TO_KEEP = "PREDICT_ML_NUM_DAYS_HISTORY_TO_KEEP";
    @Inject
    FeatureFileHouseKeeping featureFileHouseKeeping;
    @Inject
    PropertyManager pp;

    public ConsiaDbHouseKeepService() {
        super("ConsiaDbHouseKeepService");
    }

    @Override
    protected void performDatabaseCleanUpIfRequired() {

        // The handle is taken before the try, so the finally block releases it whatever the
        // cleanup steps do.
        ConsiaDatabase consiaDatabase = ConsiaDatabaseFactory.getInstance().getDb();

        try {
            if (pp.getBooleanProperty("PURGE_ENABLED") && pp.getBooleanProperty("APP_ON")) {
                long lastPurgeTimestamp = consiaDatabase.getKeyValueDao().getLongValue("LAST_PURGE_TIMESTAMP");
                final long now = System.currentTimeMillis();
                // Purges only when strictly more than PURGE_MIN_INTERVAL ms have passed; with an
                // interval of 86,400,000 and a last purge 10 hours (36,000,000 ms) ago, this call
                // does nothing.
                if (now - lastPurgeTimestamp > pp.getLongProperty("PURGE_MIN_INTERVAL")) {
                    consiaDatabase.getEventDao().performTableHouseKeeping();
                    consiaDatabase.getLogApiDao().performTableHouseKeeping();
                    // The timestamp is saved before compaction and trimming, so a failure in those
                    // later steps still counts as a purge and the next one waits the full
                    // interval.
                    consiaDatabase.getKeyValueDao().setValue("LAST_PURGE_TIMESTAMP", String.valueOf(now));

                    Stopwatch stopwatch = new Stopwatch().start();
                    consiaDatabase.compactDatabaseFile();
                    logger.d("ConsiaDbHouseKeepService compacting db took:%d ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    // also limit the data if required
                    stopwatch = new Stopwatch().start();
                    limitFeatureFileData();
                    logger.d("ConsiaDbHouseKeepService limitFeatureFileData took:%d ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
                }

            }

        } catch (Exception e) {
            // Every failure, including one from a property read, is logged and swallowed here.
            logger.e("%s: Problem perfroming cleanup on file", e, getClass().getSimpleName());
        } finally {
            if (consiaDatabase != null) {
                consiaDatabase.release();
            }
        }
    }

    private void limitFeatureFileData() {
        logger.d("ConsiaDbHouseKeepService: Running limitFeatureFileData.");
        try {
            final File ML_ROOT_DIR = MLPredictUtils.getRootDir();
            final String extension = pp.getStringProperty("SAMPLES_FILE_EXTENSION");

            // list of samples files

            File[] samplesFiles = ML_ROOT_DIR.listFiles(
                    new FilenameFilter() {

                        public boolean accept(File dir, String name) {
                            // Only the file name is lowercased, so the extension property must
                            // itself be lowercase to match.
                            return name.toLowerCase().endsWith(extension);
                        }
                    }
            );
            // listFiles returns null when the root is not a readable directory, and then nothing
            // is trimmed.
            if (samplesFiles != null) {
                doHousekeepingOnQFF(pp, samplesFiles);
            }
        } catch (Exception e) {
            logger.e("%s: failed to perform ML feature file cleanup", e, getClass().getSimpleName());
        }
    }

    private void doHousekeepingOnQFF(PropertyManager propertyManager, File[] files) throws PersistenceException {
        // Retention is 30 days unless ML data upload is enabled and the property is positive; a
        // stored 0 or -5 falls back to 30.
        long days = 30;

        if (MLUtils.isMLDataUploadEnabled()) {
            days = propertyManager.getLongProperty(PREDICT_ML_NUM_DAYS_HISTORY_TO_KEEP);
        }

        if (days <= 0) {
            days = 30;
        }

        logger.d("ConsiaDbHouseKeepService: limiting files to %d days", days);

        for (File file : files) {
            try {
                long eventDurationHours = MLFeatureUtils.getMaxEventDuration(file.getName(), propertyManager);
                logger.d("ConsiaDbHouseKeepService: doing housekeeping on file %s", file.getAbsolutePath());
                // Each file gets its own current time and a maximum event duration in hours
                // derived from its name.
                featureFileHouseKeeping.doHousekeepingOnQFF(file, days, System.currentTimeMillis(), eventDurationHours);
            } catch (Exception e) {
                // Caught per file, so one bad file does not stop the rest.
                logger.e("%s: Problem perfroming cleanup on file", e, getClass().getSimpleName());
            }
        }
    }
}
