/*
 * Maps one row of the GridTransitions table: a source and destination grid id, a transition
 * counter, and two long stamps for the first and the most recent transition between them. The
 * no-argument constructor serves the persistence layer. The five-argument constructor fills every
 * column except id, which the database assigns through the identity strategy when the row is
 * inserted, so id reads 0 until then. Plain getters and setters let callers update the counter and
 * stamps before the entity is saved again.
 */
package com.solmero.consia.data.jpa.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity(name = "GridTransitions")
public class GridTransitionsEntity {

	/**
	 * Left at 0 by both constructors; under the IDENTITY strategy the database column produces the
	 * value on insert.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	@Column(nullable = false)
	private long id;

	/**
	 * The only column besides id that is declared non-null; as a primitive long it holds 0 when
	 * never set.
	 */
	@Column(nullable=false)
	private long sourceGrid;

	@Column
	private long destGrid;

	@Column
	private long transitionCount;

	@Column
	private long firstTransition;

	@Column
	private long mostRecentTransition;

	public GridTransitionsEntity() {		
	}

	/**
	 * Builds a new transition record from known values; id is not a parameter because the database
	 * generates it.
	 */
	public GridTransitionsEntity(long sourceGrid, long destGrid, long transitionCount,
			long firstTransition, long mostRecentTransition) {
		this.sourceGrid = sourceGrid;
		this.destGrid = destGrid;
		this.transitionCount = transitionCount;
		this.firstTransition = firstTransition;
		this.mostRecentTransition = mostRecentTransition;

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSourceGrid() {
		return sourceGrid;
	}

	public void setSourceGrid(long sourceGrid) {
		this.sourceGrid = sourceGrid;
	}

	public long getDestGrid() {
		return destGrid;
	}

	public void setDestGrid(long destGrid) {
		this.destGrid = destGrid;
	}

	public long getTransitionCount() {
		return transitionCount;
	}

	public void setTransitionCount(long transitionCount) {
		this.transitionCount = transitionCount;
	}

	public long getFirstTransition() {
		return firstTransition;
	}
	public void setFirstTransition(long firstTransition) {
		this.firstTransition = firstTransition;
	}

	public long getMostRecentTransition() {
		return mostRecentTransition;
	}
	public void setMostRecentTransition(long mostRecentTransition) {
		this.mostRecentTransition = mostRecentTransition;
	}


	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("GridEntity [id=");
		builder.append(id);
		builder.append(", sourceGrid=");
		builder.append(sourceGrid);
		builder.append(", destGrid=");
		builder.append(destGrid);
		builder.append(", transitionCount=");
		builder.append(transitionCount);
		builder.append(", firstTransition=");
		builder.append(firstTransition);
		builder.append(", mostRecentTransition=");
		builder.append(mostRecentTransition);
		builder.append("]");
		return builder.toString();
	}

}
