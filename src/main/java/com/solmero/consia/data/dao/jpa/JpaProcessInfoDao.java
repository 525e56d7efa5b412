/*
 * ORMLite DAO for process rows. JpaAppInfoDao inserts or updates process entities through it
 * inside its batches, and calls its age-based cleanup after deleting old app rows.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.ProcessInfoDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.ProcessInfoEntity;

import java.sql.SQLException;

public class JpaProcessInfoDao extends SPBaseDao<ProcessInfoEntity, Integer> implements ProcessInfoDao {

	public JpaProcessInfoDao(ConnectionSource connectionSource,
			ConsiaDatabase database) throws SQLException {
		super(connectionSource, ProcessInfoEntity.class, database, false);
	}

	public void insert(ProcessInfoEntity pi) throws PersistenceException {
		try {
			this.create(pi);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
	
	/**
	 * Calls the inherited ORMLite update, which matches the row by id, and rethrows SQLException
	 * as PersistenceException.
	 */
	public void updateEntity(ProcessInfoEntity pi) throws PersistenceException {
		try {
			super.update(pi);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
	
	public ProcessInfoEntity get(final int id) throws PersistenceException {
		try {
			return (ProcessInfoEntity) this.queryForId(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * Deletes rows whose captureDate is strictly below date, which is appended as a numeric
	 * literal. When reached from JpaAppInfoDao, this runs inside that caller's batch.
	 */
	public void cleanUpOldRecordsRaw(long date) throws PersistenceException {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("DELETE FROM ProcessInfo WHERE captureDate < ")
					.append(date);
			executeRaw(sb.toString());
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * No where clause, so every process row is removed.
	 */
	public void delete() throws PersistenceException {
		try {
			this.delete(super.deleteBuilder().prepare());
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
