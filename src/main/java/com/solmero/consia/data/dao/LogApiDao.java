/*
 * Declares insert and delete for LogApiEntity rows, with GetAllDao's batch and housekeeping
 * methods.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.LogApiEntity;

public interface LogApiDao extends GetAllDao<LogApiEntity> {
	public int insert(LogApiEntity log) throws PersistenceException;

	public int delete() throws PersistenceException;
}
