/*
 * Serves other apps' prediction queries over a Binder interface: phone and app use, wifi, the
 * current and next location, recent events, likely contacts, and battery charge. Most public
 * methods run the same steps: check the caller with authenticateRequest, check the APP_ON switch
 * with isConsiaDisabled, validate the arguments, then ask PredictManager, PlaceManager or the
 * database. Results go into parcelables the caller passes in, and status carries an HTTP-style
 * code and text. A row can be written through log for auditing. The install date and look-back
 * limits are read once at construction, while each operation takes its own database handle from
 * ConsiaDatabaseFactory and releases it in a finally block. Callers other than the system or this
 * process must succeed in authenticate with a key before the other queries answer.
 */
package com.solmero.consia.client.queryapi.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.algs.predict.property.PropertyManagerImpl;
import com.solmero.consia.algs.predict.result.AppResult;
import com.solmero.consia.algs.predict.result.BatteryChargeResult;
import com.solmero.consia.algs.predict.result.ContactResult;
import com.solmero.consia.algs.predict.result.PlaceResult;
import com.solmero.consia.app.common.CalendarUtils;
import com.solmero.consia.client.predict.PredictManager;
import com.solmero.consia.client.queryapi.ApiEnums;
import com.solmero.consia.client.queryapi.ConsiaResponse.ConsiaResponseCode;
import com.solmero.consia.client.queryapi.aidl.AppResultParcelable;
import com.solmero.consia.client.queryapi.aidl.BatteryChargeResultParcelable;
import com.solmero.consia.client.queryapi.aidl.ConsiaResponseParcelable;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.client.queryapi.aidl.ContactResultParcelable;
import com.solmero.consia.client.queryapi.aidl.LocationDetailsParcelable;
import com.solmero.consia.client.queryapi.aidl.PhoneResultParcelable;
import com.solmero.consia.client.queryapi.aidl.StatusParcelable;
import com.solmero.consia.client.queryapi.auth.ClientAppIdentifier;
import com.solmero.consia.client.queryapi.auth.KeyAuthenticator;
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

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Most queries check authentication first and then the APP_ON switch. The two wifi queries check
 * the switch first, so a caller who fails both gets HTTP_NOT_FOUND there but HTTP_UNAUTHORIZED
 * elsewhere. The same caller-supplied result object is wrapped in the returned response, so the
 * caller sees its own parcel filled in.
 */
public class RemoteServiceImpl extends ConsiaService.Stub {

	private final PredictManager predictManager;
	private final PlaceManager placeManager;
	private final Supplier<Place> currentPlaceSupplier;
	private final Context applicationContext;
	/**
	 * Maps a package name to its PackageInfo. An absent Optional is how useAppsInNext learns that
	 * an app is not installed, and getUnchecked leaves the loading to the cache's own loader.
	 */
	private final LoadingCache<String, Optional<PackageInfo>> appPackageInfoCache;
	/**
	 * Handed unchanged to every ClientAppIdentifier that authentication builds, for both the
	 * keyless and the key-based checks.
	 */
	private final Cache<String,List<String>> packagesInApk;
	private final boolean requireApiKeyForDebugApps;
	private final boolean useAuthCache;
	private final TrigCalc trigCalc;
	/**
	 * Read once from APP_INSTALL_DATE in the constructor. It is the earliest start date any
	 * prediction may use and the base for every enoughData check on service history.
	 */
	private final long installDate;
	/**
	 * Look-back limits in days, read once at construction. maxDaysBackApp clamps each app's start
	 * date in useAppsInNext, and maxDaysBackScreen clamps the start date in usePhoneInNext.
	 */
	private final long maxDaysBackApp;
	private final long maxDaysBackScreen;

	private static final Logger logger = LoggerFactory.getLogger();
	private static final String CONSIA_SERVICE_UNAVAILABLE_MSG = "Consia is not currently available";
	private static final String CONSIA_GOOGLE_LOCATION_UNAVAILABLE_MSG = "Google location is unavailable";
	private static final String EXCEPTION_AUTHENTICATION_REQUIRED = "Problem encountered while processing client request; please authenticat first";
	private static final String EXCEPTION_AUTHENTICATION_FAILURE = "Problem encountered while authenticating client request";
	private static final String QUERY_EVENT_DELIMITER = ":";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms. It turns the day counts above into millisecond offsets from
	 * now.
	 */
	private static final long MILLISECONDS_PER_DAY = 86400000L;

	/**
	 * Fixes the two authentication flags and builds the float TrigCalc. It then reads the install
	 * date and the two look-back limits from the property table. Any value it does not manage to
	 * read keeps its default: the current time, 14 days and 60 days.
	 */
	@Inject
	public RemoteServiceImpl(final Context applicationContext, final PlaceManager placeManager, final PredictManager predictManager,
	                         final Supplier<Place> currentPlaceSupplier, final Cache<String,List<String>> packagesInApk, final LoadingCache<String, Optional<PackageInfo>> appPackageInfoCache) {
		this.placeManager = placeManager;
		this.currentPlaceSupplier = currentPlaceSupplier;
		this.predictManager = predictManager;
		this.applicationContext = applicationContext;
		this.appPackageInfoCache = appPackageInfoCache;
		this.packagesInApk = packagesInApk;

		this.requireApiKeyForDebugApps = false;
		this.useAuthCache = true;

		trigCalc = initTrigCalc();
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		long calInstallDate = System.currentTimeMillis();
		long calMaxDaysBackScreen = 14;
		long calMaxDaysBackApp = 60;

		// The three reads share one try, so a failure keeps the defaults only for the reads not
		// yet done. For example, if the screen limit throws, the install date already read is kept
		// while the app limit stays at 60.
		try {
			calInstallDate =  db.getPropertyDao().getLongValue("APP_INSTALL_DATE");
			calMaxDaysBackScreen = db.getPropertyDao().getLongValue("PREDICT_MAX_NUM_DAYS_PRIOR_SCREEN");
			calMaxDaysBackApp = db.getPropertyDao().getLongValue("PREDICT_MAX_NUM_DAYS_PRIOR_APP");

		} catch (Exception e) {
			logger.e("RemoteServiceImpl:: APP_INSTALL_DATE, PREDICT_MAX_NUM_DAYS_PRIOR_SCREEN or PREDICT_MAX_NUM_DAYS_PRIOR_APP not set in stats");
		} finally {
			// The handle is released on every path, whether the reads succeeded or threw.
			if(db != null) {
				db.release();
			}
		}
		this.installDate = calInstallDate;
		this.maxDaysBackScreen = calMaxDaysBackScreen;
		this.maxDaysBackApp = calMaxDaysBackApp;
	}

	/**
	 * Answers whether the phone will be used within duration ms and writes use and probability
	 * into phoneResult. A refused call or a non-positive duration returns FAILURE with use false
	 * and probability 0. Too little history returns SUCCESS with use true and probability 1.
	 */
	@Override
	public ConsiaResponseParcelable<PhoneResultParcelable> usePhoneInNext(long duration, PhoneResultParcelable phoneResult, StatusParcelable status) throws RemoteException {
		logger.d("RemoteServiceImpl::To process usePhone(%d)", duration);
		long start = System.currentTimeMillis();
		ConsiaResponseParcelable<PhoneResultParcelable> response = null;

		if (!authenticateRequest()) {
			status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
			status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
			log(status, "usePhoneInNext", String.valueOf(duration), null, null, null, null, null);
			phoneResult.setUse(false);
			phoneResult.setProbabilityOfUse(0.0);
			response = new ConsiaResponseParcelable<PhoneResultParcelable>(ConsiaResponseCode.FAILURE, phoneResult);
		} else if (isConsiaDisabled()) {
			status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "usePhoneInNext", String.valueOf(duration), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			phoneResult.setUse(false);
			phoneResult.setProbabilityOfUse(0.0);
			response = new ConsiaResponseParcelable<PhoneResultParcelable>(ConsiaResponseCode.FAILURE, phoneResult);
		} else {

			//check for valid time period
			if (duration <= 0 ) {
				status.setCode(HttpURLConnection.HTTP_MULT_CHOICE);
				status.setDescription("Invalid time period.");
				log(status, "usePhoneInNext", String.valueOf(duration), null, null, null, null, null);
				phoneResult.setUse(false);
				phoneResult.setProbabilityOfUse(0.0);
				response = new ConsiaResponseParcelable<PhoneResultParcelable>(ConsiaResponseCode.FAILURE, phoneResult);
			} else {
				GregorianCalendar beginOfDataCollection = new GregorianCalendar();
				Calendar now = Calendar.getInstance();
				int minDaysForPrediction;
				minDaysForPrediction = (new PropertyManagerImpl()).getIntProperty("PREDICT_MIN_NUM_DAYS_DATA");

				// enoughData counts past days of the same kind as today since installDate.
				// beginOfDataCollection is handed over only as scratch space.
				if(!enoughData(installDate, minDaysForPrediction, beginOfDataCollection, now)) {
					logger.d("not enough data to make confident prediction");
					phoneResult.setUse(true);
					phoneResult.setProbabilityOfUse(1.0);
					response = new ConsiaResponseParcelable<PhoneResultParcelable>(ConsiaResponseCode.SUCCESS, phoneResult);
				} else {
					String result = null;
					boolean usePhone = false;
					try {
						final long now1 = now.getTimeInMillis();
						final long maxDaysBackMilli;
						long maxDaysBackDate = 0;
						// The start date is the later of the install date and now minus
						// maxDaysBackScreen days, and a limit of zero or less turns the clamp off.
						// With a 14-day limit at day 100, an install on day 90 gives start day 90
						// because day 86 is earlier. An install on day 80 gives start day 86.
						if(maxDaysBackScreen > 0) {
							maxDaysBackDate = now1 - (MILLISECONDS_PER_DAY * (long) maxDaysBackScreen);
						}
						maxDaysBackMilli = maxDaysBackDate;
						final long startDate;
						if(maxDaysBackScreen > 0 && maxDaysBackMilli >= installDate) {
							startDate = maxDaysBackMilli;
						} else {
							startDate = installDate;
						}
						// The prediction is timed from a fresh clock read, which may be a few ms
						// after now1.
						final AppResult appResult = predictManager.usePhone(duration, System.currentTimeMillis(), startDate);
						usePhone = appResult.getResult();
						result = appResult.toString();
						logger.d("RemoteServiceImpl::Use phone: %b", usePhone);
						phoneResult.setUse(usePhone);
						phoneResult.setProbabilityOfUse(appResult.getProbability());
					} catch (Exception e) {
						logger.e("RemoteServiceImpl::Problem encountered while calling usePhoneInNext", e);
						usePhone = false;
					}

					log(status, "usePhoneInNext", String.valueOf(duration), result, null, String.valueOf(usePhone), null, null);

					long runTime = System.currentTimeMillis() - start;
					logger.d("RemoteServiceImpl::usePhoneInNext took %dms", runTime);
					response = new ConsiaResponseParcelable<PhoneResultParcelable>(ConsiaResponseCode.SUCCESS, phoneResult);
				}
			}
		}
		return response;
	}

