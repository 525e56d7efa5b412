/*
 * Declares the persistence operations for EventEntity rows, on top of the batch, listing and
 * housekeeping methods inherited from GetAllDao. Reads select by event type and info, by time
 * window, or the most recent row for a type and app name; writes are single insert and update,
 * three forms of delete, and a bulk place-id rewrite.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.AppEnums;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public interface EventDao extends GetAllDao<EventEntity> {

	public void insert(EventEntity event) throws PersistenceException;

	public void delete() throws PersistenceException;

	public void delete(Date dateUntil) throws PersistenceException;

	public void deleteByEventTypeId(int eventTypeId)
			throws PersistenceException;

	public List<EventEntity> getAllEvents() throws PersistenceException;

	public List<EventEntity> getEvents(AppEnums.EventType eventType, String timeField,
			String info, int minutes, long tillTime)
			throws PersistenceException;

	public List<EventEntity> getEventsSince(long timestamp, long overlapWindow)
			throws PersistenceException;

	public Collection<EventEntity> getCustom(long timestamp, long overlapWindow,
			AppEnums.EventType eventType, String info) throws PersistenceException;

	public EventEntity getMostRecent(final AppEnums.EventType appType,
			final String appName) throws PersistenceException;

	public EventEntity getMostRecentRaw(final AppEnums.EventType appType,
			final String appName) throws PersistenceException;

	/**
	 * Unlike the other methods here, update declares SQLException instead of PersistenceException,
	 * so callers must handle both types.
	 */
	public int update(final EventEntity event) throws SQLException;

	public HashMap<String, Integer> getMostUsedApps()
			throws PersistenceException;

	public List<EventEntity> getMultipleAppEvents(
			final List<String> appNameTokens, final String dateRangeCriteria)
			throws PersistenceException;

	/**
	 * The varargs list of source ids may be empty; the single rectifiedPlaceId comes first.
	 */
	public int replaceEventsPlaceId(final long rectifiedPlaceId,
			final long... placeId) throws PersistenceException;
}
