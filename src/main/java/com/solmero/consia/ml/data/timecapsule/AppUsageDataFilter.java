/*
 * Counts every record toward the app-usage hourly series, with no duration summary.
 */
package com.solmero.consia.ml.data.timecapsule;

import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;

class AppUsageDataFilter extends DataFilter {
  AppUsageDataFilter(DataRecords records, long timelineEndTime, int timelineStartHrOfDay) {
    super(records, timelineEndTime, timelineStartHrOfDay);
  }

  @Override
  protected boolean include(DataRecord record) {
    return true;
  }
  
  @Override
  protected long getDurationSummary() {
    return 0; // N/A for this view
  }
  
  @Override
  protected boolean isSequential() {
    // False makes the inherited getDataSeries use getHrlyBreakdown, adding each record's
    // start-to-end span to its hour.
    return false;
  }
}