	/**
	 * Predicts through PredictManager.haveWifi whether wifi will be available within duration ms.
	 * It returns one of the shared TRUE, FALSE or FAILURE constants. Too little history answers
	 * FALSE, and so does a prediction that throws, after the error is logged.
	 */
	@Override
	public ConsiaResponseParcelable<Boolean> wifiAvailableInNext(long duration, StatusParcelable status) throws RemoteException {
		long start = System.currentTimeMillis();
		logger.d("RemoteServiceImpl::To process haveWifi(%d)", duration);
		ConsiaResponseParcelable<Boolean> response;

		// Here the APP_ON switch is checked before authentication, so a disabled service answers
		// HTTP_NOT_FOUND even to a caller that never authenticated.
		if (isConsiaDisabled()) {
			status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "wifiAvailableInNext", String.valueOf(duration), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);

			response = ConsiaResponseParcelable.FAILURE;
		} else if (!authenticateRequest()) {
			status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
			status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
			log(status, "wifiAvailableInNext", String.valueOf(duration), null, null, null, null, null);

			response = ConsiaResponseParcelable.FAILURE;
		} else {

			//check for valid time period
			if (duration <= 0 ) {
				status.setCode(HttpURLConnection.HTTP_MULT_CHOICE);
				status.setDescription("Invalid time period.");
				log(status, "wifiAvailableInNext", String.valueOf(duration), null, null, null, null, null);
				response = ConsiaResponseParcelable.FAILURE;
			} else {
				GregorianCalendar beginOfDataCollection = new GregorianCalendar();
				Calendar now = Calendar.getInstance();
				int minDaysForPrediction;
				minDaysForPrediction = (new PropertyManagerImpl()).getIntProperty("PREDICT_MIN_NUM_DAYS_DATA");

				if(!enoughData(installDate, minDaysForPrediction, beginOfDataCollection, now)) {
					logger.d("not enough data to make confident prediction");
					response = ConsiaResponseParcelable.FALSE;
				} else {
					boolean haveWifi = false;
					String result = null;
					try {
						final PlaceResult placeResult = predictManager.haveWifi(System.currentTimeMillis(), duration);
						haveWifi = placeResult.isHaveWifi();
						result = placeResult.toString();

					} catch (Exception e) {
						logger.e("RemoteServiceImpl::Problem encountered while calling wifiAvailableInNext", e);
						haveWifi = false;
					}

					log(status, "wifiAvailableInNext", String.valueOf(duration), result, null, String.valueOf(haveWifi), null, null);
					logger.d("RemoteServiceImpl::haveWifi: " + haveWifi);

					long runTime = System.currentTimeMillis() - start;
					logger.d("RemoteServiceImpl::wifiAvailableInNext took %dms", runTime);
					// Returning the shared constants instead of new objects lets
					// wifiUnavailableInNext compare this result by reference.
					response = haveWifi ? ConsiaResponseParcelable.TRUE : ConsiaResponseParcelable.FALSE;
				}
			}

		}

