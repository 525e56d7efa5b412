/*
 * Picks the later of two fixes by timestamp: a non-null candidate replaces a null best, or one
 * whose time is strictly greater; ties keep the current best.
 */
package com.solmero.consia.location.impl;

import android.location.Location;

import com.solmero.consia.location.LocationChooser;

public class DateBasedLocationChooser implements LocationChooser {
	@Override
	public Location choose(Location candidateLocation, Location bestLocation) {
		if (candidateLocation != null) {
			if(bestLocation == null) {
				bestLocation = candidateLocation;
			} else if ((candidateLocation.getTime() > bestLocation.getTime())) {
				bestLocation = candidateLocation;
			}
		}
		return bestLocation;
	}
}
