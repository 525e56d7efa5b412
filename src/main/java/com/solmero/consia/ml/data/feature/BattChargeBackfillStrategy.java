package com.solmero.consia.ml.data.feature;

import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.attribute.lists.BatteryChargeAttributeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills long time gaps between battery-charge records with generated samples. While the percent
 * rises it adds on-charge "yes" samples, then "no" samples for the rest of the gap.
 */
public class BattChargeBackfillStrategy extends FeatureFileBackfill.BackfillStrategy {

    /**
     * the maximum number of hours of 'charge' battery data
     * to backfill during back-fill process. Ten times this duration bounds the total amount of backfill.
     */
    private static final int MAX_BACKFILL_CHG_DURATION_HRS = 12;

    /**
     * Indexes are resolved once by attribute name. Every record passed in must use this attribute
     * order.
     */
    private static final BatteryChargeAttributeList BATT_CHG_ATTRIB_LIST = new BatteryChargeAttributeList();
    private static final int STARTTIME_ATTRIB_INDEX =
            BATT_CHG_ATTRIB_LIST.getAttributeIndex("starttime");
    private static final int ENDTIME_ATTRIB_INDEX =
            BATT_CHG_ATTRIB_LIST.getAttributeIndex("endtime");
    private static final int BATTERY_PERCENT_ATTRIB_INDEX =
            BATT_CHG_ATTRIB_LIST.getAttributeIndex("battery_percent");

    private static final int MINS_SINCE_BATTERY_CHARGE_ATTRIB_INDEX =
            BATT_CHG_ATTRIB_LIST.getAttributeIndex("mins_since_battery_charge");
    private static final Logger logger = LoggerFactory.getLogger();

    private final long featureCaptureInterval;

    /**
     * maximum number of on-charge samples that may be backfilled for a single time gap
     */
    private final int maxNumChgBackfillSamples;

    private final int maxNumBackfillSamples;

    public BattChargeBackfillStrategy(PropertyManager pp) {
        super(pp);

        this.featureCaptureInterval = pp.getLongProperty("FEATURE_CAPTURE_SERVICE_RUN_INTERVAL");

        // Both caps come from the capture interval. With 900000 ms (15 min), 12 h gives 48
        // on-charge samples per gap and 480 samples per call.
        this.maxNumChgBackfillSamples = (int) (MAX_BACKFILL_CHG_DURATION_HRS * 60 * 60 * 1000L / featureCaptureInterval);
        this.maxNumBackfillSamples = (int) (MAX_BACKFILL_CHG_DURATION_HRS * 10 * 60 * 60 * 1000L / featureCaptureInterval);
    }

