/*
 * Answers prediction requests for places, contacts, apps, phone use and battery. Each request
 * takes a trained classifier from a shared loading cache, keyed by prediction type and object
 * name, captures the current features through the feature capturer, and passes both to a predictor
 * object for that domain. An absent model or a thrown exception usually becomes a default result
 * rather than an error. Database handles come from the factory singleton and are released in
 * finally blocks. When the write-results property is true, several methods append one line per
 * prediction to text files under the root directory.
 */
package com.solmero.consia.client.predict.impl;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.algs.predict.result.AppResult;
import com.solmero.consia.algs.predict.result.BatteryChargeResult;
import com.solmero.consia.algs.predict.result.ContactResult;
import com.solmero.consia.algs.predict.result.PlaceResult;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.client.capture.FeatureCapturerImpl;
import com.solmero.consia.client.capture.MLFeatureCapture;
import com.solmero.consia.client.capture.MLFeatureCaptureImpl;
import com.solmero.consia.client.events.call.capture.SmsCallFeature;
import com.solmero.consia.client.predict.PredictManager;
import com.solmero.consia.client.predict.cache.ml.ModelCacheKey;
import com.solmero.consia.client.predict.cache.ml.ProbabilityOfAppUseAtPlaceTable;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.Place;
import com.solmero.consia.location.PlaceManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.MLFeatureUtils;
import com.solmero.consia.ml.data.attribute.lists.AllAppAttributeList;
import com.solmero.consia.ml.data.attribute.lists.AppAttributeList;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.data.attribute.lists.BatteryChargeAttributeList;
import com.solmero.consia.ml.data.attribute.lists.BatteryDrainAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PhoneOnAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceMoveAttributeList;
import com.solmero.consia.ml.data.builder.ManagedAppRegister;
import com.solmero.consia.ml.predict.AppPredict;
import com.solmero.consia.ml.predict.BatteryChargePredict;
import com.solmero.consia.ml.predict.BatteryDrainPredict;
import com.solmero.consia.ml.predict.ContactsPredict;
import com.solmero.consia.ml.predict.MostLikelyAppsPredict;
import com.solmero.consia.ml.predict.PhonePredict;
import com.solmero.consia.ml.predict.PlacePredict;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Named;

/**
 * Every collaborator is injected and kept in a final field. The state shared across calls lives in
 * the model cache and the database factory, not in this object.
 */
public class MLPredictionImpl implements PredictManager {

    /**
     * Property source read on every call for switches and thresholds, such as whether to add the
     * minutes-since-last-positive feature and whether to write result logs.
     */
    final private PropertyManager pp;

    final private PlaceManager placeManager;
    /**
     * Gives the current place. The wifi check tests it for null and UNKNOWN, but the contacts
     * feature builder calls getId on it directly.
     */
    final private Supplier<Place> currentPlaceSupplier;
    /**
     * Passed unchanged to the most-likely-apps predictor along with that classifier.
     */
    final private ProbabilityOfAppUseAtPlaceTable probabilityTable;
    final private MLFeatureCapture mlFeatureCapture;
    final private Provider<ManagedAppRegister> managedAppsProvider;
    /**
     * Maps a prediction type plus an object name to an optional classifier. Single models use an
     * empty name; per-app models use the app name. An absent value means no model, and each
     * prediction method turns that into its default answer.
     */
    final private LoadingCache<ModelCacheKey, Optional<Classifier>> dataModelCache;
    /**
     * One shared stateless instance that turns app names into APP cache keys for bulk lookups.
     */
    private static final AppnameToAppModelKey APPNAME_TO_KEY = new AppnameToAppModelKey();
    private static final Logger LOG = LoggerFactory.getLogger();

    private final File rootDir;
    /**
     * Resolved once in the constructor and written by appendPlacePredictionResults.
     */
    private final File placePredictionResultsFilename;
    private final File significantChargeLogFile;
    private final File batteryLifeWarningLogFile;
    private final File timeUntilBatteryPercentLogFile;
    /**
     * Formats the wall-clock column of the app and place result lines, using a short date style
     * and a medium time style.
     */
    private static final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

    //APIs for testing predictions
    static DataRecords testData;
    static DataRecords trainingData;

    /**
     * Live device readings, used for the current battery percentage in the drain prediction and
     * the warning check.
     */
    private final DeviceStatus deviceStatus;

    /**
     * Only stores its arguments and derives the four log file paths. No file is created or opened
     * until a log line is written.
     */
    @Inject
    public MLPredictionImpl(final PropertyManager pp, final PlaceManager placeManager, final Supplier<Place> currentPlaceSupplier,
                            @Named("RootDir") final File rootDir, final LoadingCache<ModelCacheKey, Optional<Classifier>> dataModelCache,
                            final MLFeatureCapture mlFeatureCapture, final DeviceStatus deviceStatus,
                            final Provider<ManagedAppRegister> managedAppsProvider, final ProbabilityOfAppUseAtPlaceTable probabilityTable) {
        this.pp = pp;
        this.currentPlaceSupplier = currentPlaceSupplier;
        this.probabilityTable = probabilityTable;
        this.mlFeatureCapture = mlFeatureCapture;
        this.placeManager = placeManager;
        this.managedAppsProvider = managedAppsProvider;

        this.rootDir = rootDir;
        this.dataModelCache = dataModelCache;
        // The place log name reuses the extensionless positive-samples name for PLACEMOVE with an
        // empty object name. This follows the same naming as the per-app logs built in
        // appendPredictionResults.
        final String placeDataFileName = MLFeatureUtils.getExtensionlessPositiveSamplesFilename(PredictionType.PLACEMOVE, "");
        // java.io.File collapses the doubled separator, so this resolves to the same path as
        // placing the name directly under rootDir.
        final String placePredictionResults = rootDir.getAbsolutePath() + "//" + placeDataFileName + "_PredictResults.txt";
        this.placePredictionResultsFilename = new File(placePredictionResults);
        this.significantChargeLogFile = new File(rootDir,"BatteryChargeLog.txt");
        this.batteryLifeWarningLogFile = new File(rootDir,"BatteryWarningLog.txt");
        this.timeUntilBatteryPercentLogFile = new File(rootDir,"BatteryDrainLog.txt");
        this.deviceStatus = deviceStatus;
    }

    /**
     * Returns the DAO's map as is, or null when the lookup throws, so callers must handle null.
     * The handle is released in finally on both paths.
     */
    @Override
    public Map<String, Integer> getMostUsedApps() {
    	Map<String, Integer> mostUsedAppsList = null;
    	try {
    		mostUsedAppsList = ConsiaDatabaseFactory.getInstance().getDb().getEventDao().getMostUsedApps();
        } catch (Exception e) {
            LOG.e("getMostUsedApps. Got Error retrieving app usage from db: %s", e, e);
        } finally {
            ConsiaDatabaseFactory.getInstance().getDb().release();
        }
    	return mostUsedAppsList;
    }

