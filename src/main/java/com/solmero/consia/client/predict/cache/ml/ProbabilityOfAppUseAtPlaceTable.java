/*
 * Estimates, for each app class, what fraction of its recorded uses happened at each place, and
 * answers lookups from that estimate. rebuild groups each class's records by their place_id value,
 * divides each group size by the class total, writes the result to a file under the injected root
 * directory, and keeps an immutable copy in memory. getProbabilityAppUsedAtPlace reads that file
 * lazily while the in-memory table is empty, and returns a small constant for any pair it does not
 * hold. Both public methods lock the instance, so they never read and replace the shared table at
 * the same time.
 */
package com.solmero.consia.client.predict.cache.ml;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Singleton
public class ProbabilityOfAppUseAtPlaceTable {

    /**
     * Returned for any app and place pair missing from the table, so an unseen pair scores far
     * below a seen one but never zero.
     */
    private static final double defaultPlaceProbability = 0.000001;
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Rows are app class names, columns are place_id values, and cells are fractions of that
     * class's records. It starts empty, so the first lookup triggers a disk read.
     */
    private transient ImmutableTable<String, String, Double> probabilityAppUsedInPlace = ImmutableTable.of();

    private final String serialisationFilePath;
    private final ByteSink serialisationByteSink;
    private final ByteSource serialisationByteSource;

    /**
     * Only builds file handles; nothing is read or written until a lookup or a rebuild.
     */
    @Inject
    public ProbabilityOfAppUseAtPlaceTable(@Named("RootDir") final File rootDir) {
        final File tableFile = new File(rootDir, "ProbabilityAppUsedAtPlaceTable.ser");

        serialisationFilePath = tableFile.getAbsolutePath();
        serialisationByteSink = Files.asByteSink(tableFile);
        serialisationByteSource = Files.asByteSource(tableFile);
    }

    /**
     * The reload runs whenever the table is empty, not just on first use. After a failed load, or
     * a rebuild whose write failed, every call retries the file until a read returns data.
     */
    public synchronized double getProbabilityAppUsedAtPlace(final String appName, final String currentPlaceId) {
        if (probabilityAppUsedInPlace.isEmpty()) {
            logger.i("Initial load of probability table from disk");
            probabilityAppUsedInPlace = loadTableFromDisk();
        }

        // contains is checked first because get returns null for a missing cell, and unboxing that
        // null to double would throw.
        return probabilityAppUsedInPlace.contains(appName, currentPlaceId) ? probabilityAppUsedInPlace.get(appName, currentPlaceId) : defaultPlaceProbability;
    }

    /**
     * The new table is kept only if writing it succeeds. On a write failure the field becomes
     * empty, and the next lookup reads whatever the file then holds.
     */
    public synchronized void rebuild(final DataRecords dataRecords) {
        logger.i("Rebuilding probability of app use at place table");
        probabilityAppUsedInPlace = serialiseToDisk(calculateProbabilities(dataRecords));
    }

