/*
 * Gathers the app's shared constants: package names, intent actions and extra keys, notification
 * IDs, database settings, tab indexes and result codes. Nested interfaces group them by area. A
 * class that implements the interface inherits the top-level fields by simple name, while nested
 * members still need their group name. Three enums carry behaviour. AppRefreshMode.parseString
 * returns null when no name matches, InactivityShutdownMode.fromString throws instead, and
 * GlobalRefreshAction maps each action to the feature it affects.
 */
package com.solmero.consia.battery.app.common;

import com.solmero.consia.app.common.CommonAppConstants;

/**
 * This interface contains common constants used in the application
 */
public interface BatteryAppConstants extends CommonAppConstants {
    public static final String PACKAGE_NAME = "com.solmero.snapdragon.app";

    public static final String GLANCE_APP_PACKAGE_NAME = "com.solmero.snapdragon.glance";
    /**
     * Counted in days, not milliseconds.
     */
    public static final int PROMOTE_GLANCE_N10N_DELAY_DAYS = 1;

    /**
     * One string holding several regular expressions separated by commas, so a reader must split
     * it before matching. A pattern cannot itself contain a comma.
     */
    public static final String DEFAULT_ALLOWED_SYSTEM_APP_REGEX =
            "com.google.*,com.android.*,.*mail.*,.*contact.*,.*twitter.*,"+
                    ".*weather.*,.*stock.*,.*facebook.*,.*clock.*,.*calendar.*,"+
                    ".*sync.*,.*blur.*";

    public static final String VIDEO_XML_FILE_NAME = "videos.xml";

    public static final boolean IS_PRODUCTION_MODE = false;

    /**
     * The L suffixes keep the arithmetic in long. MB is 1,048,576 bytes, and GB is built from it
     * as 1,073,741,824.
     */
    public static final long MB_IN_BYTES = 1024L * 1024L;
    public static final long KB_IN_BYTES = 1024L;
    public static final long GB_IN_BYTES = MB_IN_BYTES * 1024L;

    /**
     * Has the same three values as WifiServiceAlarmMode, but the two are separate types and cannot
     * be used in place of each other.
     */
    public enum LPMServiceAlarmMode {
        CANCEL,
        FREQUENT,
        INFREQUENT
    }

    public enum WifiServiceAlarmMode {
        CANCEL,
        FREQUENT,
        INFREQUENT
    }

    public enum AppRefreshMode {
        ALLOW, BLOCK, MANAGE;

        /**
         * Matching is exact and case-sensitive on the constant name. "ALLOW" returns ALLOW, while
         * "allow", an unknown string or null returns null rather than throwing as valueOf would.
         */
        public static AppRefreshMode parseString(String mode) {
            for (AppRefreshMode value: values()) {
                if (value.name().equals(mode))
                    return value;
            }
            return null;
        }
    }

    public interface Notifications {
        /**
         * Kept apart from the 4443-4453 range and 5000 used below, so posting one notification
         * does not replace another that has the same ID.
         */
        int ONGOING_NOTIFICATION_ID = 10000;

        String NOTIFICATION_RINGTONE = "NOTIFICATION_RINGTONE";
        String NOTIFICATION_VIBRATE_ENABLED = "NOTIFICATION_VIBRATE_ENABLED";
        String NOTIFICATION_SNOOZE_DURATION = "NOTIFICATION_SNOOZE_DURATION";
        String NOTIFICATION_ORIGINAL_ID = "NOTIFICATION_ORIGINAL_ID";

        // First time when a new app is installed/detected.
        public static final int BE_NOTIFICATION_FIRST_TIME_POWER_SAVING_FOR_NEW_APP_ID = 5000;

