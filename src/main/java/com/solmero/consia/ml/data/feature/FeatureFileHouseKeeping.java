/*
 * Loads a feature file into data records and tidies the file on disk in the same pass.
 * doHousekeepingOnQFF reads the file once for its attribute header and again for the records
 * between the given timestamps, then backfills battery-charge files. It rewrites the file when the
 * line processor reports corruption or curtailed data, when the header lacks the current app and
 * format versions, or when backfill added records. A rewrite renames the file aside, writes the
 * records, then deletes the renamed copy; an empty record set deletes the file instead. The app
 * version used by the header check comes from a static processor set by the first constructed
 * instance.
 */
package com.solmero.consia.ml.data.feature;

import com.google.common.io.Files;
import com.google.common.io.LineProcessor;
import com.google.inject.Inject;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.MLFeatureUtils;
import com.solmero.consia.ml.data.attribute.AttributeReader;
import com.solmero.consia.ml.data.attribute.AttributeResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.concurrent.Immutable;
import javax.inject.Named;

@Immutable
public class FeatureFileHouseKeeping {

    private static final String ML_FEATURE_FILE_CORRUPT_COUNT = "ML_FEATURE_FILE_CORRUPT_COUNT";

    @Immutable
    private static final class HeaderNeedsRewriteProcessor implements LineProcessor<Boolean> {
        private int linesDone = 0;

        private final String appVersion;


        HeaderNeedsRewriteProcessor(String appVersion) {
            this.appVersion = appVersion;
        }

        @Override
        public boolean processLine(String line) throws IOException {

            final String[] keyVal = AttributeReader.patternToSplitAttributesOn.split(line);

            /**
             * if iteration has reached an @attribute line then stop iteration
             */
            if (keyVal[0].equals("@bg_version")) {
                // A null app version is compared as the text "null", so a header holding that text
                // still counts as a match.
                String _appVersion = appVersion != null ? appVersion : "null";
                if (keyVal.length > 1 && keyVal[1] != null) {
                    if (keyVal[1].equalsIgnoreCase(_appVersion)) {
                        linesDone++;
                    }
                }
            } else if (keyVal[0].equals("@qff_version")) {
                if (keyVal.length > 1 && keyVal[1] != null) {
                    if (keyVal[1].equalsIgnoreCase("10")) {
                        linesDone++;
                    }
                }
            } else if (keyVal[0].equals("@attribute")) {
                // Returning false stops Files.readLines early, so the record lines after the
                // header are never split.
                return false;
            }

            return true;
        }


