package com.solmero.consia.battery.app.data.constants.entities;

/**
 * Property table column constants.
 *
 */
public interface PropertyEntityConstants {

	/** Table Friendly Name. */
	public String TABLE_NAME                        = "Property";
	
	/**
	 * Turns on/off app refresh management. 
	 */
	public String REFRESH_MGMT_ENABLED              = "REFRESH_MGMT_ENABLED";
	
	/**
	 * Time Stamp  of the first install of the app.
	 */
	public String FIRST_TIME_USE_DATE               = "FIRST_TIME_USE_DATE";
	
	/**
	 * Timezone of the first install.
	 */
	public String SDA_FIRST_INSTALL_TIMEZONE        = "SDA_FIRST_INSTALL_TIMEZONE";
	
	/**
	 * Time Stamp of when the install is confirmed to survive a reboot.
	 */
	public String SDA_SYSTEM_SERVICE_AVAILABLE      = "SDA_SYSTEM_SERVICE_AVAILABLE";

	/**
	 * Updates
	 */
	public String SDA_UPDATE_MANAGE_STATE                   = "SDA_UPDATE_MANAGE_STATE";
	
	
	/**
	 * Interface fields are implicitly public, static and final, so this bare declaration means the
	 * same as those written with "public final static" or "public static final". For nearly every
	 * key here the quoted text equals the constant name, and the quoted text is what names the
	 * property. Constant names can be edited freely, but the quoted text of a key already in use
	 * cannot.
	 */
	public String SDA_UPDATE_PENDING_VERSION = "SDA_UPDATE_PENDING_VERSION";
	
	/**
	 * CONSTANTS RELATED TO SYSTEM UPDATES
	 */
    public final static String SDA_UPDATE_SERVER_URL         = "SDA_UPDATE_SERVER_URL";
    /**
     * This holds a URL, not a key. It sits beside SDA_UPDATE_SERVER_URL and is named as that key's
     * default.
     */
    public static final String SDA_UPDATE_SERVER_URL_DEFAULT = "https://downloads.example/dl/update.xml";
    public static final String SDA_UPDATE_NEXT_CHECK_DATE    = "SDA_UPDATE_NEXT_CHECK_DATE";
    public static final String SDA_UPDATE_PACKAGE            = "SDA_UPDATE_PACKAGE";
      
	public static final String SDA_UPDATE_INTERVAL_DELAY     = "SDA_UPDATE_INTERVAL_DELAY";
	public static final String SDA_UPDATE_INTERVAL_FAIL_DELAY = "SDA_UPDATE_INTERVAL_FAIL_DELAY";
	public static final String SDA_UPDATE_REMINDER_DELAY     = "SDA_UPDATE_REMINDER_DELAY";
	
	/**
	 * Global Enabled/Disabled state.
	 */
	public static final String GLOBAL_ENABLED                = "GLOBAL_ENABLED";
	
	/**
	 * End User Licenss Accepted and Time Stamp
	 */
	public static final String EULA_ACCEPTED_TIME            = "EULA_ACCEPTED_TIME";
	
	/**
	 * Turns on/off display of ongoing notification.
	 */
	public static final String ONGOING_NOTIFICATION          = "ONGOING_NOTIFICATION";
	
	/**
	 * Whether or not the FTU notification has been displayed
	 */
	public static final String PROMOTE_GLANCE_COMPATIBILITY  = "PROMOTE_GLANCE_COMPATIBILITY";
	public static final String GET_GLANCE_URL                = "GET_GLANCE_URL";
	
	/*****************************************
	 **** CONSTANTS FOR Charge Reminder  *****
	 *****************************************/
	/** ringtone to be used for charge reminders */
	public static final String CR_EXTRA_TONE                  = "CR_EXTRA_TONE";
	/** flag to turn charge reminders vibration on or off */
	public static final String CR_NOTIFICATION_VIBRATE_ENABLED= "CR_NOTIFICATION_VIBRATE_ENABLED";
	/** how often to run the charge reminder service */
	public final static String CR_SERVICE_INTERVAL            = "CR_SERVICE_INTERVAL"; //in minutes
	/** how long to snooze notifications for */
	public final static String CR_SNOOZE_DURATION                = "CR_SNOOZE_DURATION";
	
