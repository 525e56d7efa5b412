/*
 * Persists a place (id, name, fix count, first-visit time and its zone field) and implements
 * Place, so it can be passed to code that expects that interface. Grid rows linked to the place
 * are loaded eagerly into gridEntities through the ORMLite foreign collection. getGrids turns each
 * of them into a PlaceGridHolder carrying only id, bounds, fix count and average accuracy. equals
 * and hashCode use only the id, so this object treats any Place with the same id as equal,
 * whatever its class.
 */
package com.solmero.consia.data.jpa.entities;

import com.j256.ormlite.field.ForeignCollectionField;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.location.Place;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "Place")
public class PlaceEntity implements Place {

	/**
	 * Entity counterpart of Place.UNKNOWN, copying its id, name and fix count, so entity code can
	 * compare against the unknown place by id.
	 */
	public static final PlaceEntity UNKNOWN = new PlaceEntity(Place.UNKNOWN.getId(),
	      Place.UNKNOWN.getName(), Place.UNKNOWN.getNumFixes());

	@Column(nullable = false)
	@Id
	private long id;

	@Column(nullable = false)
	private String name;

	@Column(nullable = false)
	private long numFixes;

	@Column
	private long firstVisitDate;

	@Column
	private int firstVisitDateTz;

	/**
	 * eager=true loads the linked grids with the place; the list starts empty so getGrids and
	 * toString work before any grids are attached.
	 */
	@ForeignCollectionField(eager = true)
	private Collection<GridEntity> gridEntities = new ArrayList<GridEntity>();

	/**
	 * Starts as an immutable empty list; only setBounds with a non-empty collection replaces it.
	 */
	private Collection<LatLng> bounds = Collections.emptyList();

	public PlaceEntity() {

	}

	public PlaceEntity(long id, String name, long numFixes) {
		this.id = id;
		this.name = name;
		this.numFixes = numFixes;
	}

	@Override
	public Collection<LatLng> getBounds() {
		// Read-only view, so callers cannot add or remove points through it.
		return Collections.unmodifiableCollection(bounds);
	}

	public void setBounds(Collection<LatLng> bounds) {
		// Null or empty input keeps the previous bounds instead of clearing them: after three
		// points are set, setBounds(emptyList) still leaves three.
		if ((bounds != null) && (bounds.size() > 0)) {
			this.bounds = new ArrayList<LatLng>(bounds);
		}
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public long getNumFixes() {
		return numFixes;
	}

	public void setNumFixes(long numFixes) {
		this.numFixes = numFixes;
	}

	public long getFirstVisitDate() {
		return firstVisitDate;
	}

	public void setFirstVisitDate(long firstVisitDate) {
		this.firstVisitDate = firstVisitDate;
	}

	public int getFirstVisitDateTz() {
		return firstVisitDateTz;
	}

	public void setFirstVisitDateTz(int firstVisitDateTz) {
		this.firstVisitDateTz = firstVisitDateTz;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by the caller show up in getGrids.
	 */
	public Collection<GridEntity> getGridEntities() {
		return gridEntities;
	}

	public void setGridEntities(Collection<GridEntity> gridEntities) {
		// Same rule as setBounds: null or empty keeps the current grids; otherwise the entity
		// keeps its own list of the given elements.
		if ((gridEntities != null) && (gridEntities.size() > 0)) {
			this.gridEntities = new ArrayList<GridEntity>(gridEntities);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// Accepts any Place implementation, not only PlaceEntity, so equality here is decided by
		// id alone.
		if (!(obj instanceof Place)) {
			return false;
		}

		final Place other = (Place) obj;

		if (this.id != other.getId()) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits of the id together, consistent with the id-only equals;
		// for id 5 the result is 5 ^ 0 = 5.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public Collection<Grid> getGrids() {
		// Builds a fresh list on every call; the holders copy values out of the entities, so
		// editing the result does not alter gridEntities.
		final Collection<Grid> grids = new ArrayList<Grid>();

		for (GridEntity grid : gridEntities) {
			grids.add(new PlaceGridHolder(grid.getId(), grid.getBounds(), grid
			      .getNumFixes(), grid.getAvgAccuracy()));
		}

		return grids;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("PlaceEntity [id=");
		builder.append(id);
		builder.append(", name=");
		builder.append(name);
		builder.append(", numFixes=");
		builder.append(numFixes);
		builder.append(", firstVisitDate=");
		builder.append(firstVisitDate);
		builder.append(", firstVisitDateTz=");
		builder.append(firstVisitDateTz);
		builder.append(", gridEntities=");
		builder.append(gridEntities);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Minimal Grid view used by getGrids: it keeps id, bounds, fix count and average accuracy,
	 * answers -1 for the visit statistics and 0 for getWifi, and compares and hashes by grid id.
	 */
	private final static class PlaceGridHolder implements Grid {
		private int avgAccuracy = -1;
		private long gridId;
		private Collection<LatLng> bounds;
		private long numFixes;

		PlaceGridHolder(long gridId, Collection<LatLng> bounds, long numFixes,
		      int avgAccuracy) {
			this.gridId = gridId;
			this.bounds = bounds;
			this.numFixes = numFixes;
			this.avgAccuracy = avgAccuracy;
		}

		@Override
		public Collection<LatLng> getBounds() {
			// The holder keeps the grid entity's bounds collection without copying it, so this
			// view follows that collection.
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
			if (this == obj) {
				return true;
			}

			if (!(obj instanceof Grid)) {
				return false;
			}

			final Grid other = (Grid) obj;

			if (this.gridId != other.getId()) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return (int) (gridId ^ (gridId >>> 32));
		}

		/**
		 * Visit statistics are not taken from the grid entity; these getters return -1 whatever
		 * grid the holder wraps.
		 */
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
		public int getAvgAccuracy() {
			return avgAccuracy;
		}

		@Override
		public int getWifi() {
			return 0;
		}
	}
}
