package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.TimeLineEntity;

import java.util.Collection;

/**
 * DAO object for the TimeLine table.
 *
 */
public interface TimeLineDao extends GetAllDao<TimeLineEntity> {

	/**
	 * Obtains a row from the TimeLine table through its primary key and returns as a TimeLineEntity.
	 *
	 * @param ID the primary key
	 * @return the TimeLineEntity for the row
	 * @throws PersistenceException on Database related errors
	 */
	public TimeLineEntity get(int ID) throws PersistenceException;


    /**
     * Takes the same int key as get(int ID).
     */
    TimeLineEntity getRaw(int id) throws PersistenceException;

    /**
	 * Returns all timelines
	 *
	 * @return Collection with all the timeLines
	 * @throws PersistenceException on Database related errors
	 */
	public Collection<TimeLineEntity> getTimeLine() throws PersistenceException;

    /**
     * Get the timeline entry for the timestamp.
     * @param timestamp The timestamp.
     * @return The timeline entry.
     * @throws PersistenceException Database exception.
     */
	TimeLineEntity getTimeLineForDate(long timestamp) throws PersistenceException;

	/**
	 * Returns a collection of TimeLineEntities that match the place id.
	 *
	 * @param placeId The place id (foreign key) for that gets matched.
	 * @return Collection with all the TimeLines matching the place id.
	 * @throws PersistenceException on Database related errors
	 */
    Collection<TimeLineEntity> getTimeLinesForPlace(String placeId) throws PersistenceException;

	/**
	 * Inserts the specified timeline into the database.
	 *
	 * @param timeline specifies the timeline that needs to be inserted
	 * @throws PersistenceException on Database related errors
	 */
	void insert(TimeLineEntity timeline) throws PersistenceException;

	/**
	 * Takes long place IDs, while getTimeLinesForPlace takes a String. Varargs accept one ID,
	 * several, or an array.
	 */
	int replaceTimeLinesPlaceId(long newPlaceId, long... oldPlaceIds) throws PersistenceException;
	
	public void delete() throws PersistenceException;

    /**
     * Sets exitDate (a long) and exitDateTz (an int) on row id, the values named by EXIT_DATE and
     * EXIT_DATE_TZ in TimeLineConstants.
     */
    int updateExitTimeRaw(int id, long exitDate, int exitDateTz) throws PersistenceException;
}
