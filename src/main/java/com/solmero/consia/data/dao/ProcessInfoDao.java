/*
 * Declares ProcessInfoEntity storage beyond the inherited get-all: lookup by ID, insert, update of
 * an existing entity, delete, and cleanUpOldRecordsRaw, which takes a long threshold.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.ProcessInfoEntity;

public interface ProcessInfoDao extends GetAllDao<ProcessInfoEntity> {
	
	public ProcessInfoEntity get(int id) throws PersistenceException;
	
	public void insert(ProcessInfoEntity processInfo) throws PersistenceException;
	
	public void updateEntity(ProcessInfoEntity processInfo) throws PersistenceException;

	public void delete() throws PersistenceException;
	
	public void cleanUpOldRecordsRaw(long cleanUpThreshold) throws PersistenceException;
}
