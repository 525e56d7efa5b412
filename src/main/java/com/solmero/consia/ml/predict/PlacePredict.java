/*
 * Predicts where the user will be next by stepping forward in ten-minute increments. A move
 * classifier decides whether the user leaves the current place at a given time, and a place
 * classifier names the destination. The PlaceMoveAttributeList and PlaceAttributeList passed in
 * are changed as the simulation advances (start times, minutes in place, last and second-last
 * place), so callers see the simulated state afterwards. nextLocations chains nextLocation calls
 * for up to a week to build a sequence of moves. The place id "-1" marks a location that could not
 * be classified.
 */
package com.solmero.consia.ml.predict;

import com.solmero.consia.algs.predict.result.PlaceResult;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceMoveAttributeList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Next place prediction (on demand/future).
 */
public class PlacePredict {
	private static final Logger logger = LoggerFactory.getLogger();
	
	/**
	 * Indices stripped from PlaceAttributeList values before place classification.
	 */
	private List<Integer> placeAttributesToRemove;
	/**
	 * Indices stripped from PlaceMoveAttributeList values before move classification.
	 */
	private List<Integer> placeMoveAttributesToRemove;
	
	public PlacePredict() {		
		AttributeList pal = new PlaceAttributeList();
		
		placeAttributesToRemove = new ArrayList<Integer>();
		placeAttributesToRemove.add(pal.getAttributeIndex("starttime"));
		placeAttributesToRemove.add(pal.getAttributeIndex("endtime"));
		placeAttributesToRemove.add(pal.getAttributeIndex("tz_offset"));
		placeAttributesToRemove.add(pal.getAttributeIndex("mins_in_place"));
		placeAttributesToRemove.add(pal.getAttributeIndex("mins_spent_in_last_place"));
		placeAttributesToRemove.add(pal.getAttributeIndex("mins_spent_in_second_last_place"));
		placeAttributesToRemove.add(pal.getAttributeIndex("wifi_radio_on"));
	
	
		AttributeList pmal = new PlaceMoveAttributeList();
		
		placeMoveAttributesToRemove = new ArrayList<Integer>();
		placeMoveAttributesToRemove.add(pmal.getAttributeIndex("starttime"));
		placeMoveAttributesToRemove.add(pmal.getAttributeIndex("endtime"));
		placeMoveAttributesToRemove.add(pmal.getAttributeIndex("tz_offset"));
	}
	
	/**
	 * Adds the whole minutes since pmal's start time to its minutes in place: a start 30 minutes
	 * earlier with 5 already recorded gives 35. It then makes one move check. On a move, it shifts
	 * pal's place history and classifies the destination; otherwise it returns pmal's current
	 * place.
	 */
	public String predictPlace(long time, Classifier placeMoveClassifier, Classifier placeClassifier, PlaceMoveAttributeList pmal, PlaceAttributeList pal) {
		int minutes_in_place = (int)((time - pmal.getStartTime()) / (60 * 1000));
		
		pmal.setStartTime(time);  // TODO set end time too?
		pmal.setMinsInPlace(minutes_in_place + pmal.getMinsInPlace());
		
		String place = null;
		
		if (classifyMove(placeMoveClassifier, pmal)) {
			pal.setSecondLastPlaceId(pal.getLastPlaceId());
			pal.setMinsSpentInSecondLastPlace(pal.getMinsSpentInLastPlace());
			
			pal.setLastPlaceId(pmal.getPlaceId());	
			pal.setMinsSpentInLastPlace(pal.getMinsInPlace());
			pal.setMinsInPlace(0);
			
			place = classifyPlace(placeClassifier, pal).getPlace();
		}
		else {
			// still at pmal.getPlaceId();
			place = pmal.getPlaceId();
		}
		
		
		return place;
	}
	
