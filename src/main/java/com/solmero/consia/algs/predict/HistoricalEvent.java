/*
 * Holds one stay at a place between two epoch-millisecond instants, with the duration fixed at
 * construction. Its UTC calendar views and seconds-of-day are built lazily and cached. The
 * stitcher and predictor read these values, and dumpList writes a list of events to a text report
 * with each event's day, time, date and duration, plus the share of time at unknown places and on
 * wifi.
 */
package com.solmero.consia.algs.predict;

import com.google.common.io.Closeables;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class HistoricalEvent {

	private static final Logger logger = LoggerFactory.getLogger();
	private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
	
	/**
	 * Only dumpList reads it, for the T/F flag and the wifi percentage; events built by the
	 * constructor start false.
	 */
	private boolean hasWifi = false;
	private int id;
	private String placeId, eventName;
	/**
	 * Final, so the duration cannot drift from the instants; changing the times means building a
	 * new event.
	 */
	private final long startTimeAndDateMillis, endTimeAndDateMillis, durationMillis;
	private final int durationMinutes;
	private Calendar startDate;
	private Calendar endDate;
	private int startTimeSeconds;
	private int endTimeSeconds;
	
	public HistoricalEvent(int id, String placeId, long startTimeAndDateMillis, long endTimeAndDateMillis){
		super();
		this.id = id;
		this.placeId= placeId;
		
		this.startTimeAndDateMillis = startTimeAndDateMillis;
		this.endTimeAndDateMillis = endTimeAndDateMillis;
		this.durationMillis = (endTimeAndDateMillis - startTimeAndDateMillis);
		// Integer division truncates toward zero: 89,999 ms gives 1 minute, and an end before the
		// start gives a negative duration.
		this.durationMinutes = (int)(durationMillis / (60 * 1000));
	}
	
	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public int getDurationMinutes() {
		return durationMinutes;
	}
	
	public Calendar getEndDate() {
		// Cached for the life of the event; the instants are final, so the cache cannot go stale.
		// Calendar is mutable, and the same object is returned each time, so a caller that changes
		// it changes the cache.
		if (endDate == null) {
			endDate = buildEndDate();
		}
		return endDate;
	}

	public Calendar getStartDate() {
		if (startDate == null) {
			startDate = buildStartDate();
		}
		
		return startDate;
	}

	public String getPlaceId(){
		return placeId;
	}
	
	public void setPlaceId(String placeId){
		this.placeId = placeId;
	}
	
	public long getStartTimeAndDateMillis(){
		return startTimeAndDateMillis;
	}
	
	public long getEndTimeAndDateMillis(){
		return endTimeAndDateMillis;
	}

	public long getDurationMillis(){
		return durationMillis;
	}
	
	public int getTimeLineId(){
		return this.id;
	}
	
	public void setId(int newID){
		this.id = newID;
	}
	
	public int getStartTimeSeconds(){
	    // Seconds since UTC midnight, from hour and minute only, with seconds dropped. E.g.
	    // 13:45:30 gives 13*3600 + 45*60 = 49500. Zero also means "not yet computed", so an event
	    // at 00:00 recomputes on every call, with the same result.
	    if(startTimeSeconds == 0){
	        Calendar start = getStartDate();
	        startTimeSeconds = start.get(Calendar.HOUR_OF_DAY) * 60 * 60 + (start.get(Calendar.MINUTE) * 60);
	    }
	    return startTimeSeconds;
	}
	
	public int getEndTimeSeconds(){
	    if(endTimeSeconds == 0){
	        Calendar end = getEndDate();
	        endTimeSeconds = end.get(Calendar.HOUR_OF_DAY) * 60 * 60 + (end.get(Calendar.MINUTE) * 60);
	    }
	    return endTimeSeconds;
	}
	
	public void setHasWifi(boolean hasWifi){
		this.hasWifi = hasWifi;
	}
	
	private Calendar buildEndDate() {
		Calendar endDate = new GregorianCalendar(utcTimeZone);
		endDate.setTimeInMillis(endTimeAndDateMillis);
		return endDate;
	}

	private Calendar buildStartDate() {
		Calendar startDate = new GregorianCalendar(utcTimeZone);
		startDate.setTimeInMillis(startTimeAndDateMillis);
		return startDate;
	}
	
	public static void dumpList(List<HistoricalEvent> allPlaces, String filePath){
	    // An empty list writes no file. The list is expected in time order, since the study span
	    // runs from the first start to the last end.
	    if(allPlaces.size() == 0)
	        return;
	    
	    BufferedWriter buffWriter = null;

		try{
            FileWriter fileWriter = new FileWriter(filePath);
            buffWriter = new BufferedWriter(fileWriter);
            
	        // Matches Calendar's DAY_OF_WEEK numbering used in each line below.
	        String days = "(1 = Sunday, 2 = Monday, 3 = Tuesday, 4 = Wednesday, 5 = Thursday, 6 = Friday, 7 = Saturday)";
	        buffWriter.write(days);
	        buffWriter.newLine();
	        buffWriter.newLine();
	        
	        long startTime = allPlaces.get(0).getStartTimeAndDateMillis(),
	            endTime = allPlaces.get(allPlaces.size()-1).getEndTimeAndDateMillis(),
	            totalStudyTimeMillis = endTime - startTime, totalTimeOnWifiMillis = 0, totalTimeSpentAtUnknownsMillis = 0;
	        
	        int prevDay = 0;
	        
	        for(int i=0;i<allPlaces.size();i++){
	            String placeID = allPlaces.get(i).getPlaceId();
	            Calendar start = allPlaces.get(i).getStartDate(), end = allPlaces.get(i).getEndDate();
	            
	            long startTimeMillis = start.getTimeInMillis(),
	                endTimeMillis = end.getTimeInMillis();
	            
	            // "-1" is the place id the stitcher gives to gaps between places.
	            if(placeID.equalsIgnoreCase("-1") || placeID.equalsIgnoreCase("unknown")){
	                totalTimeSpentAtUnknownsMillis+=(endTimeMillis - startTimeMillis);
	            }
	            
	            String startMinute = start.get(Calendar.MINUTE) < 10? "0"+start.get(Calendar.MINUTE) : ""+start.get(Calendar.MINUTE),
	            	endMinute = end.get(Calendar.MINUTE) < 10? "0"+end.get(Calendar.MINUTE) : ""+end.get(Calendar.MINUTE);
	            
	            // A blank line separates weeks and goes where a Sunday entry is followed by a
	            // Monday entry.
	            if(start.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && prevDay == Calendar.SUNDAY){
                    buffWriter.newLine();
	            }

	            prevDay = start.get(Calendar.DAY_OF_WEEK);
	            
	            /*
	             * T/F marks whether the event had wifi.
	             */
	            int tunId = allPlaces.get(i).getTimeLineId();
	            String hasWifi = allPlaces.get(i).hasWifi? "T":"F";
	            
	            if(allPlaces.get(i).hasWifi)
	                totalTimeOnWifiMillis+=(endTimeMillis - startTimeMillis);
	            
                String line = tunId + ", \tplace="+ placeID + " ("+hasWifi+"), " +
                		"\tstart=[day=" + start.get(Calendar.DAY_OF_WEEK) + " time=" + start.get(Calendar.HOUR_OF_DAY)+":"+startMinute+" date="+start.get(Calendar.DAY_OF_MONTH)+"/"+ (start.get(Calendar.MONTH)+1)+"\t], "+ 
                		"\tend=[day=" + end.get(Calendar.DAY_OF_WEEK) + " time=" + end.get(Calendar.HOUR_OF_DAY)+":"+endMinute+" date="+end.get(Calendar.DAY_OF_MONTH)+"/"+ (end.get(Calendar.MONTH)+1) + "\t], "+ 
                		"\tduration mins="+(endTimeMillis - startTimeMillis)/(60*1000L);
                
                buffWriter.write(line);
                buffWriter.newLine();	                
	        }
	        buffWriter.newLine();	  
	        
	        if(totalStudyTimeMillis > 0){
	            // Gives a whole-number percent by integer division: 3 hours unknown over a 10-hour
	            // span gives 30.
	            long percentTimeUnknown = 100*totalTimeSpentAtUnknownsMillis/totalStudyTimeMillis;
	            buffWriter.write("Percent time spent at Unknown Locs: "+percentTimeUnknown);
	        }else{
	            buffWriter.write("totalStudyTimeMillis is zero !!");
	        }
            
	        if(totalTimeOnWifiMillis > 0){
	            long percentTimeWifi = 100*totalTimeOnWifiMillis/totalStudyTimeMillis;
	            buffWriter.write("\n\nPercent time spent on wifi: "+percentTimeWifi);
	        }else{
	            buffWriter.write("\n\ntotalTimeOnWifiMillis is zero !!");
	        }
		}catch(Exception excp){
			logger.e("Problem in dumpList: ", excp);
		}
		// Runs after the catch, so the writer is closed and its buffer flushed whether or not
		// writing failed; a failure leaves a partial report.
		Closeables.closeQuietly(buffWriter);
	}
	
	@Override
	public String toString(){
		// Uses a fresh calendar rather than the cached one, so it leaves getStartDate's cache
		// untouched.
		Calendar givenStartDate = buildStartDate();
		return "[placeId=" + placeId + ", day=" + givenStartDate.get(Calendar.DAY_OF_WEEK) + " hour=" 
			+ givenStartDate.get(Calendar.HOUR_OF_DAY) + " minute="+givenStartDate.get(Calendar.MINUTE) + " durationMins=" + (durationMillis/1000)/60 + "]";
	}
}