    /**
     * Steps forward from currentTime in 10-minute increments and predicts the next move at each
     * step. It reports the last predicted place whose move time still falls before currentTime +
     * timePeriodParam, and whether that place has wifi. If the first prediction already lands at
     * or after the window end, it reports the current place with the live wifi check instead. A
     * missing classifier or any exception yields an empty PlaceResult.
     */
    @Override
    public PlaceResult haveWifi(final long currentTime, final long timePeriodParam) {
        PlaceResult result = null;
        try {
            PlacePredict pr;
            //get the place move attributes, and the attribute list
            final Optional<Classifier> moveClassifier = dataModelCache.get(ModelCacheKey.of(PredictionType.PLACEMOVE, ""));

            if(!moveClassifier.isPresent()) {
                LOG.w("Place Move classifier is not available, returning default response");
                result = new PlaceResult();
            } else {
                // Features cover a 10-minute window, 600000 ms from currentTime. The loop below
                // uses the same width as its step size.
                PlaceMoveAttributeList moveAttributes = mlFeatureCapture.capturePlaceMoveFeatureData(currentTime, 10*60*1000+currentTime);
                LOG.d("MLPredictionImpl: moveAttributes: " + moveAttributes.getAttributeValues());
                PlaceAttributeList placeAttributes = mlFeatureCapture.capturePlaceFeatureData(currentTime, 10*60*1000+currentTime);
                LOG.d("MLPredictionImpl: placeAttributes: " + placeAttributes.getAttributeValues());

                // Read before the loop starts changing moveAttributes, so it remains the place at
                // the start of the call.
                final String currentPlace = moveAttributes.getPlaceId();

                final Optional<Classifier> classifier = dataModelCache.get(ModelCacheKey.of(PredictionType.PLACE, ""));
                if(classifier.isPresent()) {
                    pr = new PlacePredict();
                } else {
                    LOG.w("Place classifier is not available, returning default response");
                    result = new PlaceResult();
                    return result;
                }

                final long timePeriod = timePeriodParam;
                long addTimePeriod = 0;
                result = new PlaceResult();

                //Trying to predict next place at every 10 minutes interval
                while(addTimePeriod < timePeriod) {
                	// Each step passes the full period, not the remaining time, and shifts the
                	// query time by addTimePeriod. Example: a 30-minute period gives steps at +0,
                	// +10 and +20 minutes, unless a prediction lands at or past currentTime + 30
                	// minutes first. A zero or negative period skips the loop and returns an empty
                	// result.
                	PlaceResult predictedPlaceResult = pr.nextLocation(currentTime+addTimePeriod, timePeriod, moveClassifier.get(), classifier.get(), moveAttributes, placeAttributes, false);
                	LOG.d("MLPredictionImpl: haveWifi: predicted place : " + predictedPlaceResult.getPlace() + " at " + new Date(predictedPlaceResult.getNextMoveTime().getTimeInMillis()));

                	// Break from here when we predict place for time greater than the time we were looking for.
                	if(currentTime + timePeriod <= predictedPlaceResult.getNextMoveTime().getTimeInMillis()) {
                		// Reached when the predicted move falls at or past the window end, meaning
                		// the user is expected to stay put. On later steps the result keeps
                		// whatever the previous step wrote.
                		LOG.d("MLPredictionImpl: haveWifi: prediction time after specified time");
                		//If predicted place time is same as first attempted place time, just check the current place wifi availability.
                		if(addTimePeriod == 0) {
                			// On the first step nothing has been written yet, so the current place
                			// and the live current-location check fill the result. Probability is
                			// left at its default.
                			result.setNextMoveTime(predictedPlaceResult.getNextMoveTime());
                			result.setPlace(currentPlace);
                    		result.setHaveWifi(checkIfCurrentLocationHasWifi());
                		}
                		break;
                	}
                	// Overwritten on every step, so after the loop the result holds the latest
                	// prediction still inside the window.
                	result.setNextMoveTime(predictedPlaceResult.getNextMoveTime());
                    result.setPlace(predictedPlaceResult.getPlace());
                    result.setProbability(predictedPlaceResult.getProbability());
                    result.setHaveWifi(placeHasWiFi(predictedPlaceResult.getPlace()));

                    // Minutes between this attempt and the predicted move
                    long diff = predictedPlaceResult.getNextMoveTime().getTimeInMillis() - (currentTime + addTimePeriod);
                    // Whole minutes from this step's query time to the predicted move, truncated
                    // toward zero. Example: a move at +25 minutes seen from the step at +10
                    // minutes gives a diff of 900000 ms, which is 15 minutes.
                    int minutesInPlace = (int) (diff / 60000.0);
                    //modifying the attributes to move to next place positions
                    moveAttributes.setStartTime(predictedPlaceResult.getNextMoveTime().getTimeInMillis());
                    moveAttributes.setEndTime(predictedPlaceResult.getNextMoveTime().getTimeInMillis());
                    moveAttributes.setSecondLastPlaceId(moveAttributes.getLastPlaceId());
                    moveAttributes.setMinsSpentInSecondLastPlace(moveAttributes.getMinsSpentInLastPlace());
                    moveAttributes.setLastPlaceId(moveAttributes.getPlaceId());
                    // Time in the place being left is the minutes until the move plus the minutes
                    // already spent there when features were captured.
                    moveAttributes.setMinsSpentInLastPlace(minutesInPlace + moveAttributes.getMinsInPlace());
                    moveAttributes.setPlaceId(predictedPlaceResult.getPlace());
                    moveAttributes.setMinsInPlace(0);
                    placeAttributes.setStartTime(predictedPlaceResult.getNextMoveTime().getTimeInMillis());
                    placeAttributes.setEndTime(predictedPlaceResult.getNextMoveTime().getTimeInMillis());
                    // Read after the move list has shifted, so this copies the new last place id
                    // and the new current place id.
                    placeAttributes.setSecondLastPlaceId(moveAttributes.getLastPlaceId());
                    placeAttributes.setLastPlaceId(moveAttributes.getPlaceId());

                    // Advance 10 minutes. The loop stops once addTimePeriod reaches timePeriod.
                    addTimePeriod = addTimePeriod + 10*60*1000;
                }
            }
        } catch(Exception e) {
            LOG.e("PredictManagerImpl: nextLocationHasWifi: %s", e, e);
            result = new PlaceResult();
        }
        return result;
    }

    /**
     * Guards against a null or empty id before the numeric lookup. Any other id goes to
     * checkIfLocationHasWifi, which returns false for -1 or for an id that is not a number.
     */
    private static boolean placeHasWiFi(String place) {
    	return !Strings.isNullOrEmpty(place) && checkIfLocationHasWifi(place);
    }

    /**
     * Uses the same stepping and feature roll-forward as haveWifi, but returns as soon as a
     * predicted place inside the window lacks wifi, with haveWifi false. If every predicted place
     * has wifi, the result is the last one, with haveWifi true. If the first prediction is already
     * past the window, it reports the current place with the live check. Absent classifiers or
     * exceptions give an empty PlaceResult.
     */
    public PlaceResult doNotHaveWifi(final long currentTime, final long timePeriodParam) {
        PlaceResult result = null;
        try {
    		final Optional<Classifier> moveClassifier = dataModelCache.get(ModelCacheKey.of(PredictionType.PLACEMOVE, ""));
            if(!moveClassifier.isPresent()) {
                LOG.w("Place move classifier is not available, returning default response");
                result = new PlaceResult();
            } else {
                final Optional<Classifier> classifier = dataModelCache.get(ModelCacheKey.of(PredictionType.PLACE, ""));
                if(!classifier.isPresent()) {
                    LOG.w("Place classifier is not available, returning default response");
                    result = new PlaceResult();
                } else {
                    //get the place move attributes, and the attribute list
                	PlaceMoveAttributeList moveAttributes = mlFeatureCapture.capturePlaceMoveFeatureData(currentTime, 10*60*1000+currentTime);
                    LOG.d("MLPredictionImpl: moveAttributes: " + moveAttributes.getAttributeValues());

                    PlaceAttributeList placeAttributes = mlFeatureCapture.capturePlaceFeatureData(currentTime, 10*60*1000+currentTime);

                    LOG.d("MLPredictionImpl: placeAttributes: " + placeAttributes.getAttributeValues());
                    final PlacePredict pr = new PlacePredict();
                    // Captured before the loop changes the move list, for the case where the first
                    // prediction already lies past the window.
                    final String currentPlace = moveAttributes.getPlaceId();
                    result = new PlaceResult();

                    final long timePeriod = timePeriodParam;
                    long addTimePeriod = 0;
                    // Trying to predict next place at every 10 minutes interval
                    while(addTimePeriod < timePeriod) {
                    	PlaceResult predictedPlaceResult = pr.nextLocation(currentTime+addTimePeriod, timePeriod, moveClassifier.get(), classifier.get(), moveAttributes, placeAttributes, false);

                    	LOG.d("MLPredictionImpl: haveWifi: predicted place : " + predictedPlaceResult.getPlace() + " at " + new Date(predictedPlaceResult.getNextMoveTime().getTimeInMillis()));

                    	// Break from here when we predict place for time greater than the time we were looking for.
                    	if(currentTime + timePeriod <= predictedPlaceResult.getNextMoveTime().getTimeInMillis()) {
                    		LOG.d("MLPredictionImpl: haveWifi: prediction time after specified time");
                    		//If predicted place time is same as first attempted place time, just check the current place wifi availability.
                    		if(addTimePeriod == 0) {
                    			result.setNextMoveTime(predictedPlaceResult.getNextMoveTime());
                    			result.setPlace(currentPlace);
                        		result.setHaveWifi(checkIfCurrentLocationHasWifi());
                    		}
                    		break;
                    	}
                    	result.setNextMoveTime(predictedPlaceResult.getNextMoveTime());
                        result.setPlace(predictedPlaceResult.getPlace());
                        result.setProbability(predictedPlaceResult.getProbability());

                        // The place id goes straight to the numeric lookup. An empty, null,
                        // non-numeric or -1 id counts as no wifi and ends the search here.
                        if(checkIfLocationHasWifi(predictedPlaceResult.getPlace())) {
                        	result.setHaveWifi(true);
                        } else {
                        	result.setHaveWifi(false);
                        	return result;
                        }

                        // Minutes between this attempt and the predicted move
                        long diff = predictedPlaceResult.getNextMoveTime().getTimeInMillis() - (currentTime + addTimePeriod);
                        int minutesInPlace = (int) (diff / 60000.0);
                        //modifying the attributes to move to next place positions
                        moveAttributes.setStartTime(predictedPlaceResult.getNextMoveTime().getTimeInMillis());
                        moveAttributes.setEndTime(predictedPlaceResult.getNextMoveTime().getTimeInMillis());
                        moveAttributes.setSecondLastPlaceId(moveAttributes.getLastPlaceId());
                        moveAttributes.setMinsSpentInSecondLastPlace(moveAttributes.getMinsSpentInLastPlace());
                        moveAttributes.setLastPlaceId(moveAttributes.getPlaceId());
                        moveAttributes.setMinsSpentInLastPlace(minutesInPlace + moveAttributes.getMinsInPlace());
                        moveAttributes.setPlaceId(predictedPlaceResult.getPlace());
                        moveAttributes.setMinsInPlace(0);
                        placeAttributes.setStartTime(predictedPlaceResult.getNextMoveTime().getTimeInMillis());
                        placeAttributes.setEndTime(predictedPlaceResult.getNextMoveTime().getTimeInMillis());
                        placeAttributes.setSecondLastPlaceId(moveAttributes.getLastPlaceId());
                        placeAttributes.setLastPlaceId(moveAttributes.getPlaceId());

                        // Advance 10 minutes. The loop stops once addTimePeriod reaches
                        // timePeriod.
                        addTimePeriod = addTimePeriod + 10*60*1000;
                    }
                }
            }
        } catch(Exception e) {
            LOG.e("PredictManagerImpl: nextLocationHasWifi: %s", e, e);
            result = new PlaceResult();
        }
        return result;
    }

