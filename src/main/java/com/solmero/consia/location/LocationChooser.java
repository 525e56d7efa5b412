package com.solmero.consia.location;

import android.location.Location;

/**
 * Chooses between a current and a historical location.
 */
public interface LocationChooser {

    /**
     * @param current the current location
     * @param historical the historical location
     * @return the chosen location
     */
    Location choose(Location current, Location historical);
}