        public static final String INTENT_NOTIFICATION_EXTRA_ID = "INTENT_NOTIFICATION_EXTRA_ID";
        public static final String INTENT_NOTIFICATION_EXTRA_CONTENT_TEXT = 
            "INTENT_NOTIFICATION_EXTRA_CONTENT_TEXT";
        public static final String INTENT_NOTIFICATION_EXTRA_TICKER_TEXT = 
            "INTENT_NOTIFICATION_EXTRA_TICKER_TEXT";
        public static final String INTENT_NOTIFICATION_EXTRA_SOUND_URI = 
            "INTENT_NOTIFICATION_EXTRA_SOUND_URI";
        public static final String INTENT_NOTIFICATION_EXTRA_FROM_ALARM = 
            "INTENT_NOTIFICATION_EXTRA_FROM_ALARM";
        public static final String INTENT_NOTIFICATION_EXTRA_APP_PACKAGE =  
            "INTENT_NOTIFICATION_EXTRA_APP_PACKAGE";
        public static final String INTENT_NOTIFICATION_EXTRA_DISPALY_MODE = 
            "INTENT_NOTIFICATION_EXTRA_DISPALY_MODE";
        public static final String INTENT_NOTIFICATION_EXTRA_IS_DEBUG = 
            "INTENT_NOTIFICATION_EXTRA_IS_DEBUG";

        /**
         * Tells a notification intent whether to show the notification, clear it or snooze it.
         */
        public static enum DisplayMode {
            SHOW,
            CLEAR,
            SNOOZE
        }

        /**
         * Each notification type has its own ID, so posting again under the same ID updates that
         * type only.
         */
        public static final int BE_NOTIFICATION_FIRST_TIME_POWER_SAVING_FOR_APPS_ID = 4443;
        public static final int BE_NOTIFICATION_LOCATION_SERVICE_NEEDED_ID = 4445;
        public static final int BE_NOTIFICATION_MANUAL_APP_STORE_UPDATE = 4446;
        public static final int BE_NOTIFICATION_LPM_ENTER = 4447;
        public static final int BE_NOTIFICATION_LPM_EXIT = 4448;
        public static final int BE_NOTIFICATION_CR_INITIAL = 4449;
        public static final int BE_NOTIFICATION_CR_REGULAR = 4450;
        public static final int BE_NOTIFICATION_CR_EXTRA = 4451;
        public static final int BE_NOTIFICATION_WHATS_NEW = 4452;
        public static final int BE_NOTIFICATION_PROMOTE_GLANCE = 4453;

        public static final String INTENT_NOTIFICATION_BATTERY_SAVINGS = 
            "INTENT_NOTIFICATION_BATTERY_SAVINGS";

        /**
         * Custom intent action strings for updating notification sound and display.
         */
        public static final String INTENT_TRANSIENT_NOTIFICATION_SOUND_ACTION =
                    "com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_SOUND";
        public static final String INTENT_TRANSIENT_NOTIFICATION_DISPLAY_ACTION =
                    "com.solmero.consia.battery.intent.action.TRANSIENT_NOTIFICATION_UPDATE";
        public static final String INTENT_ONGOING_NOTIFICATION_DISPLAY_ACTION =
                    "com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE";

        public static final String TIMER_NAME_NOTIFICATION_UPDATE = "NOTIFICATION_UPDATE";

    }

    public interface DB {
        public static final String NAME = "ConsiaBatteryApp.db";
        /**
         * Built from NAME, so a change to NAME also changes the path.
         */
        public static final String PATH = "/data/data/com.solmero.snapdragon.app/databases/" + NAME;
        public static final int VERSION = 133;
    }

    /**
     * Tab positions, counted from zero and in order.
     */
    public static final int TAB_INDEX_STATUS = 0;
    public static final int TAB_INDEX_APPS = 1;
    public static final int TAB_INDEX_ACTIVITY = 2;
    public static final int TAB_INDEX_EXTRAS = 3;

    /**
     * Two separate activity result codes that callers compare against.
     */
    public static final int RESULT_NO_APPS = 11112;
    public static final int RESULT_DONT_RELOAD_APPS = 11111;

    /**
     * Numbers the versions of the licence agreement a user may have accepted.
     */
    public static interface EULA_ACCEPTED_VERSION{
        public static final int VERSION_ONE = 1;
        public static final int VERSION_TWO = 2;
    }


	public static interface ResourceNames {
		/**
		 * Prefix for string resource names; a suffix is added to it to form the full name.
		 */
		public static final String STRING_WHATS_NEW_PREFIX = "whats_new_";
	}

