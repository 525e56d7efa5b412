/*
 * Defines the PlaceMovePrediction relation: the base time columns, the current place id with
 * minutes spent there, and the last and second-last place ids with minutes spent in each. The
 * class label list is emptied, so the header types the label column as discrete. The full
 * constructor registers the six columns after the base ones and then stores each value.
 */
package com.solmero.consia.ml.data.attribute.lists;

import java.util.ArrayList;

public class PlaceMoveAttributeList extends AttributeList {

    public PlaceMoveAttributeList() {
        setRelationName("PlaceMovePrediction");
        // An empty list makes getHeader write the label attribute as discrete instead of listing
        // classes.
        allClassLabels = new ArrayList<String>();
        // Phone History
        addAttribute("place_id", true);
        addAttribute("mins_in_place", false);

        addAttribute("last_place_id", true);
        addAttribute("mins_spent_in_last_place", false);

        addAttribute("second_last_place_id", true);
        addAttribute("mins_spent_in_second_last_place", false);
    }

    public PlaceMoveAttributeList(long startTime, long endTime, String label,
            String placeId, int minutesInPlace,
            String lastPlaceId, int minutesSpentInLastPlace,
            String secondLastPlaceId, int minutesSpentInSecondLastPlace) {
        // super adds the base columns and stores the times. The six columns below must match the
        // no-argument constructor's order so that rows from either align with the file header.
        super(startTime, endTime, label);

        setRelationName("PlaceMovePrediction");
        allClassLabels = new ArrayList<String>();
        // Phone History
        addAttribute("place_id", true);
        addAttribute("mins_in_place", false);

        addAttribute("last_place_id", true);
        addAttribute("mins_spent_in_last_place", false);

        addAttribute("second_last_place_id", true);
        addAttribute("mins_spent_in_second_last_place", false);

        // Place ids are stored as given, and a null id is later written as the text null in the
        // data row.
        setPlaceId(placeId);
        setMinsInPlace(minutesInPlace);
        setLastPlaceId(lastPlaceId);
        setMinsSpentInLastPlace(minutesSpentInLastPlace);
        setSecondLastPlaceId(secondLastPlaceId);
        setMinsSpentInSecondLastPlace(minutesSpentInSecondLastPlace);
    }
}
