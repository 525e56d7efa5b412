/*
 * Predicts whether the phone will be used now or within a look-ahead window. It makes one
 * classification on the current context; if that says no, it classifies contexts shifted forward
 * in ten-minute steps and stops at the first yes. Attributes are dropped by index before each
 * classification, with the index list fixed at construction. A property read in the constructor
 * decides whether the minutes-since-last-positive value is also shifted at each step.
 */
package com.solmero.consia.ml.predict;

import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.algs.predict.result.AppResult;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.data.attribute.lists.PhoneOnAttributeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Next phone usage prediction (on demand/future).
 */
public class PhonePredict {
	private static final Logger logger = LoggerFactory.getLogger();

	private PropertyManager pp = null;
	/**
	 * Read once at construction; later changes to the property do not affect this instance.
	 */
	private boolean useLastPositive = false;
	/**
	 * Indices into the attribute value list that classifyPhoneUse strips before each
	 * classification.
	 */
	private List<Integer> attributesToRemove;
	
	public PhonePredict(PropertyManager pp) {
		this.pp = pp;
		useLastPositive = pp.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");
		
		AttributeList pal = new PhoneOnAttributeList();
		
		attributesToRemove = new ArrayList<Integer>();
		// Indices are resolved by name against a new PhoneOnAttributeList.
		attributesToRemove.add(pal.getAttributeIndex("starttime"));
		attributesToRemove.add(pal.getAttributeIndex("endtime"));
		attributesToRemove.add(pal.getAttributeIndex("tz_offset"));
		attributesToRemove.add(pal.getAttributeIndex("time_minute_of_day"));
		attributesToRemove.add(pal.getAttributeIndex("time_period_of_day"));
		attributesToRemove.add(pal.getAttributeIndex("battery_level"));
      attributesToRemove.add(pal.getAttributeIndex("last_app_used"));
	}

	// overloaded to allow specification of the list of attributes to remove
	public PhonePredict(PropertyManager pp, List<Integer> attributesToRemove2) {
		this.pp = pp;
		useLastPositive = pp.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");
		// The caller's list is stored as given, not copied, so changes to it affect later
		// classifications.
		attributesToRemove = attributesToRemove2;
	}

	/**
	 * On no, the probability returned is the first probability divided by the number of
	 * classifications made. For example, a first probability of 0.6 followed by three negative
	 * windows gives four responses and 0.15.
	 */
	public AppResult usePhoneInNext(Classifier classifier, long secondsAhead, PhoneOnAttributeList pal) {
      logger.d("PhonePredict: usePhoneInNext");

		// look ahead with 10 minute windows
		final long STEP = 1000 * 60 * 10;

		AppResult ar = usePhone(classifier, pal);
		
		if (!ar.getResult()) {
			int responses = 1;
			double totalProb = ar.getProbability();
	
         // Offsets are in milliseconds and are compared directly with secondsAhead, so any value
         // below 600000 runs no step and the first result is returned unchanged.
         for(long aheadTime = STEP; aheadTime <= secondsAhead; aheadTime += STEP) {
            // Whole minutes of the offset: 10, 20, 30 and so on.
            int minutesAhead = (int) (aheadTime / (1000 * 60.0));
   
            // Each step shifts the original pal's values by the full offset, not the previous
            // step's values, so shifts do not accumulate.
            PhoneOnAttributeList palAhead = pal.copy();
            palAhead.setStartTime(pal.getStartTime() + aheadTime);
            palAhead.setEndTime(pal.getEndTime() + aheadTime);
            palAhead.setMinsInPlace(pal.getMinsInPlace() + minutesAhead);
            palAhead.setMinsSincePhoneLastUsed(pal.getMinsSincePhoneLastUsed() + minutesAhead);
            palAhead.setMinsSinceLastAppUsed(pal.getMinsSinceLastAppUsed() + minutesAhead);
            if (useLastPositive) {
               palAhead.setMinsSinceLastPositive(minutesAhead + pal.getMinsSinceLastPositive());
            }
   
            responses++;
            
            // ar is replaced by each window's result, so the last window's result carries the
            // scaled probability.
            ar = usePhone(classifier, palAhead);
            if (ar.getResult()) { 
               // return early if true
               return ar;
            }
            else {
               // otherwise scale the initial probability down by the number of windows checked
               ar.setProbability(totalProb / responses);
            }
         }
		}

      return ar;
	}

	private AppResult usePhone(Classifier classifier, PhoneOnAttributeList pal) {
		return classifyPhoneUse(classifier,pal);
	}

	/**
	 * The result is always labelled PHONEON. Only a class of yes, in any case, sets it true. A
	 * null classifier gives false with probability 0, and an exception leaves whatever was set
	 * before the failure.
	 */
	private AppResult classifyPhoneUse(Classifier classifier, PhoneOnAttributeList pal) {
		// strip out unneeded attributes before running classifier
		List<String> attributesToClassify = AttributeList.removeAttributes(pal.getAttributeValues(), attributesToRemove);
		
		AppResult ar = new AppResult();
		ar.setApplication(ClassifierConstants.PredictionType.PHONEON.getName());
		
		if (classifier == null) { 
			ar.setProbability(0.0);
			ar.setResult(false);
		}
		else {
			try {
				DataRecord phoneData = new DataRecord();
				phoneData.setAttributeValues(attributesToClassify);
				logger.d("PhonePredict: classifyPhoneUse values: %s",phoneData.getAttributeValues());

				ProbResults usePhone = classifier.classify(phoneData);
				
				if (usePhone.getMostLikelyClass().equalsIgnoreCase("yes")) {
					ar.setResult(true);
				}
				ar.setProbability(usePhone.getPredictionProbability());
				
				logger.d("PhonePredict: = " + usePhone.getMostLikelyClass());	
			} catch(Exception e) {
				logger.w("PhonePredict: classifyPhoneUse error classifying phoneOn: %s",e.getMessage());
			}		
		}
			
		return ar;
	}	
}
