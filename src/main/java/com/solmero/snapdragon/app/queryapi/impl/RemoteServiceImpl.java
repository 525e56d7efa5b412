/*
 * Answers the Consia query API over Android binder. Each public call first runs a shared gate:
 * authenticateRequest, the APP_ON check in isConsiaDisabled, and argument checks. It then asks
 * PredictManager, PlaceManager or the database for an answer and wraps it in a
 * ConsiaResponseParcelable, filling the caller's StatusParcelable and result objects in place.
 * Most outcomes go through log, which stores a LogApiEntity only when the LOG_API property is on.
 * The install date and look-back limits are read once at construction and shared by the prediction
 * calls, which use enoughData to decide whether enough same-kind days have passed; if not, they
 * return a fixed default answer.
 */
package com.solmero.snapdragon.app.queryapi.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.solmero.consia.AppEnums;
import com.solmero.consia.algs.predict.property.PropertyManagerImpl;
import com.solmero.consia.algs.predict.result.AppResult;
import com.solmero.consia.algs.predict.result.PlaceResult;
import com.solmero.consia.client.predict.PredictManager;
import com.solmero.consia.client.queryapi.ApiEnums;
import com.solmero.consia.client.queryapi.ConsiaResponse;
import com.solmero.consia.client.queryapi.ContactResult;
import com.solmero.consia.client.queryapi.aidl.AppResultParcelable;
import com.solmero.consia.client.queryapi.aidl.ConsiaResponseParcelable;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.client.queryapi.aidl.ContactResultParcelable;
import com.solmero.consia.client.queryapi.aidl.LocationDetailsParcelable;
import com.solmero.consia.client.queryapi.aidl.PhoneResultParcelable;
import com.solmero.consia.client.queryapi.aidl.StatusParcelable;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.data.jpa.entities.LogApiEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;
import com.solmero.consia.location.DistanceUnit;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.GridSquare;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.location.Place;
import com.solmero.consia.location.PlaceManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.math.NativeMath;
import com.solmero.consia.math.TrigCalc;
import com.solmero.consia.server.common.GoogleLocationServicesCapableType;
import com.solmero.consia.utils.LoggingUtil;
import com.solmero.snapdragon.app.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Implementation of the remote Consia query service interface</p>
 */
public class RemoteServiceImpl extends ConsiaService.Stub {
	
	/**
	 * One static logger shared by every instance and by the static helpers below.
	 */
	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Separates the APP prefix from the package name in queryEvent, as in "APP:com.example.app".
	 */
	private static final String QUERY_EVENT_DELIMITER = ":";
	private static final String CONSIA_SERVICE_UNAVAILABLE_MSG = "Consia is not currently available";
	private static final String CONSIA_GOOGLE_LOCATION_UNAVAILABLE_MSG = "Google location is unavailable";
	/**
	 * Constant for possible exception.
	 */
	private static final String EXCEPTION_AUTHENTICATION_FAILURE = "Problem encountered while authenticating client request";
	private final PlaceManager placeManager;
	private final Supplier<Place> currentPlaceSupplier;
	private final PredictManager predictManager;

	private final Context applicationContext;
	/**
	 * Maps a package name to its PackageInfo, or to an absent Optional when the package is not
	 * installed. It is read with getUnchecked, so a loading failure surfaces as an unchecked
	 * exception rather than a checked one.
	 */
	private final LoadingCache<String, Optional<PackageInfo>> appPackageInfoCache;
	/**
	 * Built once by initTrigCalc. Used to turn place, grid and grid-square bounds into a single
	 * centre point for the location replies.
	 */
	private final TrigCalc trigCalc;
	/**
	 * Epoch milliseconds used as the earliest point of usable history. It falls back to the
	 * construction time when APP_INSTALL_DATE cannot be read.
	 */
	private final long installDate;
	/**
	 * Days of history the phone-use prediction may look back. A value of 0 or less means the whole
	 * history since installDate.
	 */
	private final long maxDaysBackScreen;
	/**
	 * Days of history the app-use prediction may look back, counted back from the current time.
	 */
	private final long maxDaysBackApp;
	
	
	@Inject
	public RemoteServiceImpl(Context context, PlaceManager placeManager,
							 PredictManager predictManager, final Supplier<Place> currentPlaceSupplier, @Assisted String signature,
							 final Cache<String, List<String>> appUsedTodayCache,
							 final LoadingCache<String, Optional<PackageInfo>> appPackageInfoCache) {

		this.placeManager = placeManager;
		this.currentPlaceSupplier = currentPlaceSupplier;
		this.predictManager = predictManager;
		this.applicationContext = context;
		this.appPackageInfoCache = appPackageInfoCache;
		this.trigCalc = initTrigCalc();
		final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		// Defaults kept when the property reads fail: install date of now, 14 days for screen
		// history and 60 days for app history.
		long localInstallDate = System.currentTimeMillis();
		long localMaxDaysBackScreen = 14;
		long localMaxDaysBackApp = 60;
		// The three reads share one try, so the first failure keeps the values already read and
		// the defaults for the rest. For example, if only the screen limit is missing, the real
		// install date is kept, but the screen limit stays 14 and the app limit stays 60, because
		// the app read never runs.
		try {
			localInstallDate = db.getPropertyDao().getLongValue("APP_INSTALL_DATE");
			localMaxDaysBackScreen = db.getPropertyDao().getLongValue("PREDICT_MAX_NUM_DAYS_PRIOR_SCREEN");
			localMaxDaysBackApp = db.getPropertyDao().getLongValue("PREDICT_MAX_NUM_DAYS_PRIOR_APP");
		} catch (final Exception e) {
			logger.e("RemoteServiceImpl:: APP_INSTALL_DATE, PREDICT_MAX_NUM_DAYS_PRIOR_SCREEN or PREDICT_MAX_NUM_DAYS_PRIOR_APP not set in stats");
		}
		// Locals are copied in only after the try, so each final field is assigned exactly once
		// whichever read failed.
		installDate = localInstallDate;
		maxDaysBackScreen = localMaxDaysBackScreen;
		maxDaysBackApp = localMaxDaysBackApp;
	}

