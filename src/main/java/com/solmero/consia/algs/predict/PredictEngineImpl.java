/*
 * Serves prediction requests. Each public method that takes a history loads it into one shared
 * AppPredict with setEvents and then asks it for an app-use result, a probability or per-place
 * probabilities; the location methods instead hand a query to a new LocationPredict. Place ranking
 * scores every candidate, keeps those above zero and orders them highest first through
 * sortHashMap, so the first entry is the most likely. getMostLikelyNextPlace repeats that ranking
 * at successive daily time slots until another place wins. Many paths catch exceptions, log them
 * and return a default result.
 */
package com.solmero.consia.algs.predict;

import com.solmero.consia.algs.predict.app.AppPredict;
import com.solmero.consia.algs.predict.location.LocationPredict;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.algs.predict.result.AppResult;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class PredictEngineImpl{
	
	private static final Logger logger = LoggerFactory.getLogger();
	private final PropertyManager pp;
	/**
	 * Created once and shared by all methods; most methods first replace its event set through
	 * setEvents, so it works on whatever history the latest call loaded.
	 */
	private final AppPredict appPredict;
	
	public PredictEngineImpl(PropertyManager pp){		
		this.pp = pp;
		appPredict = new AppPredict(pp);
	}
	
	@Deprecated
	public AppResult useApp(String application, String place, long queryTime, List<HistoricalEvent> historicalEvents, long sumDays) {

		logger.i("PredictEngineImpl:useApp " + application);
		AppResult res = new AppResult();
		res.setApplication(application);
		// An empty history gives probability 0 and result false without touching appPredict.
		if(historicalEvents.size()==0){
			res.setProbability(0.0);
			res.setResult(false);
		}
		else {
			try{
			/*
			 * Set the places and apps potentially relevant to the next query.
			 */
			if(place != null && !place.equals("")){
				// The second setEvents flag is true only when a non-empty place is given; the
				// third is false here and true in the interval-based methods.
				appPredict.setEvents(historicalEvents, true, false);
			}else{
				appPredict.setEvents(historicalEvents, false, false);
			}
			
			/*
			 * Run prediction and save results to the result object
			 */
			res = appPredict.useApp(queryTime, place, sumDays);
			
			}catch(Exception ex){
				// On failure the returned result is the one built above, with only the application
				// name set here.
				logger.e("PredictEngineImpl: Exception running app prediction: " + ex.toString());
			}
			
		}
		return res;
	}
	
	public AppResult useAppInNext(String application, String place, long prevTestInterval_Ms, long testInterval_Ms, List<HistoricalEvent> historicalEvents,
									long historyInterval_Ms, long interval_Offset_Ms, double impTransPermutationProbab){
		logger.d("PredictEngine::useAppInNext " + application+" "+historyInterval_Ms);
		AppResult res = new AppResult();
		res.setApplication(application);
		
		try {
			if(historicalEvents.size()==0){
				res.setProbability(0.0);
				res.setResult(false);
			}else{
				/*
				 * Set the places and apps potentially relevant to the next query.
				 */
				if(place != null && !place.equals("")){
					appPredict.setEvents(historicalEvents, true, true);
				}else{
					appPredict.setEvents(historicalEvents, false, true);
				}
				
				/*
				 * Run the prediction process on the event sets
				 */
				res = appPredict.useAppInNext(prevTestInterval_Ms, testInterval_Ms, place, historyInterval_Ms, interval_Offset_Ms, impTransPermutationProbab);
				// The result from appPredict is labelled with the requested application name.
				res.setApplication(application);
			}
		} catch (Exception ex) {
			logger.e("PredictEngineImpl: Exception running app prediction: " + ex.toString());
		}		
		return res;
	}
	
	/**
	 * Steps forward one daily interval at a time from the query time until a place other than
	 * the current one becomes the most likely; returns null if no place has any probability
	 * or no other place becomes the most likely within one week.
	 */
	 public ProbabilityResults getMostLikelyNextPlace(String currentPlace, List<String> places, long queryTime, List<HistoricalEvent> historicalEvents, long prevLookback_Ms){
		
		ProbabilityResults pr = new ProbabilityResults(pp, queryTime);
		// Slots per day, 96 by default, and must be positive. minsInDay/freq is integer division,
		// so the default slot is 15 minutes (900,000 ms), and a count that does not divide 1440
		// evenly gives a slot shorter than 1440/freq.
		long freq = pp.getLongProperty("PREDICT_NUM_DAILY_INTERVALS", 96L);
		int minsInDay = 1440;
		long intervalMS = (minsInDay/freq) * 60 * 1000L;
		
		HashMap<String, Double> returnVal = null;
		Calendar queryTimeCal = new GregorianCalendar();
		queryTimeCal.setTimeInMillis(queryTime); 
		appPredict.setEvents(historicalEvents, true, false);
		
		/* IMPORTANT *****
        /* Find the next hour and minute from the hour of the current queryTime*/
		Calendar queryTimeCel = new GregorianCalendar();
		queryTimeCel.setTimeInMillis(queryTime);		
		int currHour = queryTimeCel.get(Calendar.HOUR_OF_DAY);
		int currMin = queryTimeCel.get(Calendar.MINUTE);
		int currTimeInMins = (currHour*60) + currMin;
		// Rounds up to the start of the next slot. E.g. 10:07 is minute 607; 607/1440*96 = 40.47,
		// floor 40, plus 1 gives slot 41, minute 615, so 10:15. From 23:45 on the slot is 96,
		// giving hour 24, which the lenient calendar rolls to 00:00 the next day. Seconds and
		// milliseconds of the query time are kept, and the default time zone applies.
		int qIndx = (int)Math.floor((currTimeInMins/(double)minsInDay)*freq) + 1;
		long nextTimeInMins = (long)(qIndx * (minsInDay/(double)freq));
		long nextTimeInMs = nextTimeInMins*60*1000L;
	    int nextHour = (int)nextTimeInMs/1000/60/60;
	    int nextMin = (int)nextTimeInMs/1000/60%60;
	    queryTimeCal.set(Calendar.HOUR_OF_DAY, nextHour);
		queryTimeCal.set(Calendar.MINUTE, nextMin);		
		long newQTimeMs = queryTimeCal.getTimeInMillis();		
		
	    /*
         * Determine most likely next place.
         */
        String likelyPlaceID = currentPlace;
        // Place ids are compared as longs, so they must be numeric; a non-numeric id throws
        // NumberFormatException, which this method does not catch.
        while (Long.parseLong(likelyPlaceID) == Long.parseLong(currentPlace)){
    		queryTimeCel.setTimeInMillis(newQTimeMs);		
    		int timeInMins = (queryTimeCel.get(Calendar.HOUR_OF_DAY)*60) + queryTimeCel.get(Calendar.MINUTE);
    		// Floors without the +1, so newQTimeMs, already on a slot start, maps to the same
    		// slot. These calendar fields feed only the log line below; the ranking uses
    		// newQTimeMs itself.
    		int newIndx = (int)Math.floor((timeInMins/(double)minsInDay)*freq);
    		long newTimeInMins = (long)(newIndx * (minsInDay/(double)freq));
    		long newTimeInMs = newTimeInMins*60*1000L;
    	    int newHour = (int)newTimeInMs/1000/60/60;
    	    int newMin = (int)newTimeInMs/1000/60%60;
    	    queryTimeCal.set(Calendar.HOUR_OF_DAY, newHour);
    		queryTimeCal.set(Calendar.MINUTE, newMin);
    	    		    		
            returnVal = getMostLikelyPlaces(places, newQTimeMs, prevLookback_Ms);
            if(returnVal.size() > 0){
            	likelyPlaceID = returnVal.keySet().toArray()[0].toString();
            	logger.d("finished calculating next move for: "+queryTimeCal.get(Calendar.HOUR_OF_DAY)+":"+queryTimeCal.get(Calendar.MINUTE));
            	if (Long.parseLong(likelyPlaceID) == Long.parseLong(currentPlace)){
                    logger.d("stay in place: "+currentPlace);
                    newQTimeMs += intervalMS; 
                    // Gives up once more than 7*freq slots, one week, have passed since the query:
                    // 7*96*900,000 = 604,800,000 ms by default.
                    if (newQTimeMs - queryTime > 7 * freq * intervalMS) return null;
            	}
            }else{
            	logger.d("no prior events in this period");
            	return null;
            }            
        }        
        
        queryTimeCal.setTimeInMillis(newQTimeMs);
        if(returnVal.size() > 0){
        	// The first entry has the highest probability because sortHashMap orders descending;
        	// exit time and next-event time get the same calendar.
        	pr.setProbability((Double)returnVal.values().toArray()[0]);
            pr.setPredictedPLace(likelyPlaceID);
            pr.setExitTime(queryTimeCal);
            pr.setTimeOfNextEvent(queryTimeCal);
        }        
        logger.d("Current place: "+currentPlace);
        logger.d("next place: "+likelyPlaceID + "\t at: "+ queryTimeCal.get(Calendar.DAY_OF_MONTH)+"/"+queryTimeCal.get(Calendar.MONTH)+"/"+queryTimeCal.get(Calendar.YEAR)+" "+queryTimeCal.get(Calendar.HOUR_OF_DAY)+":"+queryTimeCal.get(Calendar.MINUTE));

		return pr;
	}
	
	 
	public ProbabilityResults getMostLikelyPlaceInNext(String currentPlace, List<String> places, long testInterval_Ms, long queryTime, List<HistoricalEvent> historicalEvents, long prevLookback_Ms){
		ProbabilityResults pr = new ProbabilityResults(pp, queryTime);
		Calendar queryTimeCal = new GregorianCalendar();
		queryTimeCal.setTimeInMillis(queryTime); 
		appPredict.setEvents(historicalEvents, true, true);
		Calendar now = new GregorianCalendar();
		now.setTimeInMillis(queryTime);
		HashMap<String, Double> returnVals = new HashMap<String, Double>();
		
		try {
			for (String p : places) {
				// Each candidate place is scored on its own over the interval; places scoring zero
				// or less are left out of the ranking.
				AppResult res = appPredict.useAppInNext(testInterval_Ms, queryTime, p, prevLookback_Ms, 0L, 0.0);
				double probability = res.getProbability();
				if(probability > 0)
					returnVals.put(p, new Double(probability));
			}
			
	        LinkedHashMap<String, Double> sHash = sortHashMap(returnVals);
	        if(sHash!=null && sHash.size()!=0){
				String placeId = sHash.keySet().toArray()[0].toString();
				if (placeId.equalsIgnoreCase(currentPlace)) {
					// staying: exit after the interval plus five minutes
					queryTimeCal.add(Calendar.MILLISECOND, (int)(300000L + testInterval_Ms));
					pr.setPredictedMovingInNextXMins(false);
				} else {
					// Moving: the exit is placed halfway through the interval, so a 30-minute
					// interval gives 900,000 ms after the query.
					queryTimeCal.add(Calendar.MILLISECOND, (int)(testInterval_Ms / 2.0));
					pr.setPredictedMovingInNextXMins(true);
				}
				pr.setExitTime(queryTimeCal);
				pr.setProbability(Double.parseDouble(sHash.values().toArray()[0].toString()));
				pr.setPredictedPLace(placeId);
				pr.setTimeOfNextEvent(queryTimeCal);			
	        }else{
	        	// If no place scored above zero, the prediction is to stay, with a fixed
	        	// probability of 0.1 and the same exit time as the staying case.
	        	queryTimeCal.add(Calendar.MILLISECOND, (int)(300000L + testInterval_Ms));					
				pr.setPredictedPLace(currentPlace);
				pr.setExitTime(queryTimeCal);
				pr.setPredictedMovingInNextXMins(false);
				pr.setTimeOfNextEvent(queryTimeCal);
				pr.setProbability(0.1);
	        }
		}catch (Exception ex) {
			logger.e("PredictEngineImpl: Exception running getMostLikelyPlaceInNext: " + ex.toString());
		}
		return pr;		
	}
	
	

    /**
     * Returns places with a positive probability at queryTime, ordered highest first, and logs
     * each one. If an exception occurs before sorting, it is logged and null is returned.
     */
    private HashMap<String, Double> getMostLikelyPlaces(List<String> places, long queryTime, long prevLookback_Ms){
    	
    	Calendar qTimeCalendar = new GregorianCalendar();
		qTimeCalendar.setTimeInMillis(queryTime); 
    	logger.d(	"query time: " + qTimeCalendar.get(Calendar.DAY_OF_MONTH) + "/" + 
					qTimeCalendar.get(Calendar.MONTH) + "/" +
					qTimeCalendar.get(Calendar.YEAR) + " " +
					qTimeCalendar.get(Calendar.HOUR_OF_DAY) + ":" +
					qTimeCalendar.get(Calendar.MINUTE));
		
		HashMap<String, Double> returnVals = new HashMap<String, Double>();
    	LinkedHashMap<String, Double> sHash = null;
    	try {
			for (String p : places){
				double probability = appPredict.useAppProbability(queryTime, p, prevLookback_Ms);
				if(probability > 0)
					returnVals.put(p, new Double(probability));
			}
	        sHash = sortHashMap(returnVals);
			for (Map.Entry<String, Double> entry : sHash.entrySet()) {
				double finalProbab = entry.getValue().doubleValue();
				String placeCode = entry.getKey();
				logger.d(placeCode + " : " + finalProbab);
			}
		}catch (Exception ex) {
			logger.e("PredictEngineImpl: Exception running getMostLikelyPlace: " + ex.toString());
		}		
    	return sHash;
    }
	
	@Deprecated
    public boolean verifyUseApp(String currentApp, String verifyPlaces, long verifyTime, List<HistoricalEvent> historicalEvents,
			long prevLookback_Ms){
		logger.i("PredictEngineImpl:verifyUseApp");
		if(verifyPlaces != null && !verifyPlaces.equals("")){
			appPredict.setEvents(historicalEvents, true, false);
		}else{
			appPredict.setEvents(historicalEvents, false, false);
		}
		// Exceptions from appPredict propagate to the caller, and the boolean result is returned
		// directly.
		return appPredict.useApp(verifyTime,verifyPlaces,prevLookback_Ms).getResult();
	}
	
	@Deprecated
	public AppResult usePhone(String place, long queryTime, List<HistoricalEvent> historicalEvents, long prevLookback_Ms){
		logger.d("PredictEngineImpl:usePhone");
		AppResult res = new AppResult();
		if(place != null && !place.equals("")){
			// Delegates to useApp with an empty application name.
			res = useApp("", place, queryTime, historicalEvents, prevLookback_Ms);
		}else{
			res = useApp("", place, queryTime, historicalEvents, prevLookback_Ms);
		}
		
		return res;
	}
	
	public AppResult usePhoneInNext(String place, long prevLookback_Ms, long testInterval_Ms, List<HistoricalEvent> historicalEvents,
			long queryTime, long interval_BeforeOffset, double impTransPermutationProbab){
		logger.d("PredictEngineImpl:usePhoneInNext");
		AppResult res = new AppResult();
		if(place != null && !place.equals("")){
			// Arguments pass by position: prevLookback_Ms fills useAppInNext's
			// prevTestInterval_Ms, queryTime its historyInterval_Ms and interval_BeforeOffset its
			// interval_Offset_Ms.
			res = useAppInNext("", place, prevLookback_Ms, testInterval_Ms, historicalEvents, queryTime, interval_BeforeOffset,impTransPermutationProbab);
		}else{
			res = useAppInNext("", place, prevLookback_Ms, testInterval_Ms, historicalEvents, queryTime, interval_BeforeOffset,impTransPermutationProbab);
		}
		return res;
	}
	
	@Deprecated
    public double useAppProbability(String app, String place, long queryTime, List<HistoricalEvent> historicalEvents,
			long prevLookback_Ms){
		logger.i("PredictEngineImpl:useAppProbability " + app);
		double results = 0.0;
		if(historicalEvents.size()==0){
			results = 0.0;
		}
		else{ try{
			/*
			 * Set the places and apps potentially relevant to the next query.
			 */
			if(place != null && !place.equals("")){
				appPredict.setEvents(historicalEvents, true, false);
			}else{
				appPredict.setEvents(historicalEvents, false, false);
			}

			/*
			 * Run prediction and save results to the result object
			 */
			results = appPredict.useAppProbability(queryTime, place, prevLookback_Ms);
			
			}catch(Exception ex){
				logger.e("PredictEngineImpl: Exception running app prediction: " + ex.toString());
				results = 0.0;
			}
		}
		return results;
	}
	
	public ProbabilityResults nextPlace(String triggerPlace, long queryTime, List<HistoricalEvent> hEvents, List<HistoricalEvent> variances){
		// A new LocationPredict is built for each call, so no instance is reused between calls to
		// nextPlace.
		LocationPredict lpT = new LocationPredict(pp);
		QueryEvent qe = new QueryEvent(triggerPlace, queryTime);
		logger.d("PredictEngineImpl: Current Event: " + qe.toString());
		ProbabilityResults res = lpT.runLocationPrediction(qe, hEvents, variances);
		return res;		
	}
	
	public ProbabilityResults nextPlace(String triggerPlace, long queryTime, long historyLookback, List<HistoricalEvent> hEvents, List<HistoricalEvent> variances){
		LocationPredict lpT = new LocationPredict(pp);
		// Same as the overload above, with historyLookback carried in the QueryEvent.
		QueryEvent qe = new QueryEvent(triggerPlace, queryTime, historyLookback);
		return lpT.runLocationPrediction(qe, hEvents, variances);
	}
	
	
	
    /**
     * Returns the entries ordered by descending probability; empties the given map.
     */
    private static LinkedHashMap<String, Double> sortHashMap(HashMap<String, Double> resultsHashMap)
    {
    	// Sorts the values ascending and walks them from the end, so entries come out highest
    	// first. For each value it takes the first remaining key whose value has the same string
    	// form and removes that key, so equal probabilities go to different keys: {a=0.2, b=0.5,
    	// c=0.2} gives b first, then the two 0.2 keys in key-list order. The break right after
    	// removal leaves the for-each before it iterates again.
    	List keys = new ArrayList(resultsHashMap.keySet());
        List values = new ArrayList(resultsHashMap.values());
        Collections.sort(values);
        LinkedHashMap<String, Double> sortedHash = new LinkedHashMap<String, Double>();
        Double temp;
        ListIterator it = values.listIterator(values.size());
        while(it.hasPrevious()){
	        temp = (Double) it.previous();
	        for(Object event: keys){
	            String temp2 = (String) event;            
	            if(resultsHashMap.get(event).toString().equals(temp.toString())){
	                resultsHashMap.remove(event);
	                keys.remove(event);
	                sortedHash.put(temp2, temp);
	                break;
	            }
	        }
        }
        return sortedHash;
    }
    
    public double calculateGeneralProbability(List<HistoricalEvent> allEvents, long blocktime, long queryTime){
    	logger.d("PredictEngineImpl::calculateGeneralProbability");
		Calendar qTimeCalendar = new GregorianCalendar();
		qTimeCalendar.setTimeInMillis(queryTime); 
    	// queryTime becomes a calendar, and now is the current wall-clock time in the default
    	// zone; both are passed with blocktime.
    	Calendar now = Calendar.getInstance();
	    return appPredict.calculateGeneralProbability(allEvents, qTimeCalendar, now, blocktime);
    }
	
}