    /**
     * Reasonably extrapolates data between two feature records that are very far apart in time.
     * Will insert backfill records into data records being processed, skipping over the inserted records.
     *
     * @param dataRecords the records to backfill
     * @return the number of backfill records added
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    int backfill(final DataRecords dataRecords) {
        int numOfRecordsAdded = 0;

        // One budget is shared by all gaps in a call. Each gap's added count is taken from it.
        int maxRemainingNumBackfillSamples = this.maxNumBackfillSamples;

        long backfillMinimumTimeGap = pm.getLongProperty("ML_BATT_CHG_BACKFILL_MIN_TIME_GAP");

        int backFillMinChgDiff = Integer.parseInt(pm.getStringProperty("ML_BATT_CHG_BACKFILL_MIN_CHG_DIFF"));

        long timeGapMillis;
        DataRecord prevDataRecord = null;
        int numParsedTimeGaps = 0;
        int recordInc;
        final List<DataRecord> m_dataRecords = dataRecords.getDataRecords();

        for (int i = 0; i < m_dataRecords.size(); i++) {
            DataRecord thisDataRecord = m_dataRecords.get(i);
            if (prevDataRecord != null) {
                // The gap runs from the previous end time to this start time. Both must parse as
                // long millisecond values, or the exception reaches doBackFill in
                // FeatureFileHouseKeeping.
                timeGapMillis = Long.parseLong(thisDataRecord.getAttributeValue(STARTTIME_ATTRIB_INDEX)) -
                        Long.parseLong(prevDataRecord.getAttributeValue(ENDTIME_ATTRIB_INDEX));

                if (timeGapMillis >= backfillMinimumTimeGap) {

                    numParsedTimeGaps++;
                    logger.d("BattChargeBackfillStrategy.backfill: backfilling %d ms time gap", timeGapMillis);

                    recordInc = fillGap(m_dataRecords, i, timeGapMillis, backFillMinChgDiff, prevDataRecord, thisDataRecord, maxRemainingNumBackfillSamples);
                    // Samples were inserted at index i, pushing thisDataRecord forward. Adding
                    // their count puts i back on it, and the loop step then moves past it.
                    i += recordInc;
                    numOfRecordsAdded += recordInc;

                    logger.d("BattChargeBackfillStrategy.backfill: backfilled %1$d ms time gap with %2$d samples", timeGapMillis, recordInc);

                    maxRemainingNumBackfillSamples -= recordInc;
                    // Once the budget is spent, later gaps stay unfilled.
                    if (maxRemainingNumBackfillSamples <= 0) {
                        logger.d("BattChargeBackfillStrategy.backfill: maximum allowed number of backfill samples, %d, reached", this.maxNumBackfillSamples);
                        break;
                    }

                }
            }

            prevDataRecord = thisDataRecord;
        }

        logger.i("BattChargeBackfillStrategy.backfill: %1$d gaps backfilled with total of %2$d samples", numParsedTimeGaps, numOfRecordsAdded);

        return numOfRecordsAdded;

    }


    /**
     * Fills the time gap between two feature records, by adding backfill records
     *
     * @param dataRecords              where flows of data records are kept
     * @param thisDataRecordIndex      is the index of the current data record being processed
     * @param timeGapMillis            is the time difference between the previous and this data record being processed
     * @param backFillMinChgDiff       is the minimum battery percent rise for on-charge samples to be backfilled
     * @param prevDataRecord           is the data record before thisDataRecord that is being analyzed
     * @param thisDataRecord           is the data record after prevDataRecord that is being analyzed
     * @param maxRemainingNumBackfills is the number of samples that can be backfilled before there are too many.
     * @return the number of samples added
     */
    @SuppressWarnings("ConstantConditions")
    private int fillGap(final List<DataRecord> dataRecords, int thisDataRecordIndex, final long timeGapMillis, final int backFillMinChgDiff,
                        final DataRecord prevDataRecord, final DataRecord thisDataRecord, final int maxRemainingNumBackfills) {
        int numAddedSamples = 0;

        int requiredNumSamplesForTimeGap = getNumRequiredSamples(timeGapMillis);

        // Never plan more samples than the budget left for this call.
        if (requiredNumSamplesForTimeGap >= maxRemainingNumBackfills) {
            // to prevent adding too many samples
            requiredNumSamplesForTimeGap = maxRemainingNumBackfills;
        }

        // Rounding can give zero, e.g. a 5-minute gap with a 15-minute interval. The budget can
        // also already be exhausted.
        if (requiredNumSamplesForTimeGap <= 0) {
            logger.d("BattChargeBackfillStrategy.fillGap: 0 samples fit in the %d ms time gap", timeGapMillis);
            return numAddedSamples;
        }

        BatteryChargeAttributeList backfillAttribList = new BatteryChargeAttributeList();
        // A working copy of the previous record's values. Every generated sample changes it in
        // turn, so it always holds the latest sample's state.
        backfillAttribList.setAttributeValues(prevDataRecord.getAttributeValues());

        final double finalChgBatteryPercent;
        double prevChgBatteryPercent = backfillAttribList.getBatteryPercent();
        final DataRecord previousBackfillLastSampledChargeIfAny;

        finalChgBatteryPercent = thisDataRecord.getDoubleAttributeValue(BATTERY_PERCENT_ATTRIB_INDEX);

        double startBackFillPercent = prevChgBatteryPercent;
        double endBackFillPercent = finalChgBatteryPercent;
        double chgDiff = endBackFillPercent - startBackFillPercent;
        // battery 'on charge' data backfill step
        if (chgDiff < backFillMinChgDiff) {
            previousBackfillLastSampledChargeIfAny = prevDataRecord;
        } else {
            // there is new data that is worth backfilling
            int numRequiredChgSamples = requiredNumSamplesForTimeGap;

            // Only up to maxNumChgBackfillSamples of the gap is on charge. The remaining samples
            // go to the off-charge phase.
            if (requiredNumSamplesForTimeGap >= maxNumChgBackfillSamples) {
                // cap the number of on-charge samples
                numRequiredChgSamples = maxNumChgBackfillSamples;
            }

            // add on-charge backfill samples
            final List<DataRecord> chgBackfillSamples = getChgBackfill(
                    numRequiredChgSamples, chgDiff, finalChgBatteryPercent, prevDataRecord, backfillAttribList);

            // The off-charge phase resumes from the last on-charge sample. Because on-charge
            // percent never exceeds the final percent, the recomputed chgDiff is zero or more.
            previousBackfillLastSampledChargeIfAny = chgBackfillSamples.get(chgBackfillSamples.size() - 1);
            backfillAttribList.setAttributeValues(previousBackfillLastSampledChargeIfAny.getAttributeValues());
            chgDiff = thisDataRecord.getDoubleAttributeValue(BATTERY_PERCENT_ATTRIB_INDEX) - backfillAttribList.getBatteryPercent();

            // Inserted at thisDataRecord's index, so the samples sit between the two original
            // records.
            dataRecords.addAll(thisDataRecordIndex, chgBackfillSamples);
            numAddedSamples += chgBackfillSamples.size();
            // off-charge samples follow the on-charge samples
            thisDataRecordIndex += chgBackfillSamples.size();
            requiredNumSamplesForTimeGap -= chgBackfillSamples.size();
            logger.d("BattChargeBackfillStrategy.fillGap: backfilled with %d on-charge samples", chgBackfillSamples.size());
        }

        // add off-charge backfill samples for time gap that is yet to be filled
        if (requiredNumSamplesForTimeGap > 0) {
            final List<DataRecord> offChgBackfillSamples =
                    getOffChgBackfill(requiredNumSamplesForTimeGap, chgDiff, finalChgBatteryPercent, previousBackfillLastSampledChargeIfAny, backfillAttribList);

            dataRecords.addAll(thisDataRecordIndex, offChgBackfillSamples);
            numAddedSamples += offChgBackfillSamples.size();
            logger.d("BattChargeBackfillStrategy.fillGap: backfilled with %d off-charge samples", offChgBackfillSamples.size());
        }

        return numAddedSamples;

    }

