/*
 * Supplies the Place for the device's current position. Each get asks PlaceManager for the current
 * coordinates and resolves them to a Place, so nothing is cached between calls.
 */
package com.solmero.consia.location;

import com.google.common.base.Supplier;
import com.google.inject.Inject;

import javax.inject.Singleton;

@Singleton
public class CurrentPlaceSupplier implements Supplier<Place> {
  private final PlaceManager placeManager;
  
  @Inject
  public CurrentPlaceSupplier(final PlaceManager placeManager) {
    this.placeManager = placeManager;
  }
  
  @Override
  public Place get() {
    final LatLng currentLatLng = placeManager.getCurrentLatLng();
    return placeManager.getPlaceFromLatLng(currentLatLng);
  }
}
