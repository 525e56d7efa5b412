package com.solmero.consia.ml.data.feature;

import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.ml.data.DataRecords;

/**
 * Pairs one record set with one strategy. backfill changes the records in place through the
 * strategy and returns how many were added.
 */
public class FeatureFileBackfill {
    /**
     * is used together with backfillStrategy field to determine how data records should be backfilled
     */
    private final DataRecords dataRecords;

    /**
     * An extension of this class that defines how backfill takes place for this strategy
     */
    private final BackfillStrategy backfillStrategy;

    public FeatureFileBackfill(DataRecords dataRecords, BackfillStrategy backfillStrategy) {
        this.dataRecords = dataRecords;
        this.backfillStrategy = backfillStrategy;
    }

    public int backfill() {
        return backfillStrategy.backfill(dataRecords);
    }


    /**
     * Strategies are built with a PropertyManager, which subclasses read through pm.
     */
    static abstract class BackfillStrategy {
        /**
         * Source of the properties used by the strategy
         */
        protected final PropertyManager pm;

        BackfillStrategy(PropertyManager pm) {
            this.pm = pm;
        }

        /**
         * how to backfill records
         *
         * @param dataRecords the records to backfill
         * @return the number of records added
         */
        abstract int backfill(DataRecords dataRecords);
    }
}
