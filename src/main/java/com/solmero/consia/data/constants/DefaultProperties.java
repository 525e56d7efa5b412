package com.solmero.consia.data.constants;

import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.server.common.GoogleLocationServicesCapableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the built-in property defaults, grouped by category. Nothing here is cached: every lookup
 * builds the whole set of lists again from the literals below.
 */
public class DefaultProperties {

	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private DefaultProperties() {
	}

	/**
	 * Returns a new map on each call, keyed by the category display names. Each value is a list of
	 * default entities for that category. The caller owns the map and the lists and may change
	 * them, since the next call builds fresh ones. No category list is empty, and the map never
	 * holds null keys or values.
	 */
	public static Map<String, Collection<PropertyEntity>> get() {

		// A HashMap gives no iteration order. Anything that walks this map must not depend on the
		// categories coming back in enum order or insertion order.
		Map<String, Collection<PropertyEntity>> categoryHash = new HashMap<String, Collection<PropertyEntity>>();

		// Each list is an anonymous ArrayList subclass filled by its instance initializer at
		// construction. ArrayList is Serializable, so each subclass declares its own fixed
		// serialVersionUID. Because get() is static, the subclasses hold no reference to an
		// enclosing instance.
		ArrayList<PropertyEntity> cachePropertyList = new ArrayList<PropertyEntity>() {
			private static final long serialVersionUID = 1L;
			{
				// CACHE PROPERTIES //
				add(new PropertyEntity("CURRENT_PLACE_CACHE_EXPIRY_MINS", 5));
				add(new PropertyEntity("PLACE_DAO_CACHE_INVALIDATION_TIME_MINS", 5));
				add(new PropertyEntity("CACHE_STATS_LOGGING_FREQUENCY", 0)); // Used by cache to determine how often it should log statistics - 0 disables
				add(new PropertyEntity("CACHE_PROPERTY_ENTRY_INVALIDATION_TIME", 300L)); // time used in most caches
				add(new PropertyEntity("CACHE_PROPERTY_SIZE", 200L)); // max number of keys held - used by most caches
				add(new PropertyEntity("QUERY_API_APK_PACKAGES_CACHE_EXPIRY_MINS", 180));
				add(new PropertyEntity("QUERY_API_CACHE_EXPIRY_MINS", 120));
			}
		};

		// Keys come from getDisplayName(). Two categories with the same display name would make
		// the later put replace the earlier list.
		categoryHash.put(DefaultPropertyCategory.CACHE.getDisplayName(), cachePropertyList);

		ArrayList<PropertyEntity> miscPropertyList = new ArrayList<PropertyEntity>() {
			private static final long serialVersionUID = 1L;
			{
				// MISC PROPERTIES //
				add(new PropertyEntity("APP_ON", null)); // Indicates whether the phone (service) should be on or off - This is controlled by the server // 0 = not on, 1 = on
				add(new PropertyEntity("APP_INSTALL_DATE", null)); // Used to store the date the app was first installed
				add(new PropertyEntity("GOOGLE_LOCATION_SERVICES_CAPABLE", GoogleLocationServicesCapableType.AUTO.name())); // Used to check if the user's device is capable of using Google Location Services API - auto, yes, no
				add(new PropertyEntity("SERVER_URL", "http://server.example/consia")); // The server url (used for receiving configuration data and uploading data)
				add(new PropertyEntity("SERVER_URL2", null)); // A second (back-up) server url (used for receiving configuration data and uploading data)
				add(new PropertyEntity("DEBUG_MODE", "false")); // Used by the debugging mode of the application
				add(new PropertyEntity("GZIP_COMPRESSION_ENABLED", "true")); // Whether gzip compression is enabled
				add(new PropertyEntity("PURGE_MAX_ROWS_MARGIN", 90));
				add(new PropertyEntity("PURGE_MIN_INTERVAL", 86400000L));
				add(new PropertyEntity("PURGE_ENABLED", true));
				add(new PropertyEntity("LOG_TO_LOGCAT", true)); // used to control whether logs should be sent to the Android logcat
				add(new PropertyEntity("LOG_LEVEL", Logger.Level.Info.toString())); // Used to determine which logging level should be used
				add(new PropertyEntity("LOG_API", false)); // Used to control whether the places api should be logged or not
				add(new PropertyEntity("FEEDBACK_ENABLED", true)); // Used to determine whether the user feedback part of the mobile application is enabled or not
				add(new PropertyEntity("STORAGE_DIRECTORY", "")); // Used to store the user defined path for storing location data. If a user has not defined the path this will be empty
				// BATTERY PROPERTIES //
				add(new PropertyEntity("BATTERY_BENEFIT_SCREEN_ON_TERMINATION_TIME", 1));// number of hours the screen can be on during screen off series (in the largest series within the idle analysis window) of events
				add(new PropertyEntity("BATTERY_BENEFIT_MIN_TIME_IDLE_GAP_IN_MINS", 30)); // mins - any series must be separated by a least this number of mins to be classed as a series of idle screen off events (if less than this value they will be classed as one series)
				add(new PropertyEntity("BATTERY_BENEFIT_MIN_CHARGE_DROP", 2)); // number of % points the battery charge must drop between this series for a pair of series to be classed as complementary
				add(new PropertyEntity("BATTERY_BENEFIT_MIN_NUM_IDLE_TIMES", 3)); // number of min idle times that must be detected before savings can be calculated
				add(new PropertyEntity("BATTERY_BENEFIT_MAX_NUM_DAYS", 7)); // The largest number of days that will be used in the idle analysis
				add(new PropertyEntity("BATTERY_BENEFIT_MAX_NUM_HOURS", 1));// The largest number of hours that a screen off event can be (i.e. if it exceeds this value, it is not classed as a complementary screen off event)
				// Float.MAX_VALUE is widened to double, so the stored default is about 3.4e38. It
				// can be read back into a float without overflowing to infinity. The two lines
				// below use the same value.
				add(new PropertyEntity("BATTERY_BENEFIT_ILM_DISCHARGE_RATE", (double) Float.MAX_VALUE)); // The discharge rate used by the IdleLifeMeter
				add(new PropertyEntity("BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE", (double) Float.MAX_VALUE)); // The discharge rate used by the IdleLifeActiveMeter
				add(new PropertyEntity("BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE", (double) Float.MAX_VALUE)); // The discharge rate used by the IdleLifeReCalibrateMeter
				add(new PropertyEntity("BATTERY_BENEFIT_DISCHARGE_RATE_GENERATED_TIME", null)); // The date and time the discharge rate was last generated
				add(new PropertyEntity("BATTERY_BENEFIT_CURRENT_MODE", null)); // The mode that the battery benefit service is currently using
				add(new PropertyEntity("BATTERY_BENEFIT_SAVINGS", 0.0)); // The savings - as percentage charge to gain.
				add(new PropertyEntity("BATTERY_BENEFIT_SAVINGS_GENERATED_TIME", null));

			}
		};

		categoryHash.put(DefaultPropertyCategory.MISC.getDisplayName(), miscPropertyList);

		ArrayList<PropertyEntity> captureEventsServicePropertyList = new ArrayList<PropertyEntity>() {
			private static final long serialVersionUID = 1L;
			{
				// CAPTURE EVENTS SERVICE PROPERTIES //
				add(new PropertyEntity("CAPTURE_SERVICE_ENABLED", true)); // [SVR] [EDIT]
				add(new PropertyEntity("CAPTURE_INTERVAL", 10000L)); // long
				add(new PropertyEntity("APP_CAPTURE_EVENT_QUEUE_DURATION", 300000L)); // long
				add(new PropertyEntity("APP_CAPTURE_OLD_ENABLED", true)); // (the old app event panel) boolean
				// FOR TESTING PURPOSES ONLY
				add(new PropertyEntity("FT_MODE", false)); // [SVR] [EDIT] this mode enables a time override for capture data to reside within a 2 day span for process events testing 
				// EULA
				add(new PropertyEntity("EULA_ENABLED_MODE", false)); // [SVR] [EDIT] used to display the end user license agreement
			}
		};

		categoryHash.put(DefaultPropertyCategory.CAPTURE_EVENTS_SERVICE.getDisplayName(), captureEventsServicePropertyList);

		ArrayList<PropertyEntity> procInfoServicePropertyList = new ArrayList<PropertyEntity>() {
			private static final long serialVersionUID = 1L;
			{
				// PROC INFO SERVICE PROPERTIES //
				add(new PropertyEntity("PROC_INFO_SERVICE_ENABLED", false)); // [SVR] [EDIT]
				add(new PropertyEntity("PROC_INFO_INTERVAL", 600000L)); // long
				add(new PropertyEntity("PROC_INFO_CAPTURE_ENABLED", false)); // [SVR] [EDIT] boolean
				add(new PropertyEntity("PROC_INFO_CPU_TIME_THRESHOLD", 100)); // [SVR] [EDIT] int
				add(new PropertyEntity("PROC_INFO_DATA_THRESHOLD", 0)); // [SVR] [EDIT] int
			}
		};

		categoryHash.put(DefaultPropertyCategory.PROC_INFO_SERVICE.getDisplayName(), procInfoServicePropertyList);

		ArrayList<PropertyEntity> cubeServicePropertyList = new ArrayList<PropertyEntity>() {
			private static final long serialVersionUID = 1L;
			{
				// CUBE SERVICE PROPERTIES //
				add(new PropertyEntity("CUBE_SERVICE_ENABLED", false)); // [SVR] [EDIT] boolean
				add(new PropertyEntity("CUBE_INTERVAL", 3600000L)); // long
			}
		};

		categoryHash.put(DefaultPropertyCategory.CUBE_SERVICE.getDisplayName(), cubeServicePropertyList);

		ArrayList<PropertyEntity> processEventServicePropertyList = new ArrayList<PropertyEntity>() {
			private static final long serialVersionUID = 1L;
			{
				// PROCESS EVENT SERVICE PROPERTIES //
				add(new PropertyEntity("PROCESS_EVENT_SERVICE_ENABLED", true)); // [SVR] [EDIT] boolean
				add(new PropertyEntity("PROCESS_EVENT_INTERVAL", 3600000L)); // long
				add(new PropertyEntity("CONTIGUOUS_EVENTS_INTERVAL", 300000L)); // long
				add(new PropertyEntity("EVENT_COMPRESS_APP_PAGE_SIZE", 1000)); // int
				add(new PropertyEntity("EVENT_COMPRESS_BATTERY_PAGE_SIZE", 1000)); // int
				add(new PropertyEntity("EVENT_COMPRESS_SCREEN_PAGE_SIZE", 1000)); // int
			}
		};

		categoryHash.put(DefaultPropertyCategory.PROCESS_EVENT_SERVICE.getDisplayName(), processEventServicePropertyList);

		ArrayList<PropertyEntity> wiFiEventServicePropertyList = new ArrayList<PropertyEntity>() {
			private static final long serialVersionUID = 1L;
			{
				// WIFI EVENT SERVICE PROPERTIES //
				add(new PropertyEntity("WIFI_EVENT_SERVICE_ENABLED", false)); // [SVR] [EDIT]
				add(new PropertyEntity("WIFI_EVENT_INTERVAL", 60000L)); // long
				add(new PropertyEntity("CONTIGUOUS_WIFI_EVENT_INTERVAL", 180000L)); // long
				add(new PropertyEntity("LAST_SWITCH_TIME", null)); // Date - used to store the last successful collection time
			}
		};

		categoryHash.put(DefaultPropertyCategory.WIFI_EVENT_SERVICE.getDisplayName(), wiFiEventServicePropertyList);

		ArrayList<PropertyEntity> placesPropertyList = new ArrayList<PropertyEntity>() {
			private static final long serialVersionUID = 1L;
			{

				add(new PropertyEntity("PLACE_GENERATION_SERVICE_ENABLED", true)); // [SVR] [EDIT] boolean
				add(new PropertyEntity("PLACE_GENERATION_INTERVAL", 1800000L)); // long
				add(new PropertyEntity("PLACE_GENERATION_MAX_GRID_DISTANCE", 550.0)); // double
				add(new PropertyEntity("PLACE_GENERATION_MIN_FIXES_IN_PLACE", 30)); // int
				add(new PropertyEntity("PLACE_GENERATION_MIN_FIXES_IN_GRID", 10)); // int
				add(new PropertyEntity("PLACE_GENERATION_DYNAMIC_RADIUS", false)); // boolean
				add(new PropertyEntity("PLACE_GENERATION_SEARCH_RADIUS_PERCENT", 20.0)); // double
				add(new PropertyEntity("PLACE_GENERATION_USE_VISIT_STATS", false)); // boolean
				add(new PropertyEntity("PLACE_GENERATION_MEAN_VISIT_TIME_MINS", 10)); // int
				add(new PropertyEntity("PLACE_GENERATION_VISIT_STD_DEV_PERCENT_OF_MEAN", 50)); // int
				add(new PropertyEntity("PLACE_GENERATION_LONGEST_VISIT_TIME_MINS", 120)); // int
				add(new PropertyEntity("LOCATION_SERVICE_ENABLED", true)); // [SVR] [EDIT] boolean
				add(new PropertyEntity("LOCATION_SERVICE_MIN_SEQUENTIAL_FIXES", 5)); // int
				add(new PropertyEntity("LOCATION_SERVICE_RUN_INTERVAL", 120000L)); // long
				// Each interval is a multiple of the one before it: 120000 times 5 gives 600000,
				// and 600000 times 2 gives 1200000. LOCATION_SERVICE_STATIONARY_DURATION below
				// uses the same 1200000.
				add(new PropertyEntity("LOCATION_SERVICE_RUN_INTERVAL_MODERATE", 600000L)); // long moderate interval (i.e. when using align & cluster)
				add(new PropertyEntity("LOCATION_SERVICE_RUN_INTERVAL_INFREQUENT", 1200000L)); // long infrequent interval (i.e. when using align & cluster)
				add(new PropertyEntity("LOCATION_SERVICE_STATIONARY_DURATION", 1200000L)); // long - used to keep track of how long the user has been stationary
				add(new PropertyEntity("LOCATION_SERVICE_TIMEOUT", 5000L)); // long
				add(new PropertyEntity("LOCATION_GRID_STATS_MIN_VISIT_FIXES", 0)); // int - this is used to enable/disable the location statistics for a grid, 0 is disabled any other number is the minimum number of fixes a visit requires

				// location availability/no fix properties
				add(new PropertyEntity("LOCATION_SERVICE_CONSEC_NO_FIX_TOLERANCE", 4)); // int - the number of consecutive no fix time outs the location service will allow
				add(new PropertyEntity("LOCATION_SERVICE_AVAILABILITY_TIMEOUT_MINS", 20)); // int - when this time since the last successful collection has been met a location availability period is generated 
				add(new PropertyEntity("LOCATION_SERVICE_LOG_TIMEOUTS_ENABLED", false)); // boolean - determines whether a timeout event will be inserted into the capture_event_location_timeout table (off by default)
				// in proximity properties
				add(new PropertyEntity("LOCATION_SERVICE_CHECK_FOR_WIFI_IN_PROXIMITY", false)); // boolean - used to determine whether the capture service should check for wifi in proximity at times when a signal cannot be obtained
				add(new PropertyEntity("LOCATION_SERVICE_WIFI_IN_PROXIMITY_STATIONARY_THRESHOLD_MINS", 5)); // int - the stationary threshold in mins
				add(new PropertyEntity("LOCATION_SERVICE_WIFI_IN_PROXIMITY_DISTANCE_PERCENT", 30)); // int two wifi's must be within this percent of the distance to the assumed location for it to be transferred into the event table
				// ad-hoc properties
				add(new PropertyEntity("LOCATION_TEST_MODE", false)); // boolean - a property to activate a test location mode within the capture/location service - requires the 'LOCATION_TEST_MODE_FILE' property 
				add(new PropertyEntity("LOCATION_TEST_MODE_FILE", ".consia/location.txt")); // path to the location test file used for the purpose of testing
				add(new PropertyEntity("LOG_LOCATION_FIXES", false)); // boolean - a property to activate location fix logging


				// place generation properties
				add(new PropertyEntity("PLACE_GENERATION_USE_TRANSITION_ALG", true)); // boolean - use the edge (transition) algorithm for place generation
				add(new PropertyEntity("PLACE_GENERATION_TRANSITION_ALG_EDGE_THRESHOLD", 1)); // int - the number of edges that are allowed between two points
				add(new PropertyEntity("PLACE_GENERATION_TRANSITION_ALG_DISTANCE_THRESHOLD", 5000)); // int - the maximum distance between two points
				add(new PropertyEntity("PLACE_GENERATION_TRANSITION_ALG_TIME_THRESHOLD_MINS", 4)); // int - the maximum time between two points
				add(new PropertyEntity("PLACE_GENERATION_TRANSITION_ALG_PERCENT_THRESHOLD", 10)); // int - the number of percentage edges that are allowed between two points
				add(new PropertyEntity("PLACE_GENERATION_TRANSITION_ALG_SECOND_PASS", false)); // boolean - whether we will do a secondary pass to pick up places with multiple points that were outside the 5km radius
				// timeline properties
				add(new PropertyEntity("TIMELINE_ENABLED", true)); // [SVR] [EDIT] enables or disables displaying the location timeline screen on the phone
			}
		};

		categoryHash.put(DefaultPropertyCategory.PLACES.getDisplayName(), placesPropertyList);

		ArrayList<PropertyEntity> predictPropertyList = new ArrayList<PropertyEntity>() {
			private static final long serialVersionUID = 1L;
			{
				add(new PropertyEntity("PREDICT_NUM_DAILY_INTERVALS", 48)); // [SVR] [EDIT] int
				add(new PropertyEntity("PREDICT_APP_LOCATION_FILTER", false)); // [SVR] [EDIT] boolean
				add(new PropertyEntity("PREDICT_TIME_TYPE", "single")); // [SVR] [EDIT] string
				add(new PropertyEntity("PREDICT_APP_PROBABILITY_THRESHOLD", 0.0)); // [SVR] [EDIT] double
				add(new PropertyEntity("PREDICT_APP_DOW_WEIGHT", 0.5)); // [SVR] [EDIT] double
				add(new PropertyEntity("PREDICT_APP_TIME_PERIOD_WEIGHT", 0.5)); // [SVR] [EDIT] double
				add(new PropertyEntity("PREDICT_AUTOMATIC_APP_THRESHOLD", true)); // [SVR] [EDIT] boolean
				add(new PropertyEntity("PREDICT_AUTOMATIC_APP_THRESHOLD_TYPE", "all")); // [SVR] [EDIT] string
				add(new PropertyEntity("PREDICT_DYNAMIC_INTERVALS", true)); // [SVR] [EDIT] boolean
				add(new PropertyEntity("PREDICT_DYNAMIC_FUZZY_MINS", 5)); // [SVR] [EDIT] int
				add(new PropertyEntity("PREDICT_USE_TIME_SINCE_LAST_APP", true)); // [SVR] [EDIT] boolean
				add(new PropertyEntity("PREDICT_USE_TREND_WEIGHTING", false)); // [SVR] [EDIT] boolean
				add(new PropertyEntity("PREDICT_TREND_WEIGHTING", 0.2)); // [SVR] [EDIT] double
				add(new PropertyEntity("PREDICT_MIN_NUM_DAYS_DATA", 2)); // [SVR] [EDIT] int
				add(new PropertyEntity("PREDICT_MIN_ALLOWED_EVENT_MINS", 10)); // [SVR] [EDIT] int
				add(new PropertyEntity("PREDICT_SECOND_PASS_FUZZY_ENABLED", true)); // [SVR] [EDIT] boolean - whether to enable secondary fuzzy for the dynamic intervals algorithms
				// The product is computed in long and then cast to int, so this default is stored
				// as an int. 30 * 60 * 1000 = 1,800,000 and, on the next line, 2 * 60 * 60 * 1000
				// = 7,200,000. Both are far below Integer.MAX_VALUE (2,147,483,647), so the cast
				// keeps the exact value.
				add(new PropertyEntity("PREDICT_MAX_APP_EVENT_DURATION", (int)(30L * 60L * 1000L))); // the largest value an app event can last for in the analyzer (currently set to half hour)
				add(new PropertyEntity("PREDICT_MAX_SCREEN_EVENT_DURATION", (int)(2L * 60L * 60L * 1000L))); // the largest value a screen event can last for in the analyzer (currently set to 2 hours)
				add(new PropertyEntity("PREDICT_VERBOSE_LEVEL", 0)); // [SVR] [EDIT] int
				add(new PropertyEntity("PREDICT_DEBUG_EVENTS", false)); // [SVR] [EDIT] boolean
				add(new PropertyEntity("PREDICT_REMOVE_UKNOWN_PLACES", false));
				add(new PropertyEntity("PREDICT_START_DATE", ""));
				add(new PropertyEntity("PREDICT_MAX_NUM_DAYS_PRIOR_APP", 60));
				add(new PropertyEntity("PREDICT_MAX_NUM_DAYS_PRIOR_SCREEN", 14));
				add(new PropertyEntity("PREDICT_ML_DATA_CAPTURE_ENABLED", false)); // [SVR] [EDIT] boolean - this controls whether we actually save the predict records to the database
				add(new PropertyEntity("PREDICT_ML_DATA_CAPTURE_SAMPLE_SEED", 50)); // [SVR] [EDIT] int - this controls what percentage of handshakes we collect as they come in
				// The filter is a single string holding several device model names joined by '%'.
				add(new PropertyEntity("PREDICT_ML_DATA_CAPTURE_SAMPLE_FILTER", "Nexus 4%HTC One%GT-I9300%GT-I9505%GT-I9305%GT-I9500%GT-I9502")); // [SVR] [EDIT] string, this contains those phones we accept requests from in the training phase
				add(new PropertyEntity("PREDICT_ML_DATA_CAPTURE_SERVER_KILL_SWITCH", false)); // [SVR] [EDIT] boolean -  this controls whether  we save the predict records to the database - on the server side - overrides everything
				add(new PropertyEntity("PREDICT_ML_PREDICTMANGER_ENABLED", false)); // [SVR] [EDIT] boolean -  this controls whether predict runs at all
				add(new PropertyEntity("ML_MODEL_BUILDER_SERVICE_ENABLED", false)); // [SVR] [EDIT] boolean -  this controls whether we run the multi-label random forest model builder
				// Unlike the cast durations above, this product stays a long: 24 * 60 * 60 * 1000
				// = 86,400,000.
				add(new PropertyEntity("ML_MODEL_BUILDER_SERVICE_RUN_INTERVAL", 24L * 60L * 60L * 1000L)); // [SVR] [EDIT] long -  this is used by the multi-label random forest model builder
				add(new PropertyEntity("PREDICT_TEST_SERVICE_ENABLED", false)); // [SVR] [EDIT] boolean - this controls whether we run the predict test service
				add(new PropertyEntity("PREDICT_TEST_SERVICE_RUN_INTERVAL", 10L * 60L * 1000L)); // [SVR] [EDIT] long - this is used to determine the run interval for the predict test service
				add(new PropertyEntity("FEATURE_CAPTURE_SERVICE_ENABLED", true)); // [SVR] [EDIT] boolean - this controls whether we actually save the prediction features to the database
				add(new PropertyEntity("FEATURE_CAPTURE_SERVICE_RUN_INTERVAL", 10L * 60L * 1000L)); // [SVR] [EDIT] long -  this is used to determine the run interval for the prediction features
				add(new PropertyEntity("PREDICT_USE_SDCARD", false)); // [SVR] [EDIT]
				add(new PropertyEntity("PREDICT_WRITE_SINGLE_MODEL_FILE", true)); // [SVR] [EDIT]
				add(new PropertyEntity("PREDICT_WRITE_INDIVIDUAL_MODEL_FILES", false)); // [SVR] [EDIT] WARNING WARNING this should only be set to true for non-production platforms for phone evaluation (it takes up tonnes of memory and will cause OOM errors on production platforms)
				// Note: If BOTH PREDICT_USE_SDCARD AND PREDICT_WRITE_INDIVIDUAL_MODEL_FILES are set to true we write to the SDCard location based on the phone's storage directory
				add(new PropertyEntity("ML_CLASS1_LABEL", "yes"));
				add(new PropertyEntity("ML_CLASS2_LABEL", "no"));
				add(new PropertyEntity("ML_RANDOM_SEED", 1));
				// The random forest settings come in parallel sets for each model suffix (APP,
				// PHONEON, PLACE, PLACEMOVE). Not every suffix has every setting. For example,
				// PLACE has tree count and depth entries but no record limits or class weights.
				add(new PropertyEntity("RF_NUM_TREES_APP", 10));
				add(new PropertyEntity("RF_NUM_TREES_PHONEON", 10));
				add(new PropertyEntity("RF_NUM_TREES_PLACE", 10));
				add(new PropertyEntity("RF_NUM_TREES_PLACEMOVE", 10));
				add(new PropertyEntity("RF_BAG_PERCENT_SIZE", 50));
				// In each shown MIN/MAX pair, the minimum is below the maximum. For example, APP
				// keeps between 200 and 500 records per class.
				add(new PropertyEntity("RF_MAX_NUM_RECORDS_PER_CLASS_APP", 500));
				add(new PropertyEntity("RF_MIN_NUM_RECORDS_PER_CLASS_APP", 200));
				add(new PropertyEntity("RF_MAX_NUM_RECORDS_PER_CLASS_PHONEON", 600));
				add(new PropertyEntity("RF_MIN_NUM_RECORDS_PER_CLASS_PHONEON", 200));
				add(new PropertyEntity("RF_MAX_NUM_RECORDS_PER_CLASS_PLACEMOVE", 500));
				add(new PropertyEntity("RF_MIN_NUM_RECORDS_PER_CLASS_PLACEMOVE", 100));
				// Each shown class weight pair adds up to 1.0: 0.6 + 0.4 for APP and PHONEON, 0.5
				// + 0.5 for PLACEMOVE.
				add(new PropertyEntity("RF_CLASS1_WEIGHT_APP", 0.6));
				add(new PropertyEntity("RF_CLASS2_WEIGHT_APP", 0.4));
				add(new PropertyEntity("RF_CLASS1_WEIGHT_PHONEON", 0.6));
				add(new PropertyEntity("RF_CLASS2_WEIGHT_PHONEON", 0.4));
				add(new PropertyEntity("RF_CLASS1_WEIGHT_PLACEMOVE", 0.5));
				add(new PropertyEntity("RF_CLASS2_WEIGHT_PLACEMOVE", 0.5));
				add(new PropertyEntity("RF_MAX_TREE_DEPTH_APP", 25));
				add(new PropertyEntity("RF_MAX_TREE_DEPTH_PHONEON", 25));
				add(new PropertyEntity("RF_MAX_TREE_DEPTH_PLACE", 25));
				add(new PropertyEntity("RF_MAX_TREE_DEPTH_PLACEMOVE", 25));
				add(new PropertyEntity("PREDICT_FEATURES_TO_REMOVE", ""));
				add(new PropertyEntity("PREDICT_WRITE_SINGLE_MODEL_FILE", false));
				add(new PropertyEntity("PREDICT_WRITE_INDIVIDUAL_MODEL_FILES", true));
				add(new PropertyEntity("PREDICT_LOAD_INDIVIDUAL_MODEL_FILES", true));
				add(new PropertyEntity("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK", 30));
				add(new PropertyEntity("SAMPLES_FILE_EXTENSION", ".qff"));
			}
		};

		categoryHash.put(DefaultPropertyCategory.PREDICT.getDisplayName(), predictPropertyList);

		ArrayList<PropertyEntity> systemUpdateServicePropertyList = new ArrayList<PropertyEntity>() {
			private static final long serialVersionUID = 1L;
			{
				// SYSTEM UPDATE SERVICE PROPERTIES //
				add(new PropertyEntity("SYSTEM_UPDATE_SERVICE_ENABLED", true)); // [SVR] [EDIT]
				add(new PropertyEntity("SYSTEM_UPDATE_INTERVAL", 86400000L)); // long
				add(new PropertyEntity("DOWNLOAD_PROPS_ENABLED", true)); // boolean
				add(new PropertyEntity("DOWNLOAD_BLACKLIST_ENABLED", true)); // [SVR] [EDIT]
			}
		};

		categoryHash.put(DefaultPropertyCategory.SYSTEM_UPDATE_SERVICE.getDisplayName(), systemUpdateServicePropertyList);

		ArrayList<PropertyEntity> uploadDBServicePropertyList = new ArrayList<PropertyEntity>() {
			private static final long serialVersionUID = 1L;
			{
				// UPLOAD DB SERVICE PROPERTIES //
				add(new PropertyEntity("UPLOAD_DB_SERVICE_ENABLED", false)); // [SVR] [EDIT] boolean
				add(new PropertyEntity("LAST_UPLOAD_DB_TIME", 0L)); // the last time the DB upload was successful
				add(new PropertyEntity("CLEAR_DOWN_DB", false)); // [SVR] [EDIT] used to indicate that a database upload has to be deleted on the next iteration
				add(new PropertyEntity("CLEAR_EVENT_TABLES_FINISHED", false)); // used to indicate that the event tables have been cleared
				// These two defaults are int literals, not long. An int literal here can hold at
				// most 2,147,483,647 ms, about 24.8 days. A larger value needs the L suffix, or
				// the file will not compile.
				add(new PropertyEntity("UPLOAD_NOTIFY_DELAY", 172800000)); // [SVR] [EDIT] time in ms. The time before the user is notified (Time since last upload) - ms 172800000 == 2 days
				add(new PropertyEntity("UPLOAD_NOTIFY_INTERVAL", 86400000)); // [SVR] [EDIT] time in ms. Time between notifications - ms 86400000 == 24 hours
			}
		};

		categoryHash.put(DefaultPropertyCategory.UPLOAD_DB_SERVICE.getDisplayName(), uploadDBServicePropertyList);

		return categoryHash;
	}

