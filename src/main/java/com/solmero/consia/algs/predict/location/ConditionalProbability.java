package com.solmero.consia.algs.predict.location;

import com.google.common.collect.Lists;
import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.ProbabilityResults;
import com.solmero.consia.algs.predict.QueryEvent;
import com.solmero.consia.algs.predict.eventmatchers.EventMatcher;
import com.solmero.consia.algs.predict.eventmatchers.TimeOfDayMatcher;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Counts which place follows historical events that match the query, optionally requiring a run of
 * earlier events to match a given sequence first.
 */
public class ConditionalProbability
{
	private static final Logger logger = LoggerFactory.getLogger();
	private PropertyManager pp = null;

	public ConditionalProbability(PropertyManager pp)
	{
		this.pp = pp;
	}

	/**
	 * Runs a prediction based on conditional probability. Compares the current location event to previous location events 
	 * and computes the probability over the previous location events.  
	 * 
	 * @param currentQuery - current event to compare
	 * @param prevLocEvents - list of prev events
	 * @param allCurrentEvents - all current events
	 * @param matchers - list of matching functions or matchers to compare previous location events to current location event
	 * 
	 * @return list of probabilities for location predictions.
	 */
	public List <ProbabilityResults> getProbability(QueryEvent currentQuery, 
			List <HistoricalEvent> prevLocEvents, 
			List <HistoricalEvent> allCurrentEvents, List <EventMatcher> matchers)
	{
		// set verbose level flag
		int verboseLevel = Integer.valueOf(pp.getStringProperty("PREDICT_VERBOSE_LEVEL", "0"));

		// set use previous events flag
		boolean prevEventsFlag = false;
		// A null or empty list means only the query itself is matched, and numPrevEvents stays 0.
		if ((prevLocEvents != null) && (prevLocEvents.size() > 0))
		{
			prevEventsFlag = true;
		}

		// extract time of day matcher
		TimeOfDayMatcher todMatcher = null;
		// If several TimeOfDayMatchers are given, the last one in the list is used.
		for (EventMatcher matcher : matchers)
		{
			if (matcher instanceof TimeOfDayMatcher)
			{
				todMatcher = (TimeOfDayMatcher)matcher;
			}
		}

		// set prev events
		int numPrevEvents = 0;
		if (prevEventsFlag)
		{
			numPrevEvents = prevLocEvents.size();
			// Each window needs the previous events, the matched event and the event after it. Too
			// short a history returns null, while no matches returns an empty list.
			if (numPrevEvents + 2 > allCurrentEvents.size())
			{
				logger.i("Not enough events in the history to run comparisons.");
				return null;
			}
		}

		// minimum number of prev events before we start to predict.
		long minPrevEvents = pp.getLongProperty("PREDICT_MIN_PREV_EVENTS", numPrevEvents);

		// declare other prob vars
		int matchCount = 0;

		// list to hold index of previous events considered a match
		List<Integer> prevEventMatchIndex = Lists.newArrayList();

		// matches and places
		double matchScore = 0;
		Hashtable<String, ProbabilityResults> placeResults = new Hashtable<String, ProbabilityResults>();

		// run over entire data set
		int numMatches = 0;
		// This bound keeps the next event, at i+numPrevEvents+1, in range. For example, with 10
		// events and 3 previous, i runs 0..5 and the next index reaches 9.
		for (int i=0; i<allCurrentEvents.size()-numPrevEvents-1;i++)
		{
			// run previous events and see if matches, if true, mark as match
			if (prevEventsFlag)
			{        
				prevEventMatchIndex.clear();
				// compute matching prev events
				matchCount = 0;
				for (int j=0; j<numPrevEvents; j++)
				{
					// Window event i+j is compared with previous event j, so both lists must be in
					// the same time order.
					matchScore = getMatchScore(allCurrentEvents.get(i+j), prevLocEvents.get(j), matchers);
					if (matchScore < 0.0)
					{
						// zero out the count if the score does not match
						matchCount = 0;
					}
					else
					{
						// A mismatch resets the count, so matchCount is the run of matches ending
						// at the last previous event. With the default minimum of numPrevEvents,
						// every previous event must match.
						matchCount++;
						prevEventMatchIndex.add(j);
					}
				}

				// need to have configurable match count
				if (matchCount < minPrevEvents)
				{
					continue;
				}
			}

			// see if it matches current query
			matchScore = getMatchScore(allCurrentEvents.get(i+numPrevEvents), currentQuery, matchers);

			// getMatchScore returns -1 when a mandatory matcher fails.
			if (matchScore >= 0.0)
			{
				ProbabilityResults prob = null;

				// get result object based on next location
				if (placeResults.get(allCurrentEvents.get(i+numPrevEvents+1).getPlaceId()) != null)
				{
					prob = placeResults.get(allCurrentEvents.get(i+numPrevEvents+1).getPlaceId());
				}
				else
				{
					prob = new ProbabilityResults(pp, currentQuery.getEventTimeMillis());
					placeResults.put(allCurrentEvents.get(i+numPrevEvents+1).getPlaceId(), prob);
				}
				numMatches++;

				// This is read right after the query comparison above, with no other matcher calls
				// in between. A value of -1 means no value.
				long timeToEventEnd = (todMatcher != null) ? todMatcher.getTimeToEventEndMillis() : -1;
				if (timeToEventEnd > -1)
				{
					prob.getTimesToEventEnd().add(timeToEventEnd);
				}

				// print out matches
				if (verboseLevel > 0)
				{
					if (prevEventsFlag && prevEventMatchIndex.size() > 0)
					{
						logger.i("");
						for (int z=0; z<prevEventMatchIndex.size(); z++)
						{
							logger.i("Prev event match: " + allCurrentEvents.get(i+z).getTimeLineId()
									+ ", " + allCurrentEvents.get(i+z).getPlaceId() + ", " 
									+ getCalendarString(allCurrentEvents.get(i+z).getStartDate()) + ", "
									+ getCalendarString(allCurrentEvents.get(i+z).getEndDate())
									+ " score = " + matchScore);
						}
					}
					logger.i("Current event match: " + allCurrentEvents.get(i+numPrevEvents).getTimeLineId()
							+ ", " + allCurrentEvents.get(i+numPrevEvents).getPlaceId() + ", " 
							+ getCalendarString(allCurrentEvents.get(i+numPrevEvents).getStartDate()) + ", "
							+ getCalendarString(allCurrentEvents.get(i+numPrevEvents).getEndDate())
							+ " score = " + matchScore);
					logger.i("Next event match: " + allCurrentEvents.get(i+numPrevEvents+1).getTimeLineId()
							+ ", " + allCurrentEvents.get(i+numPrevEvents+1).getPlaceId() + ", " 
							+ getCalendarString(allCurrentEvents.get(i+numPrevEvents+1).getStartDate()) + ", "
							+ getCalendarString(allCurrentEvents.get(i+numPrevEvents+1).getEndDate())
							+ " score = " + matchScore);
					logger.i("");
				}

				// add 1 to the numerator of the probability
				prob.setNumerator(prob.getNumerator() + 1);
				prob.setPredictedPLace(allCurrentEvents.get(i+numPrevEvents+1).getPlaceId());

				// compute time to event
				long timeToNextEvent = allCurrentEvents.get(i+numPrevEvents+1).getStartTimeAndDateMillis() -
					allCurrentEvents.get(i+numPrevEvents).getEndTimeAndDateMillis();
				// Adds the time left in the matched event to the gap before the next one, so 10
				// min left plus a 5 min gap gives 15 min. The sum is only kept when timeToEventEnd
				// is set, since -1 would skew it.
				timeToNextEvent = timeToEventEnd + timeToNextEvent;
				if (timeToEventEnd > -1)
				{
					prob.getTimesToNextEvent().add(timeToNextEvent);
				}             
			}
		}

		// setup results
		List <ProbabilityResults> retProb = Lists.newArrayList(placeResults.values());
		// compute probabilities base on number of matches to results
		if (retProb.size() > 0)
		{
			for (int i=0; i<retProb.size(); i++)
			{
				ProbabilityResults prob = retProb.get(i);
				// Always true here, because each result is created alongside numMatches++. Shares
				// across places sum to 1, so 3 of 4 matches leading to one place gives 0.75.
				if (numMatches > 0)
				{

					prob.setDenominator(numMatches);
					prob.setProbability((1.0 * prob.getNumerator())/numMatches);
				}
			}
		}

		return retProb;
	}

