/*
 * Appends grid history rows and reads them back over an optional creation-date window, mapping raw
 * query columns into GridHistoryEntity objects by position. truncate and delete both clear the
 * whole table. SQL errors surface as PersistenceException.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.GridHistoryDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.GridHistoryEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JpaGridHistoryDao extends SPBaseDao<GridHistoryEntity, Long>
		implements GridHistoryDao {

	public JpaGridHistoryDao(ConnectionSource connectionSource, ConsiaDatabase consiaDb) throws SQLException {
		super(connectionSource, GridHistoryEntity.class, consiaDb);
	}

	@Override
	public int insert(GridHistoryEntity toInsert) throws PersistenceException {
		try {
			return create(toInsert);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}	

	@Override
	public void truncate() throws PersistenceException {
		// Same unfiltered delete, with the removed-row count discarded.
		delete();
	}
	@Override
	public int delete() throws PersistenceException {
		try {
			DeleteBuilder<GridHistoryEntity, Long> delete = super.deleteBuilder();
			PreparedDelete<GridHistoryEntity> prepare = delete.prepare();
			return delete(prepare);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(),e);
		}
	}

	@Override
	public Collection<GridHistoryEntity> getByDate(long fromDate, long toDate) throws PersistenceException {
		List<GridHistoryEntity> items = new ArrayList<GridHistoryEntity>();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT id, gridId, creationDate, provider, age, accuracy, fixFrom FROM GridHistory");

		// Filtering needs both bounds to be positive; otherwise every row comes back in no stated
		// order. With fromDate 100 and toDate 200, only creationDate 101 to 199 qualifies, since
		// both comparisons are strict, and rows come newest first.
		if (fromDate > 0 && toDate > 0) {
			sb.append(" WHERE creationDate > ").append(fromDate).append(" AND creationDate < ").append(toDate).append(" ORDER BY creationDate DESC");
		}
		sb.append(";");
		GenericRawResults<Object[]> histories;
		try {
			// The DataType array lines up one to one with the seven selected columns. Reordering
			// the SELECT means reordering this array and the casts below.
			histories = queryRaw(sb.toString(), new DataType[] { DataType.INTEGER, DataType.LONG, DataType.LONG, DataType.STRING, DataType.LONG, DataType.FLOAT, DataType.STRING});
			List<Object[]> results = histories.getResults();
			if (results != null && results.size() > 0) {
				for (Object[] row : results) {
					GridHistoryEntity e = new GridHistoryEntity();
					e.setId( (Integer) row[0]);
					e.setGridId((Long) row[1]);
					e.setCreationDate((Long) row[2]);
					e.setProvider( (String) row[3]);
					e.setAge((Long) row[4]);
					e.setAccuracy((Float) row[5]);
					e.setFixFrom( (String) row[6]);				

					items.add(e);
				}
			}
			histories.close();
			return items;
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

}