	/**
	 * This is the enable flag for the CR_EXTRA_* settings below. Each extra setting has its own
	 * key, separate from its CR_REGULAR_* counterpart, so the two reminder kinds are stored
	 * independently.
	 */
	public final static String CR_EXTRA_ENABLED                = "CR_EXTRA_ENABLED";
	/** extra - how long into the future to predict discharge rate for */
	public final static String CR_EXTRA_PREDICT_DURATION        = "CR_EXTRA_PREDICT_DURATION";
	/** extra - mininum time between charges for extra notifications */
	public final static String CR_EXTRA_RECENT_CHARGED_DURATION = "CR_EXTRA_RECENT_CHARGED_DURATION";
	/** extra - maximum number of alarms to show for extra notifications */
	public final static String CR_EXTRA_SHOW_COUNT               = "CR_EXTRA_SHOW_COUNT"; //default is 0 for extra
	/** extra - notification period to put new notifications onto the stack, if less than show count */
	public final static String CR_EXTRA_NOTIFICATION_PERIOD      = "CR_EXTRA_NOTIFICATION_PERIOD";
	/** extra - 'green zone': below this percentage, CR Extra will not show reminders */
	public final static String CR_EXTRA_CHARGE_LEVEL_THRESHOLD   = "CR_EXTRA_CHARGE_LEVEL_THRESHOLD";
	
	/**
	 * This is the enable flag for the CR_REGULAR_* settings below. They mirror the extra group key
	 * for key, apart from CR_REGULAR_TIME and CR_REGULAR_PREDICT_DURATION_BACK, which have no
	 * extra equivalent.
	 */
	public final static String CR_REGULAR_ENABLED                = "CR_REGULAR_ENABLED";
	/** regular - what time of day (minutes since midnight) to put the reminders on the stack */
	public final static String CR_REGULAR_TIME                   = "CR_REGULAR_TIME";
	/** regular - how far back to look when predicting discharge rate */
	public final static String CR_REGULAR_PREDICT_DURATION_BACK  = "CR_REGULAR_PREDICT_DURATION_BACK";
	/** regular - how long into the future to predict discharge rate for */
	public final static String CR_REGULAR_PREDICT_DURATION        = "CR_REGULAR_PREDICT_DURATION";
	/** regular - mininum time between charges for regular notifications */
	public final static String CR_REGULAR_RECENT_CHARGED_DURATION = "CR_REGULAR_RECENT_CHARGED_DURATION";
	/** regular - maximum number of alarms to show for regular notifications */
	public final static String CR_REGULAR_SHOW_COUNT               = "CR_REGULAR_SHOW_COUNT"; //default is 0 for regular
	/** regular - notification period to put new notifications onto the stack */
	public final static String CR_REGULAR_NOTIFICATION_PERIOD      = "CR_REGULAR_NOTIFICATION_PERIOD";
	/** regular - 'green zone': below this percentage, CR Regular will not show reminders */
	public final static String CR_REGULAR_CHARGE_LEVEL_THRESHOLD   = "CR_REGULAR_CHARGE_LEVEL_THRESHOLD";
	
	/** variables used to set device debug values for testing purposes **/
	/** debug - predict charges needed within the next Ns. */
	public final static String CR_DEBUG_ECR_DUE                    = "CR_DEBUG_ECR_DUE";
	/** debug - predict attempts to show a regular charge reminder immediately */
	public final static String CR_DEBUG_RCR_DUE                    = "CR_DEBUG_RCR_DUE";
	/** debug - state of last charging for attempted reminder */
	public final static String CR_DEBUG_RCR_CHARGE_START           = "CR_DEBUG_RCR_CHARGE_START";
	/**
	 * This pairs with CR_DEBUG_RCR_CHARGE_START; the two keys differ only in their suffix, so keep
	 * the suffixes distinct when editing either one.
	 */
	public final static String CR_DEBUG_RCR_CHARGE_END             = "CR_DEBUG_RCR_CHARGE_END";
	public final static String CR_DEBUG_MODE_ENABLED               = "CR_DEBUG_MODE_ENABLED";
	
