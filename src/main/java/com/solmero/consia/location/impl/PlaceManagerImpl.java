/*
 * Turns each location fix into stored state: key-value entries for the current grid run, place
 * visit, location and last fix, plus grid rows, grid transitions and an optional fix history.
 * recordLocation parses the gridId:count run in CURRENT_GRID_INFO, then either extends the run in
 * the same grid, saving a grid row once it reaches a threshold, or records a transition, closes
 * the old grid's visit stats and starts a new run. Key values are written in one batch at the end.
 * Each database use takes the shared instance from ConsiaDatabaseFactory and releases it in
 * finally; errors are logged, not thrown.
 */
package com.solmero.consia.location.impl;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.GridTransitionsDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.data.jpa.entities.GridHistoryEntity;
import com.solmero.consia.data.jpa.entities.GridTransitionsEntity;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.location.DistanceUnit;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.GridSquare;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.location.Place;
import com.solmero.consia.location.PlaceManager;
import com.solmero.consia.location.places.ClusterableGrid;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.math.NativeMath;
import com.solmero.consia.math.TrigCalc;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A class to manage places. This has methods to get the
 * current location, current place, etc. It also implements the Place Generation
 * algorithms.
 * Manages the feeding of new lat/longs etc into the place generation algorithms.
 */

public class PlaceManagerImpl implements PlaceManager {

	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Last availability received from the EventBus; it starts as LOCATION_AVAILABLE and stays so
	 * when no bus was given to the constructor.
	 */
	private AppEnums.ContextChange androidLocationAvailability = AppEnums.ContextChange.LOCATION_AVAILABLE;

    // Location calculations
    private final TrigCalc trigCalc;

    @Inject
    public PlaceManagerImpl(final EventBus eventBus) {
        // Distances from this calculator are Haversine results in metres, computed with the float
        // math adapter at the end of the class; grid separation and place matching both use it.
        this.trigCalc = TrigCalc.create(new PlaceManagerNativeMath(), DistanceUnit.Metre, TrigCalc.DistanceFunction.Haversine);
		// With a null bus the instance is never registered and so never gets availability events.
		if(eventBus != null) {
			eventBus.register(this);
			logger.d("Registered (%s) to receive event notification from EventBus: %s", this, eventBus);
		}
    }

	@Override
	public void recordLocation(final Place place, final LatLng loc,
			final long gridId, final long fixCount, long fixTime, final int fixTimeTz) {
		// Collects key-value rows from the grid helpers and from below so they are written
		// together in one batch at the end; while the call runs, the stored LAST_FIX_TIME and
		// LAST_FIX_ACCURACY still describe the previous fix.
		final Collection<KeyValueEntity> keyValuesToUpdate = new ArrayList<KeyValueEntity>();
		//first, regardless of everything else, are we supposed to log locations to db?
		logLatLngToGridHistory(loc, fixTime);
		try {
			final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

			// Get the last grid we were at with the count (ex: "123345:3")
			String gridAndFixCount = db.getKeyValueDao().getStringValue("CURRENT_GRID_INFO");
			// The stored value is gridId:count, so "123345:3" yields old grid 123345 with 3 fixes;
			// a missing or malformed value throws here, the catch logs it and none of the key
			// values are written.
			String[] gridAndFixCountSplit = gridAndFixCount.split(":");

			//Transitions
			long oldGridId = Long.parseLong(gridAndFixCountSplit[0]);
			long oldFixCount = Long.parseLong(gridAndFixCountSplit[1]);

			// A fix in the same grid extends the run; any other grid closes the old visit and
			// starts a new run.
			if(oldGridId == gridId) {
                logger.d("PlaceManager.recordLocation(): Same grid encountered. Old:%d New:%d", oldGridId, gridId);
				doConsecutiveGridWork(db, keyValuesToUpdate, loc, gridId, oldFixCount, fixCount, fixTime, fixTimeTz);
			} else {
                logger.d("PlaceManager.recordLocation(): New grid encountered. Old:%d New:%d", oldGridId, gridId);
                doNonConsecutiveGridWork(db, keyValuesToUpdate, place, loc, gridId, oldGridId, oldFixCount, fixTime, fixTimeTz);
			}

			// The visit start is only rewritten when the place id differs from the stored one, so
			// repeated fixes at one place keep the time of the visit's first fix.
			if(hasCurrentPlaceChanged(place, fixTime)) {
				// Stored as placeId:fixTime, for example "42:5000", which hasCurrentPlaceChanged
				// and getCurrentPlaceVisitStartTime split on the colon.
				String startTime = place.getId() + ":"+fixTime;
				keyValuesToUpdate.add(new KeyValueEntity("CURRENT_PLACE_VISIT_START_TIME", startTime));
			}

			// update the current location and last fix times
			keyValuesToUpdate.add(new KeyValueEntity("CURRENT_LOCATION", loc.toString()));
			keyValuesToUpdate.add(new KeyValueEntity("LAST_FIX_TIME", fixTime));
			keyValuesToUpdate.add(new KeyValueEntity("LAST_FIX_ACCURACY", loc.getAccuracy()));
			// Grid rows written by the helpers are already saved by now; an exception before this
			// line leaves them in place but skips every key value.
			db.getKeyValueDao().batchUpdate(keyValuesToUpdate);

		} catch (Exception e) {
			logger.e("PlaceManager.recordLocation() exception.", e);
		} finally{
			ConsiaDatabaseFactory.getInstance().release();
		}
	}