        @Override
        public Boolean getResult() {
            // TRUE means the header needs a rewrite and both version lines must match to avoid it;
            // e.g. a matching @bg_version with @qff_version 9 leaves linesDone at 1, which gives
            // TRUE.
            return linesDone < 2 ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Only its appVersion is read later. It is set by the first constructor call, so later
     * instances built with another app version reuse that first value.
     */
    private static HeaderNeedsRewriteProcessor headerNeedsRewriteProcessor;

    private final PropertyManager pm;
    private final FeatureFileWriter featureFileWriter;

    @Inject
    FeatureFileHouseKeeping(PropertyManager pm, @Named("SnapdragonAppVersion") final String appVersion, final FeatureFileWriter featureFileWriter) {
        this.pm = pm;
        this.featureFileWriter = featureFileWriter;
        if (headerNeedsRewriteProcessor == null) {
            headerNeedsRewriteProcessor = new HeaderNeedsRewriteProcessor(appVersion);
        }
    }

    /**
     * Any IOException from the reads or from the header check returns an empty DataRecords,
     * discarding records already loaded.
     */
    public DataRecords doHousekeepingOnQFF(final File file, final long fromTimestamp, final long toTimestamp, final long rowNum) {
        DataRecords dataRecords;
        try {
            final AttributeReader ar = new AttributeReader();

            // The first pass collects the attribute definitions that the second pass needs in
            // order to parse each record line.
            final AttributeResult res = Files.readLines(file, Charset.defaultCharset(), ar);
            logger.d("Finished processing attributes, found: %d", res.attributes.size());
            final FeatureFileLineProcessor featureFileLineProcessor =
                    new FeatureFileLineProcessor(fromTimestamp, rowNum, res, file, toTimestamp);
            dataRecords = Files.readLines(file, Charset.defaultCharset(), featureFileLineProcessor);

            // Backfill runs before the write decision, so any inserted records are saved by the
            // same rewrite.
            boolean isBackFilled = doBackFill(dataRecords, file);

            // Corruption forces a write whatever the other conditions are. The || chain
            // short-circuits, so headerNeedsRewrite reads the file again only when the data was
            // not curtailed.
            if (featureFileLineProcessor.isDataFileCorrupted()) {
                /** we have corrupt data that had to be corrected, we therefore write feature file, whether or not we
                 * have new data
                 */
                handleCorruptedFile(file, dataRecords);
            } else if (featureFileLineProcessor.isDataCurtailed() || headerNeedsRewrite(file) || isBackFilled) {
                /**
                 * no file corruption. Write file if data has been curtailed, the header is outdated or data has been backfilled
                 */
                writeToFile(file, dataRecords);
            }


        } catch (IOException e) {
            logger.e("FeatureFileReader:doHousekeepingOnFile problem", e);

            dataRecords = new DataRecords();
        }

        return dataRecords;

    }

    private void handleCorruptedFile(File file, DataRecords dataRecords) {
        logger.w("FeatureFileHouseKeeping:Handling corrupted file: %s", file.getAbsolutePath());

        updateFeatureFileCorruptCountStat();

        writeToFile(file, dataRecords);
    }

    private void writeToFile(final File file, final DataRecords dataRecords) {
        // The original is renamed to a ".delete" sibling before writing; if the rename fails,
        // nothing is written and the file stays as it was.
        final File newFileCopy = new File(file + ".delete");
        // With zero records, the feature file and the model file tied to it are both deleted
        // instead of writing an empty file.
        if (dataRecords.getNumRecords() <= 0) {
            logger.w("FeatureFileHouseKeeping:Deleting empty file: %s", file.getAbsolutePath());
            file.delete();
            MLFeatureUtils.deleteOldModelFileAsFeatureFileHasNoRecentData(this.pm, file);
            return;
        }
        if (file.renameTo(newFileCopy)) {
            this.featureFileWriter.writeDataRecordsToFile(file, dataRecords, false);
            newFileCopy.delete();
        }
    }

    private void updateFeatureFileCorruptCountStat() {
        ConsiaDatabase db = null;
        try {
            db = ConsiaDatabaseFactory.getInstance().getDb();
            final KeyValueInterface keyValueInterface = db.getKeyValueDao();

            // Read, increment and store a persisted counter in the key-value store. A failure here
            // is only logged so housekeeping carries on, and the database handle is always
            // released in finally.
            long corruptFileCount = keyValueInterface.getLongValue(ML_FEATURE_FILE_CORRUPT_COUNT);
            keyValueInterface.setValue(ML_FEATURE_FILE_CORRUPT_COUNT, Long.toString(++corruptFileCount));

        } catch (Exception e) {
            logger.e("FeatureFileHouseKeeping:Problem handling corrupted file", e);
        } finally {
            if (db != null) {
                db.release();
            }
        }
    }

    private Boolean headerNeedsRewrite(File file) throws IOException {
        // A new processor is built for each call because its match count would otherwise carry
        // over from earlier files.
        final Boolean headerNeedsRewrite = Files.readLines(file, Charset.defaultCharset(),
                new HeaderNeedsRewriteProcessor(headerNeedsRewriteProcessor.appVersion));
        return headerNeedsRewrite;
    }

    private boolean doBackFill(DataRecords dataRecords, File file) {
        boolean isBackFilled = false;
        try {
            // Only files whose names start with the battery-charge positive-samples prefix are
            // backfilled; all other files return false.
            final String extensionlessPositiveSamplesFilename = MLFeatureUtils.getExtensionlessPositiveSamplesFilename(ClassifierConstants.PredictionType.BATTERYCHARGE, "");

            if (file.getName().startsWith(extensionlessPositiveSamplesFilename)) {
                FeatureFileBackfill featureFileBackfill = new FeatureFileBackfill(
                        dataRecords,
                        new BattChargeBackfillStrategy(this.pm)
                );
                // The strategy inserts its generated records into the list taken from dataRecords.
                // Any exception is logged and reported as no backfill.
                final int numRecordsAdded = featureFileBackfill.backfill();
                if (numRecordsAdded > 0) {
                    logger.d("FeatureFileHouseKeeping: BATTERYCHARGE file required backfill");
                    isBackFilled = true;
                }
            }
        } catch (Exception e) {
            logger.e("FeatureFileHouseKeeping:doBackFill problem parsing file", e);

        }
        return isBackFilled;
    }


}