    /**
     * Strings for the LPM widget toggle and the LPM states. The _MANUAL variants are separate
     * values from the plain active and inactive states.
     */
    public static final String LPM_WIDGET_TOGGLE = "LPM_WIDGET_TOGGLE";
    public static final String LPM_STATE_ACTIVE = "LPM_STATE_ACTIVE";
    public static final String LPM_STATE_INACTIVE = "LPM_STATE_INACTIVE";
    public static final String LPM_STATE_CHANGING = "LPM_STATE_CHANGING";
    public static final String LPM_STATE_ACTIVE_MANUAL = "LPM_STATE_ACTIVE_MANUAL";
    public static final String LPM_STATE_INACTIVE_MANUAL = "LPM_STATE_INACTIVE_MANUAL";

    public static final String SETTINGS_FILE_NAME = "be_settings.xml";

    public interface ControlConsia {

        public static final String CONTROL_CONSIA_INTENT_ACTION =
            "com.solmero.consia.intent.action.CONTROL_CONSIA";
        /**
         * Which action are we going to perform on consia, turn it on or off (pause it)?
         */
        public static final String EXTRA_ACTION = "EXTRA_ACTION";
        /**
         * The EXTRA_ACTION extra is a boolean: true turns the feature on and false pauses it.
         */
        public static final boolean EXTRA_ACTION_ON = true;
        public static final boolean EXTRA_ACTION_OFF = false;
    }

    /**
     * The two learning modes, named only by these short codes.
     */
    public static enum LearningMode {
        ILM,
        NALM
    }

    public interface ActionIntents {
        public static final String INTENT_UPDATE_LPM_WIDGET = 
            "com.solmero.consia.battery.intent.action.UPDATE_LPM_WIDGET";
        public static final String INTENT_CR_INITIAL = 
            "com.solmero.consia.battery.intent.action.CR_INITIAL";
        public static final String INTENT_CR_REGULAR = 
            "com.solmero.consia.battery.intent.action.CR_REGULAR";
        public static final String INTENT_CR_EXTRA = 
            "com.solmero.consia.battery.intent.action.CR_EXTRA";
    }

    public static final String CONSOLE_LOG_VIEW_INTENT = 
            "com.solmero.consia.battery.app.console.VIEWLOGS";

    public static final String CR_SHOW_REGULAR = "CR_SHOW_REGULAR";

    public static final String LPM_SETTINGS_CHANGED = "LPM_SETTINGS_CHANGED";
    public static final String RINGTONE_SILENT = "RINGTONE_SILENT";

    public static final String LOGS_VIEW_PACKAGE_NAME = "LOGS_VIEW_PACKAGE_NAME";
    public static final String LOGS_VIEW_WIFI_GLOBAL = "LOGS_VIEW_WIFI_GLOBAL";
    public static final String LOGS_VIEW_AR_GLOBAL = "LOGS_VIEW_AR_GLOBAL";

    public interface Feedback {
        public static final String FEEDBACK_INTENT_ACTION = "com.solmero.consia.intent.action.SEND_FEEDBACK";

        /**
         * Action names sent as the EXTRA_ACTION of a feedback intent.
         */
        public static final String ACTION_BE_WIFI = "BE_WIFI";
        public static final String ACTION_BE_APP_REFRESH = "BE_APP_REFRESH";
        public static final String ACTION_BE_GLOBAL = "BE_GLOBAL";
        public static final String ACTION_UPLOAD_BE = "UPLOAD_BE";

        public static final String EXTRA_SENDING_APP = "EXTRA_SENDING_APP";
        public static final String EXTRA_SENDING_APP_VERSION = "EXTRA_SENDING_APP_VERSION";
        /**
         * Has the same key text as ControlConsia.EXTRA_ACTION. Since both are nested, code must
         * qualify them as Feedback.EXTRA_ACTION or ControlConsia.EXTRA_ACTION.
         */
        public static final String EXTRA_ACTION = "EXTRA_ACTION";
        public static final String EXTRA_DETAILS = "EXTRA_DETAILS";
    }

