/*
 * Describes a grid cell: its id, its corner points and statistics on visits, accuracy and wifi,
 * plus the fix count from FixesProvider. UNKNOWN stands for no known cell. It answers -1 for the
 * id and for counts and times, 0 for accuracy and wifi, and an empty list for bounds.
 */
package com.solmero.consia.location;

import java.util.Collection;
import java.util.Collections;

public interface Grid extends FixesProvider {
  final static Grid UNKNOWN = new Grid() {
    @Override
    public long getId() {
      return -1;
    }

    @Override
    public Collection<LatLng> getBounds() {
      return Collections.emptyList();
    }

    @Override
    public long getNumFixes() {
      return -1;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj)
        return true;
      if (!(obj instanceof Grid))
        return false;

      final Grid that = (Grid)obj;
      return this.getId() == that.getId();
    }

    @Override
    public int hashCode() {
      // Folds the long id into an int as Long.hashCode does. For id -1 both halves are -1, so the
      // hash is -1 ^ -1 = 0.
      return (int)this.getId() ^ (int)(this.getId() >>> 32);
    }

    @Override
    public int getAvgAccuracy() {
      return 0;
    }

    @Override
    public long getNumberOfVisits() {
      return -1;
    }

    @Override
    public float getMeanVisitTime() {
      return -1;
    }

    @Override
    public float getStdDevVisitTime() {
      return -1;
    }

    @Override
    public long getLongestVisit() {
      return -1;
    }

    @Override
    public int getWifi() {
      return 0;
    }
  };

  public long getId();

  public Collection<LatLng> getBounds();

  public int getAvgAccuracy();

  public long getNumberOfVisits();

  public float getMeanVisitTime();

  public float getStdDevVisitTime();

  public long getLongestVisit();

  public int getWifi();
}
