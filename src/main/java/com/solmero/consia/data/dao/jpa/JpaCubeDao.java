/*
 * Stores and loads cube rows through ORMLite, adding a raw-SQL lookup on the DOW, PODID and
 * placeId columns and a bulk reassignment of place ids. SQL failures are rethrown as
 * PersistenceException.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.CubeDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.CubeEntity;

import java.sql.SQLException;
import java.util.List;

public class JpaCubeDao extends SPBaseDao<CubeEntity, Integer> implements
		CubeDao {

	public JpaCubeDao(ConnectionSource connectionSource, ConsiaDatabase database)
			throws SQLException {
		super(connectionSource, CubeEntity.class, database);
	}

	public void insert(CubeEntity cube) throws PersistenceException {
		try {
			this.create(cube);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	public CubeEntity get(final int id) throws PersistenceException {
		try {
			return (CubeEntity) this.queryForId(id);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * Works in two steps: a raw query finds the id of a row matching all three columns, then
	 * queryForId loads the full entity. Returns null when nothing matches; if several rows match,
	 * only the first one returned is used.
	 */
	public CubeEntity get(int dow, long podId, long placeId)
			throws PersistenceException {
		StringBuilder sql = new StringBuilder();
		// The three values are appended into the SQL as numeric literals, which works because all
		// three are primitives.
		sql.append("SELECT c.").append("id").append(" FROM ")
				.append("Cube").append(" c ");

		sql.append(" WHERE c.").append("DOW")
				.append(" = ").append(dow);
		sql.append(" AND c.").append("PODID").append(" = ")
				.append(podId);
		sql.append(" AND c.").append("placeId")
				.append(" = ").append(placeId);

		CubeEntity cube = null;

		try {
			GenericRawResults<Object[]> rawResults;
			rawResults = queryRaw(sql.toString(), new DataType[] { DataType.INTEGER });
			List<Object[]> l = rawResults.getResults();
			if (l != null && l.size() > 0) {
				Object[] objects = l.get(0);
				cube = this.queryForId((Integer) objects[0]);
			}
			rawResults.close();
			return cube;
		} catch (SQLException e) {
			throw new PersistenceException(
					"Exception encountered getting cube given DOW, POD and place",
					e);
		}
	}

	/**
	 * The new id is concatenated into the statement, while each old id is passed as the bound ?
	 * argument, one update per old id. Returns the summed row counts: old ids 3 and 5 matching 2
	 * and 1 rows give 3, and no old ids give 0.
	 */
	public int replaceCubesPlaceId(long placeId, long... oldPlaceIds)
			throws PersistenceException {
		try {
			int rowsChanged = 0;

			String updateQuery = "update Cube set placeId = "
					+ placeId + " where placeId = ?";

			for (long oldPlaceId : oldPlaceIds) {
				rowsChanged += this.updateRaw(updateQuery, oldPlaceId + "");
			}

			return rowsChanged;
		} catch (SQLException e) {
			throw new PersistenceException(
					"Exception encountered replacing cubes place ID", e);
		}
	}


	/**
	 * No where clause, so every Cube row is deleted.
	 */
	public void delete() throws PersistenceException {
		try {
			this.delete(super.deleteBuilder().prepare());
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
