/*
 * Records how often and when moves happen from one grid to another, one row per source and
 * destination pair. It offers create, update, lookup by pair and clear-all. The pair lookup builds
 * raw SQL and maps the six selected columns into a GridTransitionsEntity by position.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.GridTransitionsDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.GridTransitionsEntity;

import java.sql.SQLException;
import java.util.List;

/**
 * Finds and inserts Grid transitions
 */
public class JpaGridTransitionsDao extends SPBaseDao<GridTransitionsEntity, Long> implements GridTransitionsDao{

	public JpaGridTransitionsDao(ConnectionSource connectionSource, ConsiaDatabase consiaDb) throws SQLException {
		super(connectionSource, GridTransitionsEntity.class, consiaDb);
	}	

	@Override
	public GridTransitionsEntity get(long sourceGridId, long destGridId) throws PersistenceException {
		GridTransitionsEntity gridTransition = null;
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT id, sourceGrid, destGrid, transitionCount, firstTransition, mostRecentTransition FROM GridTransitions WHERE ");
		// For sourceGridId 7 and destGridId 9 the condition reads "sourceGrid=7 and destGrid= 9".
		sb.append("sourceGrid=").append(sourceGridId).append(" and destGrid= ").append(destGridId);	

		GenericRawResults<Object[]> results = null;
		try {
			results = queryRaw(sb.toString(), new DataType[] { DataType.INTEGER, DataType.LONG, DataType.LONG, DataType.LONG, DataType.LONG, DataType.LONG});
			List<Object[]> rows = results.getResults();
			// Only the first matching row is used. With no match the method returns null.
			if (rows != null && rows.size() > 0) { 
				Object[] row = rows.get(0);
				gridTransition= new GridTransitionsEntity();
				gridTransition.setId((Integer) row[0]);
				gridTransition.setSourceGrid((Long) row[1]);
				gridTransition.setDestGrid((Long) row[2]);
				gridTransition.setTransitionCount((Long) row[3]);
				gridTransition.setFirstTransition((Long) row[4]);
				gridTransition.setMostRecentTransition((Long) row[5]);
			}

		} catch (Exception e) {
			// Catching Exception also wraps a ClassCastException from the casts above, not only
			// SQL failures.
			throw new PersistenceException("Exception encountered get in JpaGridTransitionsDao" , e);
		}finally{
			// Results are closed whether or not the read succeeded. An error while closing is
			// ignored, so it cannot replace the original exception or the return value.
			if (results != null){
				try {
					results.close();
				} catch (Exception e) {
				}
			}
		}
		return gridTransition;		
	}	

	
	@Override
	public int insert(GridTransitionsEntity gridTransition) throws PersistenceException {
		try {
			// Returns ORMLite's count of rows created.
			return create(gridTransition);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}		
	}
	
	@Override
	public int updateEntity(GridTransitionsEntity gridTransition) throws PersistenceException {
		try {
			// Returns ORMLite's count of rows updated, matched by the entity's id.
			return update(gridTransition);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	@Override
	public void delete() throws PersistenceException {
		try {
			DeleteBuilder<GridTransitionsEntity, Long> delete = super.deleteBuilder();
			PreparedDelete<GridTransitionsEntity> prepare = delete.prepare();
			delete(prepare);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}		
	}


}