	/**
	 * Each found move adds ten minutes to predict_time, not the time that passed, so the loop
	 * mostly ends through the one-week move-time check or maxResults. A maxResults of zero or less
	 * returns after the first added result.
	 */
	public List<PlaceResult> nextLocations(long time, Classifier placeMoveClassifier, Classifier placeClassifier, PlaceMoveAttributeList pmal, PlaceAttributeList pal, boolean skipUnknownLocations, int maxResults) {
		
		String lastPlace = pmal.getPlaceId();
		List<PlaceResult> listResults = new ArrayList<PlaceResult>();
		long predict_time = 0;
		
		while (predict_time < 7 * 24 * 60 * 60 * 1000) {  // skip more than a week ahead
			
			PlaceResult pr = nextLocation(time, -1, placeMoveClassifier, placeClassifier, pmal, pal, skipUnknownLocations);
			
			// A week is 604,800,000 ms, which still fits in an int before it is widened.
			if (pr.getNextMoveTime().getTimeInMillis() >= (time + (7 * 24 * 60 * 60 * 1000))) {
				return listResults;
			}
			
			// With skipping on, "-1" results are left out of the list, but the state below still
			// advances to them.
			if (skipUnknownLocations) {
				if (!(skipUnknownLocations && pr.getPlace().equals("-1"))) {
					listResults.add(pr);	
				}
			}
			else {
				listResults.add(pr);	
			}
			
			if (listResults.size() >= maxResults) {
				// return early if beyond limit
				return listResults; 
			}
			
			// Moves pmal to the predicted place: the start and end become the move time, the place
			// history shifts, and minutes in place reset.
			pmal.setStartTime(pr.getNextMoveTime().getTimeInMillis());
			pmal.setEndTime(pr.getNextMoveTime().getTimeInMillis());
			
			pmal.setSecondLastPlaceId(pmal.getLastPlaceId());
			pmal.setMinsSpentInSecondLastPlace(pmal.getMinsSpentInLastPlace());
			
			pmal.setLastPlaceId(pmal.getPlaceId());
			
			// Minutes from time + predict_time to the move, plus minutes already counted in pmal.
			// A move 90 minutes later with 15 counted gives 105.
			int minutesSpentInLastPlace =  (int) ((pr.getNextMoveTime().getTimeInMillis() - (time + predict_time))  / (1000 * 60.0)) + pmal.getMinsInPlace();
			
			pmal.setMinsSpentInLastPlace(minutesSpentInLastPlace);
			pmal.setPlaceId(pr.getPlace());
			pmal.setMinsInPlace(0);
			pmal.getPlaceId();
				
			// The next search starts ten minutes after the move, so the same move is not found
			// again.
			time = pr.getNextMoveTime().getTimeInMillis() + (10 * 60 * 1000);
			predict_time += 10 * 60 * 1000;

		}
			
		return listResults;
	}
	
	/**
	 * secondsAhead is in milliseconds; the default is 86,400,000 (24 hours). That allows up to 144
	 * outer iterations, each of which can run up to 144 move checks.
	 */
	public PlaceResult nextLocation(long time, long secondsAhead, Classifier placeMoveClassifier, Classifier placeClassifier, PlaceMoveAttributeList pmal, PlaceAttributeList pal, boolean skipUnknownLocations) {
		long predict_time = 0L;
		
		// set a default look ahead if none specified
		if (secondsAhead <= 0) { secondsAhead = 24 * 60 * 60 * 1000; } // 24 hr look ahead default
		
		String startPlace = pmal.getPlaceId();
		int minutesSpentInLastPlace = 0;
		PlaceResult pr = null;
		
		// keep checking for new location at 10 minute intervals for a specified timeframe
		while(predict_time < secondsAhead) {
			// After the first pass, the search resumes ten minutes after the previous predicted
			// move, because time is set to moveTime at the end of each pass.
			long searchFrom = (predict_time == 0) ? time : time + 10 * 60 * 1000;
			long moveTime = predictNextMoveTime(searchFrom, secondsAhead, placeMoveClassifier, pmal);
			
			// Whole minutes between the search start and the predicted move; partial minutes are
			// dropped.
			minutesSpentInLastPlace =  (int) ((moveTime - searchFrom)  / (1000 * 60.0));
			
			String lastPlace = pmal.getPlaceId();
			pal.setMinsInPlace(pmal.getMinsInPlace());
			
			// Null means the place classifier still puts the user at lastPlace.
			pr = validateMove(moveTime, lastPlace, placeClassifier, pal);
			
			// Compared with startPlace, not lastPlace, so a return to the starting place after
			// passing through an unknown one counts as no new location.
			if (pr != null && !pr.getPlace().equals(startPlace)) {
				if (skipUnknownLocations && pr.getPlace().equals("-1")) {
					// we've found a new unknown location 
					// but keep looking until known location found	
					// (make the currently found location the current location)
					pmal.setStartTime(moveTime);
					pmal.setEndTime(moveTime);
					pmal.setSecondLastPlaceId(pmal.getLastPlaceId());
					pmal.setLastPlaceId(lastPlace);
					pmal.setMinsSpentInSecondLastPlace(pmal.getMinsSpentInLastPlace());
					pmal.setMinsSpentInLastPlace(minutesSpentInLastPlace + pmal.getMinsInPlace());
					pmal.setMinsInPlace(0);
					pmal.setPlaceId(pr.getPlace());
				}
				else {
					// we've found a new location so return it
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(moveTime);
					pr.setNextMoveTime(cal);
					
					return pr;
				}				
			}
			else {
				// With no new place found, the elapsed minutes are added to the current stay and
				// the search continues from the predicted move time.
				pmal.setMinsInPlace(pmal.getMinsInPlace() + minutesSpentInLastPlace);
				pmal.setStartTime(moveTime);
			}
			
			predict_time += 10 * 60 * 1000;
			time = moveTime;
		}
		
		// we've not found a new location, so 
		// return the location that we started at.
		pr = new PlaceResult();	
		// Falls back to the starting place, timed at the last predicted move time.
		pr.setPlace(startPlace);

		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);
		pr.setNextMoveTime(cal);
		
