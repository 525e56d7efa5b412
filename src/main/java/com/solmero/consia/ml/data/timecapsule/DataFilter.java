package com.solmero.consia.ml.data.timecapsule;

import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filters the records from the feature files into the data classes required for the various timecapsule
 * graphics (e.g. screen on/off and location graphs); thus handles breaksdowns of the event duration (i.e. 
 * endTime-startTime) as well as crossovers of hrs of day.
 * 
 *
 */
abstract class DataFilter {
  /**
   * Subclasses pick the records through include() and choose whether durations come from the
   * records' end times or from the gap to the next record (isSequential).
   */
  protected static Logger logger = LoggerFactory.getLogger();   
  
  protected final List<DataRecord> records;
  protected final int startTimeAttrIndex;
  protected final int endTimeAttrIndex;
  protected final int hrOfDayAttrIndex;  
  protected final long timelineEndTime; 
  private final int timelineStartHrOfDay;
  private final long mlDataCaptureInterval;
  
  protected DataFilter(DataRecords records, long timelineEndTime, int timelineStartHrOfDay) {
    this.records = records.getDataRecords();
    this.startTimeAttrIndex = records.getAttributeIndexFromName("starttime");
    this.endTimeAttrIndex = records.getAttributeIndexFromName("endtime");
    this.hrOfDayAttrIndex = records.getAttributeIndexFromName("time_hour_of_day");
    this.timelineEndTime = timelineEndTime;
    this.timelineStartHrOfDay = timelineStartHrOfDay;
    this.mlDataCaptureInterval = getMlDataCaptureInterval();
  }
  