	/**
	 * Gets the match score used between two events as a sum of all the matchers in the list.
	 * If a matcher has a mandatory match value and the return value is less than the threshold
	 * the match will return a negative number. If all the matchers evaluate to a value greater
	 * than the threshold the return value will be the sum of all the matchers.
	 * 
	 * @param current event
	 * @param potential event
	 * @param list of matchers
	 * @return returns a negative number if a mandatory match value is less than match threshold,
	 * otherwise returns the sum of all the match values added together.
	 */
	public static double getMatchScore(HistoricalEvent current, QueryEvent potential, List <EventMatcher> matchers)
	{
		double ret = 0;
		EventMatcher matcher;
		double retScore = 0;
		
		// Matchers run in list order and stop at the first mandatory failure, so later matchers
		// are not called. An empty list scores 0, which counts as a match.
		for (int i=0; i < matchers.size(); i++)
		{
			matcher = matchers.get(i);
			retScore = matcher.eventMatch(current, potential);

			// test mandatory match variable
			if ((matcher.isHasMandatoryMatch()) && (retScore < matcher.getMandatoryThreshold()))
			{
				ret = -1;
				break;
			}
			else
			{
				ret += retScore;
			}
		}

		return ret;
	}

	/**
	 * Gets the match score used between two events as a sum of all the matchers in the list.
	 * If a matcher has a mandatory match value and the return value is less than the threshold
	 * the match will return a negative number. If all the matchers evaluate to a value greater
	 * than the threshold the return value will be the sum of all the matchers.
	 * 
	 * @param current event
	 * @param potential event
	 * @param list of matchers
	 * @return returns a negative number if a mandatory match value is less than match threshold,
	 * otherwise returns the sum of all the match values added together.
	 */
	public static double getMatchScore(HistoricalEvent current, HistoricalEvent potential, List <EventMatcher> matchers)
	{
		double ret = 0;
		EventMatcher matcher;
		double retScore = 0;
		
		// Same rules as the QueryEvent overload, so the two must be kept in step.
		for (int i=0; i < matchers.size(); i++)
		{
			matcher = matchers.get(i);
			retScore = matcher.eventMatch(current, potential);

			// test mandatory match variable
			if ((matcher.isHasMandatoryMatch()) && (retScore < matcher.getMandatoryThreshold()))
			{
				ret = -1;
				break;
			}
			else
			{
				ret += retScore;
			}
		}

		return ret;
	}

	/**
	 * Returns a pretty log String from a Calendar object
	 * 
	 * @param c
	 * @return pretty log String
	 */
	private static String getCalendarString(Calendar c)
	{
		String ret = null;

		// Day of week is Calendar's number, where Sunday is 1, and MONTH is zero-based, hence the
		// +1. A null Calendar throws.
		ret = "[day=" + c.get(Calendar.DAY_OF_WEEK) + " " + String.format("%02d", c.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR) + " "
			+ String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c.get(Calendar.MINUTE)) + "]";

		return ret;
	}


}