    /**
     * Gap divided by interval, rounded half up. For a 15-minute interval, 50 min gives 3.33 → 3
     * and 53 min gives 3.53 → 4.
     */
    private int getNumRequiredSamples(long timeGapMillis) {
        final float requiredNumSamplesAsFloat = (float) timeGapMillis / featureCaptureInterval;
        final int requiredNumSamplesForTimeGap = Math.round(requiredNumSamplesAsFloat);
        return requiredNumSamplesForTimeGap;
    }

    /**
     * Generates on-charge samples that raise the battery percent step by step, never beyond the final battery percent.
     *
     * @param backFillRequiredNumSamplesForPositiveChargeProportion number of on-charge samples to generate
     * @param positiveChgBatteryPercentDiffBetweenRecords           the battery percent difference to be spread over the samples
     * @param finalChgBatteryPercent                                is the battery percent of the record after the time gap
     * @param prevChargeDataRecord                                  the battery charge data preceding this backfill.
     * @param backfillDataRecordToMutate                            the battery charge attribute record that needs to be updated with the generated values and become a data backfill record
     * @return a sequential list of feature records (backfill samples)
     */
    private List<DataRecord> getChgBackfill(int backFillRequiredNumSamplesForPositiveChargeProportion,
                                            double positiveChgBatteryPercentDiffBetweenRecords,
                                            double finalChgBatteryPercent, DataRecord prevChargeDataRecord,
                                            BatteryChargeAttributeList backfillDataRecordToMutate) {
        final List<DataRecord> chgBackFillSamples = new ArrayList<>();

        // For example, a rise of 40 over 48 samples is 0.83 per sample, which rounds to 1. The
        // percent reaches the final value after 40 samples and stays there.
        final int chgToAddPerSample = getChgChangePerSample(backFillRequiredNumSamplesForPositiveChargeProportion, positiveChgBatteryPercentDiffBetweenRecords);
        logger.d("BattChargeBackfillStrategy.getChgBackfill: using %d to increment each sample", chgToAddPerSample);

        // On-charge samples reset minutes-since-charge to 0. Charge type becomes "1" only when the
        // previous record was not labelled "yes".
        backfillDataRecordToMutate.setMinsSinceBatteryCharge(0);
        final boolean isPrevChgClassPositive = "yes".equals(prevChargeDataRecord.getClassLabel());
        if (!isPrevChgClassPositive) {
            backfillDataRecordToMutate.setBatteryChargeType("1");
        }
        for (int i = 1; i <= backFillRequiredNumSamplesForPositiveChargeProportion; i++) {
            final DataRecord record = new DataRecord();
            record.setClassLabel("yes");

            // Each sample starts 1 ms after the previous end and spans one capture interval, so
            // samples are contiguous and never overlap.
            backfillDataRecordToMutate.setStartTime(backfillDataRecordToMutate.getEndTime() + 1);
            backfillDataRecordToMutate.setEndTime(backfillDataRecordToMutate.getStartTime() + featureCaptureInterval);
            double newBatteryPercent = backfillDataRecordToMutate.getBatteryPercent() + chgToAddPerSample;
            // can't exceed the end battery percentage
            if (newBatteryPercent < finalChgBatteryPercent) {
                backfillDataRecordToMutate.setBatteryPercent(newBatteryPercent);
            } else {
                backfillDataRecordToMutate.setBatteryPercent(finalChgBatteryPercent);
            }

            record.setAttributes(backfillDataRecordToMutate.getAttributeList());
            record.setAttributeValues(backfillDataRecordToMutate.getAttributeValues());
            chgBackFillSamples.add(record);
        }

        return chgBackFillSamples;
    }

