/*
 * Declares storage for EventTypeEntity rows keyed by an event type and value pair, with lookup by
 * type alone or by the pair, plus insert, getOrCreate and two deletes.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;

import java.util.List;

public interface EventTypeDao extends GetAllDao<EventTypeEntity> {

	public void delete() throws PersistenceException;

	public void delete(int eventTypeId) throws PersistenceException;

	public List<EventTypeEntity> getByType(
			String eventType) throws PersistenceException;
	
	/**
	 * Like insert, it returns the entity, so callers need no second get.
	 */
	public EventTypeEntity getOrCreate(String eventType, String eventValue) 
		throws PersistenceException;
	
	public EventTypeEntity get(String eventType, String eventValue) throws PersistenceException;
	
	public EventTypeEntity insert(String eventType, String eventValue) throws PersistenceException;
	
}
