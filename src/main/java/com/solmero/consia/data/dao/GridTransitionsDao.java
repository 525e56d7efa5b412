package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.GridTransitionsEntity;

/**
 * Transition access. A transition is keyed by the pair fromGridId and toGridId, so order matters.
 */
public interface GridTransitionsDao extends GetAllDao<GridTransitionsEntity> {
	
	/**
	 * Returns the specified grid transition object, null if none found
	 * @param fromGridId
	 * @param toGridId
	 * @return The found grid transition object, null if none found
	 * @throws PersistenceException 
	 */
	public GridTransitionsEntity get(long fromGridId, long toGridId) throws PersistenceException;
	
	/**
	 * Inserts a single grid transition object
	 * @param gridTransition
	 * @return The grid id of the inserted row
	 * @throws PersistenceException 
	 */
	public int insert(GridTransitionsEntity gridTransition) throws PersistenceException;
	
	/**
	 * Updates the specified grid transition. 
	 * 
	 * @param gridTransition The grid transition to be updated.
	 * @return The number of rows affected
	 * @throws PersistenceException
	 */
	public int updateEntity(GridTransitionsEntity gridTransition) throws PersistenceException;
	
	/**
	 * Takes no filter argument.
	 */
	public void delete() throws PersistenceException;
}
