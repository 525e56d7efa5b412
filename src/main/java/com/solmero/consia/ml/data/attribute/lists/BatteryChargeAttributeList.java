/*
 * Defines the BatteryChargePrediction relation: the base time columns followed by place_id,
 * battery_percent, mins_since_battery_charge and battery_charge_type, with the default yes and no
 * classes. The full constructor stores these four values after the base constructor has set the
 * times. copy yields an instance whose value map can change independently.
 */
package com.solmero.consia.ml.data.attribute.lists;

import java.util.ArrayList;
import java.util.HashMap;

public class BatteryChargeAttributeList extends AttributeList {

    public BatteryChargeAttributeList() {
        setRelationName("BatteryChargePrediction");

        addAttribute("place_id", true);

        addAttribute("battery_percent", false);
        addAttribute("mins_since_battery_charge", false);

        addAttribute("battery_charge_type", true);
    }

    public BatteryChargeAttributeList(long startTime, long endTime, String label,
                                      String placeId, int batteryPercent, int minutesSinceBatteryCharge, String batteryChargeType) {
        // super registers the base columns, so the four added below follow them in the same order
        // as in the no-argument constructor, keeping header and rows aligned.
        super(startTime, endTime, label);

        // Set relation
        setRelationName("BatteryChargePrediction");

        addAttribute("place_id", true);

        addAttribute("battery_percent", false);
        addAttribute("mins_since_battery_charge", false);

        addAttribute("battery_charge_type", true);

        setPlaceId(placeId);

        // The int widens to double here, so battery_percent is written with a decimal part, e.g.
        // 55 becomes 55.0.
        setBatteryPercent(batteryPercent);
        setMinsSinceBatteryCharge(minutesSinceBatteryCharge);

        setBatteryChargeType(batteryChargeType);
    }

    public BatteryChargeAttributeList copy() {
        // The no-argument constructor already registers every column. The new list then replaces
        // them with the same Attribute objects, and the value map is copied so later setters on
        // either instance leave the other alone. Relation and class labels come from the
        // constructor, not from this instance.
        BatteryChargeAttributeList attr = new BatteryChargeAttributeList();
        attr.attributes = new ArrayList<>();
        attr.attributes.addAll(this.attributes);
        attr.attributeValues = new HashMap<>();
        attr.attributeValues.putAll(this.attributeValues);
        attr.classLabel = this.classLabel;
        return attr;
    }
}