    /**
     * Generates off-charge samples for the remaining time gap, lowering the battery percent step by step if it
     * dropped, never below the final battery percent.
     *
     * @param requiredNumOfOffChgBkfillSamples required for the remaining time gap
     * @param chgDiff                          the battery percent difference still to be spread over the samples
     * @param finalChgBatteryPercent           is the battery percent of the record after the time gap
     * @param offChgBackFillEndChargeDataRecord
     *                                         is the last charge backfill sample (if any) that was last generated,
     *                                         or else the prior known charge sample to this backfill.
     * @param backfillDataRecordToMutate       the battery charge attribute record that needs to be updated with the generated values and become a data backfill record
     * @return list of off-charge backfill samples
     */
    private List<DataRecord> getOffChgBackfill(int requiredNumOfOffChgBkfillSamples, double chgDiff,
                                               double finalChgBatteryPercent, DataRecord offChgBackFillEndChargeDataRecord,
                                               BatteryChargeAttributeList backfillDataRecordToMutate) {

        List<DataRecord> backfillSamples = new ArrayList<>();
        int chgPercentChangePerSample = 0;

        // The percent is stepped down only if the battery dropped. Otherwise the step is 0 and the
        // clamp below sets each sample straight to the final percent.
        if (chgDiff < 0) {
            chgPercentChangePerSample = getChgChangePerSample(requiredNumOfOffChgBkfillSamples, chgDiff);
        }

        logger.d("BattChargeBackfillStrategy.getOffChgBackfill: using %d to decrement each sample", chgPercentChangePerSample);

        backfillDataRecordToMutate.setBatteryChargeType("0");
        // Minutes since charge keep counting from the last known record, one interval in whole
        // minutes per sample. With 15 minutes and a start of 30, sample 3 gets 75. An interval
        // under a minute adds 0.
        int prevOffChgMinsSinceBatteryCharge = Integer.parseInt(offChgBackFillEndChargeDataRecord.getAttributeValue(MINS_SINCE_BATTERY_CHARGE_ATTRIB_INDEX));
        final int minsPerSample = (int) (featureCaptureInterval / 60000L);

        for (int i = 1; i <= requiredNumOfOffChgBkfillSamples; i++) {
            final DataRecord sampleRecord = new DataRecord();
            sampleRecord.setClassLabel("no");
            backfillDataRecordToMutate.setStartTime(backfillDataRecordToMutate.getEndTime() + 1);
            backfillDataRecordToMutate.setEndTime(backfillDataRecordToMutate.getStartTime() + featureCaptureInterval);

            double newBatteryPercent = backfillDataRecordToMutate.getBatteryPercent() + chgPercentChangePerSample;

            // battery percent must not fall below the final battery percent
            if (newBatteryPercent > finalChgBatteryPercent) {
                backfillDataRecordToMutate.setBatteryPercent(newBatteryPercent);
            } else {
                backfillDataRecordToMutate.setBatteryPercent(finalChgBatteryPercent);
            }
            // regardless increase minsSinceBatteryCharge sample because user has been off charge
            backfillDataRecordToMutate.setMinsSinceBatteryCharge(minsPerSample * i + prevOffChgMinsSinceBatteryCharge);

            sampleRecord.setAttributes(backfillDataRecordToMutate.getAttributeList());
            sampleRecord.setAttributeValues(backfillDataRecordToMutate.getAttributeValues());
            backfillSamples.add(sampleRecord);
        }
        return backfillSamples;
    }

    /**
     * Spreads the difference evenly, rounded, but a nonzero difference never gives a zero step.
     * For example, -5 over 20 samples is -0.25, which rounds to 0 and becomes -1.
     */
    private int getChgChangePerSample(int firstSampleNumber, double chgDiffToFill) {
        int chgChangePerSample;
        if (chgDiffToFill == 0) {
            chgChangePerSample = 0;
        } else {
            float chgDiffAsPercentPerSample = (float) chgDiffToFill / firstSampleNumber;
            chgChangePerSample = Math.round(chgDiffAsPercentPerSample);
            if (chgChangePerSample == 0) {
                if (chgDiffAsPercentPerSample > 0) {
                    chgChangePerSample = 1;
                } else {
                    chgChangePerSample = -1;
                }
            }
        }
        return chgChangePerSample;
    }

}