	/**
	 * CONSTANTS RELATED TO INACTIVITY MANAGEMENT
	 */
	public final static String INACTIVITY_SHUTDOWN              = "INACTIVITY_SHUTDOWN";
	public final static String INACTIVITY_SHUTDOWN_DELAY        = "INACTIVITY_SHUTDOWN_DELAY";
	/**
	 * The declaration continues on the next line; the key is the full text there, the same as the
	 * constant name.
	 */
	public final static String INACTIVITY_SHUTDOWN_ENTER_N10N_SOUND_URI
													            = "INACTIVITY_SHUTDOWN_ENTER_N10N_SOUND_URI";
	public final static String INACTIVITY_SHUTDOWN_EXIT_N10N_SOUND_URI
													            = "INACTIVITY_SHUTDOWN_EXIT_N10N_SOUND_URI";
    public final static String LPM_ENABLED                      = "LPM_ENABLED";
    public final static String LPM_PERCENTAGE_THRESHOLD         = "LPM_PERCENTAGE_THRESHOLD";
    public final static String LPM_AGGRESSION_PERCENTAGE        = "LPM_AGGRESSION_PERCENTAGE";
    public final static String LPM_SERVICE_INTERVAL_FREQUENT    = "LPM_SERVICE_INTERVAL_FREQUENT";
    public final static String LPM_SERVICE_INTERVAL_INFREQUENT  = "LPM_SERVICE_INTERVAL_INFREQUENT";
    
    public final static String INACTIVITY_SHUTDOWN_EXIT_SYNC_APPS_INTERVAL
            = "INACTIVITY_SHUTDOWN_EXIT_SYNC_APPS_INTERVAL";
    /**
     * Unlike its neighbours, this is a value rather than a key, and it is a long. -1 lies outside
     * the positive range the trailing note asks for, so by default no sync estimate is made.
     */
    public final static long   INACTIVITY_SHUTDOWN_EXIT_SYNC_APPS_INTERVAL_DEFAULT
            = -1L; //if set to a positive value, it's used to figure out an estimate when to 
                   //sync apps before exiting LPM
    
    public final static String BLR_ROUND_MINS                 = "BLR_ROUND_MINS";
    public final static String BLR_CEILING_SHOW               = "BLR_CEILING_SHOW";
    public final static String BLR_CEILING_VALUE              = "BLR_CEILING_VALUE";
    public final static String BLR_UPDATE_INTERVAL            = "BLR_UPDATE_INTERVAL";
    public final static String BLR_WARNING_LEVEL              = "BLR_WARNING_LEVEL";
	
	/**
	 * CONSTANTS RELATED TO INTENT LIFE MANAGEMENT
	 */
    public final static String ILM_ENABLED                      = "ILM_ENABLED";
    public final static String ILM_SERVICE_INTERVAL             = "ILM_SERVICE_INTERVAL";
    public final static String ILM_EXIT_TIME_CALC               = "ILM_EXIT_TIME_CALC";
    public final static String ILM_EXIT_TIME_ACTUAL             = "ILM_EXIT_TIME_ACTUAL";
    
    public final static String CANCEL_SERVICES_IF_AIRPLANE_MODE_ENCOUNTERED = "CANCEL_SERVICES_IF_AIRPLANE_MODE_ENCOUNTERED";

	/**
	 * The battery saving tips screen displays friendly name of apps with this percentage
	 * of usage that is under management
	 */
	public final static String BENEFIT_HINT_PER_CENT_MANAGED_APPS   
	     												        = "BENEFIT_HINT_PER_CENT_MANAGED_APPS";  
	public final static String BENEFIT_MIN_TIME_CHARGING_IN_MINS    = "BENEFIT_MIN_TIME_CHARGING_IN_MINS"; 

	/**
	 * Turns on/off logging
	 */
	public final static String LOG_BE_ACTIONS                       = "LOG_BE_ACTIONS";
	/**
	 * This sits beside LOG_BE_ACTIONS under the logging comment and is a separate key, so each can
	 * be switched on its own.
	 */
	public final static String LOG_API                              = "LOG_API";
	
    /**
     * Turns on/off "NOTIFY BE ACTION" notifications to the user
     */
    public final static String NOTIFY_BE_ACTIONS                    = "NOTIFY_BE_ACTIONS";
    /**
     * This sits beside NOTIFY_BE_ACTIONS and is a separate key, so the two notification switches
     * are stored independently.
     */
    public final static String NOTIFY_BE_APP_ACTIONS                = "NOTIFY_BE_APP_ACTIONS";
    
	public final static String LOG_LEVEL                            = "LOG_LEVEL";
	public final static String LOG_TO_LOGCAT                        = "LOG_TO_LOGCAT";
    public final static String DOWNLOAD_PROPS_ENABLED               = "DOWNLOAD_PROPS_ENABLED";
	
	public final static String STORAGE_DIRECTORY                    = "STORAGE_DIRECTORY";


