package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;

import java.util.Collection;
import java.util.List;

/**
 * Base contract shared by most DAOs: batch writes, full read and housekeeping.
 */
public interface GetAllDao<T> {
	
	 public void batchUpdate(Collection<T> batchData) throws PersistenceException;
	 
	 /**
	  * Takes inserts and updates as separate collections. Either one may be empty.
	  */
	 public void batchInsertAndUpdate(Collection<T> toInsert, Collection<T> toUpdate) 
				throws PersistenceException;
	
	 /**
	 * A convenience method to insert a collection of entities
	 * 
	 * @param toInsert
	 */
	 public int batchInsert(Collection<T> toInsert) throws PersistenceException;
	 
	/**
	 * Returns every row of the table.
	 */
	public Collection<T> get() throws PersistenceException;
	
	/**
	 * Perform table house keeping
	 * @throws PersistenceException 
	 */
	public void performTableHouseKeeping() throws PersistenceException;
	
	/**
     * Perform table house keeping and return ids which have been removed
     * 
     * @throws PersistenceException
     */
	public List<Object> performTableHouseKeepingAndReturnDeletedIds() throws PersistenceException;
	
}