    /**
     * Each action carries the feature it affects, and several actions share one feature. For
     * example, RBD_CHECK and RBD_UNCHECK both give FEATURE_RBD_GLOBAL, while
     * RBD_CHECK_AND_AS_GLOBAL_DISABLE gives the combined FEATURE_RBD_AND_AS_GLOBAL.
     */
    public enum GlobalRefreshAction {
        NO_ACTION(FeatureAffected.FEATURE_APP_REFRESH),

        RBD_CHECK(FeatureAffected.FEATURE_RBD_GLOBAL),

        RBD_UNCHECK(FeatureAffected.FEATURE_RBD_GLOBAL),

        SYNC_FOR_MANAGED(FeatureAffected.FEATURE_APP_REFRESH),

        PER_APP(FeatureAffected.FEATURE_APP_REFRESH),
        PER_APP_USER_OVERRIDE(FeatureAffected.FEATURE_APP_REFRESH),

        AS_GLOBAL_ENABLE(FeatureAffected.FEATURE_AS_GLOBAL),
        AS_GLOBAL_DISABLE(FeatureAffected.FEATURE_AS_GLOBAL),

        AS_GLOBAL_USER_OVERRIDE(FeatureAffected.FEATURE_AS_GLOBAL),

        RBD_GLOBAL_USER_OVERRIDE(FeatureAffected.FEATURE_RBD_GLOBAL),

        RBD_CHECK_AND_AS_GLOBAL_DISABLE(FeatureAffected.FEATURE_RBD_AND_AS_GLOBAL);

        /**
         * Set once by the constructor for each constant, and never null for the constants listed.
         */
        private FeatureAffected featureAffected;

        GlobalRefreshAction(FeatureAffected featureAffected) {
            this.featureAffected = featureAffected;
        }

        public FeatureAffected getFeatureAffected() {
            return featureAffected;
        }

        /**
         * Declared after its use above, which Java allows for nested types.
         */
        public enum FeatureAffected {
            FEATURE_APP_REFRESH,
            FEATURE_RBD_GLOBAL,
            FEATURE_AS_GLOBAL,
            FEATURE_RBD_AND_AS_GLOBAL
        }
    }

    public enum InactivityShutdownMode {
        OFF,
        SUSPEND_AS,
        SUSPEND_MOBILE_DATA;

        /**
         * Throws a checked Exception on null or any name that does not match exactly. "SUSPEND_AS"
         * returns SUSPEND_AS, but "suspend_as" throws, so callers must catch or declare it.
         */
        public static InactivityShutdownMode fromString(String value) throws Exception {
            for (InactivityShutdownMode mode: values()) {
                if (mode.name().equals(value)) {
                    return mode;
                }
            }
            throw new Exception("Inactivity Shutdown Mode could not be determined from value: " + value);
        }
    }

    /**
     * The per-app choice: leave refresh unchanged, allow it or block it.
     */
    public enum AppRefreshAction {
        NO_ACTION,
        ALLOW_REFRESH,
        BLOCK_REFRESH
    }

    public static final String INTENT_EXTRA_LAST_VERSION = "INTENT_EXTRA_LAST_VERSION";

    public static final String INTENT_ACTION_INTERNAL_REBOOT = 
        "com.solmero.consia.battery.intent.action.INTERNAL_REBOOT";

    @Deprecated
    public interface AppSyncManagerType {
        @Deprecated
        public static final int LITE = 1;
        @Deprecated
        public static final int FULL = 2;
    }

    /**
     * Each constant holds a mixed-case label. toString returns the label, for example "Yes_dlg"
     * for YES_DLG, while name() still returns "YES_DLG". No lookup from label back to constant is
     * given.
     */
    public static enum PromoteGlanceResponse {
        NONE("None"),
        YES_EXTRA("Yes_extra"),
        YES_DLG("Yes_dlg"),
        NO_DLG("No_dlg");

        private String response;

        private PromoteGlanceResponse(String response) { this.response = response; }

        public String toString() {
            return response;
        }
    }
}