  /**
   * Returns -1 if the property can't be read. The database handle is released either way.
   */
  private static long getMlDataCaptureInterval() {
    long interval = -1;
    ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      interval = db.getPropertyDao().getLongValue("FEATURE_CAPTURE_SERVICE_RUN_INTERVAL");
    } catch (PersistenceException e) {
      logger.e("DataFilter.getMlDataCaptureInterval: error getting ML data capture interval", e);
    } finally {
      db.release();
    }        
    return interval;
  }
  
  protected long getDurationSummary() {
    return getMinutesFromMills(getSequentialDurationSummary());
  }
  
  /**
   * Each included record lasts until the next record's start, or one capture interval if it is the
   * last, capped at the timeline end. Totals are in ms.
   */
  private long getSequentialDurationSummary() {
    long totalDuration = 0;
    long sequentialStartTime = -1;
    boolean accumulatingSequential = false;
    
    for (int i = 0; i < records.size(); ++i) {
      final DataRecord dr = records.get(i);
      final long startTime = Long.parseLong(dr.getAttributeValue(startTimeAttrIndex));

      if (accumulatingSequential) {
        // Runs before the timeline end check, so a record past the end still closes the included
        // record before it.
        totalDuration += getTotalDurationIncrement(sequentialStartTime, startTime);
        accumulatingSequential = false;
      }

      if (startTime > timelineEndTime) {
        break; 
      }

      if (include(dr)) {
        if (i+1 == records.size()) {
          long endTime = startTime + mlDataCaptureInterval;
          if (endTime > timelineEndTime) {
            endTime = timelineEndTime;
          }
          // A start of -1 makes the increment one capture interval from startTime.
          totalDuration += getTotalDurationIncrement(-1, startTime);                             
        } else {
          accumulatingSequential = true;
          sequentialStartTime = startTime;        
        }    
      }
    }
    return totalDuration;
  }
  
  private long getTotalDurationIncrement(long start, long end) {
    // Any start of 0 or less is treated as absent.
    if (start > 0) {
      end = getLastRecordEndTime(start, end);
    } else {
      start = end;
      end = start + mlDataCaptureInterval;
    }
    
    if (end > timelineEndTime) {
      end = timelineEndTime;
    }
  
    return end - start;  
  }
  
  private long getLastRecordEndTime(long start, long end) {
    // Gaps under 15 minutes (900,000 ms) count in full. A longer gap counts as one capture
    // interval. For example, with a 300,000 ms interval, a 600,000 ms gap counts 600,000 and a
    // 1,200,000 ms gap counts 300,000.
    return ((end - start) < (15*60*1000)) ? end : (start + mlDataCaptureInterval); 
  }

  protected List<Integer> getDataSeries() {
    final Map<Integer, Long> hrOfDayDurations = new HashMap<Integer, Long>();

    // Sequential views derive each duration from the next record's start. Others use the recorded
    // endtime.
    return getSeries(isSequential() ? getSequentialHrlyBreakdown() : getHrlyBreakdown(), true);
  }
  
  private Map<Integer, Long> getSequentialHrlyBreakdown() {
    final HashMap<Integer, Long> hrOfDayDurations = new HashMap<Integer, Long>();    
    int lastRecordHr = -1;
    long sequentialStartTime = -1;
    boolean accumulatingSequential = false;
        
    for (int i = 0; i < records.size(); ++i) {
      final DataRecord dr = records.get(i);
      final long startTime = Long.parseLong(dr.getAttributeValue(startTimeAttrIndex));
      final int hrOfDay = Integer.parseInt(dr.getAttributeValue(hrOfDayAttrIndex));

      
      // we are at a new event so the previous event was the last in a sequence
      // of events that need to be added together each time a different event from a different 
      // hr of day is encountered.      
      if (accumulatingSequential) {
        // Credited to the hour of the record that opened the span. A span over an hour boundary is
        // split by addDuration.
        addDuration(hrOfDayDurations, sequentialStartTime, getLastRecordEndTime(sequentialStartTime, startTime), lastRecordHr);
        accumulatingSequential = false;
      }

      if (startTime > timelineEndTime) {
        break; 
      }
          
      if (include(dr)) {         
        // last record
        if (i+1 == records.size()) {
          addDuration(hrOfDayDurations, startTime, startTime + mlDataCaptureInterval, hrOfDay);
        } else {
          accumulatingSequential = true;
          lastRecordHr = hrOfDay;
          sequentialStartTime = startTime;        
        }    
      }
    }
    
    return hrOfDayDurations;
  }

  /**
   * The break relies on records being sorted by start time. Excluded records are skipped before
   * that check.
   */
  private Map<Integer, Long> getHrlyBreakdown() {
    final HashMap<Integer, Long> hrOfDayDurations = new HashMap<Integer, Long>();    
    long lastRecordEndTime = -1;
    
    for (DataRecord dr: records) {
      if (!include(dr)) {
        continue;
      }

      final long startTime = Long.parseLong(dr.getAttributeValue(startTimeAttrIndex));
      final long endTime = Long.parseLong(dr.getAttributeValue(endTimeAttrIndex));
      int hrOfDay = Integer.parseInt(dr.getAttributeValue(hrOfDayAttrIndex));

      if (startTime > timelineEndTime) {
        break; 
      }
      
      // Counting from the previous end avoids double counting an overlap. For example, with the
      // previous end at 10:20, a 10:10–10:40 record adds only 10:20–10:40.
      if (startTime < lastRecordEndTime) {
        // events will be sorted by  start time so if current startTime is less than the endTime of the
        // last record, this must be an event with starttime from yesterday that overlaps into today. NOTE the hr 
        // we want to increment is always the startTime hour so if the current record increments the past hr
        // then need to leave it, if it increments the next hr then just increment it
        if (!hasTheSameHour(startTime, lastRecordEndTime)) {
          hrOfDay = getNextHour(hrOfDay);          
        }
      } else {
        lastRecordEndTime = startTime;
      }
      
      addDuration(hrOfDayDurations, lastRecordEndTime, endTime, hrOfDay);
      lastRecordEndTime = endTime;
    }
    
    return hrOfDayDurations;    
  }

  /**
   * Compares only the hour field in the default time zone, so 09:30 on different days counts as
   * the same hour.
   */
  protected static boolean hasTheSameHour(long time1, long time2) {
    Calendar cal1 = Calendar.getInstance();
    Calendar cal2 = Calendar.getInstance();

    cal1.setTimeInMillis(time1);
    cal2.setTimeInMillis(time2);

    return (cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY));
  }
 
  private static int getNextHour(int hr) {
    hr++;
    if (hr > 23) {
      return 0;
    }
    return hr;
  }
  
  private void addDuration(Map<Integer, Long> hrOfDayDurations,
      long startTime, long endTime, int hrOfDay) {
    
    // The span is split at the top of the end time's hour. For example, 09:50–10:20 puts 10
    // minutes in hour 9 and 20 in hour 10.
    long truncatedEndTime = truncateSampleIfOverHrBoundary(startTime, endTime);
    addDurationToHrOfDay(truncatedEndTime - startTime, hrOfDay, hrOfDayDurations);
    final long durationLeft = endTime - truncatedEndTime;
    
    if (durationLeft > 0) {
      int nextHrOfDay = getNextHour(hrOfDay);
      
      // as hr is 24 we need to drop any duration for last hr - otherwise the drop everything as wont display
      // 24 hrs on graph (it uses 0 to 23)
      if (nextHrOfDay != timelineStartHrOfDay) {
        addDurationToHrOfDay(durationLeft, nextHrOfDay, hrOfDayDurations);          
      }
    }
  }
  
  
  private static long truncateSampleIfOverHrBoundary(long startTime, long endTime) {
    if (!hasTheSameHour(startTime, endTime)) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(endTime);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      endTime = cal.getTimeInMillis();
    }
    return endTime;
  }
 
  private static void addDurationToHrOfDay(long duration, int hrOfDay, Map<Integer, Long> hrOfDayDurations) {
      
    if (hrOfDayDurations.get(hrOfDay) != null) {
      duration += hrOfDayDurations.get(hrOfDay);
    }
    
    hrOfDayDurations.put(hrOfDay, duration);          
  }  

  /**
   * @param millis
   * @return the mills converted to minutes
   */
  private static long getMinutesFromMills(long millis) {
    // Integer division truncates, so 119,999 ms gives 1.
    return (millis/1000)/60;
  }  
      
  /**
   * Converts the map into a List of values with the first position being the timeline start hr of day.
   * E.g. if the start hr of day = 7, then the first element is for hr 7 up until the last position which 
   * is for hr 6.
   *         
   * @param hrOfDayDurations the duration in mills (or the raw value) per hr
   * @param displayInMins - if true converts the durations to minutes (rounded), otherwise uses the raw
   *                        values e.g. for location
   * @return the data values
   */
  protected final List<Integer> getSeries(Map<Integer, Long> hrOfDayDurations, boolean displayInMins) {
    final int startHrOfDay = timelineStartHrOfDay;
    final List<Integer> onFor = new ArrayList<Integer>();
    
    int hr = startHrOfDay;  
    // Always 24 entries starting at the timeline start hour. Hours without data are 0.
    while (onFor.size() < 24) {
      long dur = 0;
      int dataValue = 0;
      
      if (hrOfDayDurations.get(hr) != null) {
        dur = hrOfDayDurations.get(hr);
      
        if (displayInMins) {
          dataValue = (int)getMinutesFromMills(dur);
            
          // round up or down
          if ((dur - (dataValue*1000L)*60) > (30*1000)) {
            dataValue += 1;
          } 
        } else {
          dataValue = (int)dur;
        }         
      } 
      onFor.add( dataValue);
      
      hr++;
      if (hr > 23) {
        hr = 0;
      }
    }
    return onFor;
  }      
  
  /**
   * Decides whether a record contributes to the durations.
   */
  protected abstract boolean include(DataRecord record);
  /**
   * When true, durations come from the gap to the next record's start instead of the record's
   * endtime.
   */
  protected abstract boolean isSequential();
}