	public final static String AR_BGDATA_OFF_INACTIVE_SHORT_DURATION= "AR_BGDATA_OFF_INACTIVE_SHORT_DURATION";
	/**
	 * This is the long counterpart of the short key above. The two differ only in SHORT versus
	 * LONG, so an edit to one must not collapse them into the same text.
	 */
	public final static String AR_BGDATA_OFF_INACTIVE_LONG_DURATION= "AR_BGDATA_OFF_INACTIVE_LONG_DURATION";
	public final static String AR_ENTER_INACTIVITY_SHUTDOWN_DURATION = "AR_ENTER_INACTIVITY_SHUTDOWN_DURATION";
	public final static String AR_STOP_INACTIVITY_SHUTDOWN_DURATION = "AR_STOP_INACTIVITY_SHUTDOWN_DURATION";

    public final static String AR_APP_ALLOW_PREDICT_DURATION        = "AR_APP_ALLOW_PREDICT_DURATION";
    public final static String AR_APP_BLOCK_PREDICT_DURATION        = "AR_APP_BLOCK_PREDICT_DURATION";
    public final static String AR_APP_ALLOW_REPRIEVE_DURATION        = "AR_APP_ALLOW_REPRIEVE_DURATION";
    public final static String AR_APP_ALLOW_PREDICT_LENGTH_DURATION        = "AR_APP_ALLOW_PREDICT_LENGTH_DURATION";
    public final static String AR_APP_ALLOW_REPRIEVE_LENGTH_DURATION        = "AR_APP_ALLOW_REPRIEVE_LENGTH_DURATION";
    public final static String AR_APP_ALLOW_REPRIEVE_GRACE_PERIOD        = "AR_APP_ALLOW_REPRIEVE_GRACE_PERIOD";
    
    public final static String AR_PREDICT_DEVICE_USED_IN_NEXT_ENABLED   
                                                                    = "AR_PREDICT_DEVICE_USED_IN_NEXT_ENABLED";

	public final static String AR_BGDATA_OFF_INACTIVE_SHORT_PREDICT_DURATION= "AR_BGDATA_OFF_INACTIVE_SHORT_PREDICT_DURATION";
	/**
	 * This is the ON counterpart of the OFF key above. The two differ only in OFF versus ON, so
	 * keep that word intact in both.
	 */
	public final static String AR_BGDATA_ON_INACTIVE_SHORT_PREDICT_DURATION= "AR_BGDATA_ON_INACTIVE_SHORT_PREDICT_DURATION";
	public final static String AR_SHOW_UNMAPPED_CONTENT_PROVIDERS = "AR_SHOW_UNMAPPED_CONTENT_PROVIDERS";
	
	public final static String WIFI_MGMT_ENABLED                    = "WIFI_MGMT_ENABLED";
	public final static String WIFI_OFF_PREDICT_UNAVAIL_DURATION    = "WIFI_OFF_PREDICT_UNAVAIL_DURATION";
	public final static String WIFI_OFF_AVAIL_DURATION              = "WIFI_OFF_AVAIL_DURATION";
	public final static String WIFI_ON_PREDICT_AVAIL_DURATION       = "WIFI_ON_PREDICT_AVAIL_DURATION";
	public final static String WIFI_ON_PREDICT_AVAIL_POLL_DURATION  = "WIFI_ON_PREDICT_AVAIL_POLL_DURATION";
	public final static String WIFI_ON_NOT_AVAIL_DURATION           = "WIFI_ON_NOT_AVAIL_DURATION";
	public final static String WIFI_OFF_NOT_AVAIL_DURATION          = "WIFI_OFF_NOT_AVAIL_DURATION";
	public final static String WIFI_OFF_FIRST_VISIT_DURATION        = "WIFI_OFF_FIRST_VISIT_DURATION";
	public final static String WIFI_OFF_NO_VISIT_DURATION           = "WIFI_OFF_NO_VISIT_DURATION";
	public final static String WIFI_ON_FIRST_VISIT_DURATION         = "WIFI_ON_FIRST_VISIT_DURATION";
	public final static String WIFI_USER_OVERRIDE_TIMEOUT_TRIGGER   = "WIFI_USER_OVERRIDE_TIMEOUT_TRIGGER";
	public final static String WIFI_USER_OVERRIDE_CHANGE_COUNT      = "WIFI_USER_OVERRIDE_CHANGE_COUNT";
	public final static String WIFI_USER_OVERRIDE_ON_DURATION       = "WIFI_USER_OVERRIDE_ON_DURATION";
	public final static String WIFI_USER_OVERRIDE_OFF_DURATION      = "WIFI_USER_OVERRIDE_OFF_DURATION";
	public final static String WIFI_USER_OVERRIDE_IS_LOCAL          = "WIFI_USER_OVERRIDE_IS_LOCAL";
	public final static String WIFI_USER_OVERRIDE_MINIMUM_DURATION  = "WIFI_USER_OVERRIDE_MINIMUM_DURATION";

