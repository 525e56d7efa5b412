/*
 * Builds the default rows for the KeyValue table. get() returns a new list of name/value entities
 * on every call, and getStatDefault looks a name up in that list, falling back to an entity with a
 * null value. Defaults are null, fixed strings, numbers or a boolean, and two entries take the
 * clock time at the moment get() runs.
 */
package com.solmero.consia.data.constants;

import com.solmero.consia.data.jpa.entities.KeyValueEntity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Default values for the KeyValue table.
 */
public class DefaultKeyValues {

    /**
     * Private constructor: the class is used only through its static members and is never
     * instantiated.
     */
    private DefaultKeyValues() {
    }

    public static final String VALID_CHIPSET_DFT = "not_set";
    /**
     * Default for the capture event queue entry used in get(). It is not final, so assigning it
     * changes what later calls to get() return.
     */
    public static String CAPTURE_EVENT_QUEUE_INFO_DFT = "pkg:-1:-1:-1:0";

    /**
     * @return a new list of the default KeyValues.
     */
    public static Collection<KeyValueEntity> get() {
        // An anonymous ArrayList subclass filled by an instance initializer. It is created in a
        // static method, so it holds no outer instance, and each call builds a fresh list that
        // callers can change without affecting later calls.
        return new ArrayList<KeyValueEntity>() {
            // ArrayList is Serializable, so the anonymous subclass declares its own
            // serialVersionUID.
            private static final long serialVersionUID = 1L;

            {
                add(new KeyValueEntity(KeyValueConstants.VALID_CHIPSET, VALID_CHIPSET_DFT));
                // A null value stores the name with no default value.
                add(new KeyValueEntity(KeyValueConstants.WIFI_RADIO_ON_EVENT_CLOSED, null));
                add(new KeyValueEntity(KeyValueConstants.WIFI_CONNECTED_EVENT_CLOSED, null));
                add(new KeyValueEntity("LAST_PURGE_TIMESTAMP", null));

                add(new KeyValueEntity(KeyValueConstants.LAST_HOUSEKEEPING_TIME, null));
                add(new KeyValueEntity(KeyValueConstants.LAST_KNOWN_CUBE_PLACE_ID, null));
                add(new KeyValueEntity(KeyValueConstants.COMPRESS_EVENTS_LAST_RUN_TIME, null));

                // A comma-separated default of six fields, each zero, empty or false.
                add(new KeyValueEntity(KeyValueConstants.LOCATION_CACHE_KEY, "0.0,0.0,,0,0.0,false"));
                add(new KeyValueEntity(KeyValueConstants.LOCATION_SERVICE_ALARM_MODE, null));
                add(new KeyValueEntity(KeyValueConstants.LOCATION_SERVICE_BACKFILL_TO_TIME, null));
                add(new KeyValueEntity(KeyValueConstants.LOCATION_CONSECUTIVE_NO_FIX_COUNT, null));

                // Two fields, -1 and 0, joined by GRID_INFO_DELIM.
                add(new KeyValueEntity(KeyValueConstants.CURRENT_GRID_INFO, "-1"
                        + KeyValueConstants.GRID_INFO_DELIM + "0"));
                add(new KeyValueEntity(KeyValueConstants.LAST_KNOWN_GRID_FIX_TIME, "0"));
                // -1 and the current time, joined by PLACE_INFO_DELIM; a call at 5000 ms stores
                // "-1", the delimiter, then "5000".
                add(new KeyValueEntity(KeyValueConstants.CURRENT_PLACE_VISIT_START_TIME,
                        "-1" + KeyValueConstants.PLACE_INFO_DELIM
                                + System.currentTimeMillis()));

                add(new KeyValueEntity(KeyValueConstants.GENERATE_PLACES_LAST_RUN_TIME, null));
                add(new KeyValueEntity(KeyValueConstants.CONSIA_AFTER_FIRST_RUN, null));

                add(new KeyValueEntity(KeyValueConstants.LAST_FIX_TIME, null));
                add(new KeyValueEntity(KeyValueConstants.LAST_FIX_ACCURACY, null));

                add(new KeyValueEntity(KeyValueConstants.CAPTURE_EVENT_QUEUE_INFO, CAPTURE_EVENT_QUEUE_INFO_DFT));
                add(new KeyValueEntity(KeyValueConstants.LAST_SCREEN_EVENT_TIME, null));

                // Typed defaults: false and 0L here, and -1L for the two capture timestamps below,
                // where most other entries default to null.
                add(new KeyValueEntity(KeyValueConstants.MOBILE_CONNECTED_STATE, false));
                add(new KeyValueEntity(KeyValueConstants.LAST_SYSTEM_UPDATE_TIME, 0L));

                add(new KeyValueEntity(KeyValueConstants.LAST_CALL_CAPTURE_TIMESTAMP, -1L));
                add(new KeyValueEntity(KeyValueConstants.LAST_SMS_CAPTURE_TIMESTAMP, -1L));

                add(new KeyValueEntity(KeyValueConstants.ML_APP_NUM_VALID_FOREGROUND_SWITCHES, 0L));
                add(new KeyValueEntity(KeyValueConstants.ML_APP_IS_FOREGROUND_VALID, null));
                add(new KeyValueEntity(KeyValueConstants.ML_APP_ATTRIBUTES, null));
                add(new KeyValueEntity(KeyValueConstants.ML_APP_FOREGROUND1, null));
                add(new KeyValueEntity(KeyValueConstants.ML_APP_FOREGROUND2, null));

                add(new KeyValueEntity(KeyValueConstants.ML_GRID_FEATURE_1, null));
                add(new KeyValueEntity(KeyValueConstants.ML_GRID_FEATURE_2, null));
                add(new KeyValueEntity(KeyValueConstants.ML_GRID_FEATURE_3, null));

                add(new KeyValueEntity(KeyValueConstants.ML_PLACE_FEATURE_1, null));
                add(new KeyValueEntity(KeyValueConstants.ML_PLACE_FEATURE_2, null));
                add(new KeyValueEntity(KeyValueConstants.ML_PLACE_FEATURE_3, null));

                add(new KeyValueEntity(KeyValueConstants.ML_PHONEON_ATTRIBUTES, null));

                add(new KeyValueEntity(KeyValueConstants.ML_SCREEN_LAST_ON_TIME, null));
                add(new KeyValueEntity(KeyValueConstants.ML_SCREEN_LAST_OFF_TIME, null));
                add(new KeyValueEntity(KeyValueConstants.ML_BLUETOOTH_DEVICE_NAME, null));

                add(new KeyValueEntity(KeyValueConstants.ML_LAST_BATTERY_CHARGE_TIME, null));
                add(new KeyValueEntity(KeyValueConstants.ML_BATTERY_PERCENT_AT_LAST_CHARGE, null));
                add(new KeyValueEntity(KeyValueConstants.ML_GENERATE_STATS_LAST_RUN_TIME, null));
                add(new KeyValueEntity(KeyValueConstants.ML_MODEL_BUILDER_LAST_RUN_TIME, null));

                add(new KeyValueEntity(KeyValueConstants.ML_LAST_MOTION_STATE, null));
                add(new KeyValueEntity(KeyValueConstants.ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE, null));

                add(new KeyValueEntity(KeyValueConstants.ML_SMSCALL_FEATURE, null));

                // Stamped with the time get() runs, so every call, including each getStatDefault
                // call, yields a new value.
                add(new KeyValueEntity(KeyValueConstants.SBG_2_2_INSTALL_DATE, System
                        .currentTimeMillis()));
            }
        };
    }

    /**
     * Rebuilds the full default list and returns the first entity whose name equals the argument.
     * An unknown name yields a new entity with that name and a null value. For example,
     * LAST_SYSTEM_UPDATE_TIME returns its entity holding 0L.
     */
    public static KeyValueEntity getStatDefault(String name) {
        KeyValueEntity d = new KeyValueEntity(name, null);
        for (KeyValueEntity kv : get()) {
            if (kv.getName().equals(name)) {
                d = kv;
                break;
            }
        }
        return d;
    }
}