	/**
	 * Adds the new fixes to the run in the current grid and saves a grid row only once the run
	 * reaches LOCATION_SERVICE_MIN_SEQUENTIAL_FIXES; below the threshold only the run count in
	 * CURRENT_GRID_INFO grows.
	 */
	private void doConsecutiveGridWork(ConsiaDatabase database, Collection<KeyValueEntity> keyValuesToUpdate, LatLng loc, long gridId, long oldFixCount, long newFixCountForThisGrid, long fixTime, int fixTimeTz) throws PersistenceException {
		// Get property (number of fixes before we consider something a place)
		long minSequentialFixes = database.getPropertyDao().getLongValue("LOCATION_SERVICE_MIN_SEQUENTIAL_FIXES");
		// Example: threshold 5, 3 fixes already in the run and 2 new ones give 5, which reaches
		// the threshold.
		long totalFixesForThisGrid = oldFixCount + newFixCountForThisGrid;
		logger.d("PlaceManager.doConsecutiveGridWork(): Threshold:%d newNumFixesInCurrentGrid:%d", minSequentialFixes, totalFixesForThisGrid);

		// The row is looked up before the threshold test, so an existing grid below the threshold
		// is not updated but still gets LAST_KNOWN_GRID_FIX_TIME.
		GridEntity gridEntity = database.getGridDao().get(gridId);
		if(totalFixesForThisGrid >= minSequentialFixes){
			//If exists update, else insert
			if (gridEntity == null) {
				// The first visit is back-dated by the run length: with a 60000 ms run interval
				// and a threshold of 5 it lies 300000 ms before this fix.
				long fakeFirstVisitDate = getCatchUpFixTime(database, fixTime, minSequentialFixes);
				// A new row starts with the whole run's fix count, not just the new fixes.
				gridEntity = new GridEntity(gridId, totalFixesForThisGrid);
				gridEntity.setLastFixDate(fixTime);
				gridEntity.setLastFixDateTz(fixTimeTz);
				gridEntity.setFirstVisitDate(fakeFirstVisitDate);
				gridEntity.setFirstVisitDateTz(fixTimeTz);
				gridEntity.setMostRecentVisitDate(fakeFirstVisitDate);
				gridEntity.setMostRecentVisitDateTz(fixTimeTz);
				gridEntity.setWifi(hasEverHadWifi(gridEntity, loc) ? 1 : 0);
				//set accuracy on the grid
				setAccuracyOnGrid(gridEntity, loc.getAccuracy(), totalFixesForThisGrid);
				database.getGridDao().insert(gridEntity);
			} else {
				long numFixes = gridEntity.getNumFixes();
				//for the case where one passes the threshold the first time
				if(totalFixesForThisGrid == minSequentialFixes){
					gridEntity.setNumFixes(numFixes + minSequentialFixes);
				} else {
					gridEntity.setNumFixes(numFixes + newFixCountForThisGrid);
				}
				gridEntity.setLastFixDate(fixTime);
				gridEntity.setLastFixDateTz(fixTimeTz);
				gridEntity.setWifi(hasEverHadWifi(gridEntity, loc) ? 1 : 0);
				//set accuracy on the grid
				setAccuracyOnGrid(gridEntity, loc.getAccuracy(), gridEntity.getNumFixes());
				// Only the count, last fix date, wifi flag and accuracy stats are written; the
				// visit dates on the row are not part of this update.
				database.getGridDao().updateRaw(gridEntity.getId(), gridEntity.getNumFixes(), gridEntity.getLastFixDate(), gridEntity.getLastFixDateTz(), gridEntity.getWifi(), gridEntity.getAvgAccuracy(), gridEntity.getMinAccuracy(), gridEntity.getMaxAccuracy());
			}

		}

		// Null only when no row exists and the threshold was not reached.
		if(gridEntity != null) {
			keyValuesToUpdate.add(new KeyValueEntity("LAST_KNOWN_GRID_FIX_TIME", fixTime));
		}
		// set the current grid and grid fix count
		keyValuesToUpdate.add(createGridInfo(gridId, totalFixesForThisGrid));
	}

