/*
 * Defines the five-attribute schema of the "PlacePrediction" relation: minutes in the current
 * place, plus the identifiers and minutes of the two previous places. Place identifiers are
 * flagged true and minute counts false. Both constructors set the relation name, replace
 * allClassLabels with a new empty list and register the attributes in the same order. The full one
 * also forwards start time, end time and class label to the superclass and stores each argument
 * through inherited setters.
 */
package com.solmero.consia.ml.data;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaceAttributeList extends AttributeList {

    public PlaceAttributeList() {
        setRelationName("PlacePrediction");
        // reset the class labels
        allClassLabels = new ArrayList<>();

        addAttribute("mins_in_place", false);
        addAttribute("last_place_id", true);
        addAttribute("mins_spent_in_last_place", false);
        addAttribute("second_last_place_id", true);
        addAttribute("mins_spent_in_second_last_place", false);
    }

    public PlaceAttributeList(long startTime, long endTime, String classLabel, int minsInPlace,
                              String lastPlaceId, int minsSpentInLastPlace, String secondLastPlaceId,
                              int minsSpentInSecondLastPlace) {
        super(startTime, endTime, classLabel);

        // The empty label list is assigned after super(...) returns, so any labels the superclass
        // constructor recorded are not kept.
        setRelationName("PlacePrediction");
        // reset the class labels
        allClassLabels = new ArrayList<>();

        addAttribute("mins_in_place", false);
        addAttribute("last_place_id", true);
        addAttribute("mins_spent_in_last_place", false);
        addAttribute("second_last_place_id", true);
        addAttribute("mins_spent_in_second_last_place", false);


        setMinsInPlace(minsInPlace);
        setLastPlaceId(lastPlaceId);
        setMinsSpentInLastPlace(minsSpentInLastPlace);
        setSecondLastPlaceId(secondLastPlaceId);
        setMinsSpentInSecondLastPlace(minsSpentInSecondLastPlace);
    }

    @Override
    public PlaceAttributeList copy() {

        // The copy gets new collections holding this instance's attribute entries and values, plus
        // its class label. Start and end time come from the no-argument constructor rather than
        // from this instance.
        PlaceAttributeList c = new PlaceAttributeList();
        c.attributes = new ArrayList<>();
        c.attributes.addAll(this.attributes);
        c.attributeValues = new HashMap<>();
        c.attributeValues.putAll(this.attributeValues);
        c.classLabel = this.classLabel;
        c.classLabel = this.classLabel;

        return c;
    }
}
