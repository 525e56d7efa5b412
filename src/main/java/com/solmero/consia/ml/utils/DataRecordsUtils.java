package com.solmero.consia.ml.utils;

import com.google.common.collect.Lists;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;

import java.util.List;

public class DataRecordsUtils {

    private static final Logger logger = LoggerFactory.getLogger();

    // Remove infrequent classes if criteria met
    public static void removeInfrequentClasses(DataRecords dataRecords, int minRecordsCriteria) {
        // Classes are collected first and removed afterwards, so the class set is not changed
        // while it is being iterated.
        List<String> classesToRemove = Lists.newArrayList();
        for (String className : dataRecords.getDistinctClasses()) {
            DataRecords classRecords = dataRecords.getRecordsForClass(className);
            // Classes with no record set are skipped. A threshold of 0 or less removes nothing.
            if (classRecords != null && classRecords.getNumRecords() < minRecordsCriteria) {
                classesToRemove.add(className);
            }
        }

        logger.d("DataRecordsUtils removeInfrequentClasses: removing infrequent classes: %s", classesToRemove.toString());

        dataRecords.removeRecordsForClasses(classesToRemove);
    }

    // Will check if the date span of the data records is at least minimum days
    // If days criteria is met infrequent classes then will be removed if they don't meet the minimum criteria
    public static void removeInfrequentClasses(long currentTime, DataRecords dataRecords, int minDaysSpan, int minRecordsCriteria) {
        // There must be records to actually remove the infrequent classes
        if (dataRecords.getNumRecords() > 0) {
            int daysOfRecords = getNumDays(currentTime, dataRecords);
            // Fine to remove only if there is more than the minimum required amount of days between records
            if (daysOfRecords >= minDaysSpan) {
                removeInfrequentClasses(dataRecords, minRecordsCriteria);
            }
        }
    }

    /**
     * Days from the first record's first attribute, parsed as epoch milliseconds, to currentTime,
     * truncated at 86,400,000 ms per day, so 1.9 days counts as 1. A non-numeric value throws
     * NumberFormatException, and an empty list throws, which the caller guards against.
     */
    private static int getNumDays(long currentTime, DataRecords dataRecords) {
        int daysOfRecords = 0;
        List<DataRecord> allRecords = dataRecords.getDataRecords();
        String attributeValues = allRecords.get(0).getAttributeValues().get(0);
        long earliestTime = Long.parseLong(attributeValues);
        long millisDelta = currentTime - earliestTime;
        daysOfRecords = (int) (millisDelta / 86400000);
        return daysOfRecords;
    }

}
