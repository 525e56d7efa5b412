/*
 * Orders grid entities by number of fixes, most first, so a sorted list starts with the grid
 * having the most fixes; ties compare as 0.
 */
package com.solmero.consia.location.places;

import com.solmero.consia.data.jpa.entities.GridEntity;

import java.util.Comparator;

public class GridFixesComparator implements Comparator<GridEntity> {

	@Override
	public int compare(GridEntity g1, GridEntity g2) {
		long n1 = g1.getNumFixes();
		long n2 = g2.getNumFixes();

		if (n1 > n2) {
			return -1;
		} else if (n1 == n2) {
			return 0;
		}

		return 1;
	}

}
