package com.solmero.consia.ml.predict;

import com.google.common.base.Optional;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.algs.predict.result.AppResult;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.lists.AppAttributeList;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Predicts app use now or within a look-ahead window by classifying copies of the current context
 * shifted forward in 10-minute steps.
 */
public class AppPredict {

	private static final Logger logger = LoggerFactory.getLogger();
	
	private boolean useLastPositive = false;

	private List<Integer> attributesToRemove; 
	
	public AppPredict(PropertyManager p) {
		useLastPositive = p.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");
		AppAttributeList a = new AppAttributeList();
		
		// These indices are dropped from every attribute vector before classification. The default
		// set removes raw times, time zone, time-of-day, battery level and second-last-app
		// features.
		attributesToRemove = new ArrayList<Integer>();
		attributesToRemove.add(a.getAttributeIndex("starttime"));
		attributesToRemove.add(a.getAttributeIndex("endtime"));
		attributesToRemove.add(a.getAttributeIndex("tz_offset"));
		attributesToRemove.add(a.getAttributeIndex("time_minute_of_day"));
		attributesToRemove.add(a.getAttributeIndex("time_period_of_day"));
		attributesToRemove.add(a.getAttributeIndex("battery_level"));
		attributesToRemove.add(a.getAttributeIndex("second_last_app_used"));
		attributesToRemove.add(a.getAttributeIndex("mins_since_second_last_app_used"));
		
	}
	
	public AppPredict(PropertyManager p, List<Integer> attributesToRemove) {
		useLastPositive = p.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");
		this.attributesToRemove = attributesToRemove;
	}

	
	/*
	 * predict if the user will be using the application(s) in the next n minutes
	 *
	 * returns a boolean true if the application use is detected and
	 * a probability of usage
	 */
	public List<AppResult> useAppsInNext(Map<String, Optional<Classifier>> appClassifiers, List<String> apps, long offsetms, AppAttributeList a) {
		List<AppResult> result = new ArrayList<AppResult>();

		try {
			logger.d("AppPredict: useAppsInNext: " + apps.toString());
			for (String application : apps) {
			  // Every app in apps needs a map entry, absent when it has no classifier. A missing
			  // key makes get return null, and the catch below then returns only the results
			  // gathered so far.
			  Optional<Classifier> classifier_option = appClassifiers.get(application);

			  if (!classifier_option.isPresent()) {
			    AppResult r1 = new AppResult();
			    r1.setApplication(application);
			    r1.setResult(false);
			    r1.setProbability(0);
			    result.add(r1);
			  } else {
				  AppResult r2 = useAppInNext(classifier_option.get(), application, offsetms, a);
				  result.add(r2);
				}
			}
		} catch (Exception e) {
			logger.e("AppPredict:useAppInNext error", e);
		}

		return result;
	}

	public AppResult useAppInNext(Classifier c, String application, long offsetms, AppAttributeList a) {
		AppResult r = new AppResult();

		try {
			if (c == null) {
				logger.d("AppPredict: useAppInNext: classifier is null");
			}
			r = useApp(c, application, a);

			// A positive answer for now is returned at once; only a negative one leads to probing
			// later times.
			if (r.getResult() == false) {
				/*
				 * app is not used now. check within the given offset if the app
				 * will be used
				 * the probability of a negative result is the initial probability divided by the number of checks counted
				 */
				
			  double probability = r.getProbability();
				int r_count = 1; // we keep a counter to determine total number of probabilities we combined

				// Probes run at 10, 20, ... minutes while the offset stays within offsetms. So 30
				// minutes gives three probes, and anything under 10 minutes gives none.
				long offsetmin = (long) (10.0 * 60.0 * 1000.0); // check every 10 minutes
				
				
				while (offsetmin <= offsetms) {
					int offsetmins = (int) ((double) offsetmin / (60.0 * 1000.0));
					// Each probe copies the original a and adds the full offset to it, so shifts
					// never pile up across iterations.
					AppAttributeList a2 = a.copy();

					/* set new time values */
					a2.setStartTime(a.getStartTime() + offsetmin);
					a2.setEndTime(a.getEndTime() + offsetmin);

					/*
					 * set new activity time values, since we offset the time of
					 * prediction, minutes of activity will also increase
					 */
					a2.setMinsInPlace(a.getMinsInPlace() + offsetmins);
					a2.setMinsSincePhoneLastUsed(a.getMinsSincePhoneLastUsed()
							+ offsetmins);
					a2.setMinsSinceLastAppUsed(a.getMinsSinceLastAppUsed()
							+ offsetmins);

					if (useLastPositive) {
						/* set new mins since last positive */
						a2.setMinsSinceLastPositive(offsetmins+a.getMinsSinceLastPositive());
						// The divisor only grows when last-positive is used; otherwise a negative
						// probe keeps the first probability. Example: with it on, 0.8 after two
						// probes becomes 0.8 / 3.
						r_count++;
					}

					r = useApp(c, application, a2);

					// The first positive probe is returned with its own probability.
					if (r.getResult() == true) {
						/* app will be used in n minutes */
						return r;
					} else {
						r.setProbability(probability / r_count);
					}
					offsetmin += (long) (10.0 * 60.0 * 1000.0);
				}
			}
		} catch (Exception e) {
				logger.e("AppPredict:useAppInNext error", e);
		}

		return r;
	}

	/* classify if the user is using the application now */
	public AppResult useApp(Classifier c, String application, AppAttributeList a) {
		AppResult r = classifyAppUse(c, application, a);

		return r;
	}

	private AppResult classifyAppUse(Classifier c, String application,
			AppAttributeList a) {
		List<String> values = AttributeList.removeAttributes(a
				.getAttributeValues(), attributesToRemove);
		AppResult r = new AppResult();

		r.setApplication(application);
		
		if (c == null) {
			r.setProbability(0);
			r.setResult(false);
		} else {
			try {
				DataRecord record = new DataRecord();
				record.setAttributeValues(values);
				logger.d("AppPredict: classifyAppUse values: %s",
						record.getAttributeValues());
				ProbResults result = c.classify(record);

				// Only a "yes" class, in any letter case, counts as use. The probability is copied
				// whichever class won. A failing classify is only logged, and result is never set
				// to true.
				if (result.getMostLikelyClass().equalsIgnoreCase("yes")) {
					r.setResult(true);
				}
				r.setProbability(result.getPredictionProbability());
			} catch (Exception e) {
				logger.w("AppPredict: classifyAppUse error classifying app: %s",
						e.getMessage());
			}
		}

		return r;
	}

	
}