    /**
     * Makes one prediction from the current time, with the period passed as -1. getUnchecked is
     * used here, so a cache load failure surfaces as an unchecked exception instead of a default
     * result. If the predicted place equals the starting place, the probability is set to 0. Each
     * prediction that reaches the classifiers is logged when result logging is on.
     */
    @Override
    public PlaceResult nextLocation(final long currentTime, final double latitude, final double longitude, final boolean returnSortedList) {
        final Stopwatch stopwatch = new Stopwatch().start();

        PlaceResult result;
        //get the place move attributes, and the attribute list
        final Optional<Classifier> moveClassifier = dataModelCache.getUnchecked(ModelCacheKey.of(PredictionType.PLACEMOVE, ""));
        if(!moveClassifier.isPresent()) {
            LOG.w("Place Move classifier is not available, returning default response");
            result = new PlaceResult();
        } else {
        	final Optional<Classifier> classifier = dataModelCache.getUnchecked(ModelCacheKey.of(PredictionType.PLACE, ""));
        	if(!classifier.isPresent()) {
                LOG.w("Place classifier is not available, returning default response");
                result = new PlaceResult();
            } else {
                PlaceMoveAttributeList moveAttributes = mlFeatureCapture.capturePlaceMoveFeatureData(currentTime, 10*60*1000+currentTime);
                LOG.d("MLPredictionImpl: moveAttributes: " + moveAttributes.getAttributeValues());
                PlaceAttributeList placeAttributes = mlFeatureCapture.capturePlaceFeatureData(currentTime, 10*60*1000+currentTime);
                LOG.d("MLPredictionImpl: placeAttributes: " + placeAttributes.getAttributeValues());

                PlacePredict pr = new PlacePredict();
                // Time period is passed as -1
                result = pr.nextLocation(currentTime, -1, moveClassifier.get(), classifier.get(), moveAttributes, placeAttributes, returnSortedList);
                // result.getPlace() is dereferenced, so the predictor must always return a place
                // id. A match with the starting place means no move was found, and the probability
                // drops to 0.
                if(result.getPlace().equals(moveAttributes.getPlaceId())) {
                	// If we are returning the current place as the prediction, probably no next place could be predicted.
                	result.setPlace(moveAttributes.getPlaceId());
                	result.setProbability(0);
                	LOG.d("MLPredictionImpl: no valid place found: ");
                }
                // The time taken covers feature capture and prediction, measured from the
                // stopwatch started on entry.
                appendPlacePredictionResults(moveAttributes.getPlaceId(), result, stopwatch.elapsed(TimeUnit.MILLISECONDS));
            }
        }
        return result;
    }

    /**
     * Orders entries by descending probability. Values are sorted ascending and read from the end,
     * and each value is matched to the first remaining key whose value has the same string form.
     * Matched keys are removed from both the key list and the passed map, so equal probabilities
     * go to distinct keys and the caller's map ends up empty. Example: {a:0.2, b:0.5, c:0.2},
     * iterated a, b, c, gives b, a, c.
     */
    private static LinkedHashMap<String, Double> sortMap(Map<String, Double> probabilityDistribution) {
    	// Get a list of keys from the map
    	List<String> placeList = new ArrayList<String>(probabilityDistribution.keySet());
    	List<Double> probabilityList = new ArrayList<Double>(probabilityDistribution.values());

        // Sort the list of values.
        Collections.sort(probabilityList);

        LinkedHashMap<String, Double> sortedProbabilityDistribution = new LinkedHashMap<String, Double>();
        // Now get the values of the map in a reverse order by iterating on them in the reverse order
        ListIterator<Double> valueIterator = probabilityList.listIterator(probabilityList.size());
        while(valueIterator.hasPrevious()) {
            Double probability = valueIterator.previous();
            for(String key : placeList) {
            	// For each value, iterate through the map to get the corresponding key
                if(probabilityDistribution.get(key).toString().equals(probability.toString())) {
                	// Populate a linked hash map with the key and corresponding value
                	probabilityDistribution.remove(key);
                    placeList.remove(key);
                    sortedProbabilityDistribution.put(key, probability);
                    break;
                }
            }
        }
        return sortedProbabilityDistribution;
	}

    /**
     * Prefers the place DAO's wifi flag when the current place is known. For a null or UNKNOWN
     * place it falls back to the current grid's wifi column. Any exception yields false, and the
     * handle is released on every path.
     */
    private boolean checkIfCurrentLocationHasWifi() {
    	boolean hasWifi = false;
    	try {
            final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
            Place place = currentPlaceSupplier.get();
            if(place != null && !place.equals(Place.UNKNOWN)) {
            	hasWifi = db.getPlaceDao().isWifiAvailable(place.getId());
            	LOG.d("MLPredictionImpl::getCurrentLocationDetails current Place: " + place.getId() + " hasWifi: " + hasWifi);
            } else {
            	hasWifi = checkKnownLocationForWifi(db);
            }
        } catch(Exception e) {
            LOG.e("MLPredictionImpl::getCurrentLocationDetails exception: %s", e, e);
            return false;
        } finally {
            ConsiaDatabaseFactory.getInstance().getDb().release();
        }
    	return hasWifi;
	}

    /**
     * Grid fallback. It returns true only when the current grid is known, a stored entity exists
     * for it and that entity's wifi column equals 1. Persistence errors propagate to the caller,
     * which owns and releases the handle passed in.
     */
    private boolean checkKnownLocationForWifi(final ConsiaDatabase db) throws PersistenceException {
    	boolean hasWifi = false;
    	LOG.d("PredictManagerImpl::getCurrentLocationDetails no Place found for current location, attempting to find Grid");
        //Couldn't find Place for the location, trying to find a Grid
        Grid grid = placeManager.getCurrentGrid();
        if(grid != null && !grid.equals(Grid.UNKNOWN)) {
            final GridEntity gridEntity = db.getGridDao().get(grid.getId());
        	if(gridEntity == null || gridEntity.equals(Grid.UNKNOWN)) {
                hasWifi = false;
            } else {
            	hasWifi = false;
                if(gridEntity.getWifi() == 1) {
                	hasWifi = true;
                }
                LOG.d("PredictManagerImpl::getCurrentLocationDetails current Grid: " + grid.getId() + " hasWifi: " + hasWifi);
            }
        } else {
            LOG.d("PredictManagerImpl::getCurrentLocationDetails no Grid found for current location");
        }
    	return hasWifi;
	}

