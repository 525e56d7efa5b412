/*
 * Manages RawEventData name/value rows belonging to a raw event, through an SPBaseDao whose
 * caching hook is replaced with a no-op. Inserts and deletes use ORMLite calls and builders.
 * getRaw reads a given event's pairs with raw SQL and rebuilds entities linked to that event
 * object. SQLExceptions become PersistenceException carrying the driver message.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.RawEventDataDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.RawEventDataEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class JpaRawEventDataDao implements RawEventDataDao {

	private final SPBaseDao<RawEventDataEntity, Integer> dao;

	public JpaRawEventDataDao(final ConnectionSource source, final ConsiaDatabase database)
			throws SQLException {
		// SPBaseDao's constructor calls initialiseCaching, so this empty override runs during
		// construction and no cache is ever installed; it works because it touches no fields of
		// this subclass.
		this.dao = new SPBaseDao<RawEventDataEntity, Integer>(source, RawEventDataEntity.class, database) {
			// do not cache
			@Override
			protected void initialiseCaching(boolean c) throws SQLException {
			}
		};
	}

	public int batchInsert(Collection<RawEventDataEntity> items) throws PersistenceException {
		return dao.batchInsert(items);
	}

	public Collection<RawEventDataEntity> get() throws PersistenceException {
		return dao.get();
	}

	@Override
	public void insert(RawEventDataEntity dataEntity) throws PersistenceException {
		try {
			dao.create(dataEntity);
		} catch(SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		} 
	}

	@Override
	public int delete() throws PersistenceException {
		int affectedRows = 0;
		try {
			DeleteBuilder<RawEventDataEntity, Integer> qb = dao.deleteBuilder();
			PreparedDelete<RawEventDataEntity> delete = qb.prepare();
			// The builder has no where clause, so every RawEventData row is deleted.
			affectedRows = dao.delete(delete);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		} 
		return affectedRows;
	}

	public int delete(int rawEventId) throws PersistenceException {
		int affectedRows = 0;
		try {
			DeleteBuilder<RawEventDataEntity, Integer> deleteBuilder = dao.deleteBuilder();
			// Removes only the rows whose rawEventId equals the given parent id; the result is the
			// number of rows removed.
			deleteBuilder.where().eq("rawEventId", rawEventId);
			PreparedDelete<RawEventDataEntity> delete = deleteBuilder.prepare();
			affectedRows = dao.delete(delete);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		} 
		return affectedRows;
	}

	public List<RawEventDataEntity> getRaw(RawEventEntity event) throws PersistenceException {
		GenericRawResults<Object[]> results = null;

		String sql = "SELECT d.name, d.value " +
				"FROM RawEventData d " +
				"WHERE d.rawEventId = " + event.getId();
		try {
			DataType[] types = new DataType[] {
					DataType.STRING,	// name
					DataType.STRING,	// value
			};
			results = dao.queryRaw(sql, types);
			// getResults loads every matching row into memory before the entities are built.
			List<Object[]> list = results.getResults();
			List<RawEventDataEntity> resultList = new ArrayList<RawEventDataEntity>();
			if (list != null && list.size() > 0) {
				Iterator<Object[]> it = list.iterator();
				while(it.hasNext()) {
					Object[] obj = it.next();
					String name = (String) obj[0];
					String value = (String) obj[1];
					// Each entity refers back to the event object the caller passed, not to a
					// freshly loaded copy.
					resultList.add(new RawEventDataEntity(event, name, value));
				}	
			}
			// Returns an empty list, never null, when the event has no data rows.
			return resultList;
		} catch (Exception e) {
			throw new PersistenceException("Exception encountered getByRawEventRaw(" + event.getId() + ")", e);
		} finally {
			if (results != null) {
				try {results.close();} catch (Exception e) {}
			}
		}
	}

}
