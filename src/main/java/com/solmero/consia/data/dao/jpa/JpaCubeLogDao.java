/*
 * Thin ORMLite DAO for cube log rows offering insert, load by id and a full-table delete, wrapping
 * SQLException in PersistenceException.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.CubeLogDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.CubeLogEntity;

import java.sql.SQLException;

public class JpaCubeLogDao extends SPBaseDao<CubeLogEntity, Integer> implements
		CubeLogDao {

	public JpaCubeLogDao(ConnectionSource connectionSource,
			ConsiaDatabase database) throws SQLException {
		super(connectionSource, CubeLogEntity.class, database);
	}

	public void insert(CubeLogEntity cubeLog) throws PersistenceException {
		try {
			this.create(cubeLog);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	public CubeLogEntity get(int id) throws PersistenceException {
		try {
			return (CubeLogEntity) this.queryForId(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the number of rows deleted. The prepared delete has no where clause, so this is
	 * every row in the table.
	 */
	public int delete() throws PersistenceException {
		try {
			return this.delete(super.deleteBuilder().prepare());
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

}
