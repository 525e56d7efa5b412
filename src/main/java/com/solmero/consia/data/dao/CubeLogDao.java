/*
 * Declares CubeLogEntity storage beyond the inherited get-all: lookup by ID and insert. Unlike the
 * other DAOs here, its parameterless delete returns an int.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.CubeLogEntity;

public interface CubeLogDao extends GetAllDao<CubeLogEntity> {
		
	public CubeLogEntity get(int id) throws PersistenceException;
		
	public void insert(CubeLogEntity entity) throws PersistenceException;
	
    public int delete() throws PersistenceException;
}
