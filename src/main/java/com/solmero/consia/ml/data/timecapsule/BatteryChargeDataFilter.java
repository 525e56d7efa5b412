/*
 * Builds an hourly battery-level series from records within one clock hour, while the inherited
 * duration summary counts only records marked charging.
 */
package com.solmero.consia.ml.data.timecapsule;

import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BatteryChargeDataFilter extends DataFilter {
  private final int battLevelAttrIndex;
  private final int battChargingAttrIndex;
  
  BatteryChargeDataFilter(DataRecords records, long timelineEndTime, int timelineStartHrOfDay) {
    super(records, timelineEndTime, timelineStartHrOfDay);
    
    battLevelAttrIndex = records.getAttributeIndexFromName("battery_percent");
    battChargingAttrIndex = records.getAttributeIndexFromName("battery_charging");
  }
  
  @Override
  protected boolean include(DataRecord record) {
    // Only the exact string "true" counts as charging.
    return "true".equals(record.getAttributeValue(battChargingAttrIndex));
  }
  
  /** 
   * Need to use battery level instead of duration for the battery level view e.g. 90 = 90%
   */
  protected List<Integer> getDataSeries() { 
    final Map<Integer, Long> hrOfDayDurations = new HashMap<Integer, Long>();    
    
    for (DataRecord dr: records) {
      final int hrOfDay = Integer.parseInt(dr.getAttributeValue(hrOfDayAttrIndex));
      final long startTime = Long.parseLong(dr.getAttributeValue(startTimeAttrIndex));
      final long endTime = Long.parseLong(dr.getAttributeValue(endTimeAttrIndex));
      
      if ((startTime <= timelineEndTime) && (endTime <= timelineEndTime)) {       
        // Records spanning an hour boundary, e.g. 10:55 to 11:05, are skipped.
        if (hasTheSameHour(startTime, endTime)) {
          final long level = Long.parseLong(dr.getAttributeValue(battLevelAttrIndex));

          // A later record for the same hour overwrites an earlier one, e.g. 80 then 85 leaves 85.
          hrOfDayDurations.put(hrOfDay, level); 
        }
      }
    }

    // False keeps levels raw, so 90 shows as 90, not minutes.
    return getSeries(hrOfDayDurations, false);
  }

  @Override
  protected boolean isSequential() {
    return true;
  }  
}
