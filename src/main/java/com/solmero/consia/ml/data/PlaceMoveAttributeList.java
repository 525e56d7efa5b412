/*
 * Defines the "PlaceMovePrediction" relation: the current place identifier and minutes spent
 * there, plus the identifiers and minutes of the two places before it. Both constructors name the
 * relation, replace allClassLabels with an empty list and register the same six attributes in the
 * same order. The full one forwards start time, end time and class label to the superclass before
 * storing each value through inherited setters. copy() rebuilds an instance through the full
 * constructor from this one's getters.
 */
package com.solmero.consia.ml.data;

import java.util.ArrayList;

public class PlaceMoveAttributeList extends AttributeList {

    public PlaceMoveAttributeList() {
        setRelationName("PlaceMovePrediction");
        // reset the class labels
        allClassLabels = new ArrayList<>();

        addAttribute("place_id", true);
        addAttribute("mins_in_place", false);
        addAttribute("last_place_id", true);
        addAttribute("mins_spent_in_last_place", false);
        addAttribute("second_last_place_id", true);
        addAttribute("mins_spent_in_second_last_place", false);
    }

    public PlaceMoveAttributeList(long startTime, long endTime, String classLabel, String placeId,
                                  int minsInPlace, String lastPlaceId, int minsSpentInLastPlace,
                              String secondLastPlaceId, int minsSpentInSecondLastPlace) {
        super(startTime, endTime, classLabel);

        // Resetting allClassLabels after super(...) discards any labels the superclass constructor
        // recorded for this instance.
        setRelationName("PlaceMovePrediction");
        // reset the class labels
        allClassLabels = new ArrayList<>();

        addAttribute("place_id", true);
        addAttribute("mins_in_place", false);
        addAttribute("last_place_id", true);
        addAttribute("mins_spent_in_last_place", false);
        addAttribute("second_last_place_id", true);
        addAttribute("mins_spent_in_second_last_place", false);


        setPlaceId(placeId);
        setMinsInPlace(minsInPlace);
        setLastPlaceId(lastPlaceId);
        setMinsSpentInLastPlace(minsSpentInLastPlace);
        setSecondLastPlaceId(secondLastPlaceId);
        setMinsSpentInSecondLastPlace(minsSpentInSecondLastPlace);
    }

    @Override
    public PlaceMoveAttributeList copy() {

        // Going through the constructor carries start time, end time, class label and the six
        // values, but nothing the getters do not expose. The copy's allClassLabels is empty, as
        // both constructors make it.
        PlaceMoveAttributeList c = new PlaceMoveAttributeList(this.getStartTime(), this.getEndTime(),
                this.getClassLabel(), this.getPlaceId(), this.getMinsInPlace(), this.getLastPlaceId(),
                this.getMinsSpentInLastPlace(), this.getSecondLastPlaceId(), this.getMinsSpentInSecondLastPlace());
        return c;
    }
}