		return pr;
	}

	/**
	 * Shifts pal's place history and start time before classifying, so pal is changed even when
	 * null is returned. Null means the predicted place matches lastPlace, ignoring case.
	 */
	private PlaceResult validateMove(long time, String lastPlace, Classifier placeClassifier, PlaceAttributeList pal) {
		PlaceResult pr = new PlaceResult();	
		
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);
		pr.setNextMoveTime(cal);
		
		pal.setSecondLastPlaceId(pal.getLastPlaceId());
		pal.setLastPlaceId(lastPlace);
		pal.setStartTime(time);
		
		PlaceResult test = classifyPlace(placeClassifier, pal);
		
		if (test.getPlace().equalsIgnoreCase(lastPlace)) {
			return null;
		}
	
		return test;
	}

	/**
	 * The first check uses pmal unchanged. Each later check sets a ten-minute window at the offset
	 * and adds 10 to minutes in place. With no move found, it returns startMillis plus the first
	 * offset at or beyond the limit. pmal is left at the last window checked.
	 */
	private long predictNextMoveTime(long startMillis, long maxLookAheadMillis, Classifier placeMoveClassifier, PlaceMoveAttributeList pmal) {	
		
		long time = 0;
		
		while(time < maxLookAheadMillis) {	
			if (time > 0) { 
				pmal.setStartTime(startMillis + time);
				pmal.setEndTime(startMillis + time + (10 * 60 * 1000));
				pmal.setMinsInPlace(pmal.getMinsInPlace() + 10);
			}
			
			if (movePlace(placeMoveClassifier, pmal)) {	
				return startMillis + time;
			}
			
			time += 10 * 60 * 1000;   // go 10 mins into the future
		}
		
		return time + startMillis;
	}

	private boolean movePlace(Classifier placeMoveClassifier, PlaceMoveAttributeList pmal) {		
		return classifyMove(placeMoveClassifier, pmal);
	}    

	/**
	 * Defaults to place "-1" with probability 0, which is kept when the classifier is null or
	 * throws.
	 */
	private PlaceResult classifyPlace(Classifier classifier, PlaceAttributeList pal) {
		PlaceResult pr = new PlaceResult();	
		pr.setProbability(0.0);
		pr.setPlace("-1");	

		List<String> attributesToClassify = AttributeList.removeAttributes(pal.getAttributeValues(), placeAttributesToRemove);
	
		if (classifier != null) {
			try {
				DataRecord placeData = new DataRecord();
				placeData.setAttributeValues(attributesToClassify);
				
				
				ProbResults newPlace = classifier.classify(placeData);
				
				// update prediction results
				pr.setProbability(newPlace.getPredictionProbability());
				pr.setPlace(newPlace.getMostLikelyClass());
			} catch(Exception e) {
				logger.w("PlacePredict: classifyPlace error classifying place: %s",e.getMessage());
			}
		}
		
		return pr;
	}
	

	/**
	 * True only when the most likely class is yes, in any case; a null classifier, any other class
	 * or an exception gives false.
	 */
	private boolean classifyMove(Classifier classifier, PlaceMoveAttributeList pmal) {
		boolean moved = false;
		
		List<String> attributesToClassify = AttributeList.removeAttributes(pmal.getAttributeValues(), placeMoveAttributesToRemove);

		if (classifier != null) {
			try {
				DataRecord placeMoveData = new DataRecord();
				placeMoveData.setAttributeValues(attributesToClassify);
	
				ProbResults classification = classifier.classify(placeMoveData);
	
				if (classification.getMostLikelyClass().equalsIgnoreCase("yes")) {
					return true;
				}
			} catch(Exception e) {
				logger.w("PlacePredict: classifyMov error classifying move: %s",e.getMessage());
			}
		}
		
		return moved;
	}	
}
