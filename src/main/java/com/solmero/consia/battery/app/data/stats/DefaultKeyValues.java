/*
 * Supplies the initial set of key-value records, each pairing a string key with a default that is
 * a boolean, number, string or null. The static method builds a new list on every call, so
 * timestamp defaults reflect the moment of the call, and callers may change the result without
 * affecting later calls. No instance can be created.
 */
package com.solmero.consia.battery.app.data.stats;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;

import java.util.ArrayList;
import java.util.Collection;

public class DefaultKeyValues {

    /**
     * Placeholder stored under the VALID_CHIPSET key by get(). It is public, so code outside this
     * class can compare a stored value against it.
     */
    public static final String VALID_CHIPSET_DEFAULT = "not_set";

    private DefaultKeyValues(){

    }

    public static Collection<KeyValueEntity> get() {
        // An anonymous ArrayList subclass whose instance initializer adds the entries, so the list
        // is filled in this order as it is constructed.
        Collection<KeyValueEntity> queries = new ArrayList<KeyValueEntity>(){
			// Declared because ArrayList is Serializable and the anonymous subclass would
			// otherwise get a computed default id.
			private static final long serialVersionUID = 1L;

        {
            add(new KeyValueEntity("BE_SERVICES_ON", false));
            // Evaluated on each call of get(), so the current-time defaults record when the
            // defaults were built, not when the class loaded.
            add(new KeyValueEntity("LAST_UPLOAD_DB_TIME", System.currentTimeMillis()));
            add(new KeyValueEntity("ARRIVE_CURRENT_PLACE_TIME", System.currentTimeMillis()));
            // -1 here is an int literal, while entries such as 0L are long, so which
            // KeyValueEntity constructor is chosen follows the literal's type.
            add(new KeyValueEntity("IGNORE_PREDICTIONS_ON_VISIT", -1));
            add(new KeyValueEntity("PREDICTIONS_TRUE_SINCE", -1));
            add(new KeyValueEntity("FIRST_TIME_USE", true));

            add(new KeyValueEntity("LAST_WIFI_ON_CONNECTED_LOGGED", false));
            add(new KeyValueEntity("LAST_WIFI_ON_PREDICT_AVAIL_NOVISIT_LOGGED", false));
            add(new KeyValueEntity("LAST_WIFI_AVAILABLE_IN_ALLOWED_DURATION_LOGGED", false));
            // These keys start with no value at all.
            add(new KeyValueEntity("LAST_CONNECTED_TIME", null));
            add(new KeyValueEntity("LAST_CONNECTED_SSID", null));
            add(new KeyValueEntity("LAST_CONNECTED_TO_INTERNET", false));
            add(new KeyValueEntity("LAST_PURGE_TIMESTAMP", System.currentTimeMillis()));
            add(new KeyValueEntity("LAST_RELOAD_APPREFRESHSTATE_TIME", null));
            add(new KeyValueEntity("FIRST_TIME_LOCATION_SERVICE_NEEDED", true));

            add(new KeyValueEntity("APP_REFRESH_IN_INACTIVITY_TIMEOUT", false));
            add(new KeyValueEntity("APP_REFRESH_JUST_CHARGED", true));
            add(new KeyValueEntity("APP_REFRESH_ENGINE_HANDLING_CHARGING", false));

            add(new KeyValueEntity("VALID_CHIPSET", VALID_CHIPSET_DEFAULT));

            add(new KeyValueEntity("WIFI_USER_OVERRIDE_TRIGGER_OFF_FLAG", false));
            add(new KeyValueEntity("WIFI_USER_OVERRIDE_TRIGGER_LAST_TIMESTAMP", -1));
            add(new KeyValueEntity("AR_USER_BENEFIT",-1));
            add(new KeyValueEntity("AR_USER_BENEFIT_TOTAL_SYNC_TIME",0));
            add(new KeyValueEntity("AR_USER_BENEFIT_GENERATED_TIME",-1));
            // Stores the enum constant's name as text, which valueOf can turn back into the
            // constant.
            add(new KeyValueEntity("WIFI_SERVICE_ALARM_MODE",BatteryAppConstants.WifiServiceAlarmMode.FREQUENT.name()));
            add(new KeyValueEntity("LAST_SYSTEM_UPDATE_TIME",0L));

            add(new KeyValueEntity("LPM_STATE", "LPM_STATE_INACTIVE"));
            add(new KeyValueEntity("LPM_ALARM_MODE", null));
            add(new KeyValueEntity("LPM_EXIT_PENDING_FOR_APM", false));
            add(new KeyValueEntity("CHARGE_DISCONNECT_TIME", null));

            add(new KeyValueEntity("CR_REGULAR_NOTIFICATION_TIME", null));
            add(new KeyValueEntity("CR_REGULAR_CHARGE_DUE", null));
            add(new KeyValueEntity("CR_REGULAR_CHARGE_START_TIME", null));
            add(new KeyValueEntity("CR_REGULAR_CHARGE_END_TIME", null));

            add(new KeyValueEntity("BLR_TIME", 0L));
            add(new KeyValueEntity("BLR_LAST_UPDATE_TIME", 0L));
            add(new KeyValueEntity("INACTIVITY_SHUTDOWN_SCHEDULED", false));
            
            add(new KeyValueEntity("WHATS_NEW_APP_VERSION", -1));
            add(new KeyValueEntity("WHATS_NEW_SHOW_ON_START", false));
            
            add(new KeyValueEntity("SDA_VIDEO_LAUNCH_NUMBER", 0));
            
            add(new KeyValueEntity("SDA_SUBSCRIBE_CLICKED", false));
            // Stored via toString, which gives the constant's name unless the enum overrides it.
            add(new KeyValueEntity("PROMOTE_GLANCE_PROMOTION_RESPONSE", BatteryAppConstants.PromoteGlanceResponse.NONE.toString()));
        }};
        return queries;
    }
}
