/*
 * Orders grid entities by average accuracy, highest first, so a sorted list starts with the
 * largest value; equal accuracies compare as 0.
 */
package com.solmero.consia.location.places;

import com.solmero.consia.data.jpa.entities.GridEntity;

import java.util.Comparator;

public class GridAccuracyComparator implements Comparator<GridEntity> {

	@Override
	public int compare(GridEntity g1, GridEntity g2) {
		if (g1.getAvgAccuracy() > g2.getAvgAccuracy()) {
			return -1;
		} else if (g1.getAvgAccuracy() == g2.getAvgAccuracy()) {
			return 0;
		}
		
		return 1;
	}

}