	public final static String GOOGLE_LOCATION_SERVICES_CAPABLE     = "GOOGLE_LOCATION_SERVICES_CAPABLE";
	/**
	 * A mock counterpart of the allowed-system-app list below. That default is one comma-separated
	 * string of regular expressions, so no single pattern in it can contain a comma.
	 */
	public final static String MOCK_APPSYNCMANAGER_ALLOWED_SYSTEM_APP_REGEX   
			                                                 = "MOCK_APPSYNCMANAGER_ALLOWED_SYSTEM_APP_REGEX";
	public final static String WIFI_TEST_ENABLED                    = "WIFI_TEST_ENABLED";
	public final static String WIFI_TEST_HTTP_CONNECTION_ENABLED    = "WIFI_TEST_HTTP_CONNECTION_ENABLED";
	public final static String WIFI_TEST_HTTP_CONNECTION_URL        = "WIFI_TEST_HTTP_CONNECTION_URL";
	public final static String WIFI_PREDICTIONS_TRUE_NOT_AVAIL_DURATION   = "WIFI_PREDICTIONS_TRUE_NOT_AVAIL_DURATION";


	public final static String DOWNLOAD_APP_REFRESH_INFO_LIST_ENABLED   = "DOWNLOAD_APP_REFRESH_INFO_LIST_ENABLED";


	public final static String RELOAD_APPREFRESHSTATE_INTERVAL      = "RELOAD_APPREFRESHSTATE_INTERVAL";

	public final static String APP_REFRESH_SERVICE_INTERVAL         = "APP_REFRESH_SERVICE_INTERVAL";
	public final static String APP_REFRESH_SERVICE_INTERVAL_INFREQUENT  = "APP_REFRESH_SERVICE_INTERVAL_INFREQUENT";
	public final static String APP_REFRESH_SKIP_CONNECTED_CHARGING_RULE = "APP_REFRESH_SKIP_CONNECTED_CHARGING_RULE";
	public final static String WIFI_POLL_DURATION                   = "WIFI_POLL_DURATION";
	public final static String WIFI_POLL_INTERVAL                   = "WIFI_POLL_INTERVAL";
	/**
	 * This is the only WIFI_ key whose name states a unit; the other WIFI_ durations and intervals
	 * here carry none in their key text.
	 */
	public final static String WIFI_TEST_DELAY_IN_MILLIS            = "WIFI_TEST_DELAY_IN_MILLIS";
	public final static String WIFI_OFF_TIME_SINCE_CONNECTION_DELAY    = "WIFI_OFF_TIME_SINCE_CONNECTION_DELAY";
	
	public final static String AR_BENEFIT_NUM_DAYS                 = "AR_BENEFIT_NUM_DAYS";
	public final static String AR_BENEFIT_NUM_LM_DAYS               = "AR_BENEFIT_NUM_LM_DAYS";

	public final static String AR_USER_BENEFIT_PERCENT_OF_OVERALL   = "AR_USER_BENEFIT_PERCENT_OF_OVERALL";

	public final static String AR_MOBILE_DATA_DISABLE_WHEN_ROAMING  = "AR_MOBILE_DATA_DISABLE_WHEN_ROAMING";
	
	/**
	 * This and the two keys below carry their unit only in trailing notes; nothing in the key text
	 * records minutes.
	 */
	public final static String WIFI_SERVICE_INTERVAL                = "WIFI_SERVICE_INTERVAL"; //in minutes
	public final static String WIFI_SERVICE_INTERVAL_INFREQUENT     = "WIFI_SERVICE_INTERVAL_INFREQUENT"; //in minutes
	public final static String WIFI_SERVICE_NO_WIFI_DURATION        = "WIFI_SERVICE_NO_WIFI_DURATION"; //in minutes

