/*
 * Wraps a Grid so clustering code can measure distances between grids and merge groups of them
 * into one representative grid, while carrying per-grid values the wrapped grid does not supply.
 * Distance and centroid both work on midpoints of grid bounds computed by the shared TrigCalc, and
 * the other Grid getters pass straight through to the wrapped grid. Average accuracy and in and
 * out degree live only in this wrapper and are set by callers.
 */
package com.solmero.consia.location.places;

import com.solmero.consia.algs.clustering.Clusterable;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.GridSquare;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.location.geometry.ConvexHull;
import com.solmero.consia.math.TrigCalc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClusterableGrid implements Clusterable<ClusterableGrid>, Grid {

	private TrigCalc trigCalc;
	private Grid grid;
    /**
     * -1 means no accuracy was given; the two-argument constructor and centroids built by
     * getCentroidOf keep it.
     */
    private int avgAccuracy = -1;
    private int inDegree = 0;
    private int outDegree = 0;

	public ClusterableGrid(TrigCalc trigCalc, Grid grid) {
		super();
		this.trigCalc = trigCalc;
		this.grid = grid;
	}

    public ClusterableGrid(TrigCalc trigCalc, Grid grid, int avgAccuracy) {
		super();
		this.trigCalc = trigCalc;
		this.grid = grid;
        this.avgAccuracy = avgAccuracy;
    }

    @Override
	public double clusterableDistance(ClusterableGrid c) {
		return trigCalc.getDistance(trigCalc.midPointOf(grid.getBounds()),
				trigCalc.midPointOf(c.grid.getBounds()));
	}

	@Override
	public ClusterableGrid getCentroidOf(Collection<ClusterableGrid> objs) {
		ClusterableGrid centroid;

		// A single member is returned itself, so the centroid is then one of the inputs and keeps
		// its accuracy and degrees.
		if (objs.size() == 1) {
			centroid = new ArrayList<ClusterableGrid>(objs).get(0);
		} else {
			List<LatLng> points = new ArrayList<LatLng>();

			for (ClusterableGrid o : objs) {
				points.addAll(o.grid.getBounds());
			}

			// Pools every corner of every grid, takes the midpoint of their convex hull and builds
			// a fresh grid square at that point.
			ConvexHull hull = new ConvexHull(points);
			centroid = new ClusterableGrid(trigCalc, GridSquare
					.createFrom(trigCalc.midPointOf(hull.getPoints())));
		}

		return centroid;
	}

	public boolean equals(Object obj) {
		boolean response = true;

		if (this != obj) {
			if (! (obj instanceof Grid)) {
				response = false;
			} else {
				Grid g = (Grid) obj;

				// Equality goes by grid id only, so a wrapper equals any Grid with the same id.
				if (grid.getId() !=  g.getId()) {
					response = false;
				}
			}
		}

		return response;
	}

	public int hashCode() {
		return grid.hashCode();
	}

	@Override
	public Collection<LatLng> getBounds() {
		return grid.getBounds();
	}

	@Override
	public long getId() {
		return grid.getId();
	}

	@Override
	public long getNumFixes() {
		return grid.getNumFixes();
	}

    @Override
    public int getAvgAccuracy() {
        return avgAccuracy;
    }

    public void setAvgAccuracy(int avgAccuracy) {
        this.avgAccuracy = avgAccuracy;
    }
    
    @Override
	public long getNumberOfVisits() {
		return grid.getNumberOfVisits();
	}
	
	@Override
	public float getMeanVisitTime() {
		return grid.getMeanVisitTime();
	}
	
	@Override
	public float getStdDevVisitTime() {
		return grid.getStdDevVisitTime();
	}

	@Override
	public long getLongestVisit() {
		return grid.getLongestVisit();
	}

	@Override
	public int getWifi() {
		return grid.getWifi();
	}

	public int getInDegree() {
		return inDegree;
	}

	public void setInDegree(int inDegree) {
		this.inDegree = inDegree;
	}

	public int getOutDegree() {
		return outDegree;
	}

	public void setOutDegree(int outDegree) {
		this.outDegree = outDegree;
	}
}
