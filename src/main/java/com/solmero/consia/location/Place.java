/*
 * Contract for a stored location, with a shared null-object constant that stands for no known
 * place. Other code compares against it by id, so any place with id -1 is treated as unknown.
 */
package com.solmero.consia.location;

import java.util.Collection;
import java.util.Collections;

public interface Place extends FixesProvider {

    /**
     * Null-object place: id -1, name "Unknown", no bounds or grids, and a fix count of -1. Its
     * setters ignore their arguments, so the constant can't be changed.
     */
    public static final Place UNKNOWN = new Place() {
        @Override
        public Collection<LatLng> getBounds() {
            return Collections.emptyList();
        }

        @Override
        public Collection<Grid> getGrids() {
            return Collections.emptyList();
        }

        @Override
        public long getId() {
            return -1;
        }

        @Override
        public void setId(long id) {
        }

        @Override
        public String getName() {
            return "Unknown";
        }

        @Override
        public void setName(String name) {
        }

        @Override
        public long getNumFixes() {
            return -1;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Place)) return false;

            Place place = (Place) o;

            if (this.getId() != place.getId()) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int by XOR-ing its high and low halves; for id -1 this
            // gives 0.
            return (int) (getId() ^ (getId() >>> 32));
        }
    };

    public Collection<LatLng> getBounds();
    public Collection<Grid> getGrids();
    public long getId();
    public void setId(long id);
    public String getName();
    public void setName(String name);
    public long getNumFixes();
}
