/*
 * Turns stored location grids into places. Grids are filtered by fix count and visit statistics,
 * then clustered with the shared NNClusterer, which by default works over grid transition edges
 * loaded from the database. The resulting clusters are matched to stored places by grid overlap so
 * that stored ids carry over, and the stored places are then replaced in one transaction.
 * generatePlaces drives the whole path: cluster, then processGeneratePlaces (id repair and
 * matchPlaces), then addPlacesToDb. The instance holds shared state: one clusterer whose settings
 * each clustering call overwrites, and a merge map that matchPlaces fills, addPlacesToDb reads and
 * generatePlaces clears at the start of each run.
 */
package com.solmero.consia.location.places;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.j256.ormlite.misc.TransactionManager;
import com.solmero.consia.algs.clustering.Cluster;
import com.solmero.consia.algs.clustering.nn.NNClusterer;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.dao.GridDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.data.jpa.entities.GridTransitionsEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.GridSquare;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.math.TrigCalc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlacesGenerator {
	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Percentage threshold, on the 0 to 100 scale returned by overlap(). Two places must reach it
	 * to be treated as the same place in matchPlaces and populateNewPlacesToMergedMap.
	 */
	private final float minPlaceOverlap;
	private final TrigCalc trigCalc;
	/**
	 * One clusterer is reused by every call. cluster and serverCluster each set only some of its
	 * options, so options left by an earlier call still apply to the next one: the triangles flag
	 * set by serverCluster, and spider search turned off by cluster.
	 */
	private final NNClusterer<ClusterableGrid> clusterer = new NNClusterer<ClusterableGrid>();

	private boolean useTransitionAlg = true;
	/**
	 * generatePlaces resets this to TRANSITION on each run while useTransitionAlg is true, and
	 * cluster hands it to the clusterer.
	 */
	private NNClusterer.clusterModes clusterMode = NNClusterer.clusterModes.TRANSITION;

	@SuppressWarnings("unchecked")
	public PlacesGenerator(TrigCalc trigCalc, float minPlaceOverlap) {
		this.trigCalc = trigCalc;
		this.minPlaceOverlap = minPlaceOverlap;
	}

	/**
	 * Compares now with the stored last-run time. 24 * 60 * 60 * 1000 is one day in milliseconds,
	 * so a run stored 23 hours ago gives true and one stored 25 hours ago gives false.
	 */
	private static boolean lessThanOneDaySinceLastRun(KeyValueInterface keyValues) throws PersistenceException {
		long lastRunTime = keyValues.getLongValue("GENERATE_PLACES_LAST_RUN_TIME");
		return (System.currentTimeMillis() - lastRunTime) < 24 * 60 * 60 * 1000;
	}

	/**
	 * ignoreGridCount forces a run. Otherwise the grid DAO decides, using minFixesInPlace, whether
	 * grids not yet in a place exist.
	 */
	private static boolean needToGeneratePlaces(GridDao gridDao, long minFixesInPlace, boolean ignoreGridCount) {
		if (ignoreGridCount) {
			return true;
		}
		return gridDao.gridsWithNoPlacesExist(minFixesInPlace);
	}

	/**
	 * Returns the places written to the database. It returns an empty list when the run is
	 * skipped, there are no grids, nothing is produced, or any step throws; the exception is
	 * logged, not rethrown. It is synchronized because a run clears, fills and reads the shared
	 * merge map and reconfigures the shared clusterer.
	 */
	public synchronized Collection<Place> generatePlaces(ConsiaDatabase db, double maxGridDistance, long minFixesInPlace, long minFixesInGrid, boolean ignoreGridCount) {
		try {
			// A run is skipped only when both hold: no grids lack a place, and less than a day has
			// passed since the last run. The finally block stores the run time on every exit,
			// including this skip, so each call restarts the one-day window.
			if (!needToGeneratePlaces(db.getGridDao(), minFixesInPlace, ignoreGridCount) && lessThanOneDaySinceLastRun(db.getKeyValueDao())) {
				logger.d("PlacesGenerator: Not generating Places as no new grids ");
				return Collections.emptyList();
			}

			logger.d("PlacesGenerator: Generating places...");
			// The merge map is instance state. It must be emptied before matchPlaces adds this
			// run's entries; otherwise entries from an earlier run would be applied to events
			// again in addPlacesToDb.
			newPlacesToMergedMappings.clear();

			PropertyInterface props = db.getPropertyDao();

			// Properties that determine the clustering mode.
			// DISTANCE mode : distance clustering, optionally with dynamic
			// radius setting
			// TRANSITION mode : clustering on grid transition edges
			boolean useDynamicRadius = props.getBooleanValue("PLACE_GENERATION_DYNAMIC_RADIUS");
			double searchRadiusPercent = props.getDoubleValue("PLACE_GENERATION_SEARCH_RADIUS_PERCENT");
			// fall back to a search radius of 20% when none is set
			if (searchRadiusPercent < 0) {
				searchRadiusPercent = 20;
			}
			// setup for transition clusterer
			long edgeTransitionThreshold = db.getPropertyDao().getLongValue("PLACE_GENERATION_TRANSITION_ALG_EDGE_THRESHOLD");
			long edgeDistanceThreshold = db.getPropertyDao().getLongValue("PLACE_GENERATION_TRANSITION_ALG_DISTANCE_THRESHOLD");
			long edgePercentThreshold = db.getPropertyDao().getLongValue("PLACE_GENERATION_TRANSITION_ALG_PERCENT_THRESHOLD");
			// Only the percent threshold is set on the clusterer here. The transition and distance
			// thresholds are passed to cluster, which sets them when the transition algorithm is
			// used.
			clusterer.setEdgePercentThreshold(edgePercentThreshold);
			if (useTransitionAlg) {
				clusterMode = NNClusterer.clusterModes.TRANSITION;
			}

			Collection<GridEntity> gridEntitiesList = db.getGridDao().get();
			if (gridEntitiesList == null || gridEntitiesList.isEmpty()) {
				logger.d("PlacesGenerator: No grids to generate places from.");
				return Collections.emptyList();
			}

			// sort grids by accuracy only in DISTANCE mode with dynamic radius,
			// by fixes in TRANSITION mode
			if (clusterMode == NNClusterer.clusterModes.DISTANCE && useDynamicRadius) {
				// The casts need the DAO to return an ArrayList. Any other collection type throws
				// ClassCastException, which the outer catch turns into an empty result.
				Collections.sort((ArrayList<GridEntity>) gridEntitiesList, new GridAccuracyComparator());
			}
			else if (clusterMode == NNClusterer.clusterModes.TRANSITION) {
				Collections.sort((ArrayList<GridEntity>) gridEntitiesList, new GridFixesComparator());
			}

			// Visit statistics thresholds used to filter grids before
			// clustering
			boolean searchVisitsStats = props.getBooleanValue("PLACE_GENERATION_USE_VISIT_STATS");
			long stayThreshold = props.getLongValue("PLACE_GENERATION_MEAN_VISIT_TIME_MINS");
			long stdThresholdPercent = props.getLongValue("PLACE_GENERATION_VISIT_STD_DEV_PERCENT_OF_MEAN");
			long maxVisitTime = props.getLongValue("PLACE_GENERATION_LONGEST_VISIT_TIME_MINS");

			// Whether to do a second pass after clustering that adds extra
			// grids to the clusters
			boolean useSecondPass = props.getBooleanValue("PLACE_GENERATION_TRANSITION_ALG_SECOND_PASS");

			// minClusterSize is fixed at 1 here, and the grids are put into a new ArrayList<Grid>
			// before being handed to cluster.
			Collection<Place> places = cluster(db, new ArrayList<Grid>(gridEntitiesList), maxGridDistance, minFixesInPlace, minFixesInGrid, 1, useDynamicRadius, searchRadiusPercent, searchVisitsStats,
					stayThreshold, stdThresholdPercent, maxVisitTime, edgeTransitionThreshold, edgeDistanceThreshold, useSecondPass);

			for (Place place : places) {
				logger.d("PlacesGenerator: Generated places" + place.toString());
			}

			// Turns the raw clusters into final places: it fills in missing ids and, when places
			// are already stored, carries stored ids over by overlap.
			Collection<Place> combinedPlaces = processGeneratePlaces(db, places);

			for (Place place : combinedPlaces) {
				logger.d("PlacesGenerator: Combined places" + place.toString());
			}

			logger.d("PlacesGenerator: Inserting new places...");
			// Reads the merge map that matchPlaces has just filled, so this call must come after
			// processGeneratePlaces.
			addPlacesToDb(db, combinedPlaces, newPlacesToMergedMappings);

			return Collections.unmodifiableCollection(combinedPlaces);

		}
		catch (Exception e) {
			logger.e("PlacesGenerator: Failed to generate places: " + e.getMessage(), e);
		}
		finally {
			try {
				// Runs on every exit path, including the early returns and failures, so a failed
				// run still counts as a run for the one-day check.
				db.getKeyValueDao().setValue("GENERATE_PLACES_LAST_RUN_TIME", String.valueOf(System.currentTimeMillis()));
			}
			catch (Exception e2) {
				logger.e("PlacesGenerator: Failed to save generate places run time: " + e2.getMessage(), e2);
			}
		}

		return Collections.emptyList();
	}

	/**
	 * Returns an empty list when newPlaces is empty. When nothing is stored yet it returns the new
	 * places with only their ids repaired; otherwise it returns the result of matchPlaces.
	 * Example: stored ids 3 and 7 with new ids 0, 5 and -1 give a maximum of 7. fixBadPlaceIds
	 * then gives 0 the id 8 and -1 the id 9 and returns 10, which matchPlaces uses for any places
	 * it must number.
	 */
	Collection<Place> processGeneratePlaces(ConsiaDatabase db, Collection<Place> newPlaces) throws Exception {
		Collection<Place> places = Collections.emptyList();

		if (newPlaces.size() > 0) {

			Collection<Place> existingPlaces = new ArrayList<Place>(db.getPlaceDao().get());
			long maxID = getMaxId(existingPlaces, newPlaces);

			maxID = fixBadPlaceIds(newPlaces, maxID + 1);
			places = newPlaces;
			if (!existingPlaces.isEmpty()) {
				// Stored places go in as the first argument and generated ones as the second. A
				// generated place that overlaps a stored place enough keeps its own grids but
				// takes the stored place's id and name. Unmatched generated places are numbered
				// from maxID.
				places = matchPlaces(existingPlaces, newPlaces, maxID);
			}

		}
		else {
			logger.d("PlacesGenerator: No places generated.");
		}

		return places;
	}

	/**
	 * Ids 0 and -1 count as unassigned, and each such place gets the next id in iteration order.
	 * Returns the first id still unused, so the caller can continue numbering from it.
	 */
	public static long fixBadPlaceIds(Collection<Place> places, long nextNewId) {
		for (Place place : places) {
			if (place.getId() == 0 || place.getId() == -1) {
				place.setId(nextNewId++);
			}
		}

		return nextNewId;
	}

	/**
	 * Maps a surviving place id to the ids of other places that overlap it enough to be merged
	 * into it. populateNewPlacesToMergedMap fills it, addPlacesToDb reads it and generatePlaces
	 * clears it at the start of a run. Calls to matchPlaces made outside generatePlaces add to it
	 * without clearing it.
	 */
	private HashMap<Long, List<Long>> newPlacesToMergedMappings = new HashMap<Long, List<Long>>();

	/**
	 * Builds one PlaceEntity per place and attaches the stored GridEntity for each of its grids.
	 * Grid ids with no stored row are left out of the entity.
	 */
	private static void addPlacesToDb(final ConsiaDatabase db, final Collection<Place> placesToAdd, final Map<Long, List<Long>> newPlacesToMergedMappings) throws PersistenceException {
		final Collection<PlaceEntity> placeEntities = new ArrayList<PlaceEntity>(100);
		for (Place place : placesToAdd) {

			PlaceEntity placeEntity = new PlaceEntity(place.getId(), place.getName(), place.getNumFixes());

			long firstPlaceVisitDate = 0;

			Collection<GridEntity> entityCollection = new ArrayList<GridEntity>(100);

			for (Grid grid : place.getGrids()) {
				GridEntity gridEntity = db.getGridDao().get(grid.getId());

				if (gridEntity != null) {
					// Keeps the earliest first-visit date among the place's grids, with that same
					// grid's time zone, so date and zone always come from one grid. A current
					// value of zero or less is replaced by the next grid's date. Example: dates
					// 500 then 300 leave 300.
					if (firstPlaceVisitDate <= 0 || firstPlaceVisitDate > gridEntity.getFirstVisitDate()) {
						firstPlaceVisitDate = gridEntity.getFirstVisitDate();
						int firstVisitDateTz = gridEntity.getFirstVisitDateTz();

						placeEntity.setFirstVisitDate(firstPlaceVisitDate);
						placeEntity.setFirstVisitDateTz(firstVisitDateTz);
					}
					entityCollection.add(gridEntity);
				}

			}
			placeEntity.setGridEntities(entityCollection);
			placeEntities.add(placeEntity);

		}

		try {
			// In test mode the entities are still built, grid lookups included, but nothing is
			// deleted, inserted or remapped.
			if (db.getPropertyDao().getBooleanValue("LOCATION_TEST_MODE")) {
				logger.i("PlacesGenerator.addPlacesToDb(): Skip delete/insert places because in test mode.");
				return;
			}

			// The delete, the insert and the event remapping run in one ORMLite transaction. If
			// any step throws, all of them roll back together.
			TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					db.getPlaceDao().delete();
					db.getPlaceDao().insert(placeEntities);

					// Point events and raw events of merged places at the
					// place id they were merged into
					for (Map.Entry<Long, List<Long>> mergeEntry : newPlacesToMergedMappings.entrySet()) {

						List<Long> newPlaceIds = mergeEntry.getValue();

						// The event DAOs take a primitive array, so the boxed id list is unboxed
						// one element at a time.
						long[] arr = new long[newPlaceIds.size()];
						for (int i = 0; i < newPlaceIds.size(); i++)
							arr[i] = newPlaceIds.get(i);

						db.getEventDao().replaceEventsPlaceId(mergeEntry.getKey(), arr);
						db.getRawEventDao().replaceRawEventsPlaceId(mergeEntry.getKey(), arr);
					}

					return null;
				}
			});

		}
		catch (SQLException ex) {
			// Wraps a SQLException from the transaction so that callers only deal with
			// PersistenceException.
			throw new PersistenceException("PlacesGenerator: Insert places failed: " + ex.getMessage(), ex);
		}

	}

	/**
	 * Pairs places from the two collections by grid overlap. For each first-collection place,
	 * every remaining second-collection place that reaches minPlaceOverlap yields a copy of itself
	 * carrying the first place's id and name. That second place is then dropped, so it matches
	 * only the earliest overlapping first place, while one first place may take several. Unmatched
	 * second-collection places are renumbered and renamed from nextId, which changes the passed-in
	 * objects. The result is a HashSet, so its order is not fixed.
	 */
	@SuppressWarnings("unchecked")
	public Collection<Place> matchPlaces(Collection<Place> newPlaces, Collection<Place> existingPlaces, long nextId) {
		Collection<Place> copyExistingPlaces = new CopyOnWriteArrayList<Place>(existingPlaces);
		Collection<Place> copyNewPlaces = new CopyOnWriteArrayList<Place>(newPlaces);

		Collection<Place> updateCollection = new ArrayList<Place>();

		// copies are used so that places can be removed while iterating
		for (Iterator<Place> newPlacesIter = copyNewPlaces.iterator(); newPlacesIter.hasNext();) {
			Place newPlace = newPlacesIter.next();

			for (Iterator<Place> existingPlacesIter = copyExistingPlaces.iterator(); existingPlacesIter.hasNext();) {
				Place existingPlace = existingPlacesIter.next();

				// Example: with minPlaceOverlap 50, places with grids {a,b,c,d} and {b,c} overlap
				// by 2 / 2 = 100%. They match even though the larger place has two other grids.
				if (overlap(existingPlace, newPlace) >= minPlaceOverlap) {
					Place updatedExist = new PlaceImpl(existingPlace);
					updatedExist.setId(newPlace.getId());
					updatedExist.setName(newPlace.getName());
					updateCollection.add(updatedExist);

					// Removing from the copy-on-write list does not disturb the running iterator,
					// which reads a snapshot. Every later inner loop starts from a fresh snapshot
					// without this place.
					copyExistingPlaces.remove(existingPlace);
				}
			}
		}

		// Runs before the renumbering below. It checks each first-collection place against the
		// updated copies for further overlaps.
		populateNewPlacesToMergedMap(updateCollection, copyNewPlaces);

		HashSet<Place> newExistingPlaces = new HashSet<Place>();
		ArrayList<Place> newlyAddedPlaces = new ArrayList<Place>(copyExistingPlaces);
		if (!newlyAddedPlaces.isEmpty()) {
			for (Iterator<Place> newAddedIter = newlyAddedPlaces.iterator(); newAddedIter.hasNext();) {
				Place addingPlace = newAddedIter.next();
				// Example: with nextId 10, the leftover places become id 10 named "10", id 11
				// named "11", and so on.
				addingPlace.setId(nextId);
				addingPlace.setName(String.valueOf(nextId));
				nextId = nextId + 1;
			}

			newExistingPlaces.addAll(newlyAddedPlaces);
		}

		newExistingPlaces.addAll(updateCollection);

		return newExistingPlaces;
	}

	/**
	 * Looks at each pair of a first-collection place and an updated place whose overlap reaches
	 * minPlaceOverlap. When their ids differ, it adds the first-collection id to the list kept
	 * under the updated place's id. Example: an updated place with id 4 that overlaps a stored
	 * place with id 9 gives the entry 4 -> [9]. Pairs with equal ids are the match itself and are
	 * skipped.
	 */
	private void populateNewPlacesToMergedMap(Collection<Place> updateCollection, Collection<Place> copyNewPlaces) {
		for (Place updatedP : copyNewPlaces) {
			for (Place eP : updateCollection) {
				if (overlap(eP, updatedP) >= minPlaceOverlap) {

					if (eP.getId() != updatedP.getId()) {
						if (newPlacesToMergedMappings.get(eP.getId()) == null) {
							List<Long> mergedIds = new ArrayList<Long>();
							mergedIds.add(updatedP.getId());
							newPlacesToMergedMappings.put(eP.getId(), mergedIds);
						}
						else {
							newPlacesToMergedMappings.get(eP.getId()).add(updatedP.getId());
						}
					}

				}
			}
		}

		// Logging only; addPlacesToDb applies the map to events and raw events.
		for (Map.Entry<Long, List<Long>> mergeEntry : newPlacesToMergedMappings.entrySet()) {

			long newPlaceId = mergeEntry.getKey();
			List<Long> newPlaceIds = mergeEntry.getValue();

			logger.d("PlacesGenerator.populateNewPlacesToMergeMap(): events, raw events, timelines and cubes with place IDs: " + newPlaceIds + " shall be updated to place ID: " + newPlaceId);
		}

	}

	/**
	 * Returns Long.MIN_VALUE when both collections are empty. generatePlaces reaches it only when
	 * new places are present, so there the result is a real id.
	 */
	public static long getMaxId(Collection<Place> existingPlaces, Collection<Place> newPlaces) {
		long maxId = Long.MIN_VALUE;
		for (Place place : existingPlaces) {
			maxId = Math.max(place.getId(), maxId);
		}

		for (Place place : newPlaces) {
			maxId = Math.max(place.getId(), maxId);
		}

		return maxId;
	}

	/**
	 * Returns the shared grid count as a percentage of the smaller place's grid count, e.g. 4 and
	 * 2 grids sharing 1 give 1 / 2 * 100 = 50. Grids are matched by their equals and hashCode. A
	 * place with no grids gives 0 / 0 in float, which is NaN and fails every >= test, so it never
	 * matches.
	 */
	private static float overlap(Place placeA, Place placeB) {
		Set<Grid> intersection = Sets.intersection(ImmutableSet.copyOf(placeA.getGrids()), ImmutableSet.copyOf(placeB.getGrids()));
		return intersection.size() / (float) Math.min(placeA.getGrids().size(), placeB.getGrids().size()) * 100;
	}

	/**
	 * Filters the grids and clusters the survivors with the shared clusterer. Each cluster with at
	 * least minFixesInPlace fixes becomes a place whose id is the cluster id and whose name is
	 * that id as text. Returns an unmodifiable list, or an empty list when grids is null.
	 */
	public List<Place> cluster(ConsiaDatabase db, Collection<Grid> grids, double maxGridDistance, long minFixesInPlace, long minFixesInGrid, long minClusterSize, boolean useDynamicRadius,
			double searchRadiusPercent, boolean searchVisitsStats, long stayThreshold, long stdThresholdPercent, long maxVisitTime, long edgeTransitionThreshold, long edgeDistanceThreshold,
			boolean useSecondPass) {
		logger.d("PlacesGenerator.generatePlaces(): Clustering...");

		if (grids == null) {
			return Collections.emptyList();
		}

		List<Place> places = new ArrayList<Place>();

		Collection<ClusterableGrid> clusterables = new ArrayList<ClusterableGrid>();
		logger.d("PlacesGenerator.generatePlaces(): maxGridDistance " + maxGridDistance);
		logger.d("PlacesGenerator.generatePlaces(): minFixesInGrid " + minFixesInGrid);
		logger.d("PlacesGenerator.generatePlaces(): minFixesInPlace " + minFixesInPlace);
		logger.d("PlacesGenerator.generatePlaces(): dynamicRadius " + useDynamicRadius);
		logger.d("PlacesGenerator.generatePlaces(): searchRadiusPercent " + searchRadiusPercent);
		logger.i("PlacesGenerator.generatePlaces(): grid count " + grids.size());

		for (Grid gridEntity : grids) {

			// Grids with fewer than minFixesInGrid fixes are not clustered

			if (gridEntity.getNumFixes() >= minFixesInGrid) {
				if (gridEntity.getWifi() == 1) {// wifi grids are added without
												// visit checks

					clusterables.add(new ClusterableGrid(trigCalc, gridEntity, gridEntity.getAvgAccuracy()));

				}
				else if (searchVisitsStats) {
					// grids without visits or mean visit time are added
					// without checking
					if (gridEntity.getNumberOfVisits() > 0 && gridEntity.getMeanVisitTime() > 0) {
						// Calculate std_dev % mean
						double stdThresholdUsed = 0.0;

						if (gridEntity.getMeanVisitTime() > 0) {
							// Example: a standard deviation of 2 with a mean of 10 gives 20.
							stdThresholdUsed = gridEntity.getStdDevVisitTime() * 100.0 / gridEntity.getMeanVisitTime();
						}

						// Filter out grids whose mean visit, longest visit and
						// std_dev % mean are all below their thresholds
						boolean removeClusterEntry = false;

						// Example: mean 10 against 30, longest 20 against 60 and 20% against 50
						// removes the grid, while a longest visit of 60 would keep it. The cast
						// truncates the percentage, so 49.9 counts as 49.
						if (gridEntity.getMeanVisitTime() < stayThreshold && gridEntity.getLongestVisit() < maxVisitTime && (int) stdThresholdUsed < stdThresholdPercent) {
							removeClusterEntry = true;
						}

						if (removeClusterEntry) {
							logger.d("PlacesGenerator.generatePlaces(): visit stats: removing grid " + gridEntity.getId());
						}
						else {
							clusterables.add(new ClusterableGrid(trigCalc, gridEntity, gridEntity.getAvgAccuracy()));
							logger.d("PlacesGenerator.generatePlaces(): visit stats: adding grid " + gridEntity.getId());
						}
					}
					else {
						// still no stats so just add the grid
						clusterables.add(new ClusterableGrid(trigCalc, gridEntity, gridEntity.getAvgAccuracy()));
					}
				}
				else {
					clusterables.add(new ClusterableGrid(trigCalc, gridEntity, gridEntity.getAvgAccuracy()));
				}
			}
			else {
				logger.d("PlacesGenerator.generatePlaces(): insufficient fixes: removing grid " + gridEntity.getId());
			}
		}
		logger.i("PlacesGenerator.generatePlaces(): clusterable grid count " + clusterables.size());

		// setup edges if transition alg is used
		HashMap<Long, HashMap<Long, Integer>> edges = null;
		// Without the transition algorithm the clusterer is given null edges.
		if (useTransitionAlg) {
			logger.i("PlacesGenerator.generatePlaces(): useTransitionAlg: " + useTransitionAlg);
			// Also adds to each filtered grid's in-degree and out-degree, so it must run before
			// clustering.
			edges = getEdgeTransitions(db, clusterables, edgeTransitionThreshold);
			clusterer.setSpiderSearch(false);
			clusterer.setEdgeDistanceThreshold(edgeDistanceThreshold);
			clusterer.setEdgeTransitionThreshold(edgeTransitionThreshold);
		}
		clusterer.setEdges(edges);
		clusterer.setMode(clusterMode);

		Collection<Cluster<ClusterableGrid, Long>> clusters = clusterer.cluster(clusterables, maxGridDistance, minClusterSize, useDynamicRadius, searchRadiusPercent);
		for (Cluster<ClusterableGrid, Long> cluster : clusters) {
			// A cluster below minFixesInPlace fixes is left out of this list but stays in clusters
			// for the second pass.
			Place place = new PlaceImpl(cluster.getId(), cluster.getId().toString(), cluster.getElements());
			if (place.getNumFixes() >= minFixesInPlace) {
				places.add(place);
			}
		}
		logger.i("PlacesGenerator.generatePlaces(): Clustering finished. Clustered " + clusterables.size() + " grids to " + places.size() + " places.");

		// Lets write to logger the mapping of first and second pass clusters to
		// grids
		StringBuilder clusterTrack = new StringBuilder();
		clusterTrack.append("Cluster: Found places:");
		logger.d(clusterTrack.toString());

		clusterTrack.setLength(0);
		for (Place place : places) {
			clusterTrack.append(" Place" + place.getName() + " Grids: ");
			for (Grid grid : place.getGrids()) {
				clusterTrack.append(" : " + grid.getId());
			}
			logger.d(clusterTrack.toString());
			clusterTrack.setLength(0);
		}

		if (useSecondPass) {
			// Extra grids are requested using the first-pass places. The returned map goes from
			// cluster id to the grid ids to add.
			HashMap<Long, Collection<Long>> inGrids = clusterer.getExtraClusterGrids(places);

			// The list is rebuilt from every cluster, with the fix check applied again after the
			// extra grids are added.
			places.clear();
			for (Cluster<ClusterableGrid, Long> cluster : clusters) {
				// add the extra grids to the cluster
				if (inGrids.get(cluster.getId()) != null) {
					for (Long inG : inGrids.get(cluster.getId())) {
						GridSquare geoGrid = GridSquare.create(inG.longValue(), 1);
						// Adds to the cluster object itself, so each cluster keeps these grids
						// after the call.
						cluster.add(new ClusterableGrid(trigCalc, geoGrid));
					}

				}

				Place place = new PlaceImpl(cluster.getId(), cluster.getId().toString(), cluster.getElements());
				if (place.getNumFixes() >= minFixesInPlace) {
					places.add(place);
				}
			}

			// Lets write to logger the mapping of first and second pass clusters
			// to grids
			clusterTrack.setLength(0);
			clusterTrack.append("Cluster: After 2nd pass transitions found places:");
			logger.d(clusterTrack.toString());
			clusterTrack.setLength(0);
			for (Place placeCheck : places) {
				clusterTrack.append(" Place" + placeCheck.getName() + " Grids: ");
				for (Grid inGridP : placeCheck.getGrids()) {
					clusterTrack.append(" : " + inGridP.getId());
				}
				logger.d(clusterTrack.toString());
				clusterTrack.setLength(0);
			}

		}

		return Collections.unmodifiableList(places);
	}

	/**
	 * Runs the clustering step alone on grids and edges the caller supplies, with no fix or visit
	 * filtering and no database access. It sets the mode, percent threshold, transition threshold
	 * and triangles flag from its arguments. Spider search and the edge distance threshold stay as
	 * the shared clusterer last had them.
	 */
	public List<Place> serverCluster(Collection<ClusterableGrid> clusterables, double maxGridDistance, long minFixesInPlace, long minClusterSize, boolean useDynamicRadius, double searchRadiusPercent,
			HashMap<Long, HashMap<Long, Integer>> edges, NNClusterer.clusterModes clusterMode, long edgePercentThreshold, long edgeTransitionThreshold, boolean useSecondPass, boolean useTriangles) {
		logger.d("PlacesGenerator.generatePlaces(): Clustering...");

		if (clusterables == null) {
			return Collections.emptyList();
		}

		List<Place> places = new ArrayList<Place>();

		clusterer.setEdges(edges);
		clusterer.setMode(clusterMode);

		// Thresholds
		clusterer.setEdgePercentThreshold(edgePercentThreshold);
		clusterer.setEdgeTransitionThreshold(edgeTransitionThreshold);
		clusterer.setDoTriangles(useTriangles);

		Collection<Cluster<ClusterableGrid, Long>> clusters = clusterer.cluster(clusterables, maxGridDistance, minClusterSize, useDynamicRadius, searchRadiusPercent);
		for (Cluster<ClusterableGrid, Long> cluster : clusters) {
			Place place = new PlaceImpl(cluster.getId(), cluster.getId().toString(), cluster.getElements());
			if (place.getNumFixes() >= minFixesInPlace) {
				places.add(place);
			}
		}

		// Lets write to logger the mapping of first and second pass clusters to
		// grids
		StringBuilder clusterTrack = new StringBuilder();
		clusterTrack.append("serverCluster: Found places:");
		logger.d(clusterTrack.toString());

		clusterTrack.setLength(0);
		for (Place place : places) {
			clusterTrack.append(" Place" + place.getName() + " Grids: ");
			for (Grid grid : place.getGrids()) {
				clusterTrack.append(" : " + grid.getId());
			}
			logger.d(clusterTrack.toString());
			clusterTrack.setLength(0);
		}

		logger.i("PlacesGenerator.generatePlaces(): Clustering finished. Clustered " + clusterables.size() + " grids to " + places.size() + " places.");

		// Works as in cluster: extra grids are added to the clusters themselves, and places are
		// rebuilt with the fix check applied again.
		if (useSecondPass) {
			HashMap<Long, Collection<Long>> inGrids = clusterer.getExtraClusterGrids(places);

			places.clear();
			for (Cluster<ClusterableGrid, Long> cluster : clusters) {
				// add the extra grids to the cluster
				if (inGrids.get(cluster.getId()) != null) {
					for (Long inG : inGrids.get(cluster.getId())) {
						GridSquare geoGrid = GridSquare.create(inG.longValue(), 1);
						cluster.add(new ClusterableGrid(trigCalc, geoGrid));
					}

				}

				Place place = new PlaceImpl(cluster.getId(), cluster.getId().toString(), cluster.getElements());
				if (place.getNumFixes() >= minFixesInPlace) {
					places.add(place);
				}
			}

			// Lets write to logger the mapping of first and second pass clusters
			// to grids
			clusterTrack.setLength(0);
			clusterTrack.append("serverCluster: After 2nd pass transitions found places:");
			logger.d(clusterTrack.toString());
			clusterTrack.setLength(0);
			for (Place placeCheck : places) {
				clusterTrack.append(" Place" + placeCheck.getName() + " Grids: ");
				for (Grid inGridP : placeCheck.getGrids()) {
					clusterTrack.append(" : " + inGridP.getId());
				}
				logger.d(clusterTrack.toString());
				clusterTrack.setLength(0);
			}

		}

		return Collections.unmodifiableList(places);
	}

	/**
	 * Returns the shared instance, so settings made through it carry into later clustering calls,
	 * and later calls overwrite them.
	 */
	public NNClusterer<ClusterableGrid> getClusterer() {
		return clusterer;
	}

	/**
	 * Loads every stored transition and builds the undirected edge map for the clusterer. Each
	 * transition's count is added to the source grid's out-degree and the destination grid's
	 * in-degree when those grids are clusterable. Transitions between other grids still get
	 * entries. Example with threshold 10: 5->3 count 4 and 3->5 count 2 give {3: {3: 11, 5: 6}},
	 * and a clusterable grid 5 gets {5: {5: 11}} at the end. On failure the error is logged and
	 * the map built so far is returned.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<Long, HashMap<Long, Integer>> getEdgeTransitions(ConsiaDatabase db, Collection<ClusterableGrid> clusterables, long edgeTransitionThreshold) {
		// the edges map is keyed by the smaller grid id of each transition;
		// each entry maps the other grid id to its transition count
		HashMap<Long, HashMap<Long, Integer>> edges = new HashMap<Long, HashMap<Long, Integer>>();
		HashMap<Long, ClusterableGrid> cGridHash = new HashMap<Long, ClusterableGrid>();
		for (ClusterableGrid cgrid : clusterables) {
			cGridHash.put(cgrid.getId(), cgrid);
		}
		try {
			// The cast needs the DAO to return an ArrayList; otherwise the exception is caught
			// below.
			ArrayList<GridTransitionsEntity> gtEntities = (ArrayList<GridTransitionsEntity>) db.getGridTransitionsDao().get();

			for (int i = 0; i < gtEntities.size(); i++) {
				GridTransitionsEntity trans = gtEntities.get(i);
				long sourceId, destId;
				ClusterableGrid searchCluster;
				sourceId = trans.getSourceGrid();
				destId = trans.getDestGrid();

				searchCluster = cGridHash.get(sourceId);
				if (searchCluster != null) {
					// Degrees use the stored direction, which is why they are counted before the
					// ids are swapped below.
					searchCluster.setOutDegree(((int) trans.getTransitionCount()) + searchCluster.getOutDegree());
				}
				searchCluster = cGridHash.get(destId);
				if (searchCluster != null) {
					searchCluster.setInDegree(((int) trans.getTransitionCount()) + searchCluster.getInDegree());
				}

				// the smaller grid id is always used as the key
				HashMap<Long, Integer> smallHash = null;
				if (sourceId > destId) {
					sourceId = trans.getDestGrid();
					destId = trans.getSourceGrid();
				}
				if (edges.get(sourceId) == null) {
					smallHash = new HashMap<Long, Integer>();
					// the self edge starts just above the transition threshold
					smallHash.put(sourceId, Long.valueOf(1 + edgeTransitionThreshold).intValue());
					smallHash.put(destId, ((int) trans.getTransitionCount()));
					edges.put(sourceId, smallHash);
				}
				else {
					smallHash = edges.get(sourceId);
					if (smallHash.get(destId) == null) {
						smallHash.put(destId, ((int) trans.getTransitionCount()));
					}
					else {
						// increment old transitions
						Integer oldTrans = smallHash.get(destId);
						// Repeated transitions between the same two grids, in either direction,
						// add up under the smaller id.
						Integer newVal = oldTrans.intValue() + ((int) trans.getTransitionCount());
						smallHash.put(destId, newVal);
					}
				}
			}
			// make sure every grid has an entry, with its self edge set to
			// the transition threshold + 1
			for (ClusterableGrid cgrid : clusterables) {
				if (edges.get(cgrid.getId()) == null) {
					HashMap<Long, Integer> smallHash = new HashMap<Long, Integer>();
					smallHash.put(cgrid.getId(), Long.valueOf(1 + edgeTransitionThreshold).intValue());
					edges.put(cgrid.getId(), smallHash);
				}
			}

			logger.i("Loaded " + edges.size() + " edge transitions");
		}
		catch (Exception ex) {
			logger.e("PlacesGenerator: getEdgeTransitions error" + ex.getMessage(), ex);
		}

		return edges;
	}
}
