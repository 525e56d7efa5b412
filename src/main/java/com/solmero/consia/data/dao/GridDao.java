package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.GridEntity;

/**
 * Grid access. Ids are passed as long, while insert returns an int.
 */
public interface GridDao extends GetAllDao<GridEntity>{	
	
	/**
	 * Returns the specified grid object, null if none found
	 * @param lastFixTime
	 * @return The found grid entity object, null if none found
	 * @throws PersistenceException 
	 */
	public GridEntity get(long lastFixTime) throws PersistenceException;
	
    /**
     * Declares no checked exception, so implementations cannot throw PersistenceException here.
     */
    public boolean gridsWithNoPlacesExist(long placeId);
	
	/**
	 * Returns the latest overall fix time
	 * @return The latest overall fix time
	 * @throws PersistenceException 
	 */
	public long getOverallLastFixTime() throws PersistenceException;
	
	/**
	 * Inserts a single grid object
	 * @param grid
	 * @return The grid id of the inserted row
	 * @throws PersistenceException 
	 */
	public int insert(GridEntity grid) throws PersistenceException;
	
	/**
	 * Updates the grid specified by gridId with the specified data. 
	 * 
	 * @param gridId The grid id to be updated.
	 * @param lastFixTime
	 * @param placeId The new place id
	 * @param numFixes
	 * @param numPlaces
	 * @param numWifi
	 * @param numGps
	 * @param numCells
	 * @return The number of rows affected
	 * @throws PersistenceException
	 */
	public int updateRaw(long gridId, 
				long lastFixTime,
				long placeId, 
				int numFixes, 
				int numPlaces,
				int numWifi, 
				int numGps, 
				int numCells) throws PersistenceException;
	
	/**
	 * Updates the specified grid. 
	 * 
	 * @param grid The grid to be updated.
	 * @return The number of rows affected
	 * @throws PersistenceException
	 */
	public int updateEntity(GridEntity grid) throws PersistenceException;
	
	
	/**
	 * Takes no filter argument.
	 */
	public void delete() throws PersistenceException;
}