    /**
     * Place ids are strings holding a long, and -1 means no place, which returns false without a
     * DAO lookup. Long.parseLong throws NumberFormatException on null or non-numeric text, and
     * that is caught and turned into false.
     */
    private static boolean checkIfLocationHasWifi(String location) {
    	final ConsiaDatabase db;
    	boolean hasWifi = false;
    	try {
    		long longLocation = Long.parseLong(location);
    		if(longLocation == -1) {
    			return false;
    		}
    		db = ConsiaDatabaseFactory.getInstance().getDb();
    		hasWifi = db.getPlaceDao().isWifiAvailable(longLocation);
    		LOG.d("MLPredictionImpl::checkIfLocationHasWifi Place: " + longLocation + " hasWifi: " + hasWifi);
    	} catch(Exception e) {
    		LOG.e("MLPredictionImpl::checkIfLocationHasWifi exception: %s", e, e);
    		return false;
    	} finally {
    		ConsiaDatabaseFactory.getInstance().getDb().release();
    	}
    	return hasWifi;
    }

    /**
     * Runs the contacts classifier on features built from the two most recent cached
     * conversations. It drops results whose phone number is in contactsToExclude and keeps at most
     * numberOfContacts, in the predictor's order. contactsToExclude must be non-null, since the
     * log line calls toString on it. A missing classifier or too little history gives an empty
     * immutable list; otherwise a new mutable list is returned.
     */
    @Override
    public List<ContactResult> getMostLikelyContacts(final long triggeredAt, final int numberOfContacts,
                                                     final List<String> contactsToExclude,
                                                     final String communicationType, final long timePeriod) {
        LOG.d("MLPredictionImpl: getMostLikelyContacts: " +
                "currentTime: %d, numberOfContacts: %d, " +
                "contactsToExclude: %s, communicationType %s",
                triggeredAt, numberOfContacts,
                contactsToExclude.toString(), communicationType);
        final Stopwatch stopwatch = new Stopwatch().start();

        final Optional<Classifier> classifierOpt =
                dataModelCache.getUnchecked(ModelCacheKey.of(PredictionType.CONTACTS, ""));
        if (!classifierOpt.isPresent()) {
            LOG.w("Contacts classifier is not available, returning default response");
            return ImmutableList.of();
        }

        final Optional<AttributeList> attributeList = buildCurrentFeaturesForClassification(triggeredAt);
        if (!attributeList.isPresent()) return ImmutableList.of();

        final List<ContactResult> rawList = new ContactsPredict().nextContact(
                triggeredAt, classifierOpt.get(), attributeList.get());
        LOG.d("MLPredictionImpl: getMostLikelyContacts original list: %s", rawList);
        // Filtering happens before the limit, so excluded contacts do not use up slots. Example:
        // ranked A, B, C with B excluded and a limit of 2 gives A, C. Guava's limit rejects a
        // negative count with IllegalArgumentException, which is not caught here.
        final List<ContactResult> filteredList =
                Lists.newArrayList(Iterables.limit(
                        Iterables.filter(rawList, new Predicate<ContactResult>() {
                            @Override
                            public boolean apply(@Nullable final ContactResult contactResult) {
                                final String pn = contactResult.getPhoneNumber();
                                return !contactsToExclude.contains(pn);
                            }}),
                        numberOfContacts));

        LOG.d("MLPredictionImpl: getMostLikelyContacts: returning: %s. " +
                        "Processing took %dms",
                filteredList, stopwatch.elapsed(TimeUnit.MILLISECONDS));

        // Copied into a new ArrayList, so callers receive a mutable list they own.
        return Lists.newArrayList(filteredList);
    }

    /**
     * Builds the feature set for classification from recent conversations cache.
     * @return An {@link Optional} of attributes. If within the current context
     * we do not have enough information to generate a realistic classification,
     * then the returned object is an absent {@link Optional}.
     */
    protected Optional<AttributeList> buildCurrentFeaturesForClassification(final long currentTime) {
        // The handle is fetched before the try, so finally releases it on every path, including
        // the early absent return.
        final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        List<SmsCallFeature> mostRecentChats;

        try {
            mostRecentChats = getCachedChats(db.getKeyValueDao());
            // Fewer than two parsed conversations, including a missing cache entry, yields absent,
            // because the feature builder below needs two prior entries.
            if (mostRecentChats.size() < 2) {
                LOG.d("MLPredictionImpl: recent conversations not cached: %s", mostRecentChats);
                return Optional.absent();
            }

            // Current features are built on top of the two most recent cached conversations.
            SmsCallFeature currentFeature =
                    new SmsCallFeature(currentTime, currentTime, currentPlaceSupplier.get().getId(),
                                       null, null, null, false);

            // Entries 0 and 1 of the cached list, in the order they appear in the stored string,
            // give the history for a feature that uses the current time as both start and end and
            // the current place id.
            final AttributeList attributeList = currentFeature.asAttributeList(
                    currentTime, true, mostRecentChats.get(0), mostRecentChats.get(1));
            LOG.d("MLPredictionImpl: current call/sms features for API call: %s", attributeList.getAttributeValues());
            return Optional.of(attributeList);
        } catch (PersistenceException e) {
            LOG.e("MLPredictionImpl: problem checking recent conversations cache", e);
            return Optional.absent();
        } finally {
            db.release();
        }
    }

    /**
     * Parses the semicolon-separated value stored under ML_SMSCALL_FEATURE, keeping string order
     * and dropping entries that fromString returns as null. A missing key gives an empty list.
     * Persistence errors propagate to the caller.
     */
    private static List<SmsCallFeature> getCachedChats(KeyValueInterface cache)
            throws PersistenceException {

        final List<SmsCallFeature> result = Lists.newArrayList();
        // When calling predict API's predictions should be based on most recent features.
        final String recentChats = cache.getStringValue("ML_SMSCALL_FEATURE");

        if (recentChats != null) {
            final String[] mostRecentChats = recentChats.split(";");
            for (final String chat : mostRecentChats) {
                final SmsCallFeature smsCallFeature = SmsCallFeature.fromString(chat);
                if (smsCallFeature != null) result.add(smsCallFeature);
            }
        }

        return result;
    }

    /**
     * Predicts apps from the current all-app features and the app-at-place probability table. It
     * removes apps named by the caller or by the configured blacklist and caps the count at
     * numberOfApps. A missing classifier or missing features yields an empty immutable list;
     * otherwise a new mutable list is returned.
     */
    @Override
    public List<AppResult> getMostLikelyApps(final List<String> appsToExclude, final int numberOfApps) {
        final Stopwatch stopwatch = new Stopwatch().start();

        final Optional<Classifier> classifierOpt =
                dataModelCache.getUnchecked(ModelCacheKey.of(PredictionType.MOST_LIKELY_APPS, ""));
        if (!classifierOpt.isPresent()) {
            LOG.w("MostLikelyApps classifier is not available, returning default response");
            return ImmutableList.of();
        }

        // Read through the overridable clock hook, so a subclass can pin the time used for
        // features and prediction.
        final long currentNow = getCurrentTime();
        final Optional<AllAppAttributeList> attributes = buildCurrentAllAppAttributeListForClassification(currentNow);
        if (!attributes.isPresent()) {
            return ImmutableList.of();
        }

        final List<AppResult> allPredictedApps = new MostLikelyAppsPredict().mostLikelyApps(currentNow, classifierOpt.get(), attributes.get(), probabilityTable);

        LOG.d("MLPredictionImpl: mostLikelyAppsPredict original list: %s", allPredictedApps);

        // Example: predicted [a, b, c, d], blacklist property "b", appsToExclude [d] and a limit
        // of 2 give [a, c]. Filtering runs before the limit, and a negative limit throws
        // IllegalArgumentException.
        final List<String> appsToBlackListFinal = addAppsToBlackList(appsToExclude);

        final List<AppResult> filteredListOfApps =
                Lists.newArrayList(Iterables.limit(
                        Iterables.filter(allPredictedApps, new Predicate<AppResult>() {
                            @Override
                            public boolean apply(@Nullable final AppResult appResult) {
                                return !appsToBlackListFinal.contains(appResult.getApplication());
                            }
                        }),
                        numberOfApps));

        LOG.d("MLPredictionImpl: mostLikelyAppsPredict: returning: %s. " +
                        "Processing took %dms",
                filteredListOfApps, stopwatch.elapsed(TimeUnit.MILLISECONDS));

        return Lists.newArrayList(filteredListOfApps);
    }