    @VisibleForTesting
    private Table<String, String, Double> calculateProbabilities(final DataRecords dataRecords) {
        final Stopwatch stopwatch = new Stopwatch().start();
        final Table<String, String, Double> table = HashBasedTable.create();
        // Each class's records are grouped by place, and each group becomes one cell in that
        // class's row.
        for (String className : dataRecords.getDistinctClasses()) {
            for (Map.Entry<String, DataRecords> splitRecords : splitDataByPlace(dataRecords.getRecordsForClass(className)).entrySet()) {
                // Example: a class with 10 records, 4 of them at place "p1" and 6 at "p2", gives
                // 0.4 for p1 and 0.6 for p2.
                final double probability = calculateProbability(dataRecords, className, splitRecords);
                table.put(className, splitRecords.getKey(), probability);
            }
        }

        final ImmutableTable<String, String, Double> imTable = ImmutableTable.copyOf(table);
        logger.i("Calculating probability of app use at place table took %dms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return imTable;
    }

    /**
     * The denominator is fetched again for every cell. While getRecordsForClass returns the same
     * records each time, it includes the group itself, so it is never zero, each cell lies in (0,
     * 1], and a class's cells sum to 1.
     */
    private double calculateProbability(final DataRecords dataRecords, final String className, final Map.Entry<String, DataRecords> splitRecords) {
        return (double) splitRecords.getValue().getNumRecords() / dataRecords.getRecordsForClass(className).getNumRecords();
    }

    private Map<String, DataRecords> splitDataByPlace(final DataRecords dataRecords) {
        // The index is looked up once from the input's attribute list and applied to every record,
        // so all records must share that layout.
        final int attributeIndex = dataRecords.getAttributeIndexFromName("place_id");
        final Map<String, DataRecords> split = Maps.newHashMap();

        for (DataRecord dataRecord : dataRecords.getDataRecords()) {
            final String value = dataRecord.getAttributeValues().get(attributeIndex);
            // A group is created when a place value is first seen. It carries that record's
            // attribute list and the input's class attribute. Later passes re-store the same
            // object under the same key.
            DataRecords recordsSoFar = split.get(value);
            if (recordsSoFar == null) {
                recordsSoFar = new DataRecords(Lists.<DataRecord>newArrayList(), dataRecord.getAttributes(), dataRecords.getClassAttribute());
            }
            recordsSoFar.getDataRecords().add(dataRecord);
            split.put(value, recordsSoFar);
        }

        return split;
    }

    private ImmutableTable<String, String, Double> serialiseToDisk(final Table<String, String, Double> table) {
        // The Closer closes the output stream whether or not the write succeeded. Any exception is
        // logged, and an empty table is returned instead of the computed one.
        final Closer closer = Closer.create();
        try {
            return writeToFile(table, closer);
        } catch (Exception e) {
            logger.e("Problem writing probability table to disk: %s", e, serialisationFilePath);
        } finally {
            try {
                closer.close();
            } catch (IOException e) {
                logger.e("Problem closing ObjectOutputStream on file: %s", e, serialisationFilePath);
            }
        }

        return ImmutableTable.of();
    }

    private ImmutableTable<String, String, Double> writeToFile(final Table<String, String, Double> table, final Closer closer) throws IOException {
        final Stopwatch stopwatch = new Stopwatch().start();
        // The file holds a HashBasedTable copy, which readFromFile later reads back and casts to
        // Table.
        closer.register(new ObjectOutputStream(serialisationByteSink.openBufferedStream())).writeObject(HashBasedTable.create(table));
        // The immutable copy is made only after writeObject returns, so callers get it only when
        // the write did not throw.
        final ImmutableTable<String, String, Double> imTable = ImmutableTable.copyOf(table);

        logger.i("Writing probability table(%d records) to disk: %s took %dms", table.size(), serialisationFilePath, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return imTable;
    }

    @SuppressWarnings("unchecked")
    private ImmutableTable<String, String, Double> loadTableFromDisk() {
        final Closer closer = Closer.create();
        try {
            return readFromFile(closer);
        } catch (FileNotFoundException fnfe) {
            logger.w("Could not read probability table from disk, file doesn't exist: %s", serialisationFilePath);
        } catch (Exception e) {
            logger.e("Problem reading probability table from disk: %s", e, serialisationFilePath);
        } finally {
            try {
                closer.close();
            } catch (IOException e) {
                logger.e("Problem closing ObjectInputStream on file: %s", e, serialisationFilePath);
            }
        }

        return ImmutableTable.of();
    }

    @SuppressWarnings("unchecked")
    private ImmutableTable<String, String, Double> readFromFile(final Closer closer) throws IOException, ClassNotFoundException {
        final Stopwatch stopwatch = new Stopwatch().start();
        // The cast is unchecked. An object of another type fails here or on copying, and
        // loadTableFromDisk catches that as a general Exception.
        final ImmutableTable<String, String, Double> table = ImmutableTable.copyOf((Table<String, String, Double>) closer.register(new ObjectInputStream(serialisationByteSource.openBufferedStream())).readObject());
        logger.i("Reading probability table(%d records) from disk: %s took: %dms", table.size(), serialisationFilePath, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return table;
    }

}
