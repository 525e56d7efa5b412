/*
 * Defines the BatteryDrainPrediction relation: the base time columns plus place, battery percent
 * and level, previous discharge, discharge estimate and rate, and minutes since charging.
 * allClassLabels is replaced with an empty list, so the header types the label column as discrete
 * instead of listing classes. The full constructor registers the seven columns, then stores each
 * value, deriving battery_level from the same percent.
 */
package com.solmero.consia.ml.data.attribute.lists;

import java.util.ArrayList;
import java.util.HashMap;

public class BatteryDrainAttributeList extends AttributeList {

    public BatteryDrainAttributeList() {
        setRelationName("BatteryDrainPrediction");
        // An empty list makes getHeader write the label attribute as discrete.
        allClassLabels = new ArrayList<String>();

        addAttribute("place_id", true);

        addAttribute("battery_percent", false);
        addAttribute("battery_level", true);
        addAttribute("previous_battery_discharge", false);
        addAttribute("battery_discharge_estimate", false);
        addAttribute("battery_discharge_rate", false);

        addAttribute("mins_since_battery_charge", false);
    }
    
    public BatteryDrainAttributeList(long startTime, long endTime, String label,
            String placeId, int batteryPercent, int previousBatteryDischarge,
            double batteryDischargeEstimate, double batteryDischargeRate,
            int minutesSinceBatteryCharge) {
        // super adds the base columns first, so the seven below must keep the same order as in the
        // no-argument constructor for rows to match the header.
        super(startTime, endTime, label);

        // Set relation
        setRelationName("BatteryDrainPrediction");
        allClassLabels = new ArrayList<String>();

        addAttribute("place_id", true);

        addAttribute("battery_percent", false);
        addAttribute("battery_level", true);
        addAttribute("previous_battery_discharge", false);
        addAttribute("battery_discharge_estimate", false);
        addAttribute("battery_discharge_rate", false);

        addAttribute("mins_since_battery_charge", false);

        setPlaceId(placeId);

        setBatteryPercent(batteryPercent);
        // battery_level is derived from the same percent, e.g. 55 gives medium, so the two columns
        // stay consistent.
        setBatteryLevel(batteryPercent);
        // The int widens to double, so previous_battery_discharge is written with a decimal part.
        setPreviousBatteryDischarge(previousBatteryDischarge);
        setBatteryDischargeEstimate(batteryDischargeEstimate);
        setBatteryDischargeRate(batteryDischargeRate);

        setMinsSinceBatteryCharge(minutesSinceBatteryCharge);
    }

    public BatteryDrainAttributeList copy() {
        // Relies on the no-argument constructor for relation and the empty label list. Only the
        // column list and value map are copied from this instance.
        BatteryDrainAttributeList attr = new BatteryDrainAttributeList();
        attr.attributes = new ArrayList<>();
        attr.attributes.addAll(this.attributes);
        attr.attributeValues = new HashMap<>();
        attr.attributeValues.putAll(this.attributeValues);
        attr.classLabel = this.classLabel;
        return attr;
    }
}