    /**
     * Merges the comma-separated PREDICT_APPS_BLACKLIST property and the caller's list into a new
     * list. When the property is null or empty, the caller's own list object is returned. Guava's
     * Splitter keeps spaces and empty pieces by default, so "a, b" yields "a" and " b", and " b"
     * will not match an app named "b".
     */
    private final List<String> addAppsToBlackList(List<String> appsToBlackList) {
		String property = pp.getStringProperty("PREDICT_APPS_BLACKLIST");
		if(!Strings.isNullOrEmpty(property)) {
			List<String> blackListApps = Lists.newArrayList(Splitter.on(',').split(property));
			blackListApps.addAll(appsToBlackList);
			LOG.d("MLPredictionImpl: mostLikelyAppsPredict: blackList : %s", blackListApps);
			return blackListApps;
		}
		LOG.d("MLPredictionImpl: mostLikelyAppsPredict: blackList : %s", appsToBlackList);
		return appsToBlackList;
	}

	/**
	 * Uses the cached ML_APP_ATTRIBUTES string when present. Otherwise it captures app features
	 * for a zero-length window at currentTime and uses their string form. The foreground entry
	 * under ML_APP_FOREGROUND1 is parsed, and its package is passed as the current app. The result
	 * is present unless the key-value store throws PersistenceException; other exceptions
	 * propagate.
	 */
	private Optional<AllAppAttributeList> buildCurrentAllAppAttributeListForClassification(final long currentTime) {
        final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        try {
            final KeyValueInterface kv = db.getKeyValueDao();
            String appAttributeString = kv.getStringValue("ML_APP_ATTRIBUTES");
            String foregroundAppDimension = kv.getStringValue("ML_APP_FOREGROUND1");
            if(appAttributeString == null) {
                final AppAttributeList appAttrList = mlFeatureCapture.captureAppFeatureData(currentTime, currentTime);
                appAttributeString = appAttrList.toString();
            }
            AllAppAttributeList attributeList =
                    FeatureCapturerImpl.getAllAppsFeatures(currentTime, MLFeatureCaptureImpl.AppUsage.parse(foregroundAppDimension).pkg, appAttributeString);
            LOG.d("MLPredictionImpl: current AllAppAttributeList features for API call: %s", attributeList.getAttributeValues());
            return Optional.of(attributeList);
        } catch (PersistenceException e) {
            LOG.e("MLPredictionImpl: problem checking recent conversations cache", e);
            return Optional.absent();
        } finally {
            db.release();
        }
	}

