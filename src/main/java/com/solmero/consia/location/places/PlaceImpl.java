/*
 * Represents a place as a set of grids plus the convex hull of all their corners, which serves as
 * its outline for point containment. The main constructor snapshots each input grid into a private
 * read-only grid, sums their fix counts and computes the hull; the copy constructor takes grids,
 * count and outline from another Place without recomputing them. Equality and hashing use only the
 * place id.
 */
package com.solmero.consia.location.places;

import com.solmero.consia.location.Grid;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.location.Place;
import com.solmero.consia.location.geometry.ConvexHull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PlaceImpl implements Place {

	/**
	 * Snapshot of a grid's id, bounds, fix count and accuracy; visit statistics are not kept, so
	 * they report -1 and wifi reports 0.
	 */
	private static final class InternalGrid implements Grid {

		private long gridId;
		private Collection<LatLng> bounds;
		private long numFixes;
        private int avgAccuracy = -1;


		InternalGrid(long gridId, Collection<LatLng> bounds, long numFixes, int avgAccuracy) {
			this.gridId = gridId;
			// Keeps the passed collection itself; getBounds only wraps it read-only.
			this.bounds = bounds;
			this.numFixes = numFixes;
            this.avgAccuracy = avgAccuracy;
		}

		public Collection<LatLng> getBounds() {
			return Collections.unmodifiableCollection(bounds);
		}

		@Override
		public long getId() {
			return gridId;
		}

		@Override
		public long getNumFixes() {
			return numFixes;
		}

		@Override
		public boolean equals(Object obj) {
			boolean response = true;

			if (this != obj) {
				if (!(obj instanceof Grid)) {
					response = false;
				} else {
					Grid g = (Grid) obj;

					if (gridId != g.getId()) {
						response = false;
					}
				}
			}

			return response;
		}

		@Override
		public int hashCode() {
			// Folds the 64-bit id into an int by XOR of its high and low halves, matching equals,
			// which compares ids.
			return (int) (gridId ^ (gridId >>> 32));
		}

        @Override
        public int getAvgAccuracy() {
            return avgAccuracy;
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
	}

	private List<Grid> grids = new ArrayList<Grid>();
	private List<LatLng> boundingPoly = new ArrayList<LatLng>();
	private String name;
	private long id;
	private long numFixes;

	public PlaceImpl(long id, String name, Collection<? extends Grid> grids) {
		for (Grid g : grids) {
			this.grids.add(new InternalGrid(g.getId(), g.getBounds(),
					g.getNumFixes(), g.getAvgAccuracy()));
		}
		this.name = name;
		this.id = id;

		for (Grid g : grids) {
			// The place's fix count is the sum over its grids, e.g. grids with 10 and 5 fixes give
			// 15.
			numFixes += g.getNumFixes();
		}

		createBoundingPoly();
	}

	public PlaceImpl(Place place) {
		this.grids = new ArrayList<Grid>(place.getGrids());
		this.name = place.getName();
		this.id = place.getId();
		this.numFixes = place.getNumFixes();
		this.boundingPoly = new ArrayList<LatLng>(place.getBounds());
	}

	private void createBoundingPoly() {
		List<LatLng> points = new ArrayList<LatLng>();

		for (Grid g: grids) {
			points.addAll(g.getBounds());
		}

		ConvexHull hull = new ConvexHull(points);
		this.boundingPoly = new ArrayList<LatLng>(hull.getPoints());
	}

	@Override
	public Collection<Grid> getGrids() {
		return Collections.unmodifiableCollection(grids);
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	// Ray-casting point-in-polygon test over the closed bounding polygon
	public boolean contains(LatLng p) {
		LatLng[] polygon = new LatLng[boundingPoly.size() + 1];

		for (int i = 0; i < boundingPoly.size(); i++) {
			polygon[i] = boundingPoly.get(i);
		}

		// Copying the first vertex to the end lets edge i run from polygon[i] to polygon[i+1],
		// closing edge included; an empty outline makes get(0) throw.
		polygon[boundingPoly.size()] = boundingPoly.get(0);

		int i;
		int j;
		boolean oddNodes = false;

		// j always equals i + 1, so each outline edge is visited once.
		for (i = 0, j = 1; i < boundingPoly.size(); i = j++) {
			double ii = (polygon[i].getLatitude() - polygon[j].getLatitude()) /
					(polygon[i].getLongitude() - polygon[j].getLongitude());

			// a and b hold when the point's longitude falls in the edge's half-open longitude
			// span, so a vertex shared by two edges counts once; c holds when the point lies below
			// the edge's line.
			boolean a = polygon[i].getLongitude() <= p.getLongitude() && p.getLongitude() < polygon[j].getLongitude();
			boolean b = polygon[j].getLongitude() <= p.getLongitude() && p.getLongitude() < polygon[i].getLongitude();
			boolean c = p.getLatitude() < ii * (p.getLongitude() - polygon[i].getLongitude()) + polygon[i].getLatitude();

			// Each crossed edge flips the flag, so odd means inside: with corners at latitudes and
			// longitudes 0 and 1 and the point at 0.5, 0.5, only the top edge passes, giving true.
			if ((a || b) && c) {
				oddNodes = !oddNodes;
			}

		}
		return oddNodes;
	}

	public boolean equals(Object obj) {
		boolean response = true;

		if (this != obj) {
			if (!(obj instanceof Place)) {
				response = false;
			} else {
				Place p = (Place) obj;

				if (id != p.getId()) {
					response = false;
				}
			}
		}

		return response;
	}

	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	public String toString() {
        String response;

        response = "PlaceImpl{" +
				"name='" + name + '\'' +
				", id='" + id + '\'' +
				", numFixes=" +numFixes;

        StringBuilder placeGrids = new StringBuilder();
        int i = 0;
        for (Grid gs: grids) {
            placeGrids.append(gs.getId()).append("(").append(gs.getNumFixes()).append(")");
            // A separator follows every grid but the last, giving e.g. "7(3), 9(1)".
            if (i ++ < grids.size() - 1) {
                placeGrids.append(", ");
            }
        }

        response += ", placeGrids=" + "{" + placeGrids + "}}";
        return response;
	}

	public Collection<LatLng> getBounds() {
		return Collections.unmodifiableCollection(boundingPoly);
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getNumFixes() {
		return numFixes;
	}
}