	/**
	 * Handles a move to another grid: records the transition, closes the visit stats of the grid
	 * left, marks the visit time on the grid entered if it has a row, and restarts the run.
	 */
	private void doNonConsecutiveGridWork(ConsiaDatabase database, Collection<KeyValueEntity> keyValuesToUpdate, Place place, LatLng loc, long newGridId, long oldGridId, long oldFixCount, long fixTime, int fixTimeTz) throws PersistenceException {
        recordGridTransitions(database, loc, oldGridId, newGridId, fixTime);
        final java.util.Collection<GridEntity> toUpdate = new java.util.ArrayList<GridEntity>();
        GridEntity gridEntity = database.getGridDao().get(oldGridId);
        if(gridEntity != null) {
            // update the visit stats of the grid just left
            setGridStats(gridEntity, oldFixCount, fixTime);
            toUpdate.add(gridEntity);
        }
        // A grid entered with no row yet only gets one once a run there reaches the threshold in
        // doConsecutiveGridWork.
        gridEntity = database.getGridDao().get(newGridId);
        if(gridEntity != null) {
            gridEntity.setMostRecentVisitDate(fixTime);
            gridEntity.setMostRecentVisitDateTz(fixTimeTz);
            gridEntity.setWifi(hasEverHadWifi(gridEntity, loc) ? 1 : 0);
            toUpdate.add(gridEntity);
            keyValuesToUpdate.add(new KeyValueEntity("LAST_KNOWN_GRID_FIX_TIME", fixTime));
        }
        database.getGridDao().batchUpdate(toUpdate);
        // set the current grid and grid fix count to the current grid with 1 fix count
        keyValuesToUpdate.add(createGridInfo(newGridId, 1L));
    }