		return response;
	}

	/**
	 * Answers the opposite of wifiAvailableInNext after running the same gates and data check. Too
	 * little history answers TRUE here, mirroring the FALSE that the other method gives in that
	 * case.
	 */
	@Override
	public ConsiaResponseParcelable<Boolean> wifiUnavailableInNext(
			long duration, StatusParcelable status) throws RemoteException {
		long start = System.currentTimeMillis();
		logger.d("RemoteServiceImpl::To process haveWifi(%d)", duration);
		ConsiaResponseParcelable<Boolean> response;

		if (isConsiaDisabled()) {
			status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "wifiUnavailableInNext", String.valueOf(duration), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			
			response = ConsiaResponseParcelable.FAILURE;
		} else if (!authenticateRequest()) {
			status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
			status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
			log(status, "wifiUnavailableInNext", String.valueOf(duration), null, null, null, null, null);

			response = ConsiaResponseParcelable.FAILURE;
		} else {

			//check for valid time period
			if (duration <= 0 ) {
				status.setCode(HttpURLConnection.HTTP_MULT_CHOICE);
				status.setDescription("Invalid time period.");
				log(status, "wifiUnavailableInNext", String.valueOf(duration), null, null, null, null, null);
				response = ConsiaResponseParcelable.FAILURE;
			} else {
				GregorianCalendar beginOfDataCollection = new GregorianCalendar();
				Calendar now = Calendar.getInstance();
				int minDaysForPrediction;
				minDaysForPrediction = (new PropertyManagerImpl()).getIntProperty("PREDICT_MIN_NUM_DAYS_DATA");

				if(!enoughData(installDate, minDaysForPrediction, beginOfDataCollection, now)) {
					logger.d("not enough data to make confident prediction");
					response = ConsiaResponseParcelable.TRUE;
				} else {
					boolean haveWifi = false;

					// The inner call repeats authentication, the APP_ON check and the data check,
					// writes its own audit row, and may overwrite status. haveWifi ends true only
					// when that call returned the FALSE constant, so the reply is the negation of
					// it. A FAILURE from the inner call also ends as FALSE here.
					if (wifiAvailableInNext(duration, status) == ConsiaResponseParcelable.FALSE) {
						haveWifi = true;
					}
					log(status, "wifiUnavailableInNext", String.valueOf(duration), null, null, String.valueOf(haveWifi), null, null);
					logger.d("RemoteServiceImpl::haveWifi: " + haveWifi + ")");

					long runTime = System.currentTimeMillis() - start;
					logger.d("RemoteServiceImpl::wifiUnavailableInNext took %dms", runTime);
					response = haveWifi ? ConsiaResponseParcelable.TRUE : ConsiaResponseParcelable.FALSE;
				}

			}
		}

		return response;
	}

	/**
	 * Fills locationDetailsParcelable from the current place, or failing that from the current
	 * grid: midpoint coordinates, name, wifi flag, whether it is new, visit start time and grid
	 * id. On top of the usual gates it requires network location to be available. Once past the
	 * gates it answers SUCCESS even when an exception stopped the filling part way.
	 */
	@Override
	public ConsiaResponseParcelable<LocationDetailsParcelable> getCurrentLocationDetails(LocationDetailsParcelable locationDetailsParcelable, StatusParcelable status)
			throws RemoteException {

		logger.d("RemoteServiceImpl::To process getCurrentLocationDetails");
		ConsiaResponseParcelable<LocationDetailsParcelable> response;
		long start = System.currentTimeMillis();

		if (!authenticateRequest()) {
			status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
			status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
			log(status, "getCurrentLocationDetails", null, null, null, null, null, null);
			response = ConsiaResponseParcelable.FAILURE_GET_CURRENT_LOCATION_DETAILS;
		} else if (isConsiaDisabled()) {
			status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "getCurrentLocationDetails", String.valueOf(locationDetailsParcelable), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			response = ConsiaResponseParcelable.FAILURE_GET_CURRENT_LOCATION_DETAILS;
		} else if (!isGoogleLocationAvailable()) {
			status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			status.setDescription(CONSIA_GOOGLE_LOCATION_UNAVAILABLE_MSG);
			log(status, "getCurrentLocationDetails", String.valueOf(locationDetailsParcelable), null, null, CONSIA_GOOGLE_LOCATION_UNAVAILABLE_MSG, null, null);
			response = ConsiaResponseParcelable.FAILURE_GET_CURRENT_LOCATION_DETAILS;
		} else {
			ConsiaDatabase db = null;
			try {
				db = ConsiaDatabaseFactory.getInstance().getDb();
				final Place currentPlace = currentPlaceSupplier.get();
				PlaceEntity placeEntity = null;
				GridEntity gridEntity;
				boolean wifiAvailable = false;
				boolean newPlace = true;
				boolean noVisit = false;
				long mostRecentVisitDate = 0;
				long gridId = 0;

				// A known Place takes precedence over the grid. Its wifi and first-visit flags
				// come from the place table and its visit time from PlaceManager, while gridId
				// still records the current grid.
				if (currentPlace != null && !currentPlace.equals(Place.UNKNOWN)) {
					mostRecentVisitDate = placeManager.getCurrentPlaceVisitStartTime();
					// A non-positive start time is only logged. It is still written to the parcel
					// further down.
					if (mostRecentVisitDate <= 0) {
						logger.e("RemoteServiceImpl::Problem encountered while calling getCurrentLocationDetails, " +
								"PlaceManager returned " + mostRecentVisitDate + " for visit start time for current Place" +
								currentPlace.getId());
					}
					wifiAvailable = db.getPlaceDao().isWifiAvailable(currentPlace.getId());
					newPlace = db.getPlaceDao().isFirstVisit(currentPlace.getId());
					gridId = placeManager.getCurrentGrid().getId();
					logger.d("RemoteServiceImpl::getCurrentLocationDetails getting placeEntity for place: %d", currentPlace.getId());
					placeEntity = db.getPlaceDao().get(currentPlace.getId());
					if (placeEntity != null) {
						logger.d("RemoteServiceImpl::getCurrentLocationDetails got placeEntity: %s", placeEntity);
						// Without a TrigCalc the caller's coordinates and name are left as sent,
						// but the flags below are still set.
						if (trigCalc != null) {
							LatLng latLng = trigCalc.midPointOf(placeEntity.getBounds());
							locationDetailsParcelable.setLatitude(latLng.getLatitude());
							locationDetailsParcelable.setLongitude(latLng.getLongitude());
							locationDetailsParcelable.setName(placeEntity.getName());
						} else {
							logger.d("RemoteServiceImpl::getCurrentLocationDetails trigCalc is null");
						}
					} else {
						logger.d("RemoteServiceImpl::getCurrentLocationDetails could't find placeEntity in db");
					}
				} else {
					logger.d("RemoteServiceImpl::getCurrentLocationDetails no Place found for current location, attempting to find Grid");
					Grid currentGrid = placeManager.getCurrentGrid();
					// With no Place, the grid's own record supplies every field, and the name is
					// fixed to Unknown.
					if (currentGrid != null && !currentGrid.equals(Grid.UNKNOWN)) {
						gridEntity = db.getGridDao().get(currentGrid.getId());
						if (gridEntity != null && !gridEntity.equals(Grid.UNKNOWN)) {
							logger.d("RemoteServiceImpl::getCurrentLocationDetails: found grid %d", gridEntity.getId());
							mostRecentVisitDate = gridEntity.getMostRecentVisitDate();
							wifiAvailable = (gridEntity.getWifi() == 1);
							// A grid counts as new when its first and most recent visit dates are
							// equal, that is, when it has one recorded visit.
							newPlace = (gridEntity.getFirstVisitDate() == gridEntity.getMostRecentVisitDate());
							gridId = gridEntity.getId();

							LatLng latLng = trigCalc.midPointOf(gridEntity.getBounds());
							locationDetailsParcelable.setLatitude(latLng.getLatitude());
							locationDetailsParcelable.setLongitude(latLng.getLongitude());
							locationDetailsParcelable.setName("Unknown");

							// Check if wifi is available in near proximity
							final PropertyManagerImpl propertyManager = new PropertyManagerImpl();
							final boolean checkForWifiInGridProximity = propertyManager.getBooleanProperty("LOCATION_SERVICE_CHECK_FOR_WIFI_IN_PROXIMITY");
							logger.d("RemoteServiceImpl::getCurrentLocationDetails: checkForWifiInGridProximity %b", checkForWifiInGridProximity);

							// The proximity search runs only for a grid without wifi, only when
							// the property enables it, and only once the device has been in the
							// grid for at least the threshold. A threshold of 10 minutes, for
							// example, needs 10 × 60 × 1000 = 600,000 ms since the visit began.
							if (!wifiAvailable && checkForWifiInGridProximity) {
								final long threshold = propertyManager.getLongProperty("LOCATION_SERVICE_WIFI_IN_PROXIMITY_STATIONARY_THRESHOLD_MINS");
								logger.d("RemoteServiceImpl::getCurrentLocationDetails: checkForWifiInGridProximity: time: %d", (System.currentTimeMillis() - mostRecentVisitDate));
								if ((System.currentTimeMillis() - mostRecentVisitDate) >= (threshold * 60 * 1000)) {
									final Collection<PlaceEntity> wifiAvailablePlaces = db.getPlaceDao().get();
									final List<Place> closestPlaceNames = Lists.newArrayList();

									if (wifiAvailablePlaces != null && wifiAvailablePlaces.size() > 0) {
										// The search radius is the grid's average accuracy widened
										// by a percentage. A property of 20 gives a factor of 1 +
										// 20/100 = 1.2, turning 50 m into 60 m.
										final double proximityFactor = 1 + ((double) propertyManager.getLongProperty("LOCATION_SERVICE_WIFI_IN_PROXIMITY_DISTANCE_PERCENT")) / 100;
										final double gridAccuracyInMetres = proximityFactor * ((double) gridEntity.getAvgAccuracy());
										// A positive distance means a place with wifi lies within
										// that radius. closestPlaceNames is read right after the
										// call, so the call is relied on to put the nearest place
										// first.
										final double distanceToWifiPlace = placeManager.isGridNearPlaceWithWifi(currentGrid, wifiAvailablePlaces, closestPlaceNames, gridAccuracyInMetres);
										logger.d("RemoteServiceImpl::getCurrentLocationDetails: checkForWifiInGridProximity: distanceToWifiPlace: %f", distanceToWifiPlace);
										if (distanceToWifiPlace > 0) {
											logger.d("RemoteServiceImpl::getCurrentLocationDetails: wifi available in proximity to grid %d - at place %s", gridId, closestPlaceNames.get(0));
											wifiAvailable = true;

											// Marking the grid as having wifi and saving it lets
											// later calls take the getWifi() == 1 path directly,
											// without repeating the search.
											gridEntity.setWifi(1);
											final Collection<GridEntity> gridsToUpdate = Lists.newArrayList();
											gridsToUpdate.add(gridEntity);
											db.getGridDao().batchUpdate(gridsToUpdate);
										}
									}
								}
							}
						} else {
							// The grid is known to PlaceManager but absent from the table. It is
							// reported as not visited, with the last stored grid fix time as the
							// visit time.
							noVisit = true;
							logger.d("RemoteServiceImpl::getCurrentLocationDetails no gridEntity found for current location");
							mostRecentVisitDate = getLastKnownGridFixTime(db);
						}
					} else if (placeManager.getAndroidLocationAvailability() == AppEnums.ContextChange.LOCATION_UNAVAILABLE) {
						// Android location is not available: return the attributes of an unavailable place
						logger.d("RemoteServiceImpl::getCurrentLocationDetails: No Place or Grid found as Android location is not available. Returning attributes of UNAVAILABLE place");
						wifiAvailable = false;
						newPlace = false;
						mostRecentVisitDate = getLastKnownGridFixTime(db);
					} else {
						noVisit = true;
						logger.d("RemoteServiceImpl::getCurrentLocationDetails no Grid found for current location");
						mostRecentVisitDate = getLastKnownGridFixTime(db);
					}
				}
				// These five fields are written on every path through the try, so the caller's
				// values are replaced unless an exception came first.
				locationDetailsParcelable.setHasWifi(wifiAvailable);
				locationDetailsParcelable.setNewPlace(newPlace);
				locationDetailsParcelable.setNoVisit(noVisit);
				locationDetailsParcelable.setVisitStartTime(mostRecentVisitDate);
				locationDetailsParcelable.setGridId(gridId);
			} catch (Exception e) {
				logger.e("RemoteServiceImpl::Problem encountered while calling getCurrentLocationDetails", e);
			} finally {
				if (db != null) {
					db.release();
				}
			}
			log(status, "getCurrentLocationDetails", null, null, null, locationDetailsParcelable.toString(), null, null);
			logger.d("RemoteServiceImpl::getCurrentLocationDetails: %s", locationDetailsParcelable);

			long runTime = System.currentTimeMillis() - start;
			logger.d("RemoteServiceImpl::getCurrentLocationDetails took %dms", runTime);
			response = new ConsiaResponseParcelable<LocationDetailsParcelable>(ConsiaResponseCode.SUCCESS, locationDetailsParcelable);
		}
		return response;
	}

	/**
	 * Asks PredictManager for the place the user will be at, given duration and a latitude and
	 * longitude. The answer is described in locationDetails, with the predicted move time as the
	 * visit start. duration is logged as a Date, so it is handled here as a point in time.
	 */
	@Override
	public ConsiaResponseParcelable<LocationDetailsParcelable> getNextLocation(long duration, double latToUse, double lonToUse , LocationDetailsParcelable locationDetails,
	                                                                                                                                                   StatusParcelable status) throws RemoteException {
		PlaceEntity placeEntity = null;
		logger.d("RemoteServiceImpl::To process getNextLocation: time:%d :%s latitude:%f longitude:%f", duration, new Date(duration).toLocaleString(), latToUse, lonToUse);
		ConsiaResponseParcelable<LocationDetailsParcelable> response;
		long start = System.currentTimeMillis();

		if (!authenticateRequest()) {
			status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
			status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
			log(status, "getNextLocation", null, null, null, null, null, null);
			response = ConsiaResponseParcelable.FAILURE_GET_NEXT_LOCATION_DETAILS;
		} else if (isConsiaDisabled()) {
			status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "getNextLocation", String.valueOf(duration), String.valueOf(latToUse), String.valueOf(lonToUse), CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			
			response = ConsiaResponseParcelable.FAILURE_GET_NEXT_LOCATION_DETAILS;
		} else {
			ConsiaDatabase db = null;
			try {
				db = ConsiaDatabaseFactory.getInstance().getDb();

				final PlaceResult placeResult = predictManager.nextLocation(duration, latToUse, lonToUse, true);
				// With no result or no move time the method returns UNKNOWN early. The finally
				// block still releases the database on this return, but no audit row is written.
				if (placeResult != null && placeResult.getNextMoveTime() != null) {

					logger.d("Predicted place: %s at %d:%d", placeResult.getPlace(), placeResult.getNextMoveTime().get(Calendar.HOUR_OF_DAY), placeResult.getNextMoveTime().get(Calendar.MINUTE));
					// The predicted place is a string holding a place id. A value that does not
					// parse throws into the catch below, and the call then still answers SUCCESS.
					placeEntity = db.getPlaceDao().get(Long.parseLong(placeResult.getPlace()));
					LatLng latLng = null;
					if(placeEntity != null) {
						boolean wifiAvailable = db.getPlaceDao().isWifiAvailable(placeEntity.getId());
						boolean newPlace = db.getPlaceDao().isFirstVisit(placeEntity.getId());
						boolean noVisit = false;
						// For a predicted place, gridId is always 0 and noVisit always false.
						long mostRecentVisitDate = placeResult.getNextMoveTime().getTimeInMillis();
						long gridId = 0;
						locationDetails.setHasWifi(wifiAvailable);
						locationDetails.setNewPlace(newPlace);
						locationDetails.setNoVisit(noVisit);
						locationDetails.setVisitStartTime(mostRecentVisitDate);
						locationDetails.setGridId(gridId);
						Collection<Grid> grids = placeEntity.getGrids();
						// The coordinates come from the first grid the place's collection yields,
						// or from the place bounds if it has no grids.
						if(grids != null && grids.size() > 0) {
							// Use the first grid of the place
							for(Grid grid: grids) {
								GridSquare gridSq = GridSquare.create(grid.getId(),1);
								latLng = trigCalc.midPointOf(gridSq.getBounds());
								break;
							}
						} else {
							latLng = trigCalc.midPointOf(placeEntity.getBounds());
						}
					}

					// No place record means no coordinates. The parcel then gets zero coordinates,
					// an empty name and probability 0.
					if(latLng != null) {
						locationDetails.setLatitude(latLng.getLatitude());
						locationDetails.setLongitude(latLng.getLongitude());
						locationDetails.setName(placeEntity.getName());
						locationDetails.setProbability(placeResult.getProbability());
					} else {
						locationDetails.setLatitude(0.0);
						locationDetails.setLongitude(0.0);
						locationDetails.setName("");
						locationDetails.setProbability(0);
					}
				} else {
					logger.d("Predicting place not possible");
					response = new ConsiaResponseParcelable<LocationDetailsParcelable>(ConsiaResponseCode.UNKNOWN, locationDetails);
					return response;
				}
			} catch (Exception e) {
				logger.e("RemoteServiceImpl::Problem encountered while calling getNextLocation", e);
			} finally {
				if (db != null) {
					db.release();
				}
			}

			log(status, "getNextLocation", null, null, null, locationDetails.toString(), null, null);
			logger.d("RemoteServiceImpl::getNextLocation: " + locationDetails.toString());
			long runTime = System.currentTimeMillis() - start;
			logger.d("RemoteServiceImpl::getNextLocation took %dms", runTime);
			response = new ConsiaResponseParcelable<LocationDetailsParcelable>(ConsiaResponseCode.SUCCESS, locationDetails);
		}

		return response;
	}

	/**
	 * Accepts the types WIFI, ANYTHING (screen activity) and APP: followed by a value for one app.
	 * Any other type, a null type or a non-positive period gets HTTP_MULT_CHOICE and FAILURE.
	 * Otherwise the answer is whether that kind of activity fell inside the last timePeriod ms.
	 */
	@Override
	public ConsiaResponseParcelable<Boolean> queryEvent(String eventType, long timePeriod, StatusParcelable status) throws RemoteException {
		logger.d("RemoteServiceImpl::To process queryEvent(%s, %d, %d, %s)", eventType, timePeriod, status.getCode(), status.getDescription());
		long start = System.currentTimeMillis();
		ConsiaResponseParcelable<Boolean> response;

		if (!authenticateRequest()) {
			status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
			status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
			log(status, "queryEvent", eventType, String.valueOf(timePeriod), null, null, null, null);

			response = ConsiaResponseParcelable.FAILURE;
		} else if (isConsiaDisabled()) {
			status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "queryEvent", eventType, String.valueOf(timePeriod), null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);

			response = ConsiaResponseParcelable.FAILURE;
		} else {

			//check for valid event type and time period
			if (timePeriod <= 0 || (eventType == null || isEventNotValidType(eventType))) {
				status.setCode(HttpURLConnection.HTTP_MULT_CHOICE);
				status.setDescription("Event type or time period must be valid. timePeriod: " + timePeriod + " eventType: " + eventType);
				log(status, "queryEvent", eventType, String.valueOf(timePeriod), null, null, null, null);
				
				response = ConsiaResponseParcelable.FAILURE;
			} else {

				ConsiaDatabase db = null;
				// The branches below match on the trimmed type, and the audit row records the
				// trimmed form.
				final String eventTypeToCheck = eventType.trim();
				boolean result = false;
				try {
					db = ConsiaDatabaseFactory.getInstance().getDb();

					// The window begins at sinceDate. For example, a start of 1,000,000 and a
					// timePeriod of 300,000 give 700,000.
					final long sinceDate = start - timePeriod;
					if (eventTypeToCheck.equals(ApiEnums.EventType.WIFI.name())) {
						EventEntity wifiRadioOnEvent = db.getEventDao().getMostRecent(AppEnums.EventType.WIFI, AppEnums.ConnectionStatus.RADIO_ON.name());
						EventEntity wifiConnectedEvent = db.getEventDao().getMostRecent(AppEnums.EventType.WIFI, AppEnums.ConnectionStatus.CONNECTED.name());
						// WIFI is true only if two conditions hold. The latest radio-on event
						// began before the window and has duration 0, and the latest connected
						// event both began and ended before the window. Any exception from these
						// lookups is caught below and answers false.
						final boolean wifiEventPending = (wifiRadioOnEvent.getStartDate() < sinceDate && wifiRadioOnEvent.getDuration() == 0);
						final boolean connectEventPending = (wifiConnectedEvent.getStartDate() < sinceDate && wifiConnectedEvent.getEndDate() < sinceDate);
						if (wifiEventPending && connectEventPending) {
							result = true;
						}
					} else if (eventTypeToCheck.equals(ApiEnums.EventType.ANYTHING.name())) {
						// ANYTHING runs through up to four tests in order. First, the screen is on
						// now; second, the stored last screen event time is inside the window;
						// third, a raw screen event was captured at or after sinceDate; fourth,
						// the latest screen event started or ended inside the window. With no
						// screen history at all, the answer is true.
						PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
						if (powerManager.isScreenOn()) {
							// Screen is ON
							result = true;
						} else {
							// Screen is OFF: check the time of the last screen event
							final long lastScreenTime = db.getKeyValueDao().getLongValue("LAST_SCREEN_EVENT_TIME");
							// Only a positive stored time counts; zero or less sends the check on
							// to the raw events.
							if (lastScreenTime > 0) {
								// Value exists
								if (lastScreenTime > sinceDate) {
									// Screen was ON in last T msec ago
									result = true;
								} else {
									// Turned off before start date
									result = false;
								}
							} else {
								// No value stored: check for raw screen events since the start date
								result = isExistingRawEventAfter(db, AppEnums.EventType.SCREEN, sinceDate);
								if (!result) {
									final EventEntity screenOffEvent = db.getEventDao().getMostRecent(AppEnums.EventType.SCREEN, "");
									if (screenOffEvent != null) {
										if ((screenOffEvent.getEndDate() > sinceDate || screenOffEvent.getStartDate() > sinceDate)) {
											// Screen was ON within start period or just started...
											result = true;
										} else {
											// Screen wasn't ON within start period
											result = false;
										}
									} else {
										// No screen events at all: assume the screen may be in use
										result = true;
									}
								}
							}
						}
					} else if (eventTypeToCheck.startsWith(ApiEnums.EventType.APP.name() + QUERY_EVENT_DELIMITER)) {
						// The limit of 2 keeps any later colons inside the value, so APP:a:b gives
						// the value a:b.
						final String[] parts = eventTypeToCheck.split(QUERY_EVENT_DELIMITER, 2);
						if (parts.length == 2) {
							final String eventValue = parts[1];
							final EventEntity currentAppEvent = db.getEventDao().getMostRecent(AppEnums.EventType.APP, eventValue);
							// The app counts as used if its latest event ended, or began, after
							// sinceDate. No event for that value answers false.
							if (currentAppEvent != null &&
									(currentAppEvent.getEndDate() > sinceDate || currentAppEvent.getStartDate() > sinceDate)) {
								// Event was open in last T msec
								result = true;
							} else {
								// No event, or it closed before start date
								result = false;
							}
						}
					}
					logger.d("RemoteServiceImpl::queryEvent: %b", result);
				} catch (Exception e) {
					logger.e("Problem encountered while calling queryEvent", e);
					result = false;
				} finally {
					if (db != null) {
						db.release();
					}
				}

				log(status, "queryEvent", eventTypeToCheck, String.valueOf(timePeriod), null, String.valueOf(result), null, null);
				long runTime = System.currentTimeMillis() - start;
				logger.d("RemoteServiceImpl::queryEvent took %dms", runTime);
				response = result ? ConsiaResponseParcelable.TRUE : ConsiaResponseParcelable.FALSE;
			}
		}
		return response;
	}

	/**
	 * Use apps in next T milliseconds from now with probabilities for each app
	 */
	@Override
	public ConsiaResponseParcelable<List<AppResultParcelable>> useAppsInNext(
			List<String> appList, long duration,
			List<AppResultParcelable> appResults, StatusParcelable status)
					throws RemoteException {
		// Appends one AppResultParcelable per requested app to appResults. Predicted apps come
		// from PredictManager, followed by every app lacking data, each with use true and
		// probability 1. The duration check comes after the per-app data work, so a bad duration
		// still does that work before it fails.
		logger.d("RemoteServiceImpl::useAppsInNext: %s", appList);
		long start = System.currentTimeMillis();
		String appDisList = LoggingUtil.getAppListLog(appList);
		ConsiaResponseParcelable<List<AppResultParcelable>> response;

		if (!authenticateRequest()) {
			status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
			status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
			log(status, "useAppsInNext", appDisList, String.valueOf(duration), null, null, null, null);
			response = ConsiaResponseParcelable.FAILURE_USE_APPS_IN_NEXT;
		} else if (isConsiaDisabled()) {
			status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "useAppsInNext", appDisList, String.valueOf(duration), null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			
			response = ConsiaResponseParcelable.FAILURE_USE_APPS_IN_NEXT;
		} else {
			List<AppResult> appResultsLocal = null;
			List<String> tempAppList = Lists.newArrayList();
			final List<Long> installDatesLocal = Lists.newArrayList();
			final List<String> noDataAppsList = Lists.newArrayList();
			GregorianCalendar beginOfDataCollection = new GregorianCalendar();
			Calendar now = Calendar.getInstance();

			int minDaysForPrediction;
			minDaysForPrediction = (new PropertyManagerImpl()).getIntProperty("PREDICT_MIN_NUM_DAYS_DATA");
			logger.d("RemoteServiceImpl::got minDaysForPrediction: %d", minDaysForPrediction);

			//verify sufficient data on installation.
			if(!enoughData(installDate, minDaysForPrediction, beginOfDataCollection, now)) {
				// Too little service history puts every requested app into the no-data list. All
				// of them are then answered with use true and probability 1, and PredictManager is
				// not called.
				noDataAppsList.addAll(appList);

			} else {

				// tempAppList and installDatesLocal are filled in step, so index i in one matches
				// index i in the other. An app that is not installed is still added to both, with
				// the service install date, and is also marked as no-data.
				for(String app:appList) {
					final Optional<PackageInfo> packageInfo = appPackageInfoCache.getUnchecked(app);
					if (packageInfo.isPresent()) {
						// This local shadows the field only inside the if block. In the else
						// branch, installDate is the service install date.
						long installDate = packageInfo.get().firstInstallTime;
						installDatesLocal.add(installDate);
						logger.d("%s install date %s", app, new Date(installDate).toLocaleString());
						tempAppList.add(app);
					} else {
						logger.d(app +" not installed");
						noDataAppsList.add(app);
						tempAppList.add(app);
						installDatesLocal.add(installDate);
					}
				}

				// Limit each app's start date to the data collection window,
				// then check that each app has sufficient data
				for (int i = 0; i < installDatesLocal.size(); i++) {
					long maxMillisAgoCheckDate = now.getTimeInMillis() - (MILLISECONDS_PER_DAY * maxDaysBackApp);
					if (installDate > installDatesLocal.get(i)) {
						if (maxMillisAgoCheckDate > installDate) {
							installDatesLocal.set(i, maxMillisAgoCheckDate);
						} else {
							installDatesLocal.set(i, installDate);
						}
					} else {
						if (maxMillisAgoCheckDate > installDatesLocal.get(i)) {
							installDatesLocal.set(i, maxMillisAgoCheckDate);
						}
					}

					// The clamped date then goes through the same history check as the service
					// date. contains stops an app already marked not-installed from being listed
					// twice.
					if (!enoughData(installDatesLocal.get(i), minDaysForPrediction, beginOfDataCollection, now)) {
						logger.d("not enough data to make confident prediction + %d", installDatesLocal.get(i));
						if (!noDataAppsList.contains(tempAppList.get(i))) {
							noDataAppsList.add(tempAppList.get(i));
						}
					}
				}

				// Removing by index from both lists keeps them aligned. indexOf finds the first
				// matching entry, and remove(int) removes by position, not by value.
				for (String app : noDataAppsList) {
					int position = tempAppList.indexOf(app);
					tempAppList.remove(position);
					installDatesLocal.remove(position);
				}
			}

			//check for valid time period
			if (duration <= 0) {
				status.setCode(HttpURLConnection.HTTP_MULT_CHOICE);
				status.setDescription("AppList & time period must be valid. timePeriod: " + duration + ". AppList: " + appList);
				log(status, "useAppsInNext", appDisList, String.valueOf(duration), null, null, null, null);
				response = ConsiaResponseParcelable.FAILURE_USE_APPS_IN_NEXT;
			}  else {
				if (tempAppList.size() > 0) {
					try {
						// PredictManager gets the same start time used for timing, together with
						// the aligned app and start-date lists.
						appResultsLocal = predictManager.useApps(start, tempAppList, duration, installDatesLocal);
						for (AppResult result : appResultsLocal) {
							appResults.add(new AppResultParcelable(result.getApplication(), result.isResult(), result.getProbability()));
						}
					} catch (Exception e) {
						logger.e("RemoteServiceImpl::Problem encountered while calling useAppsInNext", e);
						log(status, "useAppsInNext", appDisList, String.valueOf(duration), null, null, null, null);
					}
				} else {
					appResultsLocal = Lists.newArrayList();
				}

				// Apps without enough data are answered as used with probability 1, the same
				// default usePhoneInNext gives.
				for (String app : noDataAppsList) {
					appResults.add(new AppResultParcelable(app, true, 1));
				}

				// log api' status, parameters, and result(s)
				log(status, "useAppsInNext", appDisList, String.valueOf(duration), null, LoggingUtil.getAppListLog(getPositiveAppNames(appResults)), null, null);

				long runTime = System.currentTimeMillis() - start;
				logger.d("RemoteServiceImpl::useAppsInNext took %dms", runTime);
				response = new ConsiaResponseParcelable<List<AppResultParcelable>>(ConsiaResponseCode.SUCCESS, appResults);
			}
		}

		return response;
	}

	/**
	 * Apps most likely to be used now
	 */
	@Override
	public ConsiaResponseParcelable<List<AppResultParcelable>> getMostLikelyApps(
			int numberOfApps, List<String> appBlackList,
			List<AppResultParcelable> appResults, StatusParcelable status)
					throws RemoteException {
		// Stores the blacklist as a user property, then asks PredictManager for numberOfApps apps
		// and appends them to appResults. The property write happens before the numberOfApps
		// check, so even a rejected call updates the stored blacklist.
		logger.d("RemoteServiceImpl::mostLikelyAppsToUse");

		long start = System.currentTimeMillis();
		String blackListDisList = LoggingUtil.getAppListLog(appBlackList);
		ConsiaResponseParcelable<List<AppResultParcelable>> response;

		if (!authenticateRequest()) {
			status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
			status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
			log(status, "mostLikelyAppsToUse", String.valueOf(numberOfApps), blackListDisList, null, EXCEPTION_AUTHENTICATION_REQUIRED, null, null);
			response = ConsiaResponseParcelable.FAILURE_GET_MOST_LIKELY_APPS;
		} else if (isConsiaDisabled()) {
			status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "mostLikelyAppsToUse", String.valueOf(numberOfApps), blackListDisList, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			
			response = ConsiaResponseParcelable.FAILURE_GET_MOST_LIKELY_APPS;
		} else {
			ConsiaDatabase database = null;

			try {
				database = ConsiaDatabaseFactory.getInstance().getDb();
				// skipNulls drops null entries, so [a, null, b] is stored as a,b. A failed write
				// is only logged, and the query goes on.
				String blacklistString = Joiner.on(",").skipNulls().join(appBlackList);
				database.getPropertyDao().setUserValue("PREDICT_ML_MOST_LIKELY_APPS_GLANCE_BLACKLIST", blacklistString);
			}
			catch (Exception e) {
				logger.e("RemoteServiceImpl::Problem encountered while calling getMostLikelyApps", e);
			} finally {
				if (database != null) {
					database.release();
				}
			}
			//check for valid number of apps.
			if (numberOfApps <= 0) {
				status.setCode(HttpURLConnection.HTTP_MULT_CHOICE);
				status.setDescription("Time period must be valid. numberOfApps: " + numberOfApps);
				log(status, "mostLikelyAppsToUse", String.valueOf(numberOfApps), blackListDisList, null, null, null, null);
				
				response = ConsiaResponseParcelable.FAILURE_GET_MOST_LIKELY_APPS;
			}  else {
				List<AppResult> appResultsLocal = null;
				if (numberOfApps > 0) {
					try {
						appResultsLocal = predictManager.getMostLikelyApps(appBlackList, numberOfApps);
					} catch (Exception e) {
						appResultsLocal = Lists.newArrayList();
						logger.e("RemoteServiceImpl::Problem encountered while calling useAppsInNext", e);
						log(status, "mostLikelyAppsToUse", String.valueOf(numberOfApps), blackListDisList, null, LoggingUtil.getAppListLog(getPositiveAppNames(appResults)), null, null);
					}
				} else {
					appResultsLocal = Lists.newArrayList();
				}
				logger.d("next apps to use: ");
				for (AppResult result : appResultsLocal) {
					logger.d(result.getApplication());
					appResults.add(new AppResultParcelable(result.getApplication(), result.getResult(), result.getProbability()));
				}

				// log api' status, parameters, and result(s)
				log(status, "mostLikelyAppsToUse", String.valueOf(numberOfApps), blackListDisList, null, LoggingUtil.getAppListLog(getPositiveAppNames(appResults)), null, null);

				long runTime = System.currentTimeMillis() - start;
				logger.d("RemoteServiceImpl::getMostLikelyApps took %dms", runTime);
				response = new ConsiaResponseParcelable<List<AppResultParcelable>>(ConsiaResponseCode.SUCCESS, appResults);
			}
		}

		return response;
	}


	/**
	 * Contacts most likely to be used, with forecasted probabilities
	 */
	@Override
	public ConsiaResponseParcelable getMostLikelyContacts(
			int numberOfContacts, List<String> contactsBlackList, String type,
			List<ContactResultParcelable> contactResults, StatusParcelable status) throws RemoteException {
		// Follows the same flow as getMostLikelyApps, for contacts. The blacklist is stored under
		// its own property, and the prediction gets the call start time and the service install
		// date. Each result is copied into a ContactResultParcelable appended to contactResults. A
		// count of zero or less gives an empty SUCCESS, not an error status.
		logger.d("RemoteServiceImpl::getMostLikelyContacts");

		long start = System.currentTimeMillis();
		String blackListDisList = Joiner.on(",").skipNulls().join(contactsBlackList);
		ConsiaResponseParcelable response;

		if (!authenticateRequest()) {
			status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
			status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
			log(status, "getMostLikelyContacts",String.valueOf(numberOfContacts), blackListDisList, type, EXCEPTION_AUTHENTICATION_REQUIRED, null, null);
			response = ConsiaResponseParcelable.FAILURE_GET_MOST_LIKELY_CONTACTS;
		} else if (isConsiaDisabled()) {
			status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "getMostLikelyContacts", String.valueOf(numberOfContacts), blackListDisList, type, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);

			response = ConsiaResponseParcelable.FAILURE_GET_MOST_LIKELY_CONTACTS;
		} else {
			ConsiaDatabase database = null;
			try {
				database =  ConsiaDatabaseFactory.getInstance().getDb();
				String blacklistString = Joiner.on(",").skipNulls().join(contactsBlackList);
				database.getPropertyDao().setUserValue("PREDICT_ML_CONTACTS_GLANCE_BLACKLIST", blacklistString);
			} catch (Exception e) {
				logger.e("RemoteServiceImpl::Problem encountered while calling getMostLikelyApps", e);
			} finally {
				if (database != null) {
					database.release();
				}
			}
			//check for valid number of contacts.
			List<com.solmero.consia.client.queryapi.ContactResult> results;
			if (numberOfContacts > 0) {
				try {
					// Lists.transform returns a lazy view, so each ContactResult is converted only
					// when the loop below reads it.
					results = Lists.transform(predictManager.getMostLikelyContacts(start, numberOfContacts, contactsBlackList,  type, installDate), new Function<ContactResult, com.solmero.consia.client.queryapi.ContactResult>() {

						@Nullable
						@Override
						public com.solmero.consia.client.queryapi.ContactResult apply(@Nullable ContactResult input) {
							return new com.solmero.consia.client.queryapi.ContactResult(input.getPhoneNumber(), input.getCommunicationType(), input.getProbabilityOfUse());
						}
					});

				} catch (Exception e) {
					results = Lists.newArrayList();
					logger.e("RemoteServiceImpl::Problem encountered while calling getMostLikelyContacts", e);
					log(status, "getMostLikelyContacts", String.valueOf(numberOfContacts), blackListDisList, type, results.toString(), null, null);
				}
			} else {
				results = Lists.newArrayList();
			}

			logger.d("next contacts: ");
			for (com.solmero.consia.client.queryapi.ContactResult result : results) {
				logger.d(result.toString());
				contactResults.add(new ContactResultParcelable(result.getPhoneNumber(), result.getCommunicationType(), result.getProbabilityOfUse()));
			}

			long runTime = System.currentTimeMillis() - start;
			logger.d("RemoteServiceImpl::getMostLikelyContacts took %dms", runTime);
			response = new ConsiaResponseParcelable(ConsiaResponseCode.SUCCESS, contactResults);
		}

		return response;
	}

	// For liveness check
	@Override
	public boolean ping(StatusParcelable status) throws RemoteException {
		// Answers true only when the caller is authenticated and APP_ON is set. Each refusal also
		// fills status and writes an audit row.
		final boolean ok;
		long start = System.currentTimeMillis();
		logger.d("RemoteServiceImpl::To process ping");

		if (!authenticateRequest()) {
			status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
			status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
			log(status, "ping", null, null, null, null, null, null);

			ok = false;
		} else if (isConsiaDisabled()) {
			status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "ping", null, null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			
			ok = false;
		} else {
			ok = true;
			// log api' status, parameters, and result(s)
			log(status, "ping", null, null, null, String.valueOf(ok), null, null);

			long runTime = System.currentTimeMillis() - start;
			logger.d("RemoteServiceImpl::ping took %dms", runTime);
		}

		return ok;
	}

	// Authenticates the calling app with the given API key
	@Override
	public boolean authenticate(String key, StatusParcelable status) throws RemoteException {
		// Failure is signalled by an exception from the key check, and any exception becomes
		// HTTP_FORBIDDEN and false. A caller that is already authenticated, or has the system uid,
		// or runs in this process, skips the key check and succeeds.
		final boolean ok;
		long start = System.currentTimeMillis();
		logger.d("RemoteServiceImpl::To process authenticate");

		try {
			authenticateRequest(key);
			ok = true;
		} catch (Exception e) {
			status.setCode(HttpURLConnection.HTTP_FORBIDDEN);
			status.setDescription(EXCEPTION_AUTHENTICATION_FAILURE);
			log(status, "authenticate", null, null, null, null, null, null);

			return false;
		}

		// log api' status, parameters, and result(s)
		log(status, "authenticate", null, null, null, String.valueOf(ok), null, null);

		long runTime = System.currentTimeMillis() - start;
		logger.d("RemoteServiceImpl::%s took %dms", "authenticate", runTime);

		return ok;
	}

	/**
	 * Scans the raw events of the type and stops at the first one captured at or after sinceDate.
	 * An empty collection answers false.
	 */
	private static boolean isExistingRawEventAfter(ConsiaDatabase consiaDb,
	                                               AppEnums.EventType eventType, long sinceDate) throws PersistenceException {
		for (RawEventEntity rawEvent : consiaDb.getRawEventDao().get(eventType.name())) {
			if (rawEvent.getCaptureDate() >= sinceDate) {
				logger.d("RemoteServiceImpl::isExistingRawEventAfter: found raw event of type: %s that occurred after: %d", rawEvent.getType(), sinceDate);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the stored LAST_KNOWN_GRID_FIX_TIME. It serves as the visit time whenever no grid
	 * record is available for the current location.
	 */
	private static long getLastKnownGridFixTime(ConsiaDatabase consiaDb) throws PersistenceException {
		return consiaDb.getKeyValueDao().getLongValue("LAST_KNOWN_GRID_FIX_TIME");
	}

	/**
	 * Validation for queryEvent. An APP: type needs something after the delimiter, because split
	 * drops trailing empty strings. APP: therefore splits into one part and is rejected, while
	 * APP:x splits into two and is accepted.
	 */
	private static boolean isEventNotValidType(String type) {
		final boolean wifiEvent = type.equals(AppEnums.EventType.WIFI.name());
		final boolean appOrScreenEvent = type.equals(ApiEnums.EventType.ANYTHING.name());
		final boolean specificAppEvent = (type.startsWith(ApiEnums.EventType.APP.name() + QUERY_EVENT_DELIMITER) && type.split(QUERY_EVENT_DELIMITER).length > 1);
		return (!wifiEvent && !appOrScreenEvent && !specificAppEvent);
	}

	/**
	 * Decides without a key. Callers with the system uid, or calling from this same process, pass
	 * at once. Other apps pass only if KeyAuthenticator already holds their unique id as
	 * authenticated.
	 */
	private boolean authenticateRequest() {
		logger.d("SBG request authentication.");
		boolean authenticated = true;
		long start = System.currentTimeMillis();
		long runTime;
		ClientAppIdentifier clientApp = new ClientAppIdentifier(applicationContext.getPackageManager(), applicationContext, this.packagesInApk);
		//Requests from the system or from this process need no authentication.
		if(clientApp.getCallingUid() == Process.SYSTEM_UID || clientApp.getCallingPid() == Process.myPid()) {
			logger.d("Calling app has same pid with api provider app or has system uid, therefore no need to authenticate request");
			return authenticated;
		}

		String uniqueApp = clientApp.getUniqueAppId();
		if(KeyAuthenticator.userAlreadyAuthenticated(uniqueApp)) {
			logger.d("App: "+ uniqueApp + " already authenticated.");
			runTime = System.currentTimeMillis() - start;
			logger.d("RemoteServiceImpl::authenticateRequest took " +runTime +"ms");
			authenticated = true;
		} else {
			authenticated = false;
		}

		return authenticated;
	}

	/**
	 * Runs the key check only for callers not already accepted. It collects the caller's APK
	 * signatures and unique id, and authenticateApiKey is relied on to throw when the key does not
	 * match; authenticate reports that as failure.
	 */
	private void authenticateRequest(String key) throws Exception {
		long start = System.currentTimeMillis();
		if(!authenticateRequest()) {
			logger.d("SBG start apiKey authentication.");
			ClientAppIdentifier clientApp = new ClientAppIdentifier(applicationContext.getPackageManager(), this.applicationContext, this.packagesInApk);
			Collection<byte[]> sigs = clientApp.getApkDigitalSignatures();
			logger.d("APK has: " + sigs.size() + " signature(s).");
			final String uniqueApp = clientApp.getUniqueAppId();
			KeyAuthenticator authenticator = new KeyAuthenticator(key, sigs, uniqueApp, requireApiKeyForDebugApps);
			authenticator.authenticateApiKey();
			logger.d("Client key authenticated for app: " + uniqueApp);
			long runTime = System.currentTimeMillis() - start;
			logger.d("RemoteServiceImpl::authenticateRequest took " +runTime +"ms");
		}
	}

	/**
	 * Returns a new array of the client versions 1 to 5 on every call.
	 */
	@Override
	public int[] getSupportedClientVersions() throws RemoteException {
		return new int[]{1,2,3,4,5};
	}

	/**
	 * Writes one LogApiEntity only while LOG_API is true. It holds the time, the status code and
	 * text, the API name received as dateApi, and six argument strings, any of which may be null.
	 * Errors are logged and swallowed, so a failed write never changes the query's answer. Each
	 * call takes and releases its own database handle.
	 */
	private static void log(StatusParcelable status, String dateApi, String arg1,
	                        String arg2, String arg3, String arg4, String arg5, String arg6) {

		ConsiaDatabase db = null;
		try {
			db = ConsiaDatabaseFactory.getInstance().getDb();
			if(db.getPropertyDao().getBooleanValue("LOG_API")) {
				LogApiEntity logApiEntity = new LogApiEntity(System.currentTimeMillis(),
						status.getCode(), status.getDescription(), dateApi, arg1, arg2, arg3, arg4, arg5, arg6);
				db.getLogApiDao().insert(logApiEntity);
			}
		} catch (Exception e) {
			logger.e("Problem logging Consia api calls", e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
	}

	/**
	 * Disabled means APP_ON reads false. A PersistenceException while reading it leaves the
	 * service treated as enabled.
	 */
	private static boolean isConsiaDisabled() {
		boolean isConsiaDisabled = false;
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			final boolean appOn =  db.getPropertyDao().getBooleanValue("APP_ON");
			if(!appOn) {
				isConsiaDisabled = true;
			}
		} catch (PersistenceException e) {
			logger.e("Problem while checking if Consia data collection is enabled: " + e.getMessage(), e);
		} finally {
			db.release();
		}
		return isConsiaDisabled;
	}

	/**
	 * TRUE needs only the settings check, FALSE always answers false, and AUTO needs both a
	 * network provider and the settings check. The property is read from the database again for
	 * each comparison.
	 */
	private boolean isGoogleLocationAvailable() {
		boolean googleLocationAvailable = false;
		if (getPropertyGLSCapableType().equals(GoogleLocationServicesCapableType.TRUE)) {
			googleLocationAvailable = isGoogleLocationServicesEnabled();
		} else if (getPropertyGLSCapableType().equals(GoogleLocationServicesCapableType.FALSE)) {
			googleLocationAvailable = false;
		} else if (getPropertyGLSCapableType().equals(GoogleLocationServicesCapableType.AUTO)) {
			if (isGoogleLocationServicesCapable() && isGoogleLocationServicesEnabled()) {
				googleLocationAvailable = true;
			}
		}
		return googleLocationAvailable;
	}

	/**
	 * Capable means LocationManager has a network provider at all, whether or not that provider is
	 * switched on.
	 */
	private boolean isGoogleLocationServicesCapable() {
		final boolean glsCapable;
		final LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
		final LocationProvider locationProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
		if (locationProvider == null) {
			glsCapable = false;
		} else {
			glsCapable = true;
		}
		return glsCapable;
	}

	/**
	 * Enabled means the secure LOCATION_PROVIDERS_ALLOWED setting lists the network provider, and
	 * a null or blank value counts as off. The test is a plain substring match on the stored text.
	 */
	public boolean isGoogleLocationServicesEnabled() {
		final String glsProvidersAllowed = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (glsProvidersAllowed == null
				|| "".equals(glsProvidersAllowed)
				|| !glsProvidersAllowed.contains(LocationManager.NETWORK_PROVIDER)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * AUTO is both the default handed to the property lookup and the value kept if the lookup
	 * throws.
	 */
	private static GoogleLocationServicesCapableType getPropertyGLSCapableType() {
		GoogleLocationServicesCapableType typeProperty = GoogleLocationServicesCapableType.AUTO;
		final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			typeProperty = db.getPropertyDao().getEnumValue(GoogleLocationServicesCapableType.class, "GOOGLE_LOCATION_SERVICES_CAPABLE", typeProperty);
		} catch (Exception e) {
			logger.e("Failed to get property: GOOGLE_LOCATION_SERVICES_CAPABLE" + e.getMessage(), e);
		} finally {
			db.release();
		}
		return typeProperty;
	}

	/**
	 * Counts days before today, back to installDate, whose CalendarUtils.isWeekday value matches
	 * today's, and answers true as soon as minDaysForPrediction of them are found. If every
	 * earlier day matches, an install 5 days ago with a minimum of 3 answers true on the third day
	 * back.
	 */
	private static boolean enoughData(long installDate, int minDaysForPrediction, Calendar beginOfDataCollection, Calendar now) {
		// The caller's calendar is overwritten here and used only as the lower bound of the loop.
		beginOfDataCollection.setTimeInMillis(installDate);
		Calendar startPeriod = (Calendar)now.clone();
		// Counting starts one day before now, at the same time of day. A day landing exactly on
		// installDate is not after it and is not counted.
		startPeriod.add(Calendar.DATE, -1);
		int numberOfSimilarDays = 0;

		// Count past days of the same kind (weekday or weekend) as today since the install date
		while (startPeriod.after(beginOfDataCollection)) {
			if(CalendarUtils.isWeekday(startPeriod) == CalendarUtils.isWeekday(now) ) {
				numberOfSimilarDays++;
				if(numberOfSimilarDays == minDaysForPrediction) {
					return true;
				}
			}
			startPeriod.add(Calendar.DATE, -1);
		}

		// Reached only when the loop runs out first, so this passes only for a minimum of zero or
		// less.
		if(numberOfSimilarDays >= minDaysForPrediction) {
			return true;
		}
		return false;
	}

	/**
	 * Adapts java.lang.Math's double functions to TrigCalc's float interface by casting. Distances
	 * come out in metres using the haversine formula.
	 */
	private static TrigCalc initTrigCalc() {
		return TrigCalc.create(new NativeMath() {
			@Override
			public float ceil(float x) {
				return (float) Math.ceil(x);
			}

			@Override
			public float cos(float x) {
				return (float) Math.cos(x);
			}

			@Override
			public float floor(float x) {
				return (float) Math.floor(x);
			}

			@Override
			public float sin(float x) {
				return (float) Math.sin(x);
			}

			@Override
			public float sqrt(float x) {
				return (float) Math.sqrt(x);
			}
		}, DistanceUnit.Metre, TrigCalc.DistanceFunction.Haversine);
	}

	/**
	 * Collects the package names of results marked for use, which the audit rows record as the
	 * positive answers.
	 */
	private List<String> getPositiveAppNames(List<AppResultParcelable> appResults) {
		final List<String> appList = Lists.newArrayList();
		for (AppResultParcelable result : appResults) {
			if (result.getUse()) {
				appList.add(result.getPackageName());
			}
		}
		return appList;
	}

	/**
	 * Passes the apps to PredictManager only while ML_MODEL_BUILDER_SERVICE_ENABLED is true, with
	 * duplicates removed by the HashSet. When the property is false, or on any error, the reply is
	 * FALSE.
	 */
	@Override
	public ConsiaResponseParcelable<Boolean> registerApps(List<String> registeredApps, StatusParcelable status)
			throws RemoteException {
		logger.d("RemoteServiceImpl::To process registerApps(%d)", registeredApps.size());
		long start = System.currentTimeMillis();
		ConsiaResponseParcelable<Boolean> response;
		boolean result = false;
		if (!authenticateRequest()) {
			status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
			status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
			log(status, "registerApps", String.valueOf(registeredApps.size()), null, null, null, null, null);
			response = ConsiaResponseParcelable.FAILURE;
		} else if (isConsiaDisabled()) {
			status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
			log(status, "registerApps", String.valueOf(registeredApps.size()), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
			
			response = ConsiaResponseParcelable.FAILURE;
		} else {
			try {
				final PropertyManagerImpl propertyManager = new PropertyManagerImpl();
				if(propertyManager.getBooleanProperty("ML_MODEL_BUILDER_SERVICE_ENABLED")) {
					final boolean success = predictManager.registerApps(Sets.newHashSet(registeredApps));
					result = success;
				} else {
					logger.d("RemoteServiceImpl::ML_MODEL_BUILDER_SERVICE_ENABLED prop is false. Not registering apps.");
				}
			} catch (Exception e) {
				logger.e("RemoteServiceImpl::Problem encountered while calling registerApps", e);
			}

			log(status, "registerApps", String.valueOf(registeredApps.size()), null, null, String.valueOf(result), null, null);
			long runTime = System.currentTimeMillis() - start;
			logger.d("RemoteServiceImpl::registerApps took %dms", runTime);
			response = result ? ConsiaResponseParcelable.TRUE : ConsiaResponseParcelable.FALSE;
		}
		return response;
	}

	/**
	 * Checks BATTERY_LEARNING_MODE_COMPLETE before authentication. Until it is true, every caller
	 * gets SUCCESS with willCharge false, whether authenticated or not. Once it is true,
	 * willCharge, charge start and charge end come from PredictManager.
	 */
	@Override
	public ConsiaResponseParcelable<BatteryChargeResultParcelable> significantCharge(long existingChargeTime, long duration, long window
		, BatteryChargeResultParcelable batteryChargeResult
		, StatusParcelable status)
		throws RemoteException {
				logger.d("RemoteServiceImpl::To process significantCharge(%s)", duration);
				// This handle is held for the whole call, including the nested authentication and
				// APP_ON checks. The finally block releases it on every return.
				ConsiaDatabase database = ConsiaDatabaseFactory.getInstance().getDb();
				try {
					if (database.getPropertyDao().getBooleanValue("BATTERY_LEARNING_MODE_COMPLETE")) {

						long start = System.currentTimeMillis();
						ConsiaResponseCode responseCode = ConsiaResponseCode.UNKNOWN;

						if (!authenticateRequest()) {
							status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
							status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
							log(status, "significantCharge", String.valueOf(duration), null, null, null, null, null);
							return ConsiaResponseParcelable.FAILURE_GET_SIGNIFICANT_CHARGE;
						} else if (isConsiaDisabled()) {
							status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
							status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
							log(status, "significantCharge", String.valueOf(duration), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
							return ConsiaResponseParcelable.FAILURE_GET_SIGNIFICANT_CHARGE;
						} else {
							try {

								BatteryChargeResult result = predictManager.significantCharge(existingChargeTime, duration, window);
								batteryChargeResult.setWillCharge(result.willCharge());
								batteryChargeResult.setChargeStart(result.getChargeStart());
								batteryChargeResult.setChargeEnd(result.getChargeEnd());

								responseCode = ConsiaResponseCode.SUCCESS;

							} catch (Exception e) {
								logger.e("RemoteServiceImpl::Problem encountered while calling significantCharge", e);
								batteryChargeResult.setWillCharge(false);
								responseCode = ConsiaResponseCode.SUCCESS;
							}

							log(status, "significantCharge", String.valueOf(duration), null, null, String.valueOf(responseCode), null, null);

							long runTime = System.currentTimeMillis() - start;
							logger.d("RemoteServiceImpl::significantCharge took %dms", runTime);
							return new ConsiaResponseParcelable<BatteryChargeResultParcelable>(responseCode, batteryChargeResult);
						}
					} else {
						batteryChargeResult.setWillCharge(false);
						return new ConsiaResponseParcelable<BatteryChargeResultParcelable>(ConsiaResponseCode.SUCCESS, batteryChargeResult);
					}
				} catch (Exception e) {
					return ConsiaResponseParcelable.FAILURE_GET_SIGNIFICANT_CHARGE;
				} finally {
					database.release();
				}
	}

	/**
	 * Uses the same learning-mode gate as significantCharge. Before learning completes the reply
	 * is SUCCESS with -1. A failed prediction answers SUCCESS with 0, so the two cases carry
	 * different values.
	 */
	@Override
	public ConsiaResponseParcelable<Long> timeUntilBatteryAtPercent(int percentage, StatusParcelable status) throws RemoteException {
		logger.d("RemoteServiceImpl::To process timeUntilBatteryAtPercent(%s)", percentage);
		ConsiaDatabase database = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			if(database.getPropertyDao().getBooleanValue("BATTERY_LEARNING_MODE_COMPLETE")) {

				long start = System.currentTimeMillis();
				ConsiaResponseCode responseCode = ConsiaResponseCode.UNKNOWN;

				if (!authenticateRequest()) {
					status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
					status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
					log(status, "timeUntilBatteryAtPercent", String.valueOf(percentage), null, null, null, null, null);
					return ConsiaResponseParcelable.FAILURE_TIME_UNTIL_BATTERY_AT_PERCENT;
				} else if (isConsiaDisabled()) {
					status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
					status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
					log(status, "timeUntilBatteryAtPercent", String.valueOf(percentage), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
					return ConsiaResponseParcelable.FAILURE_TIME_UNTIL_BATTERY_AT_PERCENT;
				} else {

					Long result = 0L;
					try {
						result = predictManager.timeUntilBatteryAtPercent(percentage);
						responseCode = ConsiaResponseCode.SUCCESS;
					} catch (Exception e) {
						responseCode = ConsiaResponseCode.SUCCESS;
						logger.e("RemoteServiceImpl::Problem encountered while calling timeUntilBatteryAtPercent", e);
					}

					log(status, "timeUntilBatteryAtPercent", String.valueOf(percentage), null, null, String.valueOf(responseCode), String.valueOf(result), null);

					long runTime = System.currentTimeMillis() - start;
					logger.d("RemoteServiceImpl::timeUntilBatteryAtPercent result %d", result);
					logger.d("RemoteServiceImpl::timeUntilBatteryAtPercent took %dms", runTime);
					return new ConsiaResponseParcelable<Long>(responseCode, result);
				}
			} else {

				return new ConsiaResponseParcelable<Long>(ConsiaResponseCode.SUCCESS, -1l);
			}

		} catch (Exception e) {

			return ConsiaResponseParcelable.FAILURE_TIME_UNTIL_BATTERY_AT_PERCENT;
		} finally {
			database.release();
		}
	}

	/**
	 * Uses the same learning-mode gate again. Before learning completes, and when the prediction
	 * throws, the answer is SUCCESS with false. FAILURE comes only from the two refusals and from
	 * exceptions outside the prediction.
	 */
	@Override
	public ConsiaResponseParcelable<Boolean> batteryLifeWarning(long duration, StatusParcelable status) throws RemoteException {
		logger.d("RemoteServiceImpl::To process batteryLifeWarning(%s)", duration);
		ConsiaDatabase database = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			if(database.getPropertyDao().getBooleanValue("BATTERY_LEARNING_MODE_COMPLETE")) {

				long start = System.currentTimeMillis();
				ConsiaResponseCode responseCode = ConsiaResponseCode.UNKNOWN;

				if (!authenticateRequest()) {
					status.setCode(HttpURLConnection.HTTP_UNAUTHORIZED);
					status.setDescription(EXCEPTION_AUTHENTICATION_REQUIRED);
					log(status, "batteryLifeWarning", String.valueOf(duration), null, null, null, null, null);
					return ConsiaResponseParcelable.FAILURE;
				} else if (isConsiaDisabled()) {
					status.setCode(HttpURLConnection.HTTP_NOT_FOUND);
					status.setDescription(CONSIA_SERVICE_UNAVAILABLE_MSG);
					log(status, "batteryLifeWarning", String.valueOf(duration), null, null, CONSIA_SERVICE_UNAVAILABLE_MSG, null, null);
					
					return ConsiaResponseParcelable.FAILURE;
				} else {

					Boolean result = false;
					try {
						result = predictManager.batteryLifeWarning(duration);
						responseCode = ConsiaResponseCode.SUCCESS;
					} catch (Exception e) {
						responseCode = ConsiaResponseCode.SUCCESS;
						logger.e("RemoteServiceImpl::Problem encountered while calling batteryLifeWarning", e);
					}

					log(status, "batteryLifeWarning", String.valueOf(duration), null, null, String.valueOf(responseCode), String.valueOf(result), null);

					long runTime = System.currentTimeMillis() - start;
					logger.d("RemoteServiceImpl::batteryLifeWarning took %dms", runTime);
					return new ConsiaResponseParcelable<Boolean>(responseCode, result);
				}
			} else {

				return new ConsiaResponseParcelable<Boolean>(ConsiaResponseCode.SUCCESS, false);
			}

		} catch (Exception e) {

			return ConsiaResponseParcelable.FAILURE;
		} finally {
			database.release();
		}
	}

}
