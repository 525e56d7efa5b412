/*
 * Stores event types as (type, detail) pairs and finds them by both fields, by type alone or all
 * at once, wrapping SQL errors in PersistenceException. getOrCreate builds on get and insert. A
 * caller gets the existing row when the pair matches, and a newly created row otherwise.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.EventTypeDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds and inserts Event types
 */
public class JpaEventTypeDao extends SPBaseDao<EventTypeEntity, Integer> implements EventTypeDao {

	public JpaEventTypeDao(ConnectionSource connectionSource, ConsiaDatabase consiaDb) throws SQLException {
		super(connectionSource, EventTypeEntity.class, consiaDb);
	}

	@Override
	public List<EventTypeEntity> get() throws PersistenceException {
		try {
			return queryForAll();
		} catch (SQLException e) {
			throw new PersistenceException( "Exception encountered getting all EventType" , e);
		}
	}

	
	@Override
	public EventTypeEntity insert(String type, String detail) throws PersistenceException {
		try {
			EventTypeEntity toInsert = new EventTypeEntity(type, detail);
			create(toInsert);
			// The same object handed to create is returned to the caller.
			return toInsert;
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage() , e);
		}
	}



	@Override
	public EventTypeEntity get(String type, String detail) throws PersistenceException {
		EventTypeEntity event = null;
		// A null detail throws NullPointerException at the replace below, and the SQLException
		// handler does not catch it.
		try {
			// single quotes in the detail are doubled before matching
			detail = detail.replaceAll("'", "''");
			Map<String, Object> fieldValues = new HashMap<String, Object>();
			fieldValues.put("type", type);
			fieldValues.put("detail", detail);
			List<EventTypeEntity> eventList = queryForFieldValues(fieldValues);
			// When several rows share the pair, only the first is returned. When none match, the
			// result is null.
			if(eventList != null && !eventList.isEmpty())
				event = eventList.get(0);
			return event;
		} catch (SQLException e) {
			throw new PersistenceException( "Exception encountered on get() call." , e);
		}
	}

	@Override
	public EventTypeEntity getOrCreate(String type, String detail) throws PersistenceException {
		EventTypeEntity event = get(type, detail);		
		// insert receives the caller's original detail, since get only reassigned its own copy of
		// the parameter.
		if(event == null) event = insert(type, detail);
		return event;
	}

	@Override
	public List<EventTypeEntity> getByType(String type) throws PersistenceException {
		try {
			return queryForEq("type", type);
		} catch (SQLException e) {
			throw new PersistenceException( "Exception encountered on getByType() call." , e);
		}
	}

	@Override
	public void delete(int id) throws PersistenceException {
		try {
			deleteById(id);
		} catch (SQLException e) {
			throw new PersistenceException( "Exception encountered on delete() call." , e);
		}
					
	}

	@Override
	public void delete() throws PersistenceException {
		try {
			// There is no where clause, so every event type row is deleted.
			DeleteBuilder<EventTypeEntity, Integer> delete = super.deleteBuilder();
			PreparedDelete<EventTypeEntity> prepare = delete.prepare();
			delete(prepare);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage() , e);
		}
		
	}


}
