/*
 * Declares CubeEntity storage beyond the inherited get-all: lookup by ID, optionally bounded by
 * start and end times, insert, delete, and replacing any number of old place IDs with one new one.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.CubeEntity;

public interface CubeDao extends GetAllDao<CubeEntity> {
	
	public CubeEntity get(int id) throws PersistenceException;
	
	public CubeEntity get(int id, long startTime, long endTime) throws PersistenceException;
	
	public void insert(CubeEntity entity) throws PersistenceException;
	
	public int replaceCubesPlaceId(long newPlaceId, long... oldPlaceIds) throws PersistenceException;
	
	public void delete() throws PersistenceException;

}
