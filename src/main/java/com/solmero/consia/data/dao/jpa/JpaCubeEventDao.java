/*
 * Thin ORMLite DAO for cube event rows offering insert, load by id and delete-all, each turning
 * SQLException into PersistenceException with the cause kept.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.CubeEventDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.CubeEventEntity;

import java.sql.SQLException;

public class JpaCubeEventDao extends SPBaseDao<CubeEventEntity, Integer> implements CubeEventDao {

	public JpaCubeEventDao(ConnectionSource connectionSource,
			ConsiaDatabase database) throws SQLException {
		super(connectionSource, CubeEventEntity.class, database);
	}

	public void insert(CubeEventEntity cubeEvent) throws PersistenceException {
		try {
			this.create(cubeEvent);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * Returns null when no row has this id, as queryForId does.
	 */
	public CubeEventEntity get(int id) throws PersistenceException {
		try {
			return (CubeEventEntity) this.queryForId(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * The prepared delete has no where clause, so it clears the whole table.
	 */
	public void delete() throws PersistenceException {
		try {
			this.delete(super.deleteBuilder().prepare());
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
