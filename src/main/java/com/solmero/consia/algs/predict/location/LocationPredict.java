package com.solmero.consia.algs.predict.location;

import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.ProbabilityResults;
import com.solmero.consia.algs.predict.QueryEvent;
import com.solmero.consia.algs.predict.eventmatchers.DayOfWeekMatcher;
import com.solmero.consia.algs.predict.eventmatchers.DurationMatcher;
import com.solmero.consia.algs.predict.eventmatchers.EventMatcher;
import com.solmero.consia.algs.predict.eventmatchers.LocationMatcher;
import com.solmero.consia.algs.predict.eventmatchers.TimeOfDayMatcher;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class LocationPredict
{    
	private static final Logger logger = LoggerFactory.getLogger();
	private PropertyManager pp = null;

	public LocationPredict(PropertyManager pp)
	{
		this.pp  = pp;
	}

	public ProbabilityResults runLocationPrediction(QueryEvent currentEvent, 
			List <HistoricalEvent> prevEvents, List <HistoricalEvent> allEvents)
	{
		logger.d("LocationPredict::runLocationPrediction()");

		ProbabilityResults retrievedResults = getPrediction(currentEvent, prevEvents, allEvents, getMatchers());

		if (pp.getStringProperty("PREDICT_SECOND_PASS_FUZZY_ENABLED").equalsIgnoreCase("true"))
		{
			if((retrievedResults == null) || (((retrievedResults != null) && (retrievedResults.getProbability() <= 0.0))))
			{
				logger.d("---------------Running second pass with fuzzy DOW-------------------");
				retrievedResults = getPrediction(currentEvent, prevEvents, allEvents, getSecondPassMatchers());

				if (retrievedResults != null)
				{
					retrievedResults.setSecondPassMatch(true);
				}
			}
		}

		return retrievedResults;
	}

	public ProbabilityResults getPrediction(QueryEvent currentEvent, 
			List <HistoricalEvent> prevEvents, List <HistoricalEvent> allEvents, List<EventMatcher> matchersList)
	{
		ProbabilityResults retrievedResults = null;

		try
		{
			//run prediction
			ConditionalProbability probability = new ConditionalProbability(pp);

			// hold the highest probability results
			ProbabilityResults maxResult = null;
			double maxProbability = Integer.MIN_VALUE;

			List <ProbabilityResults> results = probability.getProbability(currentEvent, prevEvents, allEvents, matchersList);

			if((results != null) && (results.size() > 0))
			{
				for (ProbabilityResults prob : results)
				{
					if (null != prob)
					{
						if (prob.getProbability() > 0.0 && prob.getProbability() > maxProbability)
						{
							maxProbability = prob.getProbability();
							maxResult = prob;
						}
					}
				}
			}
			retrievedResults = maxResult;
		}
		catch (Exception ex)
		{
			logger.e("Exception running location prediction: " + ex.toString());
		}

		return retrievedResults;
	}

	private ArrayList<EventMatcher> getMatchers()
	{        
		String[] matchersToUse = pp.getStringProperty("PREDICT_MATCHERS").split(":");
		boolean useDurationMatcher = pp.getStringProperty("PREDICT_USE_DURATION_MATCHER").equalsIgnoreCase(Boolean.TRUE.toString());


		ArrayList<EventMatcher> matchers = new ArrayList<EventMatcher>();

		for (int i = 0; i < matchersToUse.length; i++)
		{
			if (matchersToUse[i].equalsIgnoreCase("location"))
			{
				matchers.add(new LocationMatcher(true, 1.0D, false, pp));
			}
			else if (matchersToUse[i].equalsIgnoreCase("dow"))
			{
				boolean dowMatchFuzzy = pp.getStringProperty("PREDICT_DOW_MATCHER_FUZZY_ENABLED").equalsIgnoreCase(Boolean.TRUE.toString());
				matchers.add(new DayOfWeekMatcher(true, 1.0D, dowMatchFuzzy, pp));
			}
			else if (matchersToUse[i].equalsIgnoreCase("tod"))
			{
				matchers.add(new TimeOfDayMatcher(true, 1.0D, false, pp, null));
			}
			else if (matchersToUse[i].equalsIgnoreCase("duration"))
			{
				if (useDurationMatcher)
				{
					matchers.add(new DurationMatcher(true, 1.0D, true, pp, null));   
				}
			}   
		}
		return matchers;
	}

	private ArrayList<EventMatcher> getSecondPassMatchers()
	{
		// LOCATION, DOW, TOD, DURATION
		ArrayList<EventMatcher> matchers = new ArrayList<EventMatcher>();
		matchers.add(new LocationMatcher(true, 1.0D, false, pp));
		
		// fuzzy dow matcher
		DayOfWeekMatcher dowMatcher = new DayOfWeekMatcher(true, 0.5D, true, pp);
		matchers.add(dowMatcher);
		
		// tod matcher, pass dowMatcher to get information from
		matchers.add(new TimeOfDayMatcher(true, 1.0D, false, pp, dowMatcher));
		
		boolean useDurationMatcher = pp.getStringProperty("PREDICT_USE_DURATION_MATCHER").equalsIgnoreCase(Boolean.TRUE.toString());
		if (useDurationMatcher)
		{
			matchers.add(new DurationMatcher(true, 1.0D, false, pp, dowMatcher));        
		}
		
		return matchers;
	}
}