	public final static String CONSIA_SERVICE_BIND_ACTION           = "CONSIA_SERVICE_BIND_ACTION";

	/**
	 * The key text stored is "SERVER_URL_BE", not the constant's name. Renaming the constant
	 * changes nothing stored, but any lookup by the literal text must use "SERVER_URL_BE".
	 * Changing the quoted string leaves any value already saved under the old key unread.
	 */
	public static final String CLIENT_API_SERVER_URL                = "SERVER_URL_BE";
	/**
	 * The same mismatch applies here: the key text is "SERVER_URL2_BE". Keep it distinct from the
	 * primary's string, or the backup and the primary would read and write the same row.
	 */
	public static final String CLIENT_API_SERVER_URL_BACKUP         = "SERVER_URL2_BE";
	
	//constants for handling video info file to be shown to the user as part of end user license agreement
	public static final String UTUBE_VIDEOS_FILE_DOWNLOAD_URL = "UTUBE_VIDEOS_FILE_DOWNLOAD_URL";
	/**
	 * This holds a URL, not a key. It sits beside UTUBE_VIDEOS_FILE_DOWNLOAD_URL and is named as
	 * that key's default.
	 */
	public final static String UTUBE_VIDEOS_FILE_DOWNLOAD_URL_DEFAULT = "http://downloads.example/videos/videos.xml";
	   
    /**app refresh management states**/
    public final static String APP_PRELOADED_ON_DEVICE = "APP_PRELOADED_ON_DEVICE";
    /**
     * "NOT_CHECKED" is a value for APP_PRELOADED_ON_DEVICE, not a key. Changing this text makes
     * values already stored as "NOT_CHECKED" stop matching the default.
     */
    public final static String APP_PRELOADED_ON_DEVICE_DEFAULT = "NOT_CHECKED";
    
    /**
     *	comma separated list of allowed system apps that will not be considered for management or display by the 
     *	application, by default some apps will be allowed
     */
    public static final String DEFAULT_ALLOWED_SYSTEM_APP_REGEX = "com.google.*," + 
    		                                                      "com.android.*," + 
                                                                  ".*mail.*," + 
                                                                  ".*contact.*," + 
    		                                                      ".*twitter.*," + 
                                                                  ".*weather.*," + 
    		                                                      ".*stock.*," + 
                                                                  ".*facebook.*," +
    		                                                      ".*clock.*," + 
                                                                  ".*calendar.*," + 
    		                                                      ".*sync.*," + 
                                                                  ".*blur.*";

    
    
    
    /** milliseconds in an hour */
    public final static int MILLIS_IN_HOUR = 60*60*1000;
    /**
     * Both millisecond constants are int. 3,600,000 and 60,000 fit, but multiplying either by
     * another int stays in int arithmetic. For example, 600 * MILLIS_IN_HOUR is 2,160,000,000,
     * which is above Integer.MAX_VALUE (2,147,483,647) and wraps negative. The limits are about
     * 596 hours or 35,791 minutes, so widen one operand to long before multiplying larger counts.
     */
    public final static int MILLIS_IN_MIN  = 60*1000;

    /** service interval for System Update */
    public final static String SYSTEM_UPDATE_SERVICE_INTERVAL = "SYSTEM_UPDATE_SERVICE_INTERVAL";
    
    /**
     * The following two setting will determine if we want to send to the server additional information about
     * events such as user and system running while this app's user space is not running. At a random of 
     * SDA_DATA_UPLOAD_INCLUDE_EVENTS_SEED with SDA_DATA_UPLOAD_INCLUDE_EVENTS set to true, the event information
     * will be included in the upload to the server.
     */
    public final static String SDA_DATA_UPLOAD_INCLUDE_EVENTS               = "SDA_DATA_UPLOAD_INCLUDE_EVENTS"; 
    public final static boolean  SDA_DATA_UPLOAD_INCLUDE_EVENTS_DEFAULT     = false;
    public final static String SDA_DATA_UPLOAD_INCLUDE_EVENTS_SEED          = "SDA_DATA_UPLOAD_INCLUDE_EVENTS_SEED"; 
    /**
     * These two defaults are typed values, not key strings, paired with the keys declared just
     * above them. With the flag defaulting to false, the seed of 10 has no effect until
     * SDA_DATA_UPLOAD_INCLUDE_EVENTS is turned on.
     */
    public final static int SDA_DATA_UPLOAD_INCLUDE_EVENTS_SEED_DEFAULT     = 10;
}
