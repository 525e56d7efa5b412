/*
 * Ranks the apps the user is most likely to open. It drops a fixed set of time, battery, wifi and
 * recency attributes from the context record, runs a ranked classifier, and rescales each app's
 * score by a polynomial of how often that app is used at the current place before sorting again.
 * The list of removed indices is set once in the constructor and reused by every call. Exceptions
 * thrown during classification or re-ranking give an empty list instead of propagating.
 */
package com.solmero.consia.ml.predict;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.solmero.consia.algs.predict.result.AppResult;
import com.solmero.consia.client.predict.cache.ml.ProbabilityOfAppUseAtPlaceTable;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.lists.AllAppAttributeList;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.utils.ProbabilityResultsComparator;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MostLikelyAppsPredict {
	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Positions in the attribute value list that are dropped before the record reaches the
	 * classifier; every call to mostLikelyApps reads this same list.
	 */
	private final List<Integer> mostLikelyAppsAttributesToRemove;

	/**
	 * Shared static ordering; reRankBasedOnPlace sorts with it, so changing the comparator changes
	 * which app comes first in the result.
	 */
	private static final Ordering<ProbResults> PROB_RESULTS_ORDERING =
			Ordering.from(new ProbabilityResultsComparator());

	public MostLikelyAppsPredict() {
		AttributeList mostLikelyAppsAttributeList = new AllAppAttributeList();
		// Indices are looked up by name once, against a fresh AllAppAttributeList, and held in an
		// immutable list so no later call can alter them.
		this.mostLikelyAppsAttributesToRemove =
				ImmutableList.of(mostLikelyAppsAttributeList.getAttributeIndex("starttime"),
				                 mostLikelyAppsAttributeList.getAttributeIndex("endtime"),
				                 mostLikelyAppsAttributeList.getAttributeIndex("tz_offset"),
				                 mostLikelyAppsAttributeList.getAttributeIndex("time_minute_of_day"),
						         mostLikelyAppsAttributeList.getAttributeIndex("time_half_hour_of_day"),
				                 mostLikelyAppsAttributeList.getAttributeIndex("time_period_of_day"),
				                 mostLikelyAppsAttributeList.getAttributeIndex("time_day_of_week"),
						         mostLikelyAppsAttributeList.getAttributeIndex("place_wifi"),
				                 mostLikelyAppsAttributeList.getAttributeIndex("mins_in_place"),
				                 mostLikelyAppsAttributeList.getAttributeIndex("battery_percent"),
				                 mostLikelyAppsAttributeList.getAttributeIndex("battery_level"),
				                 mostLikelyAppsAttributeList.getAttributeIndex("battery_charging"),
				                 mostLikelyAppsAttributeList.getAttributeIndex("mins_since_phone_last_used"),
						         mostLikelyAppsAttributeList.getAttributeIndex("ringer_mode"),
						         mostLikelyAppsAttributeList.getAttributeIndex("mins_since_last_app_used"),
						         mostLikelyAppsAttributeList.getAttributeIndex("mins_since_second_last_app_used"));
	}

	/**
	 * The caller's list is stored by reference, so later changes to that list affect later
	 * predictions.
	 */
	public MostLikelyAppsPredict(final List<Integer> mostLikelyAppsAttributesToRemove) {
		this.mostLikelyAppsAttributesToRemove = mostLikelyAppsAttributesToRemove;
	}

	/**
	 * Returns apps in re-ranked order, each wrapped with a true flag; the at argument takes no
	 * part in the result.
	 */
	public List<AppResult> mostLikelyApps(long at, final Classifier phoneClassifier,
	      final AttributeList mostLikelyAppsAttributeList, final ProbabilityOfAppUseAtPlaceTable probabilityOfAppUseAtPlace) {

		// place_id is read by name from the full value list before any removal, so it is found
		// whatever indices are stripped; a value that is not a String throws here, outside the
		// try, and reaches the caller.
		String placeId =
				(String) mostLikelyAppsAttributeList.getAttributeValues().get(mostLikelyAppsAttributeList.getAttributeIndex("place_id"));
		List<String> attributesToClassify = AttributeList.removeAttributes(mostLikelyAppsAttributeList.getAttributeValues(),
		                                                                   mostLikelyAppsAttributesToRemove);
		
		ImmutableList.Builder<AppResult> appListBuilder = ImmutableList.builder();

		ImmutableList<AppResult> apps;
		try {
			DataRecord phoneData = new DataRecord();
			phoneData.setAttributeValues(attributesToClassify);

			logger.d("MostLikelyAppsPredict: mostLikelyApps values: %s",
			         phoneData.getAttributeValues());

			// Times only the classifier call, for the debug log below.
			Stopwatch timer = new Stopwatch();
			timer.start();
			List<ProbResults> mostLikelyApps = phoneClassifier
			      .classifyRanked(phoneData);

			logger.d("MostLikelyAppsPredict: classify took:%d ms",
			         timer.elapsed(TimeUnit.MILLISECONDS));

			// Replaces the classifier's order with the order of the place-weighted scores.
			mostLikelyApps = reRankBasedOnPlace(mostLikelyApps, probabilityOfAppUseAtPlace, placeId);

			// Walks the re-sorted list in order, so the position in the returned list is the final
			// rank.
			for (int i = 0; i < mostLikelyApps.size(); i++) {
				ProbResults results = mostLikelyApps.get(i);
				appListBuilder.add(new AppResult(results.getMostLikelyClass(), results.getPredictionProbability(), true));
			}
			apps = appListBuilder.build();
		} catch(Exception e) {
			logger.w("MostLikelyAppsPredict: mostLikelyApps error classifying mostLikelyApps: %s", e.getMessage());
			apps = ImmutableList.of();
		}
		return apps;
	}

	/**
	 * Builds a new ProbResults per app with the combined score and returns a sorted immutable
	 * copy; the classifier's list is not modified.
	 */
	private List<ProbResults> reRankBasedOnPlace(List<ProbResults> mostLikelyApps, ProbabilityOfAppUseAtPlaceTable probabilityOfAppUseAtPlace, String placeId) {
		List<ProbResults> newRank = Lists.newArrayList();
		for(ProbResults result : mostLikelyApps) {
			double combinedProbability = combinePlaceProbability(result, probabilityOfAppUseAtPlace, placeId);
			newRank.add(new ProbResults(result.getMostLikelyClass(), combinedProbability));
		}
		return PROB_RESULTS_ORDERING.immutableSortedCopy(newRank);
	}

	/**
	 * Multiplies the classifier probability by a polynomial of the app's usage probability at
	 * placeId.
	 */
	private double combinePlaceProbability(ProbResults classifierProbabilityResult, ProbabilityOfAppUseAtPlaceTable probabilityOfAppUseAtPlace, String placeId) {
		double classifierProbability = classifierProbabilityResult.getPredictionProbability();
		String app = classifierProbabilityResult.getMostLikelyClass();
		double probabilityAppUsedAtPlace = probabilityOfAppUseAtPlace.getProbabilityAppUsedAtPlace(app, placeId);

		// remap place probability with a fifth-degree polynomial (floored at 0.1) and combine with classifier probability
		double b = 14.201 * Math.pow(probabilityAppUsedAtPlace, 5) - 38.936 * Math.pow(probabilityAppUsedAtPlace, 4) + 40.422 * Math.pow(probabilityAppUsedAtPlace, 3) - 20.549 *  Math.pow(probabilityAppUsedAtPlace, 2) + 5.697 *  probabilityAppUsedAtPlace + 0.1904;

		// The floor keeps the multiplier at 0.1 or more, so a positive classifier probability
		// always stays positive whatever the place term gives.
		if (b < 0.1) {
			b = 0.1;
		} 
		// Worked case: place probability 0.5 gives b of about 0.965, so a classifier probability
		// of 0.4 becomes about 0.386; place probability 1 gives b of about 1.025, so scores can
		// slightly exceed 1.
		double combinedProbability = b * classifierProbability;

		logger.d("MostLikelyAppsPredict: app %s classifier probability: %f place probability: %f combinedProb %f", app,  classifierProbability, probabilityAppUsedAtPlace, combinedProbability);
		return combinedProbability;
	}
}