	/**
	 * Fills the caller's PhoneResultParcelable with a phone-use prediction up to predictEndTime.
	 * Rejections set use false and probability 0 and return FAILURE. Too little history returns
	 * SUCCESS with use true and probability 1.
	 */
	@Override
	public ConsiaResponseParcelable<PhoneResultParcelable> usePhoneInNext(long predictEndTime, PhoneResultParcelable result, StatusParcelable status) throws RemoteException {
		logger.d("RemoteServiceImpl::To process usePhone(%d)", predictEndTime);
		final long startTime = System.currentTimeMillis();

		/* Authenticate request */
		try {
			authenticateRequest();
		} catch (final Exception e) {
			status.setCode(403);
			status.setDescription(EXCEPTION_AUTHENTICATION_FAILURE);
			log(status, "usePhoneInNext", String.valueOf(predictEndTime), null, null, null, null, null);
			result.setUse(false);
			result.setProbabilityOfUse(0.0);
			return new ConsiaResponseParcelable<PhoneResultParcelable>(ConsiaResponse.ConsiaResponseCode.FAILURE, result);
		}
		
		// Here the disabled check follows authentication, while the two wifi methods check
		// disabled first. This order decides which status code a disabled but unauthenticated
		// caller sees.
		if (isConsiaDisabled()) {
			status.setCode(404);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "usePhoneInNext", String.valueOf(predictEndTime), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			result.setUse(false);
			result.setProbabilityOfUse(0.0);
			return new ConsiaResponseParcelable<PhoneResultParcelable>(ConsiaResponse.ConsiaResponseCode.FAILURE, result);
		} else if (predictEndTime <= 0) {
			status.setCode(300);
			status.setDescription("Invalid time period.");
			log(status, "usePhoneInNext", String.valueOf(predictEndTime), null, null, null, null, null);
			result.setUse(false);
			result.setProbabilityOfUse(0.0);
			return new ConsiaResponseParcelable<PhoneResultParcelable>(ConsiaResponse.ConsiaResponseCode.FAILURE, result);
		}
		
		// startDate is only scratch space that enoughData overwrites. endDate is the current
		// moment and marks the day whose kind (weekday or weekend) must be matched.
		final GregorianCalendar startDate = new GregorianCalendar();
		final Calendar endDate = Calendar.getInstance();
		
		int minDaysForPrediction = 0;
		
		//minimum number of days required to make confident prediction
		final int configMinDaysForPrediction = 2;
		// The minimum is stored as a string property with "2" as the default. A non-numeric stored
		// value makes parseInt throw out of this method.
		minDaysForPrediction = Integer.parseInt(new PropertyManagerImpl().getStringProperty("PREDICT_MIN_NUM_DAYS_DATA", String.valueOf(configMinDaysForPrediction)));
		
		//not enough data to confidently make a prediction. Set result = true by default
		if (!enoughData(installDate, minDaysForPrediction, startDate, endDate)) {
			logger.d("not enough data to make confident prediction");
			result.setUse(true);
			result.setProbabilityOfUse(1);
			return new ConsiaResponseParcelable<PhoneResultParcelable>(ConsiaResponse.ConsiaResponseCode.SUCCESS, result);

		}
		
		boolean use = false;
		String rule = null;
		try {
			// set start looking back date
			long backDatetime = endDate.getTimeInMillis();
			if(maxDaysBackScreen > 0){
				backDatetime = backDatetime - (86400000L * maxDaysBackScreen);
			}
			if(maxDaysBackScreen > 0){
				if(backDatetime < installDate){
					backDatetime = installDate;
				}
			}
			else{
				backDatetime = installDate;
			}
			
			//use phone for some predict time period? 
			final AppResult appResult = predictManager.usePhone(predictEndTime, System.currentTimeMillis(), backDatetime);
			use = appResult.getResult();
			// The prediction's string form is stored as the rule column of the API log.
			rule = appResult.toString();
			
			logger.d("RemoteServiceImpl::Use phone: %b", use);
			result.setUse(use);
			result.setProbabilityOfUse(appResult.getProbability());
		} catch (final Exception e) {
			logger.e("RemoteServiceImpl::Problem encountered while calling usePhoneInNext", e);
			use = false;
		}

		// Only the boolean answer is logged as the return code, not the probability.
		final String logMetaData = String.valueOf(use);
		log(status, "usePhoneInNext", String.valueOf(predictEndTime), rule, null, logMetaData, null, null);
		final long duration = System.currentTimeMillis() - startTime;
		logger.d("RemoteServiceImpl::usePhoneInNext took %dms", duration);
		return new ConsiaResponseParcelable<PhoneResultParcelable>(ConsiaResponse.ConsiaResponseCode.SUCCESS, result);
	}

	/**
	 * Answers whether wifi is expected within the period, returning the shared TRUE, FALSE or
	 * FAILURE constants. Too little history returns FALSE.
	 */
	@Override
	public ConsiaResponseParcelable<Boolean> wifiAvailableInNext(final long time, final StatusParcelable status) throws RemoteException {
		final long startTime = System.currentTimeMillis();
		logger.d("RemoteServiceImpl::To process haveWifi(%d)", time);
		if (isConsiaDisabled()) {
			status.setCode(404);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "wifiAvailableInNext", String.valueOf(time), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			return ConsiaResponseParcelable.FAILURE;
		}
		
		/* Authenticate request */
		try {
			authenticateRequest();
		} catch (final Exception e) {
			status.setCode(403);
			status.setDescription(EXCEPTION_AUTHENTICATION_FAILURE);
			log(status, "wifiAvailableInNext", String.valueOf(time), null, null, null, null, null);
			return ConsiaResponseParcelable.FAILURE;
		}

		// A time of zero or less is rejected with code 300 after the gate.
		if (time <= 0) {
			status.setCode(300);
			status.setDescription("Invalid time period.");
			log(status, "wifiAvailableInNext", String.valueOf(time), null, null, null, null, null);
			return ConsiaResponseParcelable.FAILURE;
		}
		
		final GregorianCalendar startDate = new GregorianCalendar();
		final Calendar endDate = Calendar.getInstance();
		
		int minDaysForPrediction = 0;
		
		//minimum number of days required to make confident prediction
		final int configMinDaysForPrediction = 2;
		minDaysForPrediction = Integer.parseInt(new PropertyManagerImpl().getStringProperty("PREDICT_MIN_NUM_DAYS_DATA", String.valueOf(configMinDaysForPrediction)));

		// Unlike usePhoneInNext, the default here with too little history is a negative answer.
		if (!enoughData(installDate, minDaysForPrediction, startDate, endDate)) {
			logger.d("not enough data to make confident prediction");
			return ConsiaResponseParcelable.FALSE;
		}
		boolean haveWifi = false;
		String xmlResult = null;
		try {
			// The current time is the start of the window and the caller's time is the second
			// argument.
			final PlaceResult result = predictManager.haveWifi(System.currentTimeMillis(), time);
			haveWifi = result.isHaveWifi();
			xmlResult = result.toString();
		} catch (final Exception e) {
			logger.e("RemoteServiceImpl::Problem encountered while calling wifiAvailableInNext", e);
			haveWifi = false;
		}
		log(status, "wifiAvailableInNext", String.valueOf(time), xmlResult, null, String.valueOf(haveWifi), null, null);
		logger.d("RemoteServiceImpl::haveWifi: " + haveWifi);
		final long duration = System.currentTimeMillis() - startTime;
		logger.d("RemoteServiceImpl::wifiAvailableInNext took %dms", duration);
		// Returns the shared constants themselves, which wifiUnavailableInNext compares by
		// reference.
		return haveWifi ? ConsiaResponseParcelable.TRUE : ConsiaResponseParcelable.FALSE;
	}	
	
	/**
	 * Inverse of wifiAvailableInNext with the same gate. Too little history returns TRUE here.
	 */
	@Override
	public ConsiaResponseParcelable<Boolean> wifiUnavailableInNext(final long time, final StatusParcelable status) throws RemoteException {
		final long startTime = System.currentTimeMillis();
		logger.d("RemoteServiceImpl::To process haveWifi(%d)", time);
		if (isConsiaDisabled()) {
			status.setCode(404);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "wifiUnavailableInNext", String.valueOf(time), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			return ConsiaResponseParcelable.FAILURE;
		}

		/* Authenticate request */
		try {
			authenticateRequest();
		} catch (final Exception e) {
			status.setCode(403);
			status.setDescription(EXCEPTION_AUTHENTICATION_FAILURE);
			log(status, "wifiUnavailableInNext", String.valueOf(time), null, null, null, null, null);
			return ConsiaResponseParcelable.FAILURE;
		}

		if (time <= 0) {
			status.setCode(300);
			status.setDescription("Invalid time period.");
			log(status, "wifiUnavailableInNext", String.valueOf(time), null, null, null, null, null);
			return ConsiaResponseParcelable.FAILURE;
		}
		
		final GregorianCalendar startDate = new GregorianCalendar();
		final Calendar endDate = Calendar.getInstance();
		
		int minDaysForPrediction = 0;
		
		//minimum number of days required to make confident prediction
		final int configMinDaysForPrediction = 2;
		minDaysForPrediction = Integer.parseInt(new PropertyManagerImpl().getStringProperty("PREDICT_MIN_NUM_DAYS_DATA", String.valueOf(configMinDaysForPrediction)));

		if (!enoughData(installDate, minDaysForPrediction, startDate, endDate)) {
			logger.d("not enough data to make confident prediction");
			return ConsiaResponseParcelable.TRUE;
		}
		boolean isWifiUnavailable = false;
		// The nested call repeats the gate and the history check, may rewrite status, and writes
		// its own log row, so one request produces two API log entries.
		final ConsiaResponseParcelable<Boolean> result = wifiAvailableInNext(time, status);
		// The comparison is by reference, so only FALSE gives true. Both TRUE and FAILURE from the
		// nested call produce false.
		if (result == ConsiaResponseParcelable.FALSE) 
			isWifiUnavailable = !isWifiUnavailable;
		log(status, "wifiUnavailableInNext", String.valueOf(time), null, null, String.valueOf(isWifiUnavailable), null, null);
		logger.d("RemoteServiceImpl::haveWifi: " + isWifiUnavailable + ")");
		final long duration = System.currentTimeMillis() - startTime;
		logger.d("RemoteServiceImpl::wifiUnavailableInNext took %dms", duration);
		return isWifiUnavailable ? ConsiaResponseParcelable.TRUE : ConsiaResponseParcelable.FALSE;
	}	
	