    /**
     * Counts a move from prevGridId to currentGridId only when it follows the previous fix closely
     * in time, both fixes have positive accuracy and the grids are near enough; otherwise it only
     * logs the reason.
     */
    void recordGridTransitions(final ConsiaDatabase database, final LatLng latlng, final long prevGridId, final long currentGridId, final long fixTime) throws PersistenceException {
        logger.d("PlaceManager.recordGridTransitions(): attempting to record transition: %d --> %d", prevGridId, currentGridId);

		// implement transition probability algorithm
		final long timeOfPreviousFix = database.getKeyValueDao().getLongValue("LAST_FIX_TIME");
		// The property is in minutes: 10 becomes 600000 ms. LAST_FIX_TIME still holds the previous
		// fix because recordLocation writes the new one only after this runs.
		final long transitionTimeThreshholdInMilliseconds = database.getPropertyDao().getLongValue("PLACE_GENERATION_TRANSITION_ALG_TIME_THRESHOLD_MINS") * 60 * 1000;
		final long timeDelta = Math.abs(fixTime - timeOfPreviousFix);
        // A stored time of zero or less means there was no earlier fix, so no transition is
        // counted.
        if(timeOfPreviousFix > 0 && timeDelta < transitionTimeThreshholdInMilliseconds) {
            final float prevFixAccuracy = database.getKeyValueDao().getFloatValue("LAST_FIX_ACCURACY");
            final float curGridAccuracy = latlng.getAccuracy();

			//Have both grids been recorded with accuracy > 0
			if(curGridAccuracy > 0 && prevFixAccuracy > 0) {
                final GridTransitionsDao gridTransitionsDao = database.getGridTransitionsDao();
                final GridTransitionsEntity gridTransitions = gridTransitionsDao.get(prevGridId, currentGridId);
                //TODO Should this be clusterableDistance, or just distance between lat longs like how its originally done
                final double gridSeparation = new ClusterableGrid(trigCalc, GridSquare.create(prevGridId)).clusterableDistance(new ClusterableGrid(trigCalc, GridSquare.create(currentGridId)));
                // The larger accuracy radius is the worse one: with 50 and 120 it is 120.
                final float worstAccuracy = prevFixAccuracy > curGridAccuracy ? prevFixAccuracy : curGridAccuracy;
                //Only record transitions between grids that are close enough
				if (gridSeparation < database.getPropertyDao().getLongValue("PLACE_GENERATION_TRANSITION_ALG_DISTANCE_THRESHOLD") || gridSeparation < worstAccuracy) {
					// The first transition between a pair creates a row with count 1 and both time
					// fields set to this fix; later ones add 1 and move only the most recent time.
					if (gridTransitions == null) {
						gridTransitionsDao.insert(new GridTransitionsEntity(prevGridId, currentGridId, 1L, fixTime, fixTime));
					} else {
						gridTransitions.setTransitionCount(gridTransitions.getTransitionCount() + 1);
						gridTransitions.setMostRecentTransition(fixTime);
						gridTransitionsDao.updateEntity(gridTransitions);
					}
				} else {
					logger.d("PlaceManager.recordGridTransitions(): not recording transition for distance reasons, gridSeparation = %f worstAccuracy = %f", gridSeparation, worstAccuracy);
				}
            }else{
                logger.d("PlaceManager.recordGridTransitions(): not recording transition for accuracy reasons, prevGridAccuracy = %f curGridAccuracy = %f", prevFixAccuracy, curGridAccuracy);
            }
		}else{
            logger.d("PlaceManager.recordGridTransitions(): not recording transition for time reasons, timeDelta = %d timeOfPreviousFix = %d", timeDelta, timeOfPreviousFix);
        }
	}

	/**
	 * Estimates when a run started by stepping back one run interval per fix from fixTime.
	 */
	private long getCatchUpFixTime(ConsiaDatabase database, long fixTime, long numFixes) throws PersistenceException {
        long interval = database.getPropertyDao().getLongValue("LOCATION_SERVICE_RUN_INTERVAL");
        return fixTime - (interval * numFixes);
	}
	/**
	 * Sets the accuracy stats on a grid entity
	 */
	private void setAccuracyOnGrid(GridEntity grid, float accuracy, long numFixes) {
		// Set average accuracy
		int avgAccuracy = grid.getAvgAccuracy();
		int newAccuracy = (int) accuracy;
		if (avgAccuracy > 0) {
			// Running average over numFixes values: average 20, 5 fixes and a new accuracy of 30
			// give (20*4+30)/5 = 22, and the int cast drops any fraction. An average of zero or
			// less counts as unset, so the fix accuracy is used as is.
			newAccuracy = (int) (((avgAccuracy * (numFixes-1)) + accuracy) / (numFixes));
		}

		grid.setAvgAccuracy(newAccuracy);
		logger.d("PlaceManager.setAccuracyOnGrid(): set AvgAccuracy from accuracy:%d to accuracy:%d", avgAccuracy, newAccuracy);
		// Set min, max accuracy
		int minAccuracy = grid.getMinAccuracy();
		// A minimum of zero or less is also treated as unset and replaced.
		if (accuracy < minAccuracy || minAccuracy <= 0) {
			grid.setMinAccuracy((int) accuracy);
			logger.d("PlaceManager.setAccuracyOnGrid(): set minAccuracy to accuracy: %f", accuracy);
		}
		// The maximum is only ever raised, so it keeps the worst accuracy seen.
		if (accuracy > grid.getMaxAccuracy()) {
			grid.setMaxAccuracy((int) accuracy);
			logger.d("PlaceManager.setAccuracyOnGrid(): set maxAccuracy to: %f", accuracy);
		}
	}

