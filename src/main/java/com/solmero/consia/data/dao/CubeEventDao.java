/*
 * Declares CubeEventEntity storage beyond the inherited get-all: lookup by integer ID, a single
 * insert and a parameterless delete, each able to throw PersistenceException.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.CubeEventEntity;

public interface CubeEventDao extends GetAllDao<CubeEventEntity> {
	
	public CubeEventEntity get(int id) throws PersistenceException;
	public void insert(CubeEventEntity entity) throws PersistenceException;
	public void delete() throws PersistenceException;

}