	/**
	 * Describes where the device is now: a known Place, a bare Grid, or neither. It fills wifi,
	 * first-visit, visit start, grid id and centre coordinates into the caller's
	 * LocationDetailsParcelable. The gate additionally requires Google location to be available.
	 */
	@SuppressWarnings("PMD.ExcessiveMethodLength")
	@Override
	public ConsiaResponseParcelable<LocationDetailsParcelable> getCurrentLocationDetails(final LocationDetailsParcelable placeDetails, final StatusParcelable status) throws RemoteException {
		
		logger.d("RemoteServiceImpl::To process getCurrentLocationDetails");		
		final long startTime = System.currentTimeMillis();

		try {
			authenticateRequest();
		} catch (final Exception e) {
			status.setCode(403);
			status.setDescription(EXCEPTION_AUTHENTICATION_FAILURE);
			log(status, "getCurrentLocationDetails", null, null, null, null, null, null);
			return ConsiaResponseParcelable.FAILURE_GET_CURRENT_LOCATION_DETAILS;
		}
		
		if (isConsiaDisabled()) {
			status.setCode(404);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "getCurrentLocationDetails", String.valueOf(placeDetails), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			return ConsiaResponseParcelable.FAILURE_GET_CURRENT_LOCATION_DETAILS;
		} else if (!isGoogleLocationAvailable()) {
			status.setCode(404);
			status.setDescription(CONSIA_GOOGLE_LOCATION_UNAVAILABLE_MSG);
			log(status, "getCurrentLocationDetails", String.valueOf(placeDetails), null, null, CONSIA_GOOGLE_LOCATION_UNAVAILABLE_MSG, null, null);
			return ConsiaResponseParcelable.FAILURE_GET_CURRENT_LOCATION_DETAILS;
		}
		
		// Defaults reported when neither a place nor a grid is found: no wifi, a new place, no
		// visit, grid 0. The visit start of -1 is kept only if an exception stops the method
		// before a branch assigns it.
		boolean hasWifi = false;
		boolean newPlace = true;
		boolean noVisit = true;
		long gridId = 0;
		ConsiaDatabase db = null;
		long visitStartTime = -1;
		try {
			db = ConsiaDatabaseFactory.getInstance().getDb();
			final Place currentPlace = currentPlaceSupplier.get();
			
			// Known-place branch. Null and Place.UNKNOWN both fall through to the grid lookup.
			if (currentPlace != null && !currentPlace.equals(Place.UNKNOWN)) {
				visitStartTime = placeManager.getCurrentPlaceVisitStartTime();
				// A non-positive start time is only logged; it is still written into the reply.
				if (visitStartTime <= 0) {
					logger.e("RemoteServiceImpl::Problem encountered while calling getCurrentLocationDetails, " +
							"PlaceManager returned " + visitStartTime + " for visit start time for current Place" +
							currentPlace.getId());
				}
				hasWifi = db.getPlaceDao().isWifiAvailable(currentPlace.getId());
				newPlace = db.getPlaceDao().isFirstVisit(currentPlace.getId());
				// The grid id is reported even when a Place was found, so callers get both.
				final Grid currentGrid = placeManager.getCurrentGrid();
				gridId = currentGrid.getId();
				noVisit = false;

				// Get Places information from db
				logger.d("RemoteServiceImpl::getCurrentLocationDetails getting placeEntity for place: %d", currentPlace.getId());
				// The entity is needed only for the centre point and name. When it is missing,
				// latitude, longitude and name keep the caller's values.
				final PlaceEntity placeEntity = db.getPlaceDao().get(currentPlace.getId());
				if(placeEntity != null){
					logger.d("RemoteServiceImpl::getCurrentLocationDetails got placeEntity: %s", placeEntity);
					if(trigCalc != null){
						final LatLng placeLatLng = trigCalc.midPointOf(placeEntity.getBounds());
						placeDetails.setLatitude(placeLatLng.getLatitude());
						placeDetails.setLongitude(placeLatLng.getLongitude());
						final String tmpName = placeEntity.getName();
						placeDetails.setName(tmpName);
					}
					else{
						logger.d("RemoteServiceImpl::getCurrentLocationDetails trigCalc is null");
					}
				}
				else{
					logger.d("RemoteServiceImpl::getCurrentLocationDetails could't find placeEntity in db");
				}
			} else {
				logger.d("RemoteServiceImpl::getCurrentLocationDetails no Place found for current location, attempting to find Grid");

				final Grid currentGrid = placeManager.getCurrentGrid();

				if (currentGrid != null && !currentGrid.equals(Grid.UNKNOWN)) {
					final GridEntity gridEntity = db.getGridDao().get(currentGrid.getId());
					// Compares the entity against Grid.UNKNOWN; a null entity goes to the
					// no-entity branch.
					if (gridEntity != null && !gridEntity.equals(Grid.UNKNOWN)) {
						noVisit = false;
						logger.d("RemoteServiceImpl::getCurrentLocationDetails: found grid %d", gridEntity.getId());

						// The last visit date serves as the visit start. A grid counts as new when
						// its first and most recent visit dates are equal.
						visitStartTime = gridEntity.getMostRecentVisitDate();
						// A wifi column value of 1 means wifi was seen in this grid; any other
						// value means none.
						hasWifi = (gridEntity.getWifi() == 1) ? true : false;
						newPlace = (gridEntity.getFirstVisitDate() == gridEntity.getMostRecentVisitDate()) ? true : false;
						gridId = gridEntity.getId();

						final LatLng gridLatLng = trigCalc.midPointOf(gridEntity.getBounds());
						placeDetails.setLatitude(gridLatLng.getLatitude());
						placeDetails.setLongitude(gridLatLng.getLongitude());
						placeDetails.setName("Unknown");

						// Optional proximity check, driven by
						// LOCATION_SERVICE_CHECK_FOR_WIFI_IN_PROXIMITY. It runs only when the grid
						// itself has no wifi.
						final PropertyManagerImpl pm = new PropertyManagerImpl();
						final boolean checkForWifiInGridProximity = pm.getBooleanProperty("LOCATION_SERVICE_CHECK_FOR_WIFI_IN_PROXIMITY");
						logger.d("RemoteServiceImpl::getCurrentLocationDetails: checkForWifiInGridProximity %b", checkForWifiInGridProximity);

						if (!hasWifi && checkForWifiInGridProximity) {
							// The default threshold is 5 minutes; 5 × 60 × 1000 = 300,000 ms must
							// pass since the visit start before places are searched.
							final long stationaryThreshMinutes = pm.getLongProperty("LOCATION_SERVICE_WIFI_IN_PROXIMITY_STATIONARY_THRESHOLD_MINS", 5);
							logger.d("RemoteServiceImpl::getCurrentLocationDetails: checkForWifiInGridProximity: time: %d",
									(System.currentTimeMillis() - visitStartTime));
							// After a period of sitting in a grid, check if we are in proximity to a place with wifi, if so, mark the grid as having wifi
							if ((System.currentTimeMillis() - visitStartTime) >= (stationaryThreshMinutes * 60 * 1000)) {
								final Collection<PlaceEntity> places = db.getPlaceDao().get();
								final List<String> topResults = new ArrayList<String>();

								if (places != null && places.size() > 0) {
									// The search radius is the grid's average accuracy plus a
									// percentage of it. For example, accuracy 40 with the default
									// 10 percent gives 40 + 4 = 44.
									final double topResultDistancePercentThresh = (pm.getLongProperty("LOCATION_SERVICE_WIFI_IN_PROXIMITY_DISTANCE_PERCENT", 10) * 1.0d);
									final double threshold = ((gridEntity.getAvgAccuracy() * 1.0d) + 
											((topResultDistancePercentThresh * (gridEntity.getAvgAccuracy() * 1.0d)) / 100));
									// A positive distance means a wifi place lies within the
									// threshold. Only then is topResults.get(0) read, which relies
									// on that call having added an entry.
									final double distanceToWifiPlace = placeManager.isGridNearPlaceWithWifi(currentGrid, places, topResults, threshold);
									logger.d("RemoteServiceImpl::getCurrentLocationDetails: checkForWifiInGridProximity: distanceToWifiPlace: %f", distanceToWifiPlace);

									if (distanceToWifiPlace > 0) {
										logger.d("RemoteServiceImpl::getCurrentLocationDetails: wifi available in proximity to grid %d - at place %s", gridId, topResults.get(0));
										hasWifi = true;

										// Persisting wifi as 1 makes later calls read hasWifi true
										// from the entity and skip this search for the grid.
										gridEntity.setWifi(1);
										final Collection<GridEntity> gridToSave = new ArrayList<GridEntity>();
										gridToSave.add(gridEntity);
										db.getGridDao().batchUpdate(gridToSave);
									}
								}
							}
						}
					} else {
						// A grid without a stored entity is reported as new with noVisit still
						// true. The last grid fix time stands in for the visit start.
						logger.d("RemoteServiceImpl::getCurrentLocationDetails no gridEntity found for current location");
						newPlace = true;
						visitStartTime = getLastKnownGridFixTime(db);
					}
				} else if (placeManager.getAndroidLocationAvailability() == AppEnums.ContextChange.LOCATION_UNAVAILABLE) {
					logger.d("RemoteServiceImpl::getCurrentLocationDetails: No Place or Grid found as Android location is not available. Returning attributes of UNAVAILABLE place");
					hasWifi = false;
					newPlace = false;
					noVisit = false;
					visitStartTime = getLastKnownGridFixTime(db);
				} else {
					logger.d("RemoteServiceImpl::getCurrentLocationDetails no Grid found for current location");
					visitStartTime = getLastKnownGridFixTime(db);
				}
			}
			// These setters run only when no exception occurred. On failure the parcelable keeps
			// whatever was set so far, and SUCCESS is still returned.
			placeDetails.setHasWifi(hasWifi);
			placeDetails.setNewPlace(newPlace);
			placeDetails.setNoVisit(noVisit);
			placeDetails.setVisitStartTime(visitStartTime);
			placeDetails.setGridId(gridId);
		} catch (final Exception e) {
			logger.e("RemoteServiceImpl::Problem encountered while calling getCurrentLocationDetails", e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
		log(status, "getCurrentLocationDetails", null, null, null, placeDetails.toString(), null, null);
		logger.d("RemoteServiceImpl::getCurrentLocationDetails: %s", placeDetails);
		final long duration = System.currentTimeMillis() - startTime;
		logger.d("RemoteServiceImpl::getCurrentLocationDetails took %dms", duration);
		return new ConsiaResponseParcelable<LocationDetailsParcelable>(ConsiaResponse.ConsiaResponseCode.SUCCESS, placeDetails);
	}
	
	/**
	 * Predicts the next place from a start time and position. It fills the caller's
	 * LocationDetailsParcelable with the place's wifi and first-visit flags, predicted move time,
	 * centre point, name and probability.
	 */
	@Override
	public ConsiaResponseParcelable<LocationDetailsParcelable> getNextLocation(final long startTime, final double latitude, final double longitude, final LocationDetailsParcelable result, final StatusParcelable status)
			throws RemoteException {
		
		logger.d("RemoteServiceImpl::To process getNextLocation: time:%d :%s latitude:%f longitude:%f", startTime, new Date(startTime).toLocaleString(), latitude, longitude);		
		final long currTime = System.currentTimeMillis();

		try {
			authenticateRequest();
		} catch (final Exception e) {
			status.setCode(403);
			status.setDescription(EXCEPTION_AUTHENTICATION_FAILURE);
			log(status, "getNextLocation", null, null, null, null, null, null);
			return ConsiaResponseParcelable.FAILURE_GET_NEXT_LOCATION_DETAILS;
		}
		if (isConsiaDisabled()) {
			status.setCode(404);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "getNextLocation", String.valueOf(startTime), String.valueOf(latitude), String.valueOf(longitude), CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			return ConsiaResponseParcelable.FAILURE_GET_NEXT_LOCATION_DETAILS;
		}
		ConsiaDatabase db = null;		
		try {
			db = ConsiaDatabaseFactory.getInstance().getDb();
			final PlaceResult pr = predictManager.nextLocation(startTime, latitude, longitude, true);
			// No prediction or no move time returns UNKNOWN with the result untouched and no API
			// log entry; the finally block still releases the database.
			if(pr == null || pr.getNextMoveTime() == null){
			    logger.d("Predicting place not possible");
			    return new ConsiaResponseParcelable<LocationDetailsParcelable>(ConsiaResponse.ConsiaResponseCode.UNKNOWN, result);
			}

            logger.d("Predicted place: %s at %d:%d", pr.getPlace(), pr.getNextMoveTime().get(Calendar.HOUR_OF_DAY), pr.getNextMoveTime().get(Calendar.MINUTE));
            // The predicted place id arrives as a string. A parse failure or a missing entity
            // throws into the catch below, leaving result as passed and still returning SUCCESS.
            final PlaceEntity pe = db.getPlaceDao().get(Long.parseLong(pr.getPlace()));
            final boolean hasWifi= db.getPlaceDao().isWifiAvailable(pe.getId());
            final boolean newPlace = db.getPlaceDao().isFirstVisit(pe.getId());
            final long nextMoveTimeInMillis = pr.getNextMoveTime().getTimeInMillis();
            result.setHasWifi(hasWifi);
            result.setNewPlace(newPlace);
            result.setNoVisit(false);
            // The visit start field carries the predicted move time here, not the start of a
            // visit.
            result.setVisitStartTime(nextMoveTimeInMillis);
            // The grid id is always reported as 0 for a predicted place.
            result.setGridId(0);
            //pick the first grid
            Grid gridToUse = null;
            final Collection<Grid> grids = pe.getGrids();
            if(grids != null && grids.size() > 0){
            	final Iterator<Grid> it = grids.iterator();
            	if(it.hasNext()){
            		gridToUse = it.next();
            	} 
            }
            LatLng pLatLng = null;
            if(gridToUse != null){
            	final GridSquare gs = GridSquare.create(gridToUse.getId(), 1);
            	pLatLng = trigCalc.midPointOf(gs.getBounds()); 
            } else {
            	// calc center of pe using trigCalc
            	pLatLng = trigCalc.midPointOf(pe.getBounds());
            }
            
            
            // If no centre could be computed, zeros, an empty name and probability 0 are reported
            // instead.
            if(pLatLng != null){
	            result.setLatitude(pLatLng.getLatitude());
	            result.setLongitude(pLatLng.getLongitude());
	            result.setName(pe.getName());
	            result.setProbability(pr.getProbability());
            }
            else {
            	result.setLatitude(0.0);
            	result.setLongitude(0.0);
            	result.setName("");
            	result.setProbability(0.0);
            }
		} catch (final Exception e) {
			logger.e("RemoteServiceImpl::Problem encountered while calling getNextLocation", e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
		log(status, "getNextLocation", null, null, null, result.toString(), null, null);
		logger.d("RemoteServiceImpl::getNextLocation: " + result.toString());
		final long duration = System.currentTimeMillis() - currTime;
		logger.d("RemoteServiceImpl::getNextLocation took %dms", duration);
		return new ConsiaResponseParcelable<LocationDetailsParcelable>(ConsiaResponse.ConsiaResponseCode.SUCCESS, result);
	}

	/**
	 * Answers whether an event happened within the last timePeriod milliseconds. WIFI checks radio
	 * and connection history, ANYTHING checks screen activity, and APP:<package> checks that app's
	 * most recent use.
	 */
	@SuppressWarnings("PMD.ExcessiveMethodLength")
	@Override
	public ConsiaResponseParcelable<Boolean> queryEvent(final String eventType, final long timePeriod,
														final StatusParcelable status) throws RemoteException {
		logger.d("RemoteServiceImpl::To process queryEvent(%s, %d, %d, %s)", eventType, timePeriod,
				status.getCode(), status.getDescription());

		final long startTime = System.currentTimeMillis();

		/* Authenticate request */
		try {
			authenticateRequest();
		} catch (final Exception e) {
			status.setCode(403);
			status.setDescription(EXCEPTION_AUTHENTICATION_FAILURE);
			log(status, "queryEvent", eventType, String.valueOf(timePeriod), null, null, null, null);
			return ConsiaResponseParcelable.FAILURE;
		}

		if (isConsiaDisabled()) {
			status.setCode(404);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "queryEvent", eventType, String.valueOf(timePeriod), null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			return ConsiaResponseParcelable.FAILURE;
		} else if (timePeriod > 0 && eventType != null && !isEventNotValidType(eventType)) {

			final String eventTypeTrimmed = eventType.trim();
			// Window start: with timePeriod 600,000 (ten minutes), any activity after now minus
			// ten minutes counts.
			final long beforeDateTime = startTime - timePeriod;
			boolean queryEventResult = false;

			ConsiaDatabase db = null;
			try {
				db = ConsiaDatabaseFactory.getInstance().getDb();
				// If either most-recent lookup returns null, the resulting exception is caught
				// below and the answer becomes false.
				if (eventTypeTrimmed.equals(ApiEnums.EventType.WIFI.name())) {
					// Get latest wifi radio event
					final EventEntity eventOn = db.getEventDao().getMostRecent(AppEnums.EventType.WIFI, AppEnums.ConnectionStatus.RADIO_ON.name());
					// Get latest wifi connect event
					final EventEntity eventConnected = db.getEventDao().getMostRecent(AppEnums.EventType.WIFI, AppEnums.ConnectionStatus.CONNECTED.name());
					// Check that latest radio on event began before the period and has no duration
					final boolean beforeOnEventBeginning = (eventOn.getStartDate() < beforeDateTime) && (eventOn.getDuration() == 0) ? true : false;
					// Check that latest connected event started and ended before the period
					final boolean beforeConnectedEventEnding = (eventConnected.getStartDate() < beforeDateTime) && (eventConnected.getEndDate() < beforeDateTime) ? true : false;
					// Return true only if both pass
					queryEventResult = (beforeOnEventBeginning && beforeConnectedEventEnding) ? true : false;
				} else if (eventTypeTrimmed.equals(ApiEnums.EventType.ANYTHING.name())) {
					// Do some checks to determine if any type of event occurred after the passed in time/date
					
					// Try to use the power manager first
					final PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
					// A screen that is on right now answers true without touching stored events.
					queryEventResult = powerManager.isScreenOn();
					
					// If that wasn't true, look up cached screen on event time
					if (!queryEventResult) {
						// Look up cached screen event time captured for previous events
						final long cachedEventTime = db.getStatsDao().getLongValue("LAST_SCREEN_EVENT_TIME");

						// A positive cached screen time decides alone. When the cache is 0 or
						// less, raw events and then stored screen events are checked.
						if (cachedEventTime > 0) {
							queryEventResult = (cachedEventTime > beforeDateTime) ? true : false;
						} else {
							//check if any raw screen event after beforeDateTime, if not check the most recent screen event
								
							if(isExistingRawEventAfter(db, AppEnums.EventType.SCREEN, beforeDateTime)){
								queryEventResult = true;
							} else {
								// An empty status string asks for the latest screen event of any
								// status.
								final EventEntity appEvent =  db.getEventDao().getMostRecent(AppEnums.EventType.SCREEN, "");
								if(appEvent != null){
									if(appEvent.getEndDate() > beforeDateTime || appEvent.getStartDate() > beforeDateTime){
										queryEventResult = true;
									} else {
											queryEventResult = false;
									}
								} else {
									// With no screen event stored at all, the answer defaults to
									// true.
									queryEventResult = true;
								}
							}
						}
					}
				} else if (eventTypeTrimmed.startsWith(ApiEnums.EventType.APP.name() + QUERY_EVENT_DELIMITER)) {
					// The limit of 2 keeps everything after the first colon as the package, so
					// "APP:a:b" looks up package "a:b".
					final String[] eventTypeStrSplit = eventTypeTrimmed.split(QUERY_EVENT_DELIMITER, 2);
					if (eventTypeStrSplit.length == 2) {
						final String appPackage = eventTypeStrSplit[1];
						final EventEntity appEvent =  db.getEventDao().getMostRecent(AppEnums.EventType.APP, appPackage);
						if(appEvent != null && (appEvent.getEndDate() > beforeDateTime || appEvent.getStartDate() > beforeDateTime)){
							queryEventResult = true;
						} else {
								queryEventResult = false;
						}
					}
				}
				logger.d("RemoteServiceImpl::queryEvent: %b", queryEventResult);
			} catch (final Exception e) {
				logger.e("Problem encountered while calling queryEvent", e);
				queryEventResult = false;
			} finally {
				if (db != null) {
					db.release();
				}
			}
			log(status, "queryEvent", eventTypeTrimmed, String.valueOf(timePeriod), null, String.valueOf(queryEventResult), null, null);
			final long duration = System.currentTimeMillis() - startTime;
			logger.d("RemoteServiceImpl::queryEvent took %dms", duration);
			return queryEventResult ? ConsiaResponseParcelable.TRUE : ConsiaResponseParcelable.FALSE;
		}

		// Reached for a non-positive period, a null type or an unrecognised type. The untrimmed
		// type is echoed in the description.
		status.setCode(300);
		status.setDescription("Event type or time period must be valid. timePeriod: " + timePeriod + " eventType: " + eventType);
		log(status, "queryEvent", eventType, String.valueOf(timePeriod), null, null, null, null);
		return ConsiaResponseParcelable.FAILURE;
	}
	
	/**
	 * Predicts use of each requested app within the time window. Apps that cannot be predicted get
	 * a default true with probability 1; the rest go to PredictManager together with a per-app
	 * history start date.
	 */
	@Override
	public ConsiaResponseParcelable<List<AppResultParcelable>> useAppsInNext(final List<String> apps, final long time, final List<AppResultParcelable> result, final StatusParcelable status) throws RemoteException {
		logger.d("RemoteServiceImpl::useAppsInNext: %s", apps);
		final long startTime = System.currentTimeMillis();
		// The app list is formatted once and reused by every log entry of this call.
		final String appListLog = LoggingUtil.getAppListLog(apps);

		try {
			authenticateRequest();
		} catch (final Exception e) {
			status.setCode(403);
			status.setDescription(EXCEPTION_AUTHENTICATION_FAILURE);
			log(status, "useAppsInNext", appListLog, String.valueOf(time), null, null, null, null);
			return ConsiaResponseParcelable.FAILURE_USE_APPS_IN_NEXT;
		}

		if (isConsiaDisabled()) {
			status.setCode(404);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "useAppsInNext", appListLog, String.valueOf(time), null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			return ConsiaResponseParcelable.FAILURE_USE_APPS_IN_NEXT;
		}

		final List<String> appList = new ArrayList<String>();
		final List<Long> appInstallDate = new ArrayList<Long>();
		final List<String> notEnoughDataForPrediction = new ArrayList<String>();

		final GregorianCalendar startDate = new GregorianCalendar();
		final Calendar endDate = Calendar.getInstance();

		int minDaysForPrediction = 0;

		//minimum number of days required to make confident prediction
		final int configMinDaysForPrediction = 2;
		minDaysForPrediction = Integer.parseInt(new PropertyManagerImpl().getStringProperty("PREDICT_MIN_NUM_DAYS_DATA", String.valueOf(configMinDaysForPrediction)));
		// Too little total history sends every requested app to the default-true list and skips
		// per-app checks.
		boolean notEnoughData = !enoughData(installDate, minDaysForPrediction, startDate, endDate);
		logger.d("RemoteServiceImpl::got minDaysForPrediction: %d", minDaysForPrediction);
		if(notEnoughData){
			notEnoughDataForPrediction.addAll(apps);
		}
		else{
			for (final String app : apps) {
				// Uninstalled apps are still appended to appList with installDate, keeping appList
				// and appInstallDate index-aligned until the removal pass below.
				final Optional<PackageInfo> info = appPackageInfoCache.getUnchecked(app);
				if (info.isPresent()) {
					final long installTime = info.get().firstInstallTime;
					appInstallDate.add(installTime);
					logger.d("%s install date %s", app, new Date(installTime).toLocaleString());
					appList.add(app);
				}
				else {
					logger.d(app + " not installed");
					notEnoughDataForPrediction.add(app);
					appList.add(app);
					appInstallDate.add(installDate);
				}
			}
			
			// Each app's start becomes the latest of its own install, the Consia install and the
			// look-back limit. For example, with Consia installed on day 0, an app installed on
			// day -30, now on day 100 and a limit of 60, the start is day 40. An app installed on
			// day 90 keeps day 90.
			for(int i = 0; i < appInstallDate.size(); i++){
				// set start looking back date
				final long backDatetime = endDate.getTimeInMillis() - (86400000L * maxDaysBackApp);
				if(installDate > appInstallDate.get(i)){
					if(backDatetime > installDate){
						appInstallDate.set(i, backDatetime);
					}
					else{
						appInstallDate.set(i, installDate);
					}
				}
				else{
					if(backDatetime > appInstallDate.get(i)){
						appInstallDate.set(i, backDatetime);
					}
				}
				
				// The history check is then repeated from each app's own start, so a recently
				// installed app can fall back to the default.
				if(!enoughData(appInstallDate.get(i), minDaysForPrediction, startDate, endDate)){
					logger.d("not enough data to make confident prediction + %d", appInstallDate.get(i));
					// The contains check avoids listing an uninstalled app twice.
					if(!notEnoughDataForPrediction.contains(appList.get(i))){
						notEnoughDataForPrediction.add(appList.get(i));
					}
				}
			}
			// Removes each unpredictable app from both parallel lists at the same index, so the
			// lists stay aligned for useApps.
			for(final String s: notEnoughDataForPrediction){
				final int index = appList.indexOf(s);
				appList.remove(index);
				appInstallDate.remove(index);
			}
		}

		// The time check comes after the partitioning, so an invalid time still returns FAILURE
		// with nothing added to result.
		if (time <= 0) {
			status.setCode(300);
			status.setDescription("AppList & time period must be valid. timePeriod: " + time + ". AppList: " + apps);
			log(status, "useAppsInNext", appListLog, String.valueOf(time), null, null, null, null);
			return ConsiaResponseParcelable.FAILURE_USE_APPS_IN_NEXT;
		}
		
		List<AppResult> consiaResults = null;
		try {	
			// PredictManager is called only when at least one app has enough history.
			if (appList.size() > 0) {
				// Get list of AppResults from PredictManager
				consiaResults = predictManager.useApps(startTime, appList, time, appInstallDate);
			} else {
				consiaResults = new ArrayList<AppResult>();
			}

			// Add results to AppResultParcelable list
			for (final AppResult appResult : consiaResults) {
				final AppResultParcelable appResultParcelable = new AppResultParcelable(appResult.getApplication(), appResult.isResult(), appResult.getProbability());
				result.add(appResultParcelable);
			}
		} catch (final Exception ex) {
			logger.e("RemoteServiceImpl::Problem encountered while calling useAppsInNext", ex);
			log(status, "useAppsInNext", appListLog, String.valueOf(time), null, null, null, null);
		}
		// Default entries follow the predicted ones in the caller's list.
		for (final String app : notEnoughDataForPrediction) {
			// Add results to AppResultParcelable list
			final AppResultParcelable appResultParcelable = new AppResultParcelable(app, true, 1);
			result.add(appResultParcelable);
		}
		// Only apps answered with use true are named in the log's return column.
		log(status, "useAppsInNext", appListLog, String.valueOf(time), null, LoggingUtil.getAppListLog(getPositiveAppNames(result)), null, null);

		final long duration = System.currentTimeMillis() - startTime;
		logger.d("RemoteServiceImpl::useAppsInNext took %dms", duration);
		return new ConsiaResponseParcelable<List<AppResultParcelable>>(ConsiaResponse.ConsiaResponseCode.SUCCESS, result);
	}
	
	/**
	 * Returns up to numberOfApps likely apps. Candidates come from the most-used apps, minus
	 * excluded, uninstalled and too-recent apps, and each is passed with its effective install
	 * date.
	 */
	@Override
	public ConsiaResponseParcelable<List<AppResultParcelable>> getMostLikelyApps(final int numberOfApps, final List<String> exclude, final List<AppResultParcelable> result,final StatusParcelable status) throws RemoteException {
		logger.d("RemoteServiceImpl::mostLikelyAppsToUse");
		final long startTime = System.currentTimeMillis();
		final String appListLog = LoggingUtil.getAppListLog(exclude);

		try {
			authenticateRequest();
		} catch (final Exception e) {
			status.setCode(403);
			status.setDescription(EXCEPTION_AUTHENTICATION_FAILURE);
			log(status, "mostLikelyAppsToUse", String.valueOf(numberOfApps), appListLog, null, EXCEPTION_AUTHENTICATION_FAILURE, null, null);
			return ConsiaResponseParcelable.FAILURE_GET_MOST_LIKELY_APPS;
		}

		if (isConsiaDisabled()) {
			status.setCode(404);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "mostLikelyAppsToUse", String.valueOf(numberOfApps), appListLog, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			return ConsiaResponseParcelable.FAILURE_GET_MOST_LIKELY_APPS;
		}

		final List<String> appUsedToday = new ArrayList<String>();
		final Map<String, Long> appUsedTodayWithInstallDate = new HashMap<String, Long>();
		final List<String> notEnoughData = new ArrayList<String>();
		logger.d("getting list of most used apps");
		// Only the key set is used; the map's values play no part here.
		final Set<String> mostUsedApps = predictManager.getMostUsedApps().keySet();
		for (final String app : mostUsedApps) {
			if (!exclude.contains(app)) {
				final Optional<PackageInfo> info = appPackageInfoCache.getUnchecked(app);
				if (info.isPresent()) {
					appUsedTodayWithInstallDate.put(app, info.get().firstInstallTime);
					appUsedToday.add(app);
				}
				else {
					logger.d(app + " not installed");
				}
			}
		}
		
		final GregorianCalendar startDate = new GregorianCalendar();
		final Calendar endDate = Calendar.getInstance();
		
		int minDaysForPrediction = 0;
		
		//minimum number of days required to make confident prediction
		final int configMinDaysForPrediction = 2;
		minDaysForPrediction = Integer.parseInt(new PropertyManagerImpl().getStringProperty("PREDICT_MIN_NUM_DAYS_DATA", String.valueOf(configMinDaysForPrediction)));

		// Install dates earlier than the Consia install are raised to it, since no history exists
		// before then. The history check then uses that date.
		for(int i = 0; i < appUsedTodayWithInstallDate.size(); i++){
			if(installDate > appUsedTodayWithInstallDate.get(appUsedToday.get(i))){
				appUsedTodayWithInstallDate.put(appUsedToday.get(i), installDate);
			}
			if (!enoughData(appUsedTodayWithInstallDate.get(appUsedToday.get(i)), minDaysForPrediction, startDate, endDate)){
				logger.d("not enough data to make confident prediction");
				notEnoughData.add(appUsedToday.get(i));
			}
		}
		// Dropping unpredictable apps from both the list and the map keeps them matching for the
		// prediction call.
		for(final String s: notEnoughData){
			final int index = appUsedToday.indexOf(s);
			appUsedToday.remove(index);
			appUsedTodayWithInstallDate.remove(s);
		}
		
		// The count check comes after filtering, so a bad count still costs the package lookups.
		if (numberOfApps <= 0) {
			status.setCode(300);
			status.setDescription("Time period must be valid. numberOfApps: " + numberOfApps);
			log(status, "mostLikelyAppsToUse", String.valueOf(numberOfApps), appListLog, null, null, null, null);
			return ConsiaResponseParcelable.FAILURE_GET_MOST_LIKELY_APPS;
		}
		List<AppResult> consiaResults = null;
		try {	
			if (appUsedToday.size() > 0) {
				// Get list of AppResults from PredictManager
				consiaResults = predictManager.getMostLikelyApps(appUsedTodayWithInstallDate, numberOfApps);
			} else {
				consiaResults = new ArrayList<AppResult>();
			}
		} catch (final Exception ex) {
			consiaResults = new ArrayList<AppResult>();
			logger.e("RemoteServiceImpl::Problem encountered while calling useAppsInNext", ex);
			log(status, "mostLikelyAppsToUse", String.valueOf(numberOfApps), appListLog, null, LoggingUtil.getAppListLog(getPositiveAppNames(result)), null, null);
		}
		
		logger.d("next apps to use: ");
		// Add results to AppResultParcelable list
		for (final AppResult appResult : consiaResults) {
			logger.d(appResult.getApplication());
			final AppResultParcelable appResultParcel = new AppResultParcelable(appResult.getApplication(), appResult.getResult(), appResult.getProbability());
			result.add(appResultParcel);
		}
		log(status, "mostLikelyAppsToUse", String.valueOf(numberOfApps), appListLog, null, LoggingUtil.getAppListLog(getPositiveAppNames(result)), null, null);
		final long duration = System.currentTimeMillis() - startTime;
		logger.d("RemoteServiceImpl::getMostLikelyApps took %dms", duration);
		return new ConsiaResponseParcelable<List<AppResultParcelable>>(ConsiaResponse.ConsiaResponseCode.SUCCESS, result);
	}
	
	/**
	 * Returns up to numberOfContacts likely contacts for a communication type. A count of zero or
	 * less returns SUCCESS with an empty list rather than a code 300 rejection.
	 */
	@Override
	public ConsiaResponseParcelable getMostLikelyContacts(final int numberOfContacts, final String communicationType, final List<ContactResultParcelable> result, final StatusParcelable status) throws RemoteException {
		logger.d("RemoteServiceImpl::getMostLikelyContacts");
		final long startTime = System.currentTimeMillis();

		try {
			authenticateRequest();
		} catch (final Exception e) {
			status.setCode(403);
			status.setDescription(EXCEPTION_AUTHENTICATION_FAILURE);
			log(status, "getMostLikelyContacts", String.valueOf(numberOfContacts), communicationType, null, EXCEPTION_AUTHENTICATION_FAILURE, null, null);
			return ConsiaResponseParcelable.FAILURE_GET_MOST_LIKELY_CONTACTS;
		}

		if (isConsiaDisabled()) {
			status.setCode(404);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "getMostLikelyContacts", String.valueOf(numberOfContacts), communicationType, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			return ConsiaResponseParcelable.FAILURE_GET_MOST_LIKELY_CONTACTS;
		}

		List<ContactResult> consiaResults = null;
		try {	
			if (numberOfContacts > 0) {
				consiaResults = predictManager.getMostLikelyContacts(numberOfContacts, communicationType);
			} else {
				consiaResults = new ArrayList<ContactResult>();
			}
		} catch (final Exception ex) {
			consiaResults = new ArrayList<ContactResult>();
			logger.e("RemoteServiceImpl::Problem encountered while calling useAppsInNext", ex);
			log(status, "getMostLikelyContacts", String.valueOf(numberOfContacts), communicationType, null, consiaResults.toString(), null, null);
		}
		
		logger.d("next apps to use: ");
		// Add results to ContactResultParcelable list
		for (final ContactResult contactResult : consiaResults) {
			logger.d(contactResult.toString());
			// Copies phone number, communication type and probability into the caller's list. No
			// API log entry is written on this success path.
			final ContactResultParcelable appResultParcel = new ContactResultParcelable(contactResult.getPhoneNumber(), contactResult.getCommunicationType(), contactResult.getProbabilityOfUse());
			result.add(appResultParcel);
		}
		final long duration = System.currentTimeMillis() - startTime;
		logger.d("RemoteServiceImpl::getMostLikelyContacts took %dms", duration);
		return new ConsiaResponseParcelable<List<ContactResultParcelable>>(ConsiaResponse.ConsiaResponseCode.SUCCESS, result);
	}
	
	/**
	 * Returns true only when the gate passes. A disabled service answers false with status 404
	 * instead of throwing.
	 */
	@Override
	public boolean ping(final StatusParcelable status) throws RemoteException {
		final long startTime = System.currentTimeMillis();
		logger.d("RemoteServiceImpl::To process ping");
		try {
			authenticateRequest();
		} catch (final Exception e) {
			status.setCode(403);
			status.setDescription(EXCEPTION_AUTHENTICATION_FAILURE);
			log(status, "ping", null, null, null, null, null, null);
			return false;
		}

		boolean pong = false;
		if (isConsiaDisabled()) {
			status.setCode(404);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "ping", null, null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
		} else {
			log(status, "ping", null, null, null, String.valueOf(true), null, null);
			final long duration = System.currentTimeMillis() - startTime;
			logger.d("RemoteServiceImpl::ping took %dms", duration);
			pong = true;
		}
		return pong;
	}

	/**
	 * Check all raw events of given type and see if any event was after the given time.
	 * @param db
	 * @param eventType
	 * @param thresholdTime
	 * @throws PersistenceException
	 */
	private static boolean isExistingRawEventAfter(final ConsiaDatabase db, final AppEnums.EventType eventType, final long thresholdTime) throws PersistenceException{
		final Collection<RawEventEntity> rawEventEntities =  db.getRawEventDao().get(eventType.name());
		for(final RawEventEntity rawEventEntity : rawEventEntities){
			if(rawEventEntity.getCaptureDate() >= thresholdTime){
            	logger.d("RemoteServiceImpl::isExistingRawEventAfter: found raw event of type: %s that occurred after: %d", rawEventEntity.getType(), thresholdTime);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the last known grid fix time value from the stats table
	 * @param db
	 * @throws PersistenceException
	 */
	private static long getLastKnownGridFixTime(final ConsiaDatabase db) throws PersistenceException{
		// Read from the stats table; used as the visit start whenever no grid entity is available.
		return db.getStatsDao().getLongValue("LAST_KNOWN_GRID_FIX_TIME");
	}

	/**
	 * Returns true (indicating event type is not valid) given an event by name.
	 * Only WIFI, ANYTHING, and APP:<app_name> (e.g. APP:com.twitter.android) event names are valid.
	 * @param eventType
	 */
	private static boolean isEventNotValidType(final String eventType){
		final boolean isWifiEvent = eventType.equals(AppEnums.EventType.WIFI.name());
		final boolean isAnythingEvent = eventType.equals(ApiEnums.EventType.ANYTHING.name());
		final boolean isAppEvent = (eventType.startsWith(ApiEnums.EventType.APP.name() + QUERY_EVENT_DELIMITER) && (eventType.split(QUERY_EVENT_DELIMITER).length > 1));
		return !isWifiEvent && !isAnythingEvent && !isAppEvent;
	}

	/**
	 * Authentication of incoming requests is currently skipped.
	 * 
	 * @throws Exception
	 *             if an authentication error occurs
	 */
	private void authenticateRequest() throws Exception {
		logger.d("SBG Skipping authentication.");
	}

	@Override
	public int[] getSupportedClientVersions() throws RemoteException {
		// A fixed list of client versions this service reports as supported.
		return new int[] { 1, 2, 3, 4 };
	}

	/**
	 * Private method for logging metadata for Consia api calls. If the
	 * LOG_API property is not set, nothing is persisted to the db.
	 * 
	 * @param status
	 *            Status object containing return code and description.
	 * @param apiMethod
	 *            The api method called.
	 * @param param0
	 *            First param sent in for this method.
	 * @param param1
	 *            Second param sent in for this method.
	 * @param param2
	 *            Third param sent in for this method.
	 * @param returnCode
	 *            Return code string for this method call.
	 * @param version1
	 *            First version value stored with the log entry.
	 * @param version2
	 *            Second version value stored with the log entry.
	 * 
	 */
	private static void log(final StatusParcelable status, final String apiMethod, final String param0, final String param1, final String param2, final String returnCode, String version1, String version2) {
		ConsiaDatabase db = null;
		try {
			db = ConsiaDatabaseFactory.getInstance().getDb();
			final boolean logApi = db.getPropertyDao().getBooleanValue("LOG_API");

			if (logApi) {
				final LogApiEntity logApiEntity =  new LogApiEntity(System.currentTimeMillis(), status.getCode(), status.getDescription(),
						apiMethod, param0, param1, param2, returnCode, version1, version2);
				db.getLogApiDao().insert(logApiEntity);
			}
		} catch (final Exception e) {
			logger.e("Problem logging Consia api calls", e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
	}
	
	/**
	 * @return true if the data collection is disabled
	 */
	private static boolean isConsiaDisabled() {
		final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		boolean disabled = false;
		try {
			disabled = !(db.getPropertyDao().getBooleanValue("APP_ON"));
		} catch (final PersistenceException e) {
			logger.e("Problem while checking if Consia data collection is enabled: " + e.getMessage(), e);
		} finally {
			db.release();
		}

		return disabled;
	}
	
	/**
	 * @return true if the Google Location services is available
	 */
	private boolean isGoogleLocationAvailable() {
		
		boolean isGoogleLocationAvailable = false;
		
		if (getPropertyGLSCapableType().equals(GoogleLocationServicesCapableType.TRUE)) {
			isGoogleLocationAvailable = isGoogleLocationServicesEnabled();
		}
		else if (!getPropertyGLSCapableType().equals(GoogleLocationServicesCapableType.FALSE)) {			
			if (getPropertyGLSCapableType().equals(GoogleLocationServicesCapableType.AUTO)) {
				if (isGoogleLocationServicesCapable() && isGoogleLocationServicesEnabled()) {
					isGoogleLocationAvailable = true;
				}
			}
		}
		
		return isGoogleLocationAvailable;
	}
	
	/**
	 * @return true if the Google Location services is capable on the device
	 */
	private boolean isGoogleLocationServicesCapable() {
		// Capability means the device exposes a network location provider.
		final LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);    		
		return locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null;
	}
	
	/**
	 * @return true if the Google Location services is enabled on the device
	 */
	public boolean isGoogleLocationServicesEnabled() {
		// The allowed-providers setting is a text list; the network provider must appear in it.
		final String str = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		return str != null && !"".equals(str) && str.contains(LocationManager.NETWORK_PROVIDER);
	}
	
	/**
	 * Defaults to AUTO when the property is missing or cannot be read.
	 */
	private static GoogleLocationServicesCapableType getPropertyGLSCapableType() {
		
		GoogleLocationServicesCapableType useGLS = GoogleLocationServicesCapableType.AUTO;

		final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			useGLS = db.getPropertyDao().getEnumValue(GoogleLocationServicesCapableType.class, "GOOGLE_LOCATION_SERVICES_CAPABLE", useGLS);
		} catch (final Exception e) {
			logger.e("Failed to get property: GOOGLE_LOCATION_SERVICES_CAPABLE" + e.getMessage(), e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
		return useGLS;
	}
	
	/**
	 * Checks whether there are at least minDaysForPrediction days before the end date (and after the start time)
	 * that are of the same kind (weekday or weekend) as the end date.
	 * @param startTime
	 * @param minDaysForPrediction
	 * @param startDate
	 * @param endDate
	 */
	private static boolean enoughData(final long startTime, final int minDaysForPrediction, final Calendar startDate, final Calendar endDate) {
		// count the matching days between start date and end date (not including the end date)
		boolean minIsMet = false;
		// Mutates the caller's startDate, which is why callers pass a scratch calendar and can
		// reuse it.
		startDate.setTimeInMillis(startTime);
		// Works on a clone so the caller's endDate keeps the current moment for later checks.
		final Calendar endDateCopy = (Calendar) endDate.clone();
		endDateCopy.add(Calendar.DATE, -1);
		int remainingDays = 0;
		while (endDateCopy.after(startDate)) {
			final boolean workdayEndDate = Util.isWeekday(endDate);
			final boolean workdayEndDateCopy = Util.isWeekday(endDateCopy);
			if (workdayEndDate == workdayEndDateCopy) {
				remainingDays++;
				if (remainingDays >= minDaysForPrediction) {
					// stop checking
					minIsMet = true;
					break;
				}
			}
			endDateCopy.add(Calendar.DATE, -1);
		}
		// Covers a minimum of 0 or less, which the loop can only satisfy on a matching day; this
		// check returns true even when no day was counted.
		if (!minIsMet) {
			if (remainingDays >= minDaysForPrediction) {
				minIsMet = true;
			}
		}
		return minIsMet;
	}

	/**
	 * Initialize TrigCalc with proper parameters
	 */
	private static TrigCalc initTrigCalc() {
		return TrigCalc.create(new NativeMath() {

			@Override
			public float ceil(final float value) {
				return (float) Math.ceil(value);
			}

			@Override
			public float cos(final float value) {
				return (float) Math.cos(value);
			}

			@Override
			public float floor(final float value) {
				return (float) Math.floor(value);
			}

			@Override
			public float sin(final float value) {
				return (float) Math.sin(value);
			}

			@Override
			public float sqrt(final float value) {
				return (float) Math.sqrt(value);
			}

		}, DistanceUnit.Metre, TrigCalc.DistanceFunction.Haversine);
	}

	/**
	 * Collects package names answered with use true, for the log's return column only.
	 */
	private List<String> getPositiveAppNames(final List<AppResultParcelable> appResults) {
		final List<String> resultList = new ArrayList<String>();
		for (final AppResultParcelable result : appResults) {
			if (result.getUse()) {
				resultList.add(result.getPackageName());
			}
		}
		return resultList;
	}

	/**
	 * Registers app packages with PredictManager only when ML_MODEL_BUILDER_SERVICE_ENABLED is on.
	 * A disabled flag or any failure returns FALSE.
	 */
	@Override
	public ConsiaResponseParcelable<Boolean> registerApps(final List<String> packages, final StatusParcelable status) throws RemoteException {
		
		// The package count, not the names, is what this method logs.
		logger.d("RemoteServiceImpl::To process registerApps(%d)", packages.size());
		final long startTime = System.currentTimeMillis();
		
		try {
			authenticateRequest();
		} catch (final Exception e) {
			status.setCode(403);
			status.setDescription(EXCEPTION_AUTHENTICATION_FAILURE);
			log(status, "registerApps", String.valueOf(packages.size()), null, null, null, null, null);
			return ConsiaResponseParcelable.FAILURE;
		}
		
		if (isConsiaDisabled()) {
			status.setCode(404);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "registerApps", String.valueOf(packages.size()), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			return ConsiaResponseParcelable.FAILURE;
		}

		// Initialize
		boolean isRegistered = false;
	    
		try {
			final PropertyManagerImpl propMgr = new PropertyManagerImpl();
		    final boolean serviceEnabled = propMgr.getBooleanProperty("ML_MODEL_BUILDER_SERVICE_ENABLED");
			
		    if (serviceEnabled) {
		    	// Try to register the list of app packages
		    	isRegistered = predictManager.registerApps(packages);
		    } else {
				logger.d("RemoteServiceImpl::ML_MODEL_BUILDER_SERVICE_ENABLED prop is false. Not registering apps.");
		    }
		} catch (final Exception e) {
			logger.e("RemoteServiceImpl::Problem encountered while calling registerApps", e);
		}

		// The log records only whether registration succeeded, alongside the package count.
		log(status, "registerApps", String.valueOf(packages.size()), null, null, String.valueOf(isRegistered), null, null );
		final long duration = System.currentTimeMillis() - startTime;
		logger.d("RemoteServiceImpl::registerApps took %dms", duration);
		return isRegistered ? ConsiaResponseParcelable.TRUE : ConsiaResponseParcelable.FALSE;
	}
}