	/**
	 * True if the passed grid has ever had wifi on it, or if the current fix has wifi on it
	 */
	private boolean hasEverHadWifi(GridEntity grid, LatLng currentFix) {
		// No path here clears the flag, so a grid once marked with wifi stays marked.
		return (grid != null ? grid.getWifi() == 1 || currentFix.hasWifiConnectivity() : currentFix.hasWifiConnectivity());
	}

	/**
	 * Logs lat/longs to the GridHistory DB if set in properties
	 */
	private void logLatLngToGridHistory(LatLng location, long fixTime) {
		// Uses its own database handle and catch, so a failure here is logged and never stops
		// recordLocation.
		try {
			final ConsiaDatabase database = ConsiaDatabaseFactory.getInstance().getDb();
			// Nothing is written unless the LOG_LOCATION_FIXES property is true.
			boolean shouldLogLatLngs = database.getPropertyDao().getBooleanValue("LOG_LOCATION_FIXES");
			if(shouldLogLatLngs) {
				long gridId = GridSquare.createFrom(location).getId();
				String provider = location.getDetail() + " networkType: " + location.getNetworkType() + " cellID: " + location.getCellID()
                    + " Wifi: " + location.hasWifiConnectivity();
				// How far the fix timestamp lies behind fixTime, in the units both share.
				long ageOfFix = fixTime - location.getTime();
				float accuracy = location.getAccuracy();
				String latlng = location.getLatitude() + "," + location.getLongitude();

				database.getGridHistoryDao().insert(new GridHistoryEntity(gridId, fixTime, provider, ageOfFix, accuracy, latlng));
			}
		} catch (Exception e) {
			logger.e("PlaceManager.logLatLngToGridHistory(): Failed to log to GridHistory: " + e.getMessage(), e);
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
	}

	private KeyValueEntity createGridInfo(long gridId, long fixCount) {
		// Written as gridId:fixCount, the format recordLocation splits on the colon.
		return new KeyValueEntity("CURRENT_GRID_INFO", gridId+":"+fixCount);
	}

	/**
	 * Sets stats on a grid that has just been left.
	 *
	 * @param numFixes fixes over the whole visit
	 */
	@Override
	public void setGridStats(GridEntity grid, long numFixes, long visitDate) {
		// Only changes the grid in memory; the caller must save it, as doNonConsecutiveGridWork
		// does in its batch update. An exception is logged and may leave the stats partly updated.
		try {
			ConsiaDatabase database = ConsiaDatabaseFactory.getInstance().getDb();
            long interval = database.getPropertyDao().getLongValue("LOCATION_SERVICE_RUN_INTERVAL");
			//how long did you spend at this grid?
			final long visitDuration = numFixes * interval; //in MS

			long minFixesForStats = database.getPropertyDao().getLongValue("LOCATION_GRID_STATS_MIN_VISIT_FIXES");
            // Runs of LOCATION_GRID_STATS_MIN_VISIT_FIXES fixes or fewer leave the stats
            // unchanged.
            if(numFixes > minFixesForStats) {
                // Example: 30 fixes at a 60000 ms interval give 1800000 ms, which is 30 minutes;
                // integer division drops partial minutes.
                final long dur = visitDuration / (60 * 1000); //convert MS to minutes

                //now longest visit duration
                if (dur > grid.getLongestVisit()) {
                    grid.setLongestVisit(dur);
                    grid.setLongestVisitDate(visitDate);
                }

                //now running std dev and mean of the visit time
                final long numberOfVisits = grid.getNumberOfVisits();
                if (numberOfVisits > 0) {
                    final float meanVisitTime = grid.getMeanVisitTime();
                    final float stdDevVisitTime = grid.getStdDevVisitTime();
                    final long totalVisitTime = grid.getTotalVisitTime();

                    // Combines the new duration with the old spread: with 2 visits, mean 20, std
                    // dev 4 and a new 32-minute visit this gives sqrt(144/3 + 16*1/2) = sqrt(56),
                    // about 7.48.
                    final float stdDev = (float) Math.sqrt(((dur - meanVisitTime) * (dur - meanVisitTime)) / (float) (numberOfVisits + 1) + ((stdDevVisitTime * stdDevVisitTime) * (numberOfVisits - 1)) / (float) numberOfVisits);
                    grid.setStdDevVisitTime(stdDev);

                    final long newTotalVisitTime = totalVisitTime + dur;
                    grid.setTotalVisitTime(newTotalVisitTime);

                    final long newNumberOfVisits = numberOfVisits + 1L;
                    grid.setNumberOfVisits(newNumberOfVisits);

                    // The mean is recomputed from total and count rather than from the stored
                    // mean; continuing the example, a total of 40 plus 32 over 3 visits gives 24.
                    final float vgVisitTime = (float) newTotalVisitTime / (float) newNumberOfVisits;
                    grid.setMeanVisitTime(vgVisitTime);

                    logger.d("JpaGridDao.setGridStats(): vgVisitTime: %f stdDevVisitTime: %f totalVisitTime: %d numberOfVisits of: %d",
                            vgVisitTime, stdDev, newTotalVisitTime, newNumberOfVisits);
                } else {
                    // The first counted visit sets mean and total to its duration with zero
                    // spread.
                    grid.setMeanVisitTime(dur);
                    grid.setTotalVisitTime(dur);
                    grid.setStdDevVisitTime(0F);
                    grid.setNumberOfVisits(1L);
                    logger.d("JpaGridDao.setGridStats(): first vist, visitDuration:%d", dur);
                }
            }
		} catch(Exception e){
			logger.e("PlaceManager.setGridStats: Error with grid:" + grid, e);
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
	}

	/**
	 * Returns true if the current place is different than the last.
	 */
	private boolean hasCurrentPlaceChanged(Place currentOrFutureCurrentPlace, long newPlaceStartTime) {
		// Any failure, including an absent or malformed stored value, leaves this false, so
		// recordLocation then writes no new visit start.
		boolean hasCurrentPlaceChangedTo = false;
		try {
			ConsiaDatabase database = ConsiaDatabaseFactory.getInstance().getDb();
			String visitTimeString = database.getKeyValueDao().getStringValue("CURRENT_PLACE_VISIT_START_TIME");
			String[] split = visitTimeString.split(":");
			long preChangePlaceId = Long.parseLong(split[0]);
			// Only the place id part of placeId:fixTime is compared; the time is ignored.
			if(currentOrFutureCurrentPlace.getId() != preChangePlaceId) {
				hasCurrentPlaceChangedTo = true;
			}
		} catch(Exception e) {
			logger.e("PlaceManager.hasCurrentPlaceChanged: Error - currentPlace:" + currentOrFutureCurrentPlace, e);
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
		return hasCurrentPlaceChangedTo;
	}

	@Override
	public long getCurrentPlaceVisitStartTime() {
		// Returns the fixTime part of the stored placeId:fixTime, or 0 when it cannot be read or
		// parsed.
		long startTime = 0;
		try {
			ConsiaDatabase database = ConsiaDatabaseFactory.getInstance().getDb();
			String visitTimeString = database.getKeyValueDao().getStringValue("CURRENT_PLACE_VISIT_START_TIME");
			String[] split = visitTimeString.split(":");
			startTime = Long.parseLong(split[1]);
		} catch(Exception e) {
			logger.e("PlaceManager.getCurrentPlaceVisitStartTime(): error getting current Place visit start time", e);
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
		return startTime;
	}

	@Override
	public LatLng getCurrentLatLng() {
		LatLng latlng = null;
		try {
			ConsiaDatabase database = ConsiaDatabaseFactory.getInstance().getDb();
			String loc = database.getKeyValueDao().getStringValue("CURRENT_LOCATION");
			// Null when nothing is stored or reading fails; otherwise the location comes back with
			// detail LOC_CACHE and marked cached, so callers can tell it from a live fix.
			if (loc == null) {
				logger.d("PlaceManger.getCurrentLatLng(): null latlng found in db.");
			}else{
				latlng = LatLng.fromString(loc);
				latlng.setDetail("LOC_CACHE");
				latlng.setCached(true);
			}
		} catch (Exception e) {
			logger.e("PlaceManger.getCurrentLatLng(): Failed to get location from db.", e);
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
		return latlng;
	}

	@Override
	public Grid getCurrentGrid() {
		LatLng currentLatLng = getCurrentLatLng();
		// Builds the grid from latitude and longitude alone; a missing or UNKNOWN location gives
		// GridSquare.UNKNOWN.
		return currentLatLng != null && !currentLatLng.equals(LatLng.UNKNOWN) ?
			GridSquare.createFrom(new LatLng(currentLatLng.getLatitude(), currentLatLng.getLongitude())) : GridSquare.UNKNOWN;
	}

	@Override
	public Place getPlaceFromLatLng(LatLng latlng) {
		// Stays Place.UNKNOWN for a null or UNKNOWN location, a grid with no place, or any
		// database error.
		Place place = Place.UNKNOWN;
		if(latlng != null && !latlng.equals(LatLng.UNKNOWN)) {
			try {
				ConsiaDatabase database = ConsiaDatabaseFactory.getInstance().getDb();
				// Calls the protected overload below that maps a location to its grid id, not the
				// no-argument getCurrentGrid.
				long gridId = getCurrentGrid(latlng);
				place = database.getPlaceDao().getByGridIdRaw(gridId);

				if(place == null) {
					place = Place.UNKNOWN;
				}
			} catch (Exception e) {
				logger.e("PlaceManager.getPlaceFromLatLng(): Failed to get Place from latLng (" + latlng +") ", e);
			} finally {
				ConsiaDatabaseFactory.getInstance().release();
			}
		}
		return place;
	}

	/**
	 * Overridable mapping from a location to its grid id, used by getPlaceFromLatLng.
	 */
	protected long getCurrentGrid(LatLng latlng) {
		Grid grid = GridSquare.createFrom(latlng);
		return grid.getId();
	}

	/**
	 * Finds the nearest known place that has a wifi grid and a grid closer than threshold
	 * to the given grid. If one is found it is added to matchedPlaces.
	 * @return shortest distance from the grid to the matched place, or -1 if none matched
	 */
	@Override
	public double isGridNearPlaceWithWifi(Grid currentGrid, final Collection<PlaceEntity> knownPlaceGrids, Collection<Place> matchedPlaces, double threshold) {
		// Each place is scored by its nearest grid under the threshold, only places with at least
		// one wifi grid compete, and the closest of those is added to matchedPlaces.
		Place shortestDistPlace = null;
        double shortestDist = Double.MAX_VALUE;
        // A threshold of zero or less falls back to 1000, in the metres the calculator returns.
        if (threshold <= 0) {
            threshold = 1000;
        }

		logger.d("isGridNearPlaceWithWifi:: threshold: %f", threshold);

        ClusterableGrid cg0 = new ClusterableGrid(trigCalc, GridSquare.create(currentGrid.getId()));
        logger.d("Current Grid: " + cg0);
		for (Place place : knownPlaceGrids) {
            logger.d("isGridNearPlaceWithWifi:: trying place %d", place.getId());
            // Stays at Double.MAX_VALUE when no grid of the place is closer than the threshold, so
            // such a place can never be chosen.
            double placeShortestDist = Double.MAX_VALUE;
            boolean hasWifiAtOnceOfThePlaceGlobalGrids = false;
            for (Grid placeGrid : place.getGrids()) {
                logger.d("isGridNearPlaceWithWifi:: trying place grid %d", placeGrid.getId());
                    if (placeGrid.getWifi() == 1)
                    {
                        logger.d("isGridNearPlaceWithWifi:: grid has wifi: %b", placeGrid.getWifi() == 1);
                        hasWifiAtOnceOfThePlaceGlobalGrids = true;
                    }

                double dist = cg0.clusterableDistance(new ClusterableGrid(trigCalc, GridSquare.create(placeGrid.getId())));
                logger.d("isGridNearPlaceWithWifi:: dist: %f", dist);
				if (dist < threshold && dist < placeShortestDist) {
                    logger.d("isGridNearPlaceWithWifi:: shortest dist from current grid %d to %d is %f", currentGrid.getId(), placeGrid.getId(), dist);
					placeShortestDist = dist;
				}
			}
            // Distances are still measured for a place without wifi, but it is skipped here before
            // comparison.
            if (!hasWifiAtOnceOfThePlaceGlobalGrids) {
                continue;
            }
			// The strict comparison keeps the earlier place when two are equally close.
			if (placeShortestDist < shortestDist) {
                logger.d("isGridNearPlaceWithWifi:: setting shortestDistanceToAnyPlace to %f for place %d", shortestDist, place.getId());
                shortestDistPlace = place;
                shortestDist = placeShortestDist;
			}
		}
        // MAX_VALUE means no place qualified; the caller then gets -1 and matchedPlaces is left as
        // it was.
        if (shortestDist < Double.MAX_VALUE) {
            logger.d("isGridNearPlaceWithWifi:: at grid %d having accuracy =%f at time %d? Yes, place = %d", currentGrid.getId(), threshold, System.currentTimeMillis(), shortestDistPlace.getId());
            matchedPlaces.add(shortestDistPlace);
        } else {
            logger.d("isGridNearPlaceWithWifi:: at grid %d having accuracy =%f at time %d? No.", currentGrid.getId(), threshold, System.currentTimeMillis());
            shortestDist = -1D;
        }

		return shortestDist;
	}

	@Override
	public AppEnums.ContextChange getAndroidLocationAvailability() {
		return androidLocationAvailability;
	}

	/**
	 * The EventBus calls this for each posted ContextChange once the constructor has registered
	 * the instance; values other than the two availability states are ignored, so the field only
	 * ever holds one of them.
	 */
	@Subscribe
	public void setAndroidLocationAvailability(AppEnums.ContextChange androidLocationAvailability) {
		switch(androidLocationAvailability) {
			case LOCATION_AVAILABLE:
			case LOCATION_UNAVAILABLE:
				break;
			default:
				return;
		}

		logger.d("PlaceManagerImpl: Android Location Availability update: %s", androidLocationAvailability);
		this.androidLocationAvailability = androidLocationAvailability;
	}


    /**
     * Float adapter over java.lang.Math given to TrigCalc; each result is computed in double and
     * narrowed to float.
     */
    private static final class PlaceManagerNativeMath implements NativeMath {

        @Override
        public float ceil(final float f) {
            return (float) Math.ceil(f);
        }

        @Override
        public float cos(final float f) {
            return (float) Math.cos(f);
        }

        @Override
        public float floor(final float f) {
            return (float) Math.floor(f);
        }

        @Override
        public float sin(final float f) {
            return (float) Math.sin(f);
        }

        @Override
        public float sqrt(final float f) {
            return (float) Math.sqrt(f);
        }
    }
}
