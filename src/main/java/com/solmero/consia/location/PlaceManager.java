/*
 * Operations the location timeline relies on to turn fixes into place visits and grid statistics.
 * LocationTimeLineManager calls recordLocation for each fix on a known grid, and setGridStats for
 * a grid left when fixes stop.
 */
package com.solmero.consia.location;

import com.solmero.consia.AppEnums;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;

import java.util.Collection;

public interface PlaceManager {

    /**
     * LocationTimeLineManager passes the left grid's accumulated fix count as the second argument
     * and then saves the entity itself.
     */
    public void setGridStats(GridEntity previousGrid, long timeSpent, long captureTime);

    public void recordLocation(Place currentPlace, LatLng latLng, long gridId, long captureTime, long fixTime, int zoneOffsetInMillis);

    public LatLng getCurrentLatLng();

    public long getCurrentPlaceVisitStartTime();

    public Place getPlaceFromLatLng(LatLng latLng);

    public Grid getCurrentGrid();

    public AppEnums.ContextChange getAndroidLocationAvailability();

    public double isGridNearPlaceWithWifi(Grid gridToCheck, Collection<PlaceEntity> allPlaceEntities, Collection<Place> allPoints, double distanceThreshold);
}
