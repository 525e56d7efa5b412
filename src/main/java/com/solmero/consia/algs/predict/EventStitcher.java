/*
 * Collapses a time-ordered event list in place: one method absorbs short events into their
 * predecessor and can merge neighbours at the same place, the other joins events split by short
 * gaps, drops short stays and can rebuild a timeline with unknown-place gaps. Each pass walks from
 * the end, so removing index i never shifts entries still to be visited.
 */
package com.solmero.consia.algs.predict;

import com.solmero.consia.algs.predict.property.PropertyManager;

import java.util.ArrayList;
import java.util.List;

public class EventStitcher {

    private PropertyManager pp = null;
	
	public EventStitcher(PropertyManager pp){
		this.pp = pp;
	}
	
	public List<HistoricalEvent> stitchAndMerge(List<HistoricalEvent> events, long eventStitchThreshold, boolean mergePlaces, String filePathPrefix){
		if(events == null || events.size() == 0)
			return events;
	    for(int i=events.size()-1;i>0;i--){
	        HistoricalEvent curEvent = events.get(i);
	        HistoricalEvent prevEvent = events.get(i-1);
	        // The threshold is in minutes. After a merge, index i-1 holds the widened event and
	        // becomes the next iteration's current event, so runs of short events keep folding
	        // backward; index 0 is never absorbed. E.g. threshold 10, durations 60, 4, 3: the 3
	        // joins the 4, and if that span is still under 10 minutes it joins the 60.
	        if(curEvent.getDurationMinutes() < eventStitchThreshold){
	            int id = prevEvent.getTimeLineId();
	            String placeID = prevEvent.getPlaceId();
	            long startTimeDateMillis = prevEvent.getStartTimeAndDateMillis(),
	                endTimeAndDateMillis = curEvent.getEndTimeAndDateMillis();            
	            // Start and end are final, so the merge builds a new event that keeps the earlier
	            // event's id, place and start; hasWifi is not carried over.
	            HistoricalEvent event = new HistoricalEvent(id, placeID, startTimeDateMillis, endTimeAndDateMillis);
	            event.setEventName(prevEvent.getEventName());
	            events.set(i-1, event);
	            events.remove(i);            
	        }
	    }
	    if(mergePlaces){
    		for(int i=events.size()-1;i>0;i--){
    		    HistoricalEvent curEvent = events.get(i);
    		    HistoricalEvent prevEvent = events.get(i-1);
    		    // Place ids must be non-null; matching ignores case.
    		    if(curEvent.getPlaceId().equalsIgnoreCase(prevEvent.getPlaceId())){
    		        int id = prevEvent.getTimeLineId();
    		        String placeID = prevEvent.getPlaceId();
    		        long startTimeDateMillis = prevEvent.getStartTimeAndDateMillis(),
    		            endTimeAndDateMillis = curEvent.getEndTimeAndDateMillis();            
    		        HistoricalEvent event = new HistoricalEvent(id, placeID, startTimeDateMillis, endTimeAndDateMillis);
    		        event.setEventName(prevEvent.getEventName());
    		        events.set(i-1, event);
    		        events.remove(i);            
    		    }
    		}
	    }
		
		if(pp.getStringProperty("PREDICT_WRITE_RAW_OUTPUT", Boolean.FALSE.toString()).equalsIgnoreCase(Boolean.TRUE.toString()))
			HistoricalEvent.dumpList(events, filePathPrefix+"_stitched_timeline.txt");

		return events;
	}
	
	/**
	 * Merges events separated by short gaps, drops the remaining short stays and,
	 * when building a timeline, fills the gaps between events with unknown places.
	 */
	public List<HistoricalEvent> wifiStitchAndMerge(List<HistoricalEvent> places, int stitchTimeThresholdMinutes, boolean buildTimeLine){
		if(places == null || places.size() == 0)
			return places;
		
		boolean debug = pp.getStringProperty("PREDICT_WRITE_RAW_OUTPUT", Boolean.FALSE.toString()).equalsIgnoreCase(Boolean.TRUE.toString());
		
        for(int i=places.size()-1;i>0;i--){
            HistoricalEvent curEvent = places.get(i), prevEvent = places.get(i-1);
            
            // The gap is current start minus previous end, so overlaps are negative and always
            // merge. E.g. threshold 10: previous ends 9:00, current starts 9:08, gap 8 minutes,
            // merged; the result keeps the previous place even if the places differ.
            long diff = curEvent.getStartTimeAndDateMillis() - prevEvent.getEndTimeAndDateMillis();
            if(diff < stitchTimeThresholdMinutes * 60 * 1000L){
                int id = prevEvent.getTimeLineId();
                String placeID = prevEvent.getPlaceId();
                long startTimeDateMillis = prevEvent.getStartTimeAndDateMillis(),
                	endTimeAndDateMillis = curEvent.getEndTimeAndDateMillis();            
                HistoricalEvent event = new HistoricalEvent(id, placeID, startTimeDateMillis, endTimeAndDateMillis);
                places.set(i-1, event);
                places.remove(i);			                
            }
        }

		/*
         * Purge the only remaining short stays
         */
        for(int i=places.size()-1;i>0;i--){
        	// Removes durations up to and including the threshold; the loop stops at index 1, so
        	// the first place is always kept and the list never empties.
        	if(places.get(i).getDurationMinutes() <= stitchTimeThresholdMinutes)
        		places.remove(i);
        }
		
		//TODO: This is a hack. rewrite stitching logic to avoid this kind of complexity
		/*
		 * Add in the unknown events
		 */
    	List<HistoricalEvent> finalEvents = new ArrayList<HistoricalEvent>();
		if(buildTimeLine){
	    	int id = 0;
	    	if(places.size() == 1){
	    		places.get(0).setId(id);
	    		finalEvents.add(places.get(0));
	    	}
	    	// Ids are renumbered from 0. When the check below passes, an unknown "-1" event
	    	// spanning current end to next start goes between neighbours, so three places get ids
	    	// 0, 2, 4 and the gaps get 1 and 3. The last place is appended when i reaches size-2;
	    	// a single place is handled above because this loop does not run.
	    	for(int i=0;i<places.size()-1;i++){
	    		HistoricalEvent curEvent = places.get(i), nextEvent = places.get(i+1);
	    		curEvent.setId(id++);
	    		finalEvents.add(curEvent);
	    		
	    		/*
	    		 * Dont create negative events
	    		 */
	    		long timeDiffMillis = nextEvent.getEndTimeAndDateMillis() - curEvent.getStartTimeAndDateMillis();
	    		if(timeDiffMillis > 0){
		    		long nextEventST = nextEvent.getStartTimeAndDateMillis();
					long curEventET = curEvent.getEndTimeAndDateMillis();
					HistoricalEvent unkPlace = new HistoricalEvent(id, "-1", curEventET, nextEventST);
		    		id++;
		    		finalEvents.add(unkPlace);
	    		}
	    		
	    		if(i == places.size()-2){
	    			nextEvent.setId(id);
	    			finalEvents.add(nextEvent);
	    		}
	    	}		
		}
		
		if(debug){
			if(buildTimeLine)
			    HistoricalEvent.dumpList(finalEvents, "stitched-wifi_timeline.txt");
			else
			    HistoricalEvent.dumpList(places, "stitched_timeline.txt");
		}
		
		if(buildTimeLine)
			return finalEvents;
		else
			return places;
	}
}
