package com.solmero.consia.client.predict.impl;

import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solmero.consia.AppEnums;
import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.PredictEngineImpl;
import com.solmero.consia.algs.predict.ProbabilityResults;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.algs.predict.property.PropertyManagerImpl;
import com.solmero.consia.algs.predict.result.AppResult;
import com.solmero.consia.algs.predict.result.PlaceResult;
import com.solmero.consia.client.predict.PredictManager;
import com.solmero.consia.client.predict.cache.events.TimelineEventsCacheLoader;
import com.solmero.consia.client.queryapi.ContactResult;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.StatsDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;
import com.solmero.consia.data.jpa.entities.StatsEntity;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.location.Place;
import com.solmero.consia.location.PlaceManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class PredictManagerImpl implements PredictManager {

    private final static long thirtyMins = 1800000;
    private final static Logger logger = LoggerFactory.getLogger();
    private final PropertyManager pp;
    private final Cache<String, List<HistoricalEvent>> timelineEventsCache;
    private final Callable<List<HistoricalEvent>> timelineEventsCacheLoader;
    private final LoadingCache<EventTypeEntity, Collection<HistoricalEvent>> historicalEventsByType;
    private final PredictEngineImpl predictEngine;
    private final PlaceManager placeManager;
    private final Supplier<Place> currentPlaceSupplier;
    
    
    @Inject
    public PredictManagerImpl(PropertyManager pp, PlaceManager placeManager,
                              Supplier<Place> currentPlaceSupplier,
                              @Named("HistoricalEventsCache") LoadingCache<EventTypeEntity, Collection<HistoricalEvent>> historicalEventsByType,
                              @Named("TimelineEventsCache") Cache<String, List<HistoricalEvent>> timelineEventsCache) {
        this.pp = pp;
        this.timelineEventsCache = timelineEventsCache;
        this.timelineEventsCacheLoader = new TimelineEventsCacheLoader(pp);
        this.historicalEventsByType = historicalEventsByType;
        this.predictEngine = new PredictEngineImpl(pp);
        this.placeManager = placeManager;
        this.currentPlaceSupplier = currentPlaceSupplier;
    }
    
    @Override
    public Map<String, Integer> getMostUsedApps() {
        HashMap<String, Integer> appUsage = null;
        try {
            appUsage = ConsiaDatabaseFactory.getInstance().getDb().getEventDao().getMostUsedApps();

        } catch (Exception e) {
            logger.e("getMostUsedApps. Got Error retrieving app usage from db: ", e);
        }
        return appUsage;
    }

    @Override
    public PlaceResult haveWifi(long timeInMillis, long timePeriodMillis) {

        long predictTime = timeInMillis;
        PlaceResult wifiResult = new PlaceResult();
        
        try {    
            PlaceResult placeResult = nextLocation(predictTime);
            Calendar cal = placeResult.getNextMoveTime();
            logger.d("RemoteServiceImpl::haveWifi got placeResult: %s", placeResult);

            if (cal != null) {
                // first check to see if I will move during the time period entered
                logger.d("RemoteServiceImpl::haveWifi got nextMoveTime: %s", cal);
                if (cal.getTimeInMillis() < predictTime + timePeriodMillis) {
                    logger.d("RemoteServiceImpl::haveWifi will move in next timePeriod: %d ms", timePeriodMillis);
                    wifiResult.setHaveWifi(checkIfLocationHasWifi(Long.parseLong(placeResult.getPlace())));
                    
                } else {
                    logger.d("RemoteServiceImpl::haveWifi will not move in next timePeriod: %d ms", timePeriodMillis);                    
                    wifiResult.setHaveWifi(checkIfCurrentLocationHasWifi());
                }
                
            } else {
                
                // no move time means previous prediction function could not find the next location 
                wifiResult.setHaveWifi(false);
            }
            

        } catch (Exception e) { 
            logger.e("PredictManagerImpl: nextLocationHasWifi:", e);
        }

        return wifiResult;
    }

    
    
    private PlaceResult nextLocation(long predictTimeMillis) {
        PlaceResult placeResult = new PlaceResult();
        Place currentPlace = this.currentPlaceSupplier.get();
        ProbabilityResults predictProb = null;
        PropertyManagerImpl ppPredict;
        PredictEngineImpl predict;

        try {
            // Invoke PredictEngine
            logger.d("PredictManagerImpl::Running Predict nextLocation: ");
            logger.d("PredictManagerImpl::Got current place: %d", currentPlace.getId() );
            logger.d("PredictManagerImpl::Query Event time millis: %d", predictTimeMillis);
            ppPredict = new PropertyManagerImpl();
            predict = new PredictEngineImpl(ppPredict);           
            List <HistoricalEvent> timelineEvents = loadTimelineEvents();            
            predictProb = predict.nextPlace(Long.toString(currentPlace.getId()), predictTimeMillis, null, timelineEvents);

            // log the data for info for now
            String nextEntryHours = "None";
            String nextEntryMinutes = "None";
            String exitHours = "None";
            String exitMinutes = "None"; 

            if (predictProb != null && predictProb.getPredictedPLace() != null) {

                if (predictProb.getExitTime() != null) {nextEntryHours = "" + predictProb.getTimeOfNextEvent().get(Calendar.HOUR_OF_DAY);}
                if (predictProb.getExitTime() != null && predictProb.getTimeOfNextEvent().get(Calendar.MINUTE) < 10) {
                                                           nextEntryMinutes = "0" + predictProb.getTimeOfNextEvent().get(Calendar.MINUTE);
                                                                                
                } else if (predictProb.getExitTime() != null) {
                    nextEntryMinutes = "" + predictProb.getTimeOfNextEvent().get(Calendar.MINUTE);
                }
                
                if (predictProb.getExitTime() != null) {exitHours = "" + predictProb.getExitTime().get(Calendar.HOUR_OF_DAY);}
                if (predictProb.getExitTime() != null && predictProb.getExitTime().get(Calendar.MINUTE) < 10) {
                                                           exitMinutes = "0" + predictProb.getExitTime().get(Calendar.MINUTE);
                                                                                
                } else if (predictProb.getExitTime() != null) {
                    exitMinutes = "" + predictProb.getExitTime().get(Calendar.MINUTE);
                }
                
                
                logger.d("PredictManagerImpl::Predicted Current place Exit Time: %s:%s",exitHours,exitMinutes);
                logger.d("PredictManagerImpl::Predicted next Place: %s",predictProb.getPredictedPLace());
                logger.d("PredictManagerImpl::Predicted next place Entry Time: %s:%s", nextEntryHours,nextEntryMinutes);
            } else {
                logger.d("PredictManagerImpl::Predicted no Place: ");
            }
                       
            
            if (predictProb != null) {
                placeResult.setPlace(predictProb.getPredictedPLace());
                placeResult.setProbability(predictProb.getProbability());
                placeResult.setNextMoveTime(predictProb.getExitTime());
            }
            
        } catch (Exception e) {
            logger.e("PredictManagerImpl: nextLocation: %s", e, e);
        }

        return placeResult;
    }
    
    @Override
    public PlaceResult nextLocation(long predictTimeMillis, double lat, double lng, boolean nextTime) {
        PlaceResult placeResult = new PlaceResult();
        LatLng latLng = new LatLng (lat, lng);
        Place currentPlace = placeManager.getPlaceFromLatLng(latLng);
        String currentPlaceId = Long.toString(currentPlace.getId());
        ProbabilityResults predictProb = null;
        int loop = 1;
        int maxLoops = 10;
        PropertyManagerImpl ppPredict;
        PredictEngineImpl predict;

        try {
            // Invoke PredictEngine
            logger.d("PredictManagerImpl::Running Predict nextLocation: ");
            logger.d("PredictManagerImpl::Got lat: %s lng: %s", lat , lng);
            logger.d("PredictManagerImpl::Got current place: %d ", currentPlace.getId() );
            logger.d("PredictManagerImpl::Query Event time millis: %d", predictTimeMillis);
            
            ppPredict = new PropertyManagerImpl();
            predict = new PredictEngineImpl(ppPredict);           
            List <HistoricalEvent> timelineEvents = loadTimelineEvents();            
            predictProb = predict.nextPlace(currentPlaceId , predictTimeMillis, null, timelineEvents);
            

            while (predictProb != null && predictProb.getPredictedPLace() != null) {
                
                String nextEntryHours = "None";
                String nextEntryMinutes = "None";
                
                if (predictProb.getExitTime(2) != null) {nextEntryHours = "" + predictProb.getExitTime(2).get(Calendar.HOUR_OF_DAY);}
                if (predictProb.getExitTime(2) != null && predictProb.getExitTime(2).get(Calendar.MINUTE) < 10) {
                                                           nextEntryMinutes = "0" + predictProb.getExitTime(2).get(Calendar.MINUTE);
                                                                                
                } else if (predictProb.getExitTime(2) != null) {
                    nextEntryMinutes = "" + predictProb.getExitTime(2).get(Calendar.MINUTE);
                }
                
                

                logger.d("PredictManagerImpl:: Attempt: " + loop +  " Predicted Current place Exit Time: " + nextEntryHours + ":" + nextEntryMinutes);
                logger.d("PredictManagerImpl:: Attempt: " + loop +  " Predicted next Place: " + predictProb.getPredictedPLace());

                        
                if (loop < maxLoops && (predictProb.getPredictedPLace().equals("-1") || predictProb.getPredictedPLace().equals(currentPlaceId))) {
                    
                    logger.d("PredictManagerImpl::Invalid predicted place so retrying");
                    // will find my next transition time even though I have not moved left
                    predictProb = predict.nextPlace(predictProb.getPredictedPLace() , predictProb.getExitTime(2).getTimeInMillis() + 1000, null, timelineEvents);
                    loop++;
                    
                } else {
                    
                    if (predictProb.getPredictedPLace().equals("-1") || predictProb.getPredictedPLace().equals(currentPlaceId)) { 
                        predictProb = null;
                    }
                    
                    // found valid or no valid place so get out
                    break;
                }
                
            }
            
            if (predictProb != null) {
                placeResult.setPlace(predictProb.getPredictedPLace());
                placeResult.setProbability(predictProb.getProbability());
                placeResult.setNextMoveTime(predictProb.getExitTime());
                return placeResult;

            }
            
            logger.d("PredictManagerImpl::Predicted no Place: ");

        } catch (Exception e) {
            logger.e("PredictManagerImpl: nextLocation: %s", e, e);
        }

        return placeResult;
    }
    
    /* Predicts whether a single app will be used within the prediction period */
    private AppResult useSingleApp(String appName, long timePeriodMillis, long queryMillis,
                                   List<HistoricalEvent> events, long thresholdMillis) {

        EventTypeEntity et = new EventTypeEntity("APP", appName);
        AppResult appResult;
        Place currentPlace = currentPlaceSupplier.get();
        final long predictionModelPeriod = getTimePeriod(timePeriodMillis);

        logger.d("PredictManagerImpl::useSingleApp: %s", appName);
        try {
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
            final boolean withPlaceFilter = Boolean.parseBoolean(pp.getStringProperty("PREDICT_APP_LOCATION_FILTER"));
            String locationId = withPlaceFilter ? Long.toString(currentPlace.getId()) : "";
            
            RawEventEntity lastEvent = db.getRawEventDao().getLatestEvent("APP", appName);
            long lastDate = lastEvent == null ? 0 : (lastEvent.getCaptureDate()+lastEvent.getCaptureDateTz());
            
            if (lastDate == 0 && events != null && events.size() > 0) {
                lastDate= events.get(events.size()-1).getEndTimeAndDateMillis();
            }
            double probToUse = getGeneralProbability(events, appName, predictionModelPeriod, thresholdMillis);
           
            appResult = predictEngine.useAppInNext(et.getDetail(), locationId, predictionModelPeriod, queryMillis,  events, thresholdMillis, lastDate, probToUse);
            logger.d("PredictManagerImpl::useApp: name: %s result: %s", appName, appResult.toString());

        } catch (Exception e) {
            logger.e("PredictManagerImpl: useApp: %s", e, e);
            appResult = new AppResult();
        }

        return appResult;
    }

    
    @Override
    public AppResult usePhone(long predictTimeMillis, long queryMillis, long timeMillis) {
        EventTypeEntity et = new EventTypeEntity(AppEnums.EventType.SCREEN.name(), "");
        Place currentPlace = currentPlaceSupplier.get();
        AppResult appResult; 

        final long predictionModelPeriod = getTimePeriod(predictTimeMillis);

        try {
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
            List<HistoricalEvent> events = loadEventsFromDb(et);

            // At least one historical entry necessary
            if (events != null && events.size() != 0) {

                // Prediction Place Filter. Only predict if location is the same.
                final boolean withPlaceFilter = Boolean.parseBoolean(pp.getStringProperty("PREDICT_APP_LOCATION_FILTER"));
                String locationId = withPlaceFilter ? Long.toString(currentPlace.getId()) : "";

                // Get last event entry for the most recent screen event time
                RawEventEntity lastEvent = db.getRawEventDao().getLatestEvent("SCREEN", "");
                long lastDate = lastEvent == null ? 0 : lastEvent.getCaptureDate() + lastEvent.getCaptureDateTz();
                if (lastDate == 0 && events.size() > 0) {
                    lastDate= events.get(events.size()-1).getEndTimeAndDateMillis();
                }

                double probToUse = getGeneralProbability(events, "PHONE", predictionModelPeriod, timeMillis); 

                appResult = predictEngine.usePhoneInNext(locationId, predictionModelPeriod, queryMillis, events, timeMillis, lastDate, probToUse);
                logger.d("PredictManagerImpl::usePhone: result: %s", appResult);

            } else {
                logger.d("PredictManager:usePhone no previous phone events");
                appResult = new AppResult();
                appResult.setApplication("PHONE");
                appResult.setProbability(0);
                appResult.setResult(false);
            }

        } catch (Exception e) {
            logger.e("PredictManagerImpl: usePhone: %s", e, e);
            appResult = new AppResult();
            }

        return appResult;
    }

    /**
     * Checks if a probability for the events of an app is stored and not
     * older than 24h. If a probability is stored and current, it returns it,
     * else it calculates a new probability, stores and returns it.
     * 
     * @param events List of events for an App
     * @param appName Name of the specific app
     * @param predictionModelPeriod the time window for prediction tasks,
     *            30mins or 1h.
     * @param timePeriodMillis the prediction threshold in milliseconds
     * @return the general probability
     * @throws PersistenceException
     */
    private double getGeneralProbability(List<HistoricalEvent> events,
                                         String appName,
                                         long predictionModelPeriod,
                                         long timePeriodMillis) 
            throws PersistenceException {
        
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        String probKeyName = appName + "." + predictionModelPeriod;
        double prob = 0;
        long lastProbCalcDate = 0;
        
        try {
            // Get a previous probability value from the DB
            String probStr = db.getKeyValueDao().getStringValue(probKeyName);
            String[] parts = probStr.split(":");

            // We always have 2 parts -> long and double value
            if (parts.length == 2) {
                lastProbCalcDate = Long.parseLong(parts[0]);
                prob = Double.parseDouble(parts[1]);
            }
        } catch (Exception ee) {
            logger.d("PredictManagerImpl::getGeneralProbability: no probability set for %s", appName);
        }

        long now = System.currentTimeMillis();
        
        // Check if an old probability was stored
        if (now - lastProbCalcDate > 86400000 || Double.isNaN(prob)) {
            // Lets calculate a new one
            logger.d("PredictManagerImpl: need to calculate general probability");
            long startGenProbTime = System.currentTimeMillis();
            
            prob = (events != null && events.size() > 0)
                    ? predictEngine.calculateGeneralProbability(events, predictionModelPeriod, timePeriodMillis) : 0;
            
            long genProbTime = System.currentTimeMillis() - startGenProbTime;
            String probStr = now + ":" + prob;
            logger.d("PredictManagerImpl::getGeneralProbability: general probability calculation took %d ms", genProbTime);
            StatsEntity probEntity = new StatsEntity(probKeyName, probStr);
            createOrUpdate(db.getStatsDao(), probEntity);
        }           
        
        return prob;
    }

    
    /**
     * Simple helper method for prediction threshold time periods and keys to
     * store result and probability values.
     * 
     * @param timePeriodMillis The time in milliseconds.
     * @return Time period as a long representing milliseconds.
     */
    private static long getTimePeriod(long timePeriodMillis) {
        return timePeriodMillis > thirtyMins ? 3600000 : thirtyMins;
    }

    /**
     * Find the list of places the user has visited and call the prediction
     * engine to predict the most likely next move with the list of places and
     * current time.
     * @param timeMillis
     * @param timePeriod
     * @return PlaceResult containing the place id of next move
     */
    public PlaceResult nextMove(long timeMillis, long timePeriod) {

        List<String> placeList = Lists.newArrayList();
        PlaceResult placeResult = new PlaceResult();
        Place currentPlace = this.currentPlaceSupplier.get();
        
        try {
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
            
            // Get the known places
            List<PlaceEntity> places = db.getPlaceDao().get();
            
            // Extract the place id for each place and store
            for (PlaceEntity e: places) {
                placeList.add(Long.toString(e.getId()));
            }
            
            // Will also have a k=-1 for the unkown places
            placeList.add("-1");
            
            List <HistoricalEvent> timelineEvents = loadTimelineEvents();            
            
            // Call prediction engine to find the most likely next place
            ProbabilityResults prPlaceResult = predictEngine.getMostLikelyNextPlace(Long.toString(currentPlace.getId()), placeList, timeMillis, timelineEvents, timePeriod);                        
            
            // Update the placeId
            placeResult.setPlace(prPlaceResult.getPredictedPLace());
            
            // Save it.
            createOrUpdate(db.getStatsDao(), new StatsEntity("MOST_LIKELY_NEXT_PLACE", placeResult.getPlace()));
            
            // Get move time
            Calendar c = prPlaceResult.calculateExitTime();
            String moveTime = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);

            createOrUpdate(db.getStatsDao(), new StatsEntity("MOST_LIKELY_NEXT_PLACE_TIME", moveTime));
            
        } catch (Exception e) {
            logger.e("PredictManagerImpl: nextMove: %s", e, e);
        }

        return placeResult;
    }    
    
    

    @Override
    public List<AppResult> useApps(long predictTimeMillis, List<String> appsToPredict, long predictionPeriod, final List<Long> predictionThreshold) {
        List<AppResult> results = Lists.newArrayList();

        try {
            final Iterable<EventTypeEntity> eventTypesToLoad = buildKeysForCacheQuery(appsToPredict);
            final Map<EventTypeEntity, Collection<HistoricalEvent>> appEvents = historicalEventsByType.getAll(eventTypesToLoad);
            final Set<String> knownApps = new HashSet<String>();
            int i = 0;
            
            for (EventTypeEntity et: eventTypesToLoad) {
                final Collection<HistoricalEvent> historicalEvents = appEvents.get(et);
                final String appName = et.getDetail();
                    
                if (!historicalEvents.isEmpty()) {
                    logger.d("Loaded %d events for app %s", historicalEvents.size(), et.getDetail());
                    results.add(useSingleApp(appName, predictionPeriod, predictTimeMillis, ImmutableList.copyOf(historicalEvents), predictionThreshold.get(i)));
                    knownApps.add(appName);
                    
                } else {
                    AppResult result = new AppResult();
                    result.setApplication(appName);
                    result.setResult(false);
                    result.setProbability(0.0);
                    results.add(result);
                }
                
                i++;
            }
            
        } catch (Exception e) {
            logger.e("PredictManagerImpl: useApps:", e);
        }
        
        logger.d("PredictManagerImpl: useApps: %s", results);
        return results;
    }
    
    @Override
    public List<AppResult> getMostLikelyApps(Map<String, Long> appsToPredict, int max) {
        Map<String, Double> probabilities = Maps.newHashMap();

        List<AppResult> apps = Lists.newArrayList();
        Map<String, AppResult> appProb = Maps.newHashMap();
        Place currentPlace = this.currentPlaceSupplier.get();

        final boolean withPlaceFilter = Boolean.parseBoolean(pp.getStringProperty("PREDICT_APP_LOCATION_FILTER"));
        final long currentTimeMillis = System.currentTimeMillis();
        String locationId = Long.toString(currentPlace.getId());
        
        try {
            if (!withPlaceFilter) {
                locationId = "";
            }
         
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
           
            List<String> appList = Lists.newArrayList();
            
            for (String k: appsToPredict.keySet()) {
                appList.add(k);
            }
            
            final Iterable<EventTypeEntity> eventTypesToLoad = buildKeysForCacheQuery(appList);
            final Map<EventTypeEntity, Collection<HistoricalEvent>> appEvents = historicalEventsByType.getAll(eventTypesToLoad);

            for (EventTypeEntity et: eventTypesToLoad) {
                final Collection<HistoricalEvent> events = appEvents.get(et);
                
                // continue to the next app name if empty
                if ( events.isEmpty()) {
                  
                    continue;
                }

                logger.d("Loaded %d events for app %s", events.size(), et.getDetail());
            
                // currently same period ie. 30 mins or 1 h
                String appName = et.getDetail();
                if (events.size() > 0) {
                    Long prediciontThreshold = appsToPredict.get(appName);
                    
                    if (prediciontThreshold != null) {
                        long prevDate = 0;
                        RawEventEntity lastEvent = db.getRawEventDao().getLatestEvent("APP", appName);
                        prevDate = lastEvent == null ? 0 : lastEvent.getCaptureDate()+ lastEvent.getCaptureDateTz();
                        
                        if (prevDate == 0 && events.size() > 0) {
                            prevDate= ((List<HistoricalEvent>) events).get(events.size()-1).getEndTimeAndDateMillis();
                        }

                        
                        AppResult appResult = predictEngine.useAppInNext(appName, locationId, thirtyMins, currentTimeMillis, (List<HistoricalEvent>) events, prediciontThreshold,prevDate, 0);
                        
                        appProb.put(appName, appResult);
                        double probability = appResult.getProbability();
                        if (probability > 0) {
                            probabilities.put(appName, probability);
                        }
                    }
                }
            }
            
            // Lets sort the apps and take the most possible one!
            if (probabilities.size() > 0) {
                Map<String, Double> sortedProbabilities = sortMap(probabilities);
                
                for (int j = 0; j < max; j++) {
                    if (sortedProbabilities.size() > j) {
                        apps.add(appProb.get(sortedProbabilities.keySet().toArray()[j].toString()));
                    }
                }
            }
            
        } catch (Exception e) {
            logger.e("PredictManagerImpl: getMostLikelyApps: %s", e, e);
        }

        return apps;
    }

    /**
     * Return Iterable<EventTypeEntity> for use in multi-app cacheLoader
     * @param appsToPredict app names
     * @return Iterable<EventTypeEntity>
     */    
    private static Iterable<EventTypeEntity> buildKeysForCacheQuery(List<String> appsToPredict) {
        final Collection<EventTypeEntity> eventTypesToLoad = Lists.newArrayList();
        
        for (String reqType: appsToPredict) {          
            eventTypesToLoad.add(new EventTypeEntity(AppEnums.EventType.APP.name(), reqType));
        }
        
        return eventTypesToLoad;
    }   
    
    
    /**
     * Gets first event time for phone usage
     */
    @Override
    public long getFirstPhoneEventTime() {

        EventTypeEntity et = new EventTypeEntity(AppEnums.EventType.SCREEN.name(), "");
        long firstTime = System.currentTimeMillis();
        List<HistoricalEvent> events = loadEventsFromDb(et);
        
        if (events.size() > 0) {
            firstTime = events.get(0).getStartTimeAndDateMillis();
        }
        
        return firstTime;
    }
    
    
    /**
     * Returns the entries of the given map ordered by descending value.
     * Matched entries are removed from the given map.
     * 
     * @param sortedMap map of keys to values
     * @return Sorted in descending order
     */
    private static LinkedHashMap<String, Double> sortMap(Map<String, Double> sortedMap) {

        List<String> mapKeys = Lists.newArrayList(sortedMap.keySet());
        List<Double> mapValues = Lists.newArrayList(sortedMap.values());
        Collections.sort(mapValues);

        // Lets loop creating a new sorted list of key/values
        LinkedHashMap<String, Double> linkedMap = new LinkedHashMap<String, Double>();
        ListIterator<Double> vit = mapValues.listIterator(mapValues.size());

        while (vit.hasPrevious()) {
            Object val = vit.previous();

            for (Object key : mapKeys) {
                if (sortedMap.get(key).toString().equals(val.toString())) {
                    sortedMap.remove(key);
                    mapKeys.remove(key);
                    linkedMap.put((String) key, (Double) val);
                    break;
                }
            }
        } 
        
        return linkedMap;
    }

    /**
     * Checks if current location has wifi
     * @return boolean on whether or not this location has wifi or not
     */
    private boolean checkIfCurrentLocationHasWifi() {
        boolean haveWifi;
        Place currentPlace;
        ConsiaDatabase db;
        
        try {
            db = ConsiaDatabaseFactory.getInstance().getDb();
            currentPlace = currentPlaceSupplier.get();
            if (currentPlace == null || currentPlace.equals(Place.UNKNOWN)) {
                 
                haveWifi = checkKnownLocationForWifi(db);
                
            } else {
                haveWifi = db.getPlaceDao().isWifiAvailable(currentPlace.getId());
                logger.d("PredictManagerImpl::getCurrentLocationDetails current Place: %d hasWifi: %s", currentPlace.getId(), haveWifi);               
            }
            
        } catch (Exception ex) {
            logger.e("PredictManagerImpl::getCurrentLocationDetails exception: %s",ex, ex);
            haveWifi = false;
        }
        
        return haveWifi;
    }
    
    // Find Grid if current location is not a known place
    private boolean checkKnownLocationForWifi(ConsiaDatabase db) throws PersistenceException {
        GridEntity currentGrid; 
        Grid grid;
        boolean hasWifiGrid;
        
        logger.d("PredictManagerImpl::getCurrentLocationDetails no Place found for current location, attempting to find Grid");
        grid = placeManager.getCurrentGrid();
        if (grid != null && !grid.equals(Grid.UNKNOWN)) {
            
            // Should always be able to find the grid in the db.
            currentGrid = db.getGridDao().get(grid.getId());            
            
                if (currentGrid == null || currentGrid.equals(Grid.UNKNOWN)) {
                    hasWifiGrid = false;
            
                } else {
                    
                    if (currentGrid.getWifi() == 1) {
                        hasWifiGrid = true;
                        
                    } else {
                        hasWifiGrid = false;
                    }
                    
                    logger.d("PredictManagerImpl::getCurrentLocationDetails current Grid: %s hasWifi: %s", grid.getId(), hasWifiGrid);
                }
                
            } else {
                logger.d("PredictManagerImpl::getCurrentLocationDetails no Grid found for current location");
                hasWifiGrid = false;
            }
        
        return hasWifiGrid;
    }
    
    /**
     * Checks if a particular location has wifi
     * @return boolean on whether or not this location has wifi or not
     */
    private static boolean checkIfLocationHasWifi(long locationId) {
        boolean haveWifi = false;
        ConsiaDatabase db;
        
        try {
            db = ConsiaDatabaseFactory.getInstance().getDb();
            if (locationId != -1) {
                haveWifi = db.getPlaceDao().isWifiAvailable(locationId);
                logger.d("PredictManagerImpl::checkIfLocationHasWifi Place: %s hasWifi: %s", locationId, haveWifi);
            }
            
        } catch (Exception ex) {
            logger.e("PredictManagerImpl::checkIfLocationHasWifi exception: %s",ex, ex);
        }
        
        return haveWifi;
    }
    
    
    private static void createOrUpdate(StatsDao dao, StatsEntity s) throws PersistenceException {
        // Check if it exists in the db
        String result = dao.getStringValue(s.getName());

        if (result == null) {
            dao.insert(s);

        } else {
            dao.updateEntity(s);
        }
    }
    
    private List<HistoricalEvent> loadTimelineEvents() {
        final long queryStartingTime = System.currentTimeMillis();
        List<HistoricalEvent> timelineEvents;
        logger.d("PredictManagerImpl::loadTimelineEventsFromDb");

        try {
            timelineEvents = timelineEventsCache.get("ANY_VALUE", timelineEventsCacheLoader);
            long queryDuration = System.currentTimeMillis() - queryStartingTime;
            logger.d("PredictManagerImpl::loadTimelineEventsFromDb: db lookup took %d ms", queryDuration);
            logger.d("PredictManagerImpl::loadTimelineEventsFromDb: db lookup found %d rows", timelineEvents.size());
            
        } catch (ExecutionException e) {
            logger.e("PredictManagerImpl::loadTimelineEventsFromDb:", e);
            timelineEvents = Collections.emptyList();
        }
        return timelineEvents;
    }
    
    private List<HistoricalEvent> loadEventsFromDb(EventTypeEntity et) {
        final long queryStartingTime = System.currentTimeMillis();
        List<HistoricalEvent> events = Collections.emptyList();
        Collection<HistoricalEvent> historicalEvents;
        try {
            logger.d("PredictManagerImpl::loadEventsFromDb: type: %s", et);
            historicalEvents = historicalEventsByType.get(et);
            long queryDuration = System.currentTimeMillis() - queryStartingTime;
            logger.d("PredictManagerImpl::loadEventsFromDb: took  %d ms", queryDuration);
            events = ImmutableList.copyOf(historicalEvents);

        } catch (Exception e) {
            logger.e("loadAppEventsFromDb. Got Error retrieving app events from db: ", e);
        }

        return events;
    }

    @Override
    public List<ContactResult> getMostLikelyContacts(int max, String contactType) {

        List<ContactResult> contacts = Lists.newArrayList();
        
        // contacts and their types come from the configured property lists
        String phoneNumbers = pp.getStringProperty("PREDICT_CONTACTS_LIST");
        String contactTypes = pp.getStringProperty("PREDICT_CONTACTS_TYPE");
        String[] numbers = phoneNumbers.split(":");
        String[] cTypes = contactTypes.split(":");
        int i = 0;

        logger.d("next contacts to use: ");
        
        for (String phoneNum: numbers) {
            ContactResult result = new ContactResult(phoneNum, cTypes[i], 0.5);
            contacts.add(result);
             
            if (contacts.size() == max) {
                break; 
            }
            
            i++;
        }
        
        return contacts;
    }

    @Override
    public boolean registerApps(List<String> apps) {
        logger.e("PredictManagerImpl::registerApps - not required for PredictManagerImpl. Return false.");
        return false;
    }
    
}
