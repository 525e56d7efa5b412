/*
 * Persists location grid rows and reads them back with their bounds recomputed from the grid id
 * through GridSquare, since each read path sets bounds before returning. The row with
 * Grid.UNKNOWN's id is handled apart: get(long) builds it in memory instead of querying, and both
 * the list read and the bulk delete skip it. Most operations go through ORMLite and wrap
 * SQLException in PersistenceException. gridsWithNoPlacesExist queries through the Android cursor
 * API instead.
 */
package com.solmero.consia.data.dao.jpa;

import android.database.Cursor;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.GridDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.GridSquare;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Finds and inserts Grids
 */
public class JpaGridDao extends SPBaseDao<GridEntity, Long> implements GridDao {
	/**
	 * LIMIT 1 means at most one row comes back, so the check stops at the first grid with no place
	 * (placeId -1 or NULL) and at least the given number of fixes.
	 */
	private static final String gridsWithNoPlacesExist = "SELECT 1 FROM Grid where (placeId == -1 OR placeId IS NULL) AND numFixes >= ? LIMIT 1";
	
	public JpaGridDao(ConnectionSource connectionSource, ConsiaDatabase consiaDb) throws SQLException {
		super(connectionSource, GridEntity.class, consiaDb);
	}


	@Override
	public int insert(GridEntity toInsert) throws PersistenceException {
		try {
			return create(toInsert);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	@Override
	public int updateEntity(GridEntity grid) throws PersistenceException {
		try {
			return update(grid);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	@Override
	public int updateRaw(long gridId, long numFixes, long lastFixDate, int lastFixDateTz, int wifi, int avgAccuracy, int minAccuracy, int maxAccuracy) throws PersistenceException {
		try {
			// Builds the SQL text by concatenation. For gridId 42 and numFixes 3 it begins "update
			// Grid set numFixes=3" and ends " where id=42". wifi is written as a quoted literal,
			// and every other value is written as a bare number. The result is the count of rows
			// the statement changed.
			StringBuilder sb = new StringBuilder();
			sb.append("update Grid set numFixes=").append(numFixes);
			sb.append(", lastFixDate=").append(lastFixDate);
			sb.append(", lastFixDateTz=").append(lastFixDateTz);
			sb.append(", wifi='").append(wifi).append("'");
			sb.append(", avgAccuracy=").append(avgAccuracy);
			sb.append(", minAccuracy=").append(minAccuracy);
			sb.append(", maxAccuracy=").append(maxAccuracy );
			sb.append(" where id=").append(gridId);		
			return updateRaw(sb.toString());
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	
	@Override
	public GridEntity get(long gridId) throws PersistenceException {
		try {
			// This is the answer for the unknown grid, returned without a database read.
			GridEntity e = new GridEntity(Grid.UNKNOWN.getId(),	Grid.UNKNOWN.getNumFixes());
			if (gridId != Grid.UNKNOWN.getId()) {
				e = queryForId(gridId);
				// A row that exists gets its bounds from its own id. A missing id yields null
				// rather than the unknown-grid placeholder.
				if (e != null) {
					e.setBounds(GridSquare.create(e.getId()).getBounds());
				}else{
					e = null; //didn't actually find the gridId
				}
			}
			return e;
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	@Override
	public Collection<GridEntity> get() throws PersistenceException {
		try {
			QueryBuilder<GridEntity, Long> query = super.queryBuilder();
			query.where().ne("id", Grid.UNKNOWN.getId());
			
			Collection<GridEntity> grids = query.query();
			//Reset the bounds on all grids
			for(GridEntity grid : grids){
				// Bounds are derived from each row's id, so they match get(long) for the same
				// grid.
				grid.setBounds(GridSquare.create(grid.getId()).getBounds());
			}
			return grids;
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	
	@Override
	public void delete() throws PersistenceException {
		try {
			DeleteBuilder<GridEntity, Long> delete = super.deleteBuilder();
			delete.where().ne("id", Grid.UNKNOWN.getId());
			PreparedDelete<GridEntity> prepare = delete.prepare();
			
			delete(prepare);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}

	}


	@Override
	public long getOverallLastFixTime() throws PersistenceException {
		long overallLastFixTime = 0;
		try {
			// MAX yields a single row, and its one column is read as a long.
			GenericRawResults<Object[]> lastFixDate = queryRaw("SELECT MAX(lastFixDate) FROM Grid", new DataType[]{DataType.LONG});
			List<Object[]> results = lastFixDate.getResults();
			// With no result rows the method returns 0.
			if(results != null && results.size() > 0){
				overallLastFixTime = (Long) results.get(0)[0];
			}
			
			lastFixDate.close();
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		return overallLastFixTime;
	}


	
	
	@Override
	public boolean gridsWithNoPlacesExist(long minNumFixes) {
		boolean result = true;
		// Goes through the helper in the inherited database field. minNumFixes is bound as its
		// decimal string, so 5 becomes "5".
		Cursor cursor = database.getDbHelper().rawQuery(gridsWithNoPlacesExist, new String[] {String.valueOf(minNumFixes)});
		try {
			if (cursor.getCount() > 0) {
				result = true;
			} else {
				result = false;
			}
		} finally {
			// Closing in finally releases the cursor even if getCount throws.
			cursor.close();
		}
		
		return result;
	}

}
