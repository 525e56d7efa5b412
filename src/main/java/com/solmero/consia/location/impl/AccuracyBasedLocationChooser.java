package com.solmero.consia.location.impl;

import android.location.Location;

import com.solmero.consia.location.LocationChooser;

/**
 * Keeps bestLocation on a null candidate. An older candidate wins only if strictly more accurate
 * and closer than the two accuracy radii added together.
 */
public class AccuracyBasedLocationChooser implements LocationChooser {
	@Override
	public Location choose(Location candidateLocation, Location bestLocation) {
		if (candidateLocation != null) {
			if (bestLocation == null) {
				// A new location is always better than no location at all.
				bestLocation = candidateLocation;
			} else if (bestLocation.getTime() <= candidateLocation.getTime()
					|| !(bestLocation.getAccuracy() <= candidateLocation
							.getAccuracy()) && !(candidateLocation
							.distanceTo(bestLocation) >= candidateLocation
							.getAccuracy() + bestLocation.getAccuracy())) {
				// Take the candidate if it is at least as recent, or if it is more
				// accurate and the two fixes overlap.
				bestLocation = candidateLocation;
			}
		}
		return bestLocation;
	}
}