	/**
	 * Looks up one default by name and returns the getServerValue() of the first matching entity.
	 * Every call rebuilds the full map through get() before searching, so repeated lookups repeat
	 * that work.
	 */
	public static String getValue(String name) {

		Map<String, Collection<PropertyEntity>> categoryHash = DefaultProperties.get();

		// With the map built by get(), none of these null or empty checks ever fails. They only
		// decide what happens if that map's shape changes.
		if ((categoryHash != null) && (categoryHash.size() > 0)) {
			Collection<Map.Entry<String, Collection<PropertyEntity>>> entrySet = categoryHash.entrySet();
			if (entrySet != null) {
				for (Iterator<Map.Entry<String, Collection<PropertyEntity>>> it = entrySet.iterator(); it.hasNext();) {
					Map.Entry<String, Collection<PropertyEntity>> entry = it.next();
					if (entry != null) {
						Collection<PropertyEntity> values = entry.getValue();
						if (values != null) {
							// Within a category, entries are checked in the order they were added,
							// and the first match returns. If a name appears more than once in a
							// list, entries after the first are never reached by this lookup.
							// Across categories, the search order is HashMap iteration order.
							for (PropertyEntity property : values) {
								if (property != null) {
									// The match ignores case, so "log_level" finds LOG_LEVEL. A
									// null name never matches, because equalsIgnoreCase(null) is
									// false; the method then falls through and returns null.
									if ((property.getName() != null) && (property.getName().equalsIgnoreCase(name))) {
										return property.getServerValue();
									}
								}
							}
						}
					}
				}
			}
		}

		// A null result means no default matched the name. It cannot be told apart from a match
		// whose server value is itself null.
		return null;
	}

	/**
	 * The display names double as the map keys in get() and must stay distinct from one another.
	 * The declaration order here has no effect on the map's order.
	 */
	public enum DefaultPropertyCategory {

		MISC("Misc"),
		CACHE("Cache"),
		CAPTURE_EVENTS_SERVICE("CaptureEventService"),
		PROCESS_EVENT_SERVICE("ProcessEventService"),
		WIFI_EVENT_SERVICE("WiFiEventService"),
		PROC_INFO_SERVICE("ProcessInfoService"),
		CUBE_SERVICE("CubeService"),
		PLACES("Places"),
		SYSTEM_UPDATE_SERVICE("SystemUpdateService"),
		UPLOAD_DB_SERVICE("UploadDBService"),
		PREDICT("Predict");

		private String displayName;

		private DefaultPropertyCategory(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

}
