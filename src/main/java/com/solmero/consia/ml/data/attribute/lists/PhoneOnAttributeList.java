/*
 * Defines the PhoneOnPrediction relation with yes and no classes. After the base time columns come
 * place, Wi-Fi, grid, battery, last-use, network, Bluetooth, headset, ringer and last-app columns.
 * Both constructors register the same fifteen columns in the same order, which the header and rows
 * depend on. The full constructor stores each value, using setBattery so percent, level and
 * charging come from one call, and copy yields an independent value map over the same columns.
 */
package com.solmero.consia.ml.data.attribute.lists;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneOnAttributeList extends AttributeList {

    public PhoneOnAttributeList() {
        setRelationName("PhoneOnPrediction");


        // Phone History
        addAttribute("place_id", true);
        // Discrete flags make the header type these columns discrete, while those flagged false
        // are typed numeric.
        addAttribute("place_wifi", true);
        addAttribute("mins_in_place", false);
        addAttribute("wifi_connected", true);
        addAttribute("num_grids_in_prior_5_mins", false);
        addAttribute("battery_percent", false);
        addAttribute("battery_level", true);
        addAttribute("battery_charging", true);
        addAttribute("mins_since_phone_last_used", false);

        //Current state of the phone (Current)
        addAttribute("network_type", true);
        addAttribute("bluetooth_connected_device_name", true);
        addAttribute("headset_connected", true);
        addAttribute("ringer_mode", true);

        addAttribute("last_app_used", true);
        addAttribute("mins_since_last_app_used", false);
    }
    
    public PhoneOnAttributeList(long startTime, long endTime, String label,
            String placeId, boolean placeWifi, boolean wifiConnected,
            int minutesInPlace, int numGridsInPrior5Mins, int batteryPercent,
            boolean batteryCharging, int minutesSincePhoneLastUsed,
            String networkType, String bluetoothConnectedDevice,
            boolean headsetConnected, String ringerMode, String lastAppUsed,
            int minutesSinceLastAppUsed) {
        // The column order below must stay identical to the no-argument constructor, because rows
        // from both are appended under whichever header first created the file.
        super(startTime, endTime, label);

        // Set relation
        setRelationName("PhoneOnPrediction");

        // Phone History
        addAttribute("place_id", true);
        addAttribute("place_wifi", true);
        addAttribute("mins_in_place", false);
        addAttribute("wifi_connected", true);
        addAttribute("num_grids_in_prior_5_mins", false);
        addAttribute("battery_percent", false);
        addAttribute("battery_level", true);
        addAttribute("battery_charging", true);
        addAttribute("mins_since_phone_last_used", false);

        //Current state of the phone
        addAttribute("network_type", true);
        addAttribute("bluetooth_connected_device_name", true);
        addAttribute("headset_connected", true);
        addAttribute("ringer_mode", true);

        addAttribute("last_app_used", true);
        addAttribute("mins_since_last_app_used", false);

        setPlaceId(placeId);
        setPlaceWifi(placeWifi);
        setMinsInPlace(minutesInPlace);
        setWifiConnected(wifiConnected);
        setNumGridsInPrior5Mins(numGridsInPrior5Mins);

        // setBattery stores the percent as an integer string (55, not 55.0) and derives
        // battery_level from it; for example, 55 gives medium.
        setBattery(batteryPercent, batteryCharging);

        setMinsSincePhoneLastUsed(minutesSincePhoneLastUsed);
        setNetworkType(networkType);
        setBluetoothConnectedDevice(bluetoothConnectedDevice);
        setHeadsetConnected(headsetConnected);
        setRingerMode(ringerMode);
        setLastAppUsed(lastAppUsed);
        setMinsSinceLastAppUsed(minutesSinceLastAppUsed);
    }

    public PhoneOnAttributeList copy() {
        // The no-argument constructor supplies relation and class labels. The column list is
        // rebuilt from this instance's entries, and the value map is copied so the two instances
        // diverge independently.
        PhoneOnAttributeList attr = new PhoneOnAttributeList();
        attr.attributes = new ArrayList<>();
        attr.attributes.addAll(this.attributes);
        attr.attributeValues = new HashMap<>();
        attr.attributeValues.putAll(this.attributeValues);
        attr.classLabel = this.classLabel;
        return attr;
    }
}