    /**
     * Predicts whether the phone will be used within timePeriodParam, optionally adding the
     * minutes since the screen was last on as an extra feature. With no classifier, or on any
     * error, it answers true with probability 1.0, and the result is still logged when no error
     * occurred.
     */
    @Override
    public AppResult usePhone(long timePeriodParam, long currentTime, long installTime) {
        LOG.i("MLPredictionImpl: usePhone:timePeriodParam" + timePeriodParam + "installTime" + installTime);
        AppResult result = null;
        ConsiaDatabase db = null;
        final Stopwatch stopwatch = new Stopwatch().start();
        try {
            final PhoneOnAttributeList phoneAttributes = mlFeatureCapture.capturePhoneonFeatureData(currentTime, (currentTime + timePeriodParam));
            db = ConsiaDatabaseFactory.getInstance().getDb();
            final boolean useTimeSinceLastUse = pp.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");
            LOG.d("MLPredictionImpl: usePhone useTimeSinceLastUse: " + useTimeSinceLastUse);
            if (useTimeSinceLastUse) {
                // lastPositive stays at currentTime, giving 0 minutes, unless
                // ML_SCREEN_LAST_ON_TIME reads -1; then the last screen-off time is used instead.
                // Example: screen off 45 minutes ago gives 2700000 ms divided by 60000, which is
                // 45.
                long lastPositive = currentTime;
                if (db.getKeyValueDao().getLongValue("ML_SCREEN_LAST_ON_TIME") == -1) {
                    lastPositive = db.getKeyValueDao().getLongValue("ML_SCREEN_LAST_OFF_TIME");
                }
                final int minsSinceLastPositive = (int) ((currentTime - lastPositive) / (60.0 * 1000.0));
                // The attribute name and its string value are appended together at the end, so
                // names and values stay aligned by index. The typed field is set to match.
                phoneAttributes.addAttribute("mins_since_last_positive", false);
                phoneAttributes.getAttributeValues().add(Integer.toString(minsSinceLastPositive));
                phoneAttributes.setMinsSinceLastPositive(minsSinceLastPositive);
            }

            final Optional<Classifier> classifier = dataModelCache.get(ModelCacheKey.of(PredictionType.PHONEON, ""));
            if (classifier.isPresent()) {
                final PhonePredict phonePredict = new PhonePredict(pp);
                result = phonePredict.usePhoneInNext(classifier.get(), timePeriodParam, phoneAttributes);
            } else {
                LOG.w("PhoneOn classifier is not available, returning default response");
                result = new AppResult();
                result.setResult(true);
                result.setProbability(1.0);
            }
            // Logged under the PHONEON positive-samples name, whether the answer came from the
            // model or from the default.
            appendPredictionResults(result, MLFeatureUtils.getExtensionlessPositiveSamplesFilename(PredictionType.PHONEON, ""), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            LOG.e("MLPredictionImpl: usePhone: %s", e, e);
            result = new AppResult();
            // true is the default return value
            result.setResult(true);
            result.setProbability(1.0);
        } finally {
        	// db is still null if feature capture threw before getDb was reached, hence the check
        	// before release.
        	if (db != null)
        		db.release();
            LOG.d("MLPredictionImpl::usePhone: took " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
        }

        return result;
    }

    /**
     * Predicts, for each requested app, use within timePeriodParam. Features are captured once.
     * With the last-positive option on, each app gets its own copy carrying the minutes since its
     * last recorded use, and an app without a model gets a false result with probability 0.0. With
     * the option off, the whole classifier map goes to the predictor in one call. Errors or an
     * empty classifier map give an empty list.
     */
    @Override
    public List<AppResult> useApps(long currentTime, List<String> apps, long timePeriodParam, List<Long> installTimes) {
        final Stopwatch stopwatch = new Stopwatch().start();
        ConsiaDatabase db = null;
        try {
            LOG.i("MLPredictionImpl: useApps:currentTime" + currentTime + "apps" + apps
                    + "timePeriod" + timePeriodParam + "installTime" + installTimes);
            List<AppResult> results;
            final boolean useTimeSinceLastUse = pp.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");
            final AppAttributeList appAttributes =
                mlFeatureCapture.captureAppFeatureData(currentTime, (currentTime + timePeriodParam));
            LOG.d("MLPredictionImpl: appAttribute values after removing attributes: " + appAttributes.getAttributeValues());
            LOG.d("MLPredictionImpl: appAttribute attributes after removing attributes: " + appAttributes.getAttributeList());

            // Get any models for apps that do not exist from the cache
            ImmutableMap<String, Optional<Classifier>> classifiers = getAppClassifiers(apps);
            // Empty when apps is empty or when the bulk cache load failed with a checked
            // exception.
            if (classifiers.isEmpty()) {
                return ImmutableList.of();
            }
            AppPredict ap = new AppPredict(pp);
            LOG.d("MLPredictionImpl: useApps useTimeSinceLastUse: " + useTimeSinceLastUse);

            if (useTimeSinceLastUse) {
                db = ConsiaDatabaseFactory.getInstance().getDb();
                results = Lists.newArrayList();
                for (String app : apps) {
                    // Guava's getAll returns an entry for every requested key, so each app is
                    // found. A model that does not exist appears as an absent Optional.
                    Optional<Classifier> classifierOptional = classifiers.get(app);
                    if (!classifierOptional.isPresent()) {
                    	LOG.d("MLPredictionImpl:useApps: No model found for: %s", app);
                        final AppResult mock = new AppResult();
                        mock.setApplication(app);
                        // false value returned by default
                        mock.setResult(false);
                        mock.setProbability(0.0);
                        results.add(mock);
                        continue;
                    }

                    // Copied per app, so the appended feature does not pile up on the shared list
                    // across iterations.
                    final AppAttributeList appAttrsClone = appAttributes.copy();
                    long lastUse = db.getKeyValueDao().getLongValue("APP_LAST_USE_TIME_" + app);
                    // Example: a last use 90 minutes before currentTime gives 5400000 ms, which is
                    // 90 minutes.
                    final int minsSinceLastPositive = (int) (((currentTime - lastUse) / (60.0 * 1000.0)));
                    appAttrsClone.addAttribute("mins_since_last_positive", false);
                    appAttrsClone.getAttributeValues().add(Integer.toString(minsSinceLastPositive));
                    appAttrsClone.setMinsSinceLastPositive(minsSinceLastPositive);
                    final AppResult result = ap.useAppInNext(classifierOptional.get(), app, timePeriodParam, appAttrsClone);
                    results.add(result);
                }
            } else {
                results = ap.useAppsInNext(classifiers, apps, timePeriodParam, appAttributes);
            }
            LOG.d("MLPredictionImpl: useApps:" + results);
            // log to appropriate file
            for (AppResult result : results) {
            	// Each result goes to its own per-app file, named from the APP type and the
            	// result's application.
            	appendPredictionResults(result, MLFeatureUtils.getExtensionlessPositiveSamplesFilename(PredictionType.APP, result.getApplication()), stopwatch.elapsed(TimeUnit.MILLISECONDS));
            }
            LOG.d("MLPredictionImpl::useApps: took " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
            return results;
        } catch (Exception e) {
            LOG.e("MLPredictionImpl: useApps: %s", e , e) ;
            return ImmutableList.of();
        } finally {
        	if (db != null)
        		db.release();
        }
    }

    /**
     * Bulk-loads APP models and re-keys the map by each key's object name, the app name, so
     * callers can look up classifiers by the names they passed.
     */
    private ImmutableMap<String, Optional<Classifier>> getAppClassifiers(List<String> apps) {

        final Stopwatch stopwatch = new Stopwatch().start();
        final Map<ModelCacheKey, Optional<Classifier>> dataModels = loadDataModelsFromCache(apps);// performs lookup in dataModelCache

        LOG.d("MLPredictionImpl: Data models: %s", dataModels.keySet().toString());

        long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        LOG.d("MLPredictionImpl::getAppClassifiers: took %d ms", elapsed);

        final ImmutableMap.Builder<String, Optional<Classifier>> nameToClassifier =
            ImmutableMap.builder();
        for (Map.Entry<ModelCacheKey, Optional<Classifier>> e : dataModels.entrySet()) {
            nameToClassifier.put(e.getKey().getObjectName(), e.getValue());
        }
        return nameToClassifier.build();
    }

    /**
     * Transforms names lazily into APP keys and requests them all in one call. A checked loader
     * failure is logged and becomes an empty map, which useApps treats as no apps. Unchecked
     * loader failures propagate to useApps' handler.
     */
    private Map<ModelCacheKey, Optional<Classifier>> loadDataModelsFromCache(Iterable<String> appNames) {
        final Iterable<ModelCacheKey> keys =
            Iterables.transform(appNames, APPNAME_TO_KEY);
        ImmutableMap<ModelCacheKey, Optional<Classifier>> dataModels;
        try {
            dataModels = dataModelCache.getAll(keys);
        } catch (ExecutionException e) {
            LOG.e("MLPredictionImpl: Problem loading data models for apps: %s.", e, appNames);
            dataModels = ImmutableMap.of();
        }
        return dataModels;
    }

    /**
     * When PREDICT_ML_WRITE_API_RESULTS_TO_FILE is true, appends one comma-separated line to
     * <appName>_PredictResults.txt under the root directory: formatted date, epoch millis, boolean
     * result and elapsed ms. Opening in append mode creates the file if needed. Write failures are
     * only logged.
     */
    private void appendPredictionResults(AppResult result, String appName, long timeTaken) {
    	// Just log it into a file
        if (pp.getBooleanProperty("PREDICT_ML_WRITE_API_RESULTS_TO_FILE")) {
            try {

                String dateString = df.format(new Date());
                String appPredictionResults = rootDir.getAbsolutePath() + "//" + appName + "_PredictResults.txt";
                final File file = new File(appPredictionResults);
                Files.append(dateString + "," + getCurrentTime() + "," + result.getResult() + "," + timeTaken + "\n", file, Charset.defaultCharset());
            } catch (IOException ie) {
                LOG.e("appendPredictionResults: IOException: %s", ie, ie.getMessage());
            }
        }
    }

    /**
     * Same switch as the app log. Each line holds the date, epoch millis, the starting place, the
     * predicted place, the move time both as millis and as a locale string, and the elapsed ms.
     */
    private void appendPlacePredictionResults(String currentPlace, PlaceResult result, long timeTaken) {
    	// Just log it into a file
        if (pp.getBooleanProperty("PREDICT_ML_WRITE_API_RESULTS_TO_FILE")) {
            try {
                Files.append(df.format(new Date()) + "," + getCurrentTime() + "," + currentPlace + "," + result.getPlace() + "," + result.getNextMoveTime().getTimeInMillis() + "," +
                		result.getNextMoveTime().getTime().toLocaleString() + "," + timeTaken + "\n", placePredictionResultsFilename, Charset.defaultCharset());
            } catch (IOException ie) {
                LOG.e("appendPredictionResults: IOException: %s", ie, ie.getMessage());
            }
        }
    }

    /**
     * Stateless, so a single instance serves every bulk lookup through APPNAME_TO_KEY.
     */
    private static final class AppnameToAppModelKey implements Function<String,ModelCacheKey> {
        @Override
        public ModelCacheKey apply(String input) {
            return ModelCacheKey.of(PredictionType.APP, input);
        }

    }

    /**
     * Finds the longest predicted charge in the window through getChargeTime and keeps it only if
     * it lasts at least PREDICT_ML_BATTERY_SIGNIFICANT_CHARGE_TIME minutes. A shorter charge, or
     * none, comes back with willCharge false and -1 start and end. Errors give the same negative
     * result, and only accepted charges are logged.
     */
    @Override
    public BatteryChargeResult significantCharge(long startTimestamp,long timePeriod,long impendingDropoff) {
    	long startTime = System.currentTimeMillis();
    	LOG.d("MLPredictionImpl::significantCharge");
    	ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    	BatteryChargeResult result = null;
    	try {
            Stopwatch stopwatch = new Stopwatch().start();

            result = getChargeTime(startTimestamp, timePeriod, impendingDropoff, true);

            // The property is in minutes and is converted to ms. Example: 30 gives 1800000 ms, so
            // a predicted 20-minute charge is rejected.
            long significantTime = 1000*60*db.getPropertyDao().getLongValue("PREDICT_ML_BATTERY_SIGNIFICANT_CHARGE_TIME");
            if (!result.willCharge() || (result.getChargeEnd() - result.getChargeStart()) < significantTime) {
            	result.setWillCharge(false);
                result.setChargeStart(-1);
                result.setChargeEnd(-1);
                long time = System.currentTimeMillis() - startTime;
	            LOG.d("MLPredictionImpl::significantCharge took " + time + "ms");
                return result;
            }
            appendSignificantChargeLog(result,stopwatch.elapsed(TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            LOG.e("MLPredictionImpl: significantCharge error predicting significant charge: %s", e, e.getMessage());
            result = new BatteryChargeResult(false, -1, -1);
        } finally {
            db.release();
        }
    	return result;
    }

    /**
     * Applies the same filter as significantCharge with the typical-charge threshold. The window
     * starts at the current wall clock and the dropoff is 0, so no backward search runs.
     * batteryLifeWarning calls this with the predicted time left as the window.
     */
    public BatteryChargeResult typicalCharge(long timePeriod){

    	long startTime = System.currentTimeMillis();
    	LOG.d("MLPredictionImpl::typicalCharge");
    	ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    	BatteryChargeResult result = null;
    	try {
            result = getChargeTime(startTime, timePeriod, 0, true);

            long typicalTime = 1000*60*db.getPropertyDao().getLongValue("PREDICT_ML_BATTERY_TYPICAL_CHARGE_TIME");
            if (!result.willCharge() || (result.getChargeEnd() - result.getChargeStart()) < typicalTime) {
            	result.setWillCharge(false);
                result.setChargeStart(-1);
                result.setChargeEnd(-1);
                long time = System.currentTimeMillis() - startTime;
                LOG.d("MLPredictionImpl::typicalCharge took " + time + "ms");
                return result;
            }
            long time = System.currentTimeMillis() - startTime;
            LOG.d("MLPredictionImpl::typicalCharge took " + time + "ms");
        } catch (Exception e) {
            LOG.e("MLPredictionImpl: typicalCharge error predicting typical charge: %s", e, e.getMessage());
            result = new BatteryChargeResult(false, -1, -1);
        } finally {
            db.release();
        }

        return result;
    }

    /**
     * Steps the charge features forward in 10-minute increments from currentTimeParam to the
     * window end, keeping the start with the longest predicted charge in minutes. With earlyReturn
     * true it stops once a predicted charge ends past the window end; with false it stops at the
     * first positive prediction. With a dropoff and a best charge starting at currentTimeParam, a
     * backward search moves the start earlier. No classifier gives willCharge false with -1 times.
     */
    private BatteryChargeResult getChargeTime(final long currentTimeParam, final long timePeriodParam, long impendingDropoff, boolean earlyReturn) {
    	BatteryChargeResult result = null;
    	Optional<Classifier> classifier = dataModelCache.getUnchecked(ModelCacheKey.of(PredictionType.BATTERYCHARGE, ""));

    	if(classifier.isPresent()){

			// Features are captured for the first 10-minute window only; later steps just move the
			// start time.
			final BatteryChargeAttributeList batteryAttributes = mlFeatureCapture.captureBatteryChargeFeatureData(currentTimeParam, (currentTimeParam + 1 * 60 * 10 * 1000));
			final BatteryChargePredict bp = new BatteryChargePredict(pp);
			long currentTime = currentTimeParam;
	    	int chargeTime = 0;
			int maxMinutes = 0;
			result = new BatteryChargeResult(false,-1,-1);
			while(currentTime<=(currentTimeParam+timePeriodParam)){
				// startTime comes from the features, not the loop counter. Both advance by 600000
				// ms per step.
				long startTime = batteryAttributes.getStartTime();
				chargeTime = bp.chargeTime(classifier.get(), batteryAttributes);
				// The comparison is strict, so among charges of equal length the earliest start
				// wins, and a zero prediction never sets willCharge. Example: predictions of 0, 40
				// and 40 minutes keep the second step, with end = start + 2400000 ms.
				if(chargeTime>maxMinutes){
					result.setWillCharge(true);
					result.setChargeStart(startTime);
					result.setChargeEnd((chargeTime*1000L*60) + startTime);
					maxMinutes = chargeTime;
				}
				// Example: with a 60-minute window, a 70-minute charge predicted at step 0 ends
				// past the window, so the loop stops at once.
				if((currentTimeParam+timePeriodParam)<=(chargeTime*1000L*60)+startTime ||(!earlyReturn && (chargeTime>0)))
					break;
				currentTime = currentTime + 1*60*10*1000;
				batteryAttributes.setStartTime(startTime + 1*60*10*1000);
			}

			// only look back when an impending dropoff is given and the charge starts now
			if (impendingDropoff <= 0 || result.getChargeStart() != currentTimeParam) {
				return result;
			}

			// go backwards to get the real start of the charge
			batteryAttributes.setStartTime(currentTimeParam - (1000 * 60 * 10));

			// The backward search starts one 10-minute step before currentTimeParam. A positive
			// minute count is subtracted from the start. Example: 20 minutes moves the start
			// 1200000 ms earlier, and the end stays where it was.
			int backChargeTime = bp.chargeTimeBackwards(classifier.get(), batteryAttributes, impendingDropoff);

			if (backChargeTime > 0) {
				result.setChargeStart(result.getChargeStart() - 1000L*60*backChargeTime);
			}

			return result;
        }else{
            LOG.w("Charge classifier is not available, returning default response");
            result = new BatteryChargeResult(false,-1,-1);
        }
		return result;
	}

	/**
	 * Clock hook used for app predictions, drain features and log timestamps. typicalCharge reads
	 * System.currentTimeMillis directly, so overriding this does not shift its window.
	 */
	protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Writes the charge start and end as hours:minutes in the default time zone, with the call
     * time and elapsed ms, when result logging is on. IO failures are logged only.
     */
    private void appendSignificantChargeLog(BatteryChargeResult result, long timeTaken) {

        if (pp.getBooleanProperty("PREDICT_ML_WRITE_API_RESULTS_TO_FILE")) {
            final long now = getCurrentTime();

            try {
            	SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
            	Date d1 = new Date(result.getChargeStart());
            	Date d2 = new Date(result.getChargeEnd());
            	String s = new Date(now).toString() + ":\t Charge from: " + sf.format(d1) + " to " + sf.format(d2) + "\t took: " + timeTaken + "ms\t\n";
                Files.append(s, significantChargeLogFile, Charset.defaultCharset());
            } catch (IOException ie) {
                LOG.e("appendPredictionResults: IOException: %s", ie, ie.getMessage());
            }
        }
    }

    /**
     * Returns the ms until the battery is predicted to reach percent, or a negative code. -2 means
     * the target is at or above the current level, -3 means no drain classifier, -5 means the
     * predictor returned -1, and -4 means drain stats are missing or something threw. Features
     * come from the stored comma-separated drain stats, with the live battery level, start time
     * and minutes since charge laid over them.
     */
    @Override
    public long timeUntilBatteryAtPercent(final int percent) {
    	long startTime = System.currentTimeMillis();
    	LOG.d("MLPredictionImpl::timeUntilBatteryAtPercent");
    	Stopwatch stopwatch = new Stopwatch().start();
    	ConsiaDatabase db = null;
    	try {
			db = ConsiaDatabaseFactory.getInstance().getDb();
			String batteryDrainStats = db.getPropertyDao().getStringValue("PREDICT_ML_BATTERY_DRAIN_FEATURES");
			double avgBatteryDrain = db.getPropertyDao().getFloatValue("PREDICT_ML_BATTERY_AVERAGE_DRAIN_RATE");
			LOG.d("MLPredictionImpl: batteryDrainStat: " + batteryDrainStats);
			LOG.d("MLPredictionImpl: avgBatteryDrain: " + avgBatteryDrain);
			if(batteryDrainStats != null && batteryDrainStats.length() > 0) {
				BatteryDrainAttributeList batteryAttributes = new BatteryDrainAttributeList();
				batteryAttributes.setAttributeValues(Arrays.asList(batteryDrainStats.split(",")));
				double currentPercentage = deviceStatus.getBatteryStats().getPercentageLevel();
				final long currentTime = getCurrentTime();
				batteryAttributes.setStartTime(currentTime);
				batteryAttributes.setBatteryPercent(currentPercentage);
				// Any positive integer.
				if (mlFeatureCapture.isPhoneCharging()) {
					batteryAttributes.setMinsSinceBatteryCharge(1);
				} else {
					long lastChargeTime = db.getKeyValueDao().getLongValue("ML_LAST_BATTERY_CHARGE_TIME");
					if (lastChargeTime != -1) {
						// Integer minutes, clamped below at 1. Example: a charge 30 seconds ago
						// gives 0, which is stored as 1; 125 minutes ago gives 125.
						final int minsSinceBatteryCharge = (int) ((currentTime - lastChargeTime) / (60*1000));
						// A value less than 1 signifies that phone was charging, which won't happen for a positive value of minsSinceBatteryChargeParam.
						batteryAttributes.setMinsSinceBatteryCharge(minsSinceBatteryCharge < 1 ? 1 : minsSinceBatteryCharge);
					}
				}

				// Compared after the live level was applied, so this checks against the device's
				// current percentage.
				if(percent >= batteryAttributes.getBatteryPercent()) {
					LOG.d("MLPredictionImpl::timeUntilBatteryAtPercent target battery level is >= current battery: "+batteryAttributes.getBatteryPercent());
					//@todo - this is a problem. if the target battery level is the same as the current one what do we return?
					return -2;
				}
				// A checked ExecutionException from the cache lands in the catch, and the method
				// returns -4.
				Optional<Classifier> classifier = dataModelCache.get(ModelCacheKey.of(PredictionType.BATTERYDRAIN, ""));
				if(classifier.isPresent()){
					final BatteryDrainPredict bp = new BatteryDrainPredict(pp);
					long timeLeft = bp.timeUntilBatteryAtPercent(percent, classifier.get(), batteryAttributes, avgBatteryDrain);
					if (timeLeft!=-1){
						appendTimeUntilBatteryAtPercentLog(percent, timeLeft, stopwatch.elapsed(TimeUnit.MILLISECONDS));
						long time = System.currentTimeMillis() - startTime;
						LOG.d("MLPredictionImpl::timeUntilBatteryAtPercent took " + time + "ms");
						return timeLeft;
					}else{
						LOG.d("MLPredictionImpl::timeUntilBatteryAtPercent error calculating time left");
						return -5; //timeLeft will be -1 here
					}
				}else{
					LOG.w("Battery drain classifier is not available, returning default response");
					return -3;
				}
			} else {
				LOG.d("MLPredictionImpl: timeUntilBatteryAtPercent no battery drain stats available");
			}
		} catch (Exception e) {
			LOG.e("MLPredictionImpl: timeUntilBatteryAtPercent error predicting battery drain: %s", e, e.getMessage());
		} finally {
			if (db != null)
				db.release();
		}
		long time = System.currentTimeMillis() - startTime;
		LOG.d("MLPredictionImpl::timeUntilBatteryAtPercent took " + time + "ms");
    	return -4;
    }

    /**
     * Writes the model's time left next to two linear estimates. Each takes the percent drop from
     * the level at the last charge, divides it by the negated static or average drain rate,
     * subtracts the minutes already elapsed, truncates to whole minutes and converts to ms.
     * Example: 80% at last charge, target 20%, rate -0.5 per minute and 60 minutes elapsed give
     * 120 - 60 = 60 minutes, which is 3600000 ms.
     */
    private void appendTimeUntilBatteryAtPercentLog(double percent, long timeLeft, long timeElapsedInPrediction){
    	// Just log it into a file
        if (pp.getBooleanProperty("PREDICT_ML_WRITE_API_RESULTS_TO_FILE")) {
            final long now = getCurrentTime();
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
            try {
            	SimpleDateFormat sf = new SimpleDateFormat("EEE MMM dd, HH:mm");
            	long lastCharge = db.getKeyValueDao().getLongValue("ML_LAST_BATTERY_CHARGE_TIME");
            	double percentAfterLastCharge = db.getKeyValueDao().getDoubleValue("ML_BATTERY_PERCENT_AT_LAST_CHARGE");
            	String batteryDrainStats = db.getPropertyDao().getStringValue("PREDICT_ML_BATTERY_DRAIN_FEATURES");
            	double avgBatteryDrain = db.getPropertyDao().getFloatValue("PREDICT_ML_BATTERY_AVERAGE_DRAIN_RATE");

            	if(batteryDrainStats != null && batteryDrainStats.length() > 0) {
					BatteryDrainAttributeList batteryAttributes = new BatteryDrainAttributeList();
					batteryAttributes.setAttributeValues(Arrays.asList(batteryDrainStats.split(",")));
					double staticDrain = batteryAttributes.getBatteryDischargeRate();

					int minutesSinceBatteryChargeParam = (int) ((now - lastCharge) / (60*1000));

					long logBasedDrain = (long) (((percentAfterLastCharge - percent)/(-staticDrain)) - minutesSinceBatteryChargeParam) * (60*1000L);
					long avgBasedDrain = (long) (((percentAfterLastCharge - percent)/(-avgBatteryDrain)) - minutesSinceBatteryChargeParam) * (60*1000L);

					// Hours and leftover minutes come from subtracting the whole hours from the
					// total minutes. Example: 5400000 ms gives 1 hr(s) 30 min(s), with the
					// matching clock time in brackets.
					String s = new Date(now) + 	":\t time until " + percent + "\t current battery "+batteryAttributes.getBatteryPercent()+"\t time left on battery: " + String.format("%d hr(s) %d min(s) ",
						TimeUnit.MILLISECONDS.toHours(timeLeft),
						TimeUnit.MILLISECONDS.toMinutes(timeLeft) -
						TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeLeft))) +
						"("+sf.format(new Date(now+timeLeft))+")"+ "\t static time left on battery: " + String.format("%d hr(s) %d min(s) ",
							TimeUnit.MILLISECONDS.toHours(logBasedDrain),
						TimeUnit.MILLISECONDS.toMinutes(logBasedDrain) -
						TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(logBasedDrain))) +
						"("+sf.format(new Date(logBasedDrain+now))+")"+ " \t average time left on battery: " + String.format("%d hr(s) %d min(s) ",
							TimeUnit.MILLISECONDS.toHours(avgBasedDrain),
						TimeUnit.MILLISECONDS.toMinutes(avgBasedDrain) -
						TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(avgBasedDrain)))+
						"("+sf.format(new Date(now+avgBasedDrain))+")" +
						"\t took: " + timeElapsedInPrediction + "ms\t batteryStats: " + batteryDrainStats + "\t avgDrainRate: " + avgBatteryDrain +
						"\t minsSinceBatteryCharge: " + minutesSinceBatteryChargeParam + "\n";
					Files.append(s, timeUntilBatteryPercentLogFile, Charset.defaultCharset());
				}

            } catch(Exception e) {
            	LOG.e("appendTimeUntilBatteryAtPercentLog: Exception: %s", e, e.getMessage());
            } finally {
            	db.release();
            }
        }
	}

    /**
     * Returns true only when the battery is predicted to reach the warning level within timePeriod
     * and no typical charge is predicted before then. A period of 0 with the battery above the
     * level returns false at once. Any negative code from the drain prediction also returns false,
     * and errors are logged and give false.
     */
    @Override
	public boolean batteryLifeWarning(long timePeriod) {
    	boolean result = false;
    	LOG.d("MLPredictionImpl::batteryLifeWarning");

    	ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    	try {
            Stopwatch stopwatch = new Stopwatch().start();

            // Stored as a double and truncated to a whole percent.
            int batteryLevel = (int) db.getPropertyDao().getDoubleValue("PREDICT_ML_BATTERY_WARNING_LEVEL");
            long timeLeft;
            if((timePeriod == 0) && (deviceStatus.getBatteryStats().getPercentageLevel() > batteryLevel)){
            	return result;
            }
            // Opens and releases its own database handle while this method's handle is still held.
            timeLeft = timeUntilBatteryAtPercent(batteryLevel);
            //@todo: fix -5
            if (timeLeft<0){
            	return result;
            }
            // Example: 90 minutes left with a 120-minute period triggers a typical-charge check
            // over the next 90 minutes.
            if(timeLeft <= timePeriod){
            	BatteryChargeResult typicalChargeResult = typicalCharge(timeLeft);
	            if (typicalChargeResult.willCharge()){
	                LOG.d("MLPredictionImpl: batteryLifeWarning: battery predicted to die, but a charge is predicted.");
	                appendBatteryLifeWarningLog(false, stopwatch.elapsed(TimeUnit.MILLISECONDS));
	            }else{
	                LOG.d("MLPredictionImpl: batteryLifeWarning: battery predicted to die and no charge predicted.");
	                result = true;
	                appendBatteryLifeWarningLog(true, stopwatch.elapsed(TimeUnit.MILLISECONDS));
	            }
            }else{
            	LOG.d("MLPredictionImpl: batteryLifeWarning: battery not predicted to die.");
            }

        } catch (Exception e) {
        	LOG.e("MLPredictionImpl: batteryLifeWarning error predicting battery drain: ", e);
        } finally {
            db.release();
        }
    	return result;
	}

    /**
     * Drops every cached model, so the next prediction reloads through the cache's loader.
     */
    public void purgeCache() {
        dataModelCache.invalidateAll();
    }

    /**
     * Logs the stored drain stats' battery percent and whether a warning was raised or a charge
     * was expected instead. Nothing is written when the stats are missing or empty.
     */
    private void appendBatteryLifeWarningLog(boolean willDie, long timeTaken) {

    	if (pp.getBooleanProperty("PREDICT_ML_WRITE_API_RESULTS_TO_FILE")) {

            final long now = getCurrentTime();
            final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

            try {

                String batteryDrainStats = db.getPropertyDao().getStringValue("PREDICT_ML_BATTERY_DRAIN_FEATURES");

				if(batteryDrainStats != null && batteryDrainStats.length() > 0) {
					BatteryDrainAttributeList batteryAttributes = new BatteryDrainAttributeList();
					batteryAttributes.setAttributeValues(Arrays.asList(batteryDrainStats.split(",")));

					String s;
					if(willDie)
						s = new Date(now).toString() + ":\t " +batteryAttributes.getBatteryPercent()+"\t Battery Warning \t took: " + timeTaken + "ms\n";
					else
						s = new Date(now).toString() + ":\t " +batteryAttributes.getBatteryPercent()+"\t Battery predicted to die, but charge predicted \t took: " + timeTaken + "ms\n";
	                Files.append(s, batteryLifeWarningLogFile, Charset.defaultCharset());
				}
            } catch (Exception e) {
            	LOG.e("appendBatteryLifeWarningLog: Exception: %s", e, e.getMessage());
            } finally {
                db.release();
            }
        }
	}

    /**
     * The provider supplies the register on each call; whether it is the same object each time
     * depends on the binding.
     */
    @Override
    public boolean registerApps(final Set<String> apps) {
        return this.managedAppsProvider.get().registerApps(apps);
    }

    public Set<String> getPackageNames() {
        return managedAppsProvider.get().getPackageNames();
    }

}
