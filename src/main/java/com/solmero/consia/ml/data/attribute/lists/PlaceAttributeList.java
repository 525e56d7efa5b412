/*
 * Defines the PlacePrediction relation: the base time columns, minutes in the current place, the
 * last and second-last place ids with minutes spent in each, and whether the Wi-Fi radio is on.
 * The class label list is emptied, so the header types the label column as discrete. The full
 * constructor registers the six columns after the base ones and then stores each value.
 */
package com.solmero.consia.ml.data.attribute.lists;

import java.util.ArrayList;

public class PlaceAttributeList extends AttributeList {

    public PlaceAttributeList() {
        setRelationName("PlacePrediction");
        // An empty list makes getHeader write the label attribute as discrete instead of listing
        // classes.
        allClassLabels = new ArrayList<String>();

        addAttribute("mins_in_place", false);

        addAttribute("last_place_id", true);
        addAttribute("mins_spent_in_last_place", false);

        addAttribute("second_last_place_id", true);
        addAttribute("mins_spent_in_second_last_place", false);

        addAttribute("wifi_radio_on", true);
    }

    public PlaceAttributeList(long startTime, long endTime, String label,
            int minutesInPlace,
            String lastPlaceId, int minutesSpentInLastPlace,
            String secondLastPlaceId, int minutesSpentInSecondLastPlace,
            boolean wifiRadioOn) {
        // super adds the base columns and stores the times. The six columns below must match the
        // no-argument constructor's order so that rows from either align with the file header.
        super(startTime, endTime, label);

        setRelationName("PlacePrediction");
        allClassLabels = new ArrayList<String>();
        // Phone History
        addAttribute("mins_in_place", false);

        addAttribute("last_place_id", true);
        addAttribute("mins_spent_in_last_place", false);

        addAttribute("second_last_place_id", true);
        addAttribute("mins_spent_in_second_last_place", false);

        addAttribute("wifi_radio_on", true);

        setMinsInPlace(minutesInPlace);
        setLastPlaceId(lastPlaceId);
        setMinsSpentInLastPlace(minutesSpentInLastPlace);
        setSecondLastPlaceId(secondLastPlaceId);
        setMinsSpentInSecondLastPlace(minutesSpentInSecondLastPlace);
        // Stored as the text true or false under wifi_radio_on.
        setWifiRadioOn(wifiRadioOn);
    }
}
