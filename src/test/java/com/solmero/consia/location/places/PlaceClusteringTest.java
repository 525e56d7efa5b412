package com.solmero.consia.location.places;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solmero.consia.algs.clustering.Cluster;
import com.solmero.consia.algs.clustering.nn.NNClusterer;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.GridSquare;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.location.Place;
import com.solmero.consia.math.TrigCalc;
import com.solmero.consia.math.TrigCalcProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// clustering needs no app start: a plain Application stands in while SnapdragonApplication is not built
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaceClusteringTest {

	@Test
	public void nearbyFixesBecomeOnePlaceAndFarOnesAnother() {
		TrigCalc trigCalc = new TrigCalcProvider().get();
		LatLng[] fixes = {new LatLng(51.5000, -0.1200), new LatLng(51.5004, -0.1195), new LatLng(51.5008, -0.1203),
				new LatLng(51.5450, -0.1200), new LatLng(51.5452, -0.1198)}; // the last two are 5 km north
		Set<GridSquare> grids = new LinkedHashSet<GridSquare>();
		for (LatLng fix : fixes) {
			grids.add(GridSquare.createFrom(fix));
		}
		List<ClusterableGrid> clusterables = new ArrayList<ClusterableGrid>();
		for (GridSquare grid : grids) {
			clusterables.add(new ClusterableGrid(trigCalc, grid));
		}

		// as PlacesGenerator.cluster does, at the default PLACE_GENERATION_MAX_GRID_DISTANCE
		List<Place> places = new ArrayList<Place>();
		for (Cluster<ClusterableGrid, Long> cluster : new NNClusterer<ClusterableGrid>().cluster(clusterables, 550.0, 1, false, 20.0)) {
			places.add(new PlaceImpl(cluster.getId(), cluster.getId().toString(), cluster.getElements()));
		}

		assertEquals(2, places.size());
		assertEquals(gridIds(fixes[0], fixes[1], fixes[2]), gridIds(places.get(0)));
		assertEquals(gridIds(fixes[3], fixes[4]), gridIds(places.get(1)));
	}

	private static Set<Long> gridIds(LatLng... fixes) {
		Set<Long> ids = new HashSet<Long>();
		for (LatLng fix : fixes) {
			ids.add(GridSquare.createFrom(fix).getId());
		}
		return ids;
	}

	private static Set<Long> gridIds(Place place) {
		Set<Long> ids = new HashSet<Long>();
		for (Grid grid : place.getGrids()) {
			ids.add(grid.getId());
		}
		return ids;
	}
}
