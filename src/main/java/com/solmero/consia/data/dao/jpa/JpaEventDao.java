/*
 * Reads and deletes Event rows for an ORMLite-backed DAO, mostly through hand-built SQL joined to
 * the EventType table (and Place in one query), and turns each result row into an EventEntity. Raw
 * queries go through queryRaw with a DataType array whose order must match the SELECT column order
 * and the index casts that read each row. One query goes through the Android Cursor API instead.
 * Most readers pass their columns to buildEvent, which takes its EventTypeEntity and PlaceEntity
 * from two static interners, so equal type or place values share one object across all calls and
 * DAO instances. SQLExceptions are wrapped in PersistenceException everywhere except update.
 */
package com.solmero.consia.data.dao.jpa;

import android.database.Cursor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.AppEnums;
import com.solmero.consia.AppEnums.EventType;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.EventDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class JpaEventDao extends SPBaseDao<EventEntity, Integer> implements EventDao {
	
	/**
	 * Strong interner that holds event types for the life of the process; intern returns the first
	 * stored instance equal, under EventTypeEntity.equals, to the one passed in.
	 */
	private static final Interner<EventTypeEntity> eventTypeInterner = Interners.<EventTypeEntity>newStrongInterner();
	/**
	 * Same canonicalising for places; built only from an id, an empty name and 0, so places that
	 * compare equal share one instance.
	 */
	private static final Interner<PlaceEntity> placeInterner = Interners.<PlaceEntity>newStrongInterner();
	
	public JpaEventDao(ConnectionSource connectionSource, ConsiaDatabase database) throws SQLException {
		super(connectionSource, EventEntity.class, database);		
	}

	/**
	 * Delegates to the base create and rethrows any SQLException as PersistenceException so
	 * callers see a single failure type.
	 */
	@Override
	public void insert(EventEntity entity) throws PersistenceException {
		try {			
			super.create(entity);
		} catch (SQLException e) {
			throw new PersistenceException("Exception inserting new event:", e);
		}	
	}

	/**
	 * Unlike the other members, this lets SQLException reach the caller unwrapped; the int is the
	 * base class's count of updated rows.
	 */
	@Override
	public int update(EventEntity entity) throws SQLException {
		return super.update(entity);			
	}

	/**
	 * A delete prepared without a where clause, so every Event row is removed.
	 */
	@Override
	public void delete() throws PersistenceException {
		try {
			PreparedDelete<EventEntity> deleteQuery = super.deleteBuilder().prepare();
			delete(deleteQuery);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}				
	}

	/**
	 * Removes events whose startDate is strictly before the given instant in epoch milliseconds;
	 * an event starting exactly at date is kept. A null date fails at getTime with a
	 * NullPointerException, which is not wrapped.
	 */
	@Override
	public void delete(Date date) throws PersistenceException {	
		try {
			DeleteBuilder<EventEntity, Integer> deleteQueryBuilder = super.deleteBuilder();
			deleteQueryBuilder.where().lt("startDate", date.getTime());		
			PreparedDelete<EventEntity> deleteQuery = deleteQueryBuilder.prepare();
			delete(deleteQuery);			
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * Finds the id of the latest-starting event of the given type and detail, then loads the full
	 * entity through the base queryForId; returns null when nothing matches.
	 */
	@Override
	public EventEntity getMostRecent(EventType eventType, String detail) throws PersistenceException {
		StringBuilder query = new StringBuilder();
		
		query.append("SELECT ie.").append("id").append(" FROM ");			
		query.append("Event").append(" ie, ");
		query.append("EventType").append(" emd");
		query.append(" WHERE ie.").append("eventTypeId").append(" = emd.").append("id");
		query.append(" AND emd.").append("type");
		// The type goes into the SQL as its enum name in quotes, while detail is bound as the
		// single ? argument.
		query.append(" = ").append("'").append(eventType.name()).append("' ");
		query.append(" AND emd.").append("detail");
		query.append(" = ").append("?").append(" ");
		
		query.append(" ORDER BY ie.").append("startDate").append(" DESC");

		GenericRawResults<Object[]> result;
		try {
			// String.valueOf turns a null detail into the text "null", so a null detail matches
			// only rows whose detail is that literal word.
			result = super.queryRaw(query.toString(), new DataType[]{DataType.INTEGER}, String.valueOf(detail));
			List<Object[]> resultList = result.getResults();
			EventEntity entity = null;			
			if(resultList != null && resultList.size() > 0) {				
				// Rows are ordered by startDate DESC, so row 0 holds the most recent id; only that
				// one id is loaded.
				entity = queryForId((Integer)resultList.get(0)[0]);
			}
			result.close();
			return entity;
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered getting last call event date", e);
		}
	}	

	/**
	 * Same lookup as getMostRecent, but the entity is built by queryForIdRaw and the type and
	 * detail are copied onto its EventTypeEntity, because that reader only fills the type's id.
	 */
	@Override
	public EventEntity getMostRecentRaw(EventType eventType, String detail) throws PersistenceException {		
		StringBuilder query = new StringBuilder();
		
		query.append("SELECT ie.").append("id").append(" FROM ");			
		query.append("Event").append(" ie, ");
		query.append("EventType").append(" emd");
		query.append(" WHERE ie.").append("eventTypeId").append(" = emd.").append("id");
		query.append(" AND emd.").append("type");
		// Appends the enum object itself, which StringBuilder turns into text through toString,
		// not name().
		query.append(" = ").append("'").append(eventType).append("' ");
		query.append(" AND emd.").append("detail");
		query.append(" = ").append("?").append(" ");
		
		query.append(" ORDER BY ie.").append("startDate").append(" DESC");

		GenericRawResults<Object[]> result = null;
		EventEntity entity = null;	

		try {
			result = super.queryRaw(query.toString(), new DataType[]{DataType.INTEGER}, String.valueOf(detail));
			List<Object[]> resultList = result.getResults();						
			if(resultList != null && resultList.size() > 0) {				
				entity = queryForIdRaw((Integer)resultList.get(0)[0]);
				// queryForIdRaw returns null if the row vanished between the two queries, which
				// would make this dereference throw.
				EventTypeEntity evtType = entity.getEventType();
				evtType.setType(eventType.name());
				evtType.setDetail(detail);
				entity.setEventType(evtType);
			}
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered getting last call event date", e);
		} finally {		
			if(result != null) {
				try {					
					result.close();
				} catch (Exception e) {	}
			}
		}
		
		return entity;

	}	
	
	/**
	 * Loads one Event row by primary key into a new EventEntity without going through ORMLite's
	 * entity mapping. Place and event type are filled with only their ids.
	 */
	private EventEntity queryForIdRaw(int id) throws PersistenceException {		
		// The id is an int concatenated into the SQL, so it needs no quoting. These 24 columns,
		// the DataType array and the resultRow indexes below must stay in the same order.
		String query = "SELECT id, startDate, endDate, startDateTz, endDateTz, duration,"
				+ " count, placeId, eventTypeId, startCharge, endCharge, startWifiData,"
				+ " endWifiData, startMobileData, endMobileData, startCpuTime, endCpuTime,"
				+ " importance, wifiData, mobileData, pid, reasonPid, network, userId"
				+ " FROM Event WHERE id=" + id;
		
		GenericRawResults<Object[]> result = null;
		
		try {
			result = super.queryRaw(query, new DataType[]{
					DataType.INTEGER,
					DataType.LONG,
					DataType.LONG,
					DataType.INTEGER,
					DataType.INTEGER,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.INTEGER,
					DataType.INTEGER,
					DataType.INTEGER,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.STRING,
					DataType.LONG,
					DataType.LONG,
					DataType.INTEGER,
					DataType.INTEGER,
					DataType.STRING,
					DataType.INTEGER});
			// A missing id gives an empty list, and null is returned.
			List<Object[]> resultList = result.getResults();
			EventEntity entity = null;			
			if(resultList != null && resultList.size() > 0) {				
				Object[] resultRow = resultList.get(0);				
				entity = new EventEntity();
				entity.setId((Integer)resultRow[0]);
				entity.setStartDate((Long)resultRow[1]);
				entity.setEndDate((Long)resultRow[2]);
				entity.setStartDateTz((Integer)resultRow[3]);
				entity.setEndDateTz((Integer)resultRow[4]);
				entity.setDuration((Long)resultRow[5]);
				entity.setCount((Long)resultRow[6]);

				// Only the foreign key is known here; the name and other place fields stay at
				// their defaults.
				PlaceEntity placeEntity = new PlaceEntity();
				placeEntity.setId((Long)resultRow[7]);
				entity.setPlace(placeEntity);
				
				
				EventTypeEntity eventTypeEntity = new EventTypeEntity();
				eventTypeEntity.setId((Integer)resultRow[8]);
				entity.setEventType(eventTypeEntity);
				
				entity.setStartCharge((Integer)resultRow[9]);
				entity.setEndCharge((Integer)resultRow[10]);
				entity.setStartWifiData((Long)resultRow[11]);
				entity.setEndWifiData((Long)resultRow[12]);
				entity.setStartMobileData((Long)resultRow[13]);
				entity.setEndMobileData((Long)resultRow[14]);
				entity.setStartCpuTime((Long)resultRow[15]);
				entity.setEndCpuTime((Long)resultRow[16]);				
				entity.setImportance((String)resultRow[17]);
				entity.setWifiData((Long)resultRow[18]);
				entity.setMobileData((Long)resultRow[19]);
				entity.setPid((Integer)resultRow[20]);
				entity.setReasonPid((Integer)resultRow[21]);
				entity.setNetwork((String)resultRow[22]);
				entity.setUserId((Integer)resultRow[23]);
			}
			return entity;
		} catch (Exception e) {
			throw new PersistenceException("Exception encountered getMostRecentRaw", e);
		} finally {		
			if(result != null) {
				try {					
					result.close();
				} catch (Exception e) {	}
			}
		}			
	}

	/**
	 * Returns the startDate of the earliest event of the given type starting at or after date, or
	 * 0 when there is none.
	 */
	public long getEarliestEventTimeByTypeSince(EventType type, long date) throws PersistenceException {
		StringBuilder query = new StringBuilder();
		
		query.append("SELECT ie.").append("startDate").append(" FROM ");			
		query.append("Event").append(" ie, ");
		query.append("EventType").append(" emd");
		query.append(" WHERE ie.").append("eventTypeId").append(" = emd.").append("id");
		query.append(" AND emd.").append("type");
		query.append(" = ").append("'").append(type.name()).append("' ");
		query.append(" AND ie.").append("startDate");
		// The threshold is written as a quoted literal and compared against the stored startDate.
		query.append(" >= ").append("'").append(date).append("' ");
		
		query.append(" ORDER BY ie.").append("startDate").append(" ASC");

		GenericRawResults<Object[]> result;
		try {
			result = super.queryRaw(query.toString(), new DataType[]{DataType.LONG});
			List<Object[]> resultList = result.getResults();
			long startDate = 0L;			
			// ORDER BY startDate ASC puts the earliest match in row 0.
			if(resultList != null && resultList.size() > 0) {									
				startDate = (Long)resultList.get(0)[0];
			}
			result.close();
			return startDate;
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered getting last call event date", e);
		}
	}

	/**
	 * Builds a filtered list of events joined with their place and type, and keeps each place's
	 * name but not its id. Every filter is optional: both times must be positive for the time
	 * range to apply, and type or detail apply only when non-null.
	 */
	@Override
	public Collection<EventEntity> getCustom(long startTime, long endTime, EventType type, String detail) throws PersistenceException {
        Collection<EventEntity> events = new ArrayList<EventEntity>();
        StringBuilder sbQuery = new StringBuilder("select ev.id, ev.startDate, ev.endDate, ev.duration, ev.count, ev.startCharge, ev.endCharge, ev.startWifiData, ev.endWifiData, ev.startMobileData, ev.endMobileData, ev.startCpuTime, ev.endCpuTime, ev.importance, pl.name, et.type, et.detail, ev.pid, ev.network, ev.reasonPid, ev.wifiData, ev.mobileData, ev.userId, ev.startDateTz, ev.endDateTz from Event ev, Place pl, EventType et where ev.placeId = pl.id and ev.eventTypeId = et.id");

		// The bounds are exclusive on both ends; for example, startTime 1000 and endTime 2000 keep
		// an event starting at 1500 but not one at 1000.
		if (startTime > 0 && endTime > 0) {
            sbQuery.append(" and ev.startDate > ").append(startTime).append(" and ev.startDate < ").append(endTime);
		}
        if (type != null) {
            // PROC_WITH_DATA has no rows of its own: it is turned into the PROC type plus the
            // condition that the event moved some Wi-Fi or mobile data.
            if (AppEnums.EventType.PROC_WITH_DATA.equals(type)) {
                type = EventType.PROC;
                sbQuery.append(" and ( ev.wifiData > ").append(0).append(" or ev.mobileData > ").append(0).append(")");
            }

            sbQuery.append(" and et.type = '").append(type.name()).append("'");
        }

        if (detail != null) {
            sbQuery.append(" and et.detail = ?");
        }

		sbQuery.append(";");

        // The bound argument array must match the placeholders, so it holds exactly one entry when
        // the detail clause was added and none otherwise.
        String[] queryArgs = detail != null ? new String[]{detail} : new String[0];

        GenericRawResults<Object[]> result;
        try {
            // 25 types in the same order as the SELECT list; eventData indexes below depend on
            // this order.
            result = super.queryRaw(sbQuery.toString(), new DataType[]{DataType.INTEGER, DataType.LONG, DataType.LONG, DataType.LONG, DataType.LONG, DataType.INTEGER,
                    DataType.INTEGER, DataType.LONG, DataType.LONG, DataType.LONG, DataType.LONG, DataType.LONG, DataType.LONG, DataType.STRING,
                    DataType.STRING, DataType.STRING, DataType.STRING, DataType.INTEGER, DataType.STRING, DataType.INTEGER, DataType.LONG, DataType.LONG,
                    DataType.INTEGER, DataType.INTEGER, DataType.INTEGER}, queryArgs);

            List<Object[]> eventsDataList = result.getResults();

            if (eventsDataList != null && eventsDataList.size() > 0) {
                for (Object[] eventData : eventsDataList) {
                    EventEntity event = new EventEntity();
                    event.setId((Integer) eventData[0]);
                    event.setStartDate((Long) eventData[1]);
                    event.setEndDate((Long) eventData[2]);
                    event.setDuration((Long) eventData[3]);
                    event.setCount((Long) eventData[4]);
                    event.setStartCharge((Integer) eventData[5]);
                    event.setEndCharge((Integer) eventData[6]);
                    event.setStartWifiData((Long) eventData[7]);
                    event.setEndWifiData((Long) eventData[8]);
                    event.setStartMobileData((Long) eventData[9]);
                    event.setEndMobileData((Long) eventData[10]);
                    event.setStartCpuTime((Long) eventData[11]);
                    event.setEndCpuTime((Long) eventData[12]);
                    event.setImportance((String) eventData[13]);
                    String placeName = (String) eventData[14];
                    // The place gets id 0 and only its name, and is not interned, so each event
                    // gets its own place object.
                    event.setPlace(new PlaceEntity(0L, placeName, 0L));
                    // The event type is interned with id 0, so events with equal type and detail
                    // share one type instance.
                    event.setEventType(getCachedEventTypeInstance((String) eventData[15], (String) eventData[16], 0));
                    event.setPid((Integer) eventData[17]);
                    event.setNetwork((String) eventData[18]);
                    event.setReasonPid((Integer) eventData[19]);
                    event.setWifiData((Long) eventData[20]);
                    event.setMobileData((Long) eventData[21]);
                    event.setUserId((Integer) eventData[22]);
                    event.setStartDateTz((Integer) eventData[23]);
                    event.setEndDateTz((Integer) eventData[24]);
                    events.add(event);
                }
            }
            result.close();
        } catch (SQLException e) {
            throw new PersistenceException("Exception encountered getting last call event date", e);
        }

		return events;
	}

	/**
	 * Returns the events of one type and detail, optionally limited to one place, that started no
	 * earlier than maxDaysAgo days before nowDate, in ascending start order, as an immutable list.
	 */
	@Override
	public List<EventEntity> getEvents(EventType eventType, String detail, String placeId, int maxDaysAgo, long nowDate) throws PersistenceException {				
		
		List<String> queryArgs = new ArrayList<String>();
		StringBuilder queryStringBuilder = new StringBuilder();
		queryStringBuilder.append("SELECT");
		queryStringBuilder.append(" ie.").append("id");
		queryStringBuilder.append(", ie.").append("startDate");
		queryStringBuilder.append(", ie.").append("endDate");
		queryStringBuilder.append(", ie.").append("duration");
		queryStringBuilder.append(", ie.").append("placeId");
		queryStringBuilder.append(", emd.").append("detail");
		queryStringBuilder.append(", ie.").append("count");
		queryStringBuilder.append(", ie.").append("startDateTz");
		queryStringBuilder.append(", ie.").append("phoneNumber").append(" FROM ");
		queryStringBuilder.append("Event").append(" ie, ");
		queryStringBuilder.append("EventType").append(" emd ");
		queryStringBuilder.append(" WHERE");
		queryStringBuilder.append(" ie.").append("eventTypeId");
		queryStringBuilder.append(" = ");
		queryStringBuilder.append(" emd.").append("id");
		queryStringBuilder.append(" AND emd.").append("type");
		// Uses the enum's toString for the type text; the same text is handed to buildEvent below.
		queryStringBuilder.append(" = ").append("'").append(eventType.toString()).append("' ");
		queryStringBuilder.append(" AND emd.").append("detail");
		queryStringBuilder.append(" = ? ");
		// Arguments are added in the same order as their ? placeholders: detail first, then
		// placeId when present.
		queryArgs.add(String.valueOf(detail));
		
		// An empty placeId is treated like null, so no place filter is applied.
		if(placeId != null && !placeId.isEmpty()) {
			queryStringBuilder.append(" AND ie.").append("placeId");
			queryStringBuilder.append(" = ?");
			queryArgs.add(placeId);
		}
		
		// The 1000L literal makes this long arithmetic, so large day counts do not overflow int;
		// for example, maxDaysAgo 7 gives 604,800,000 ms.
		long plusDays = 1000L * 60L * 60L * 24L * maxDaysAgo;

		long minStartDate = nowDate - plusDays;
		
		queryStringBuilder.append(" AND ie.").append("startDate");
		// Continuing the example, nowDate 1,000,000,000 and 7 days give a lower bound of
		// 395,200,000; the bound is inclusive.
		queryStringBuilder.append(" >= ").append(minStartDate);
		
		queryStringBuilder.append(" ORDER BY ie.").append("startDate").append(" ASC;");
					 
		String query = queryStringBuilder.toString();
		
		ImmutableList.Builder<EventEntity> builder = new ImmutableList.Builder<EventEntity>();
		try {
			GenericRawResults<Object[]> result = super.queryRaw(
					query,
					new DataType[]{
					DataType.INTEGER,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.STRING,
					DataType.LONG,
					DataType.INTEGER,
					DataType.STRING},
					queryArgs.toArray(new String[0]));
			// Results are read through the iterator, so rows are converted one at a time.
			Iterator<Object[]> it = result.iterator();

			while(it.hasNext()) {
				Object[] row = it.next();
				
				int id = (Integer)row[0];
				long startDate = (Long)row[1];
				long endDate = (Long)row[2];
				long duration = (Long)row[3];
				long eventPlaceId = (Long)row[4];				
				// Index 5 (the detail column) is not read, because the detail argument already
				// equals it for every matched row.
				long count = (Long)row[6];
				int startDateTz = (Integer)row[7];
				String phoneNumber = (String) row[8];
				
				// Fields this query does not select are passed as 0 or 0L, and the event type id
				// as 0.
				EventEntity entity = buildEvent(id, eventType.toString(), detail, 0, startDate, eventPlaceId, count, 0L, duration, 0L, 0L, 0, startDateTz, endDate, phoneNumber);
				builder.add(entity); 				
			}
			result.close();			
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered getting events " + queryStringBuilder.toString(), e);
		}
		
		return builder.build();
	}

	/**
	 * Counts APP events per app detail and maps each detail to its row count.
	 */
	@Override
	public HashMap<String, Integer> getMostUsedApps() throws PersistenceException {
		StringBuilder queryStringBuilder = new StringBuilder();
		queryStringBuilder.append("SELECT");
		queryStringBuilder.append(" ie.").append("id");
		queryStringBuilder.append(", ie.").append("startDate");
		queryStringBuilder.append(", ie.").append("endDate");
		queryStringBuilder.append(", ie.").append("duration");
		queryStringBuilder.append(", ie.").append("placeId");
		queryStringBuilder.append(", et.").append("detail");
		// COUNT counts rows per group whose count column is not null; it does not sum the count
		// values.
		queryStringBuilder.append(", COUNT(ie.").append("count").append(") as total");
		queryStringBuilder.append(" FROM ");

		queryStringBuilder.append("Event").append(" ie, ");
		queryStringBuilder.append("EventType").append(" et ");
		queryStringBuilder.append(" WHERE");
		queryStringBuilder.append(" ie.").append("eventTypeId");
		queryStringBuilder.append(" = ");
		queryStringBuilder.append(" et.").append("id");
		queryStringBuilder.append(" AND et.").append("type");
		queryStringBuilder.append(" = 'APP' ");
		// Grouping by detail makes each detail appear once, so put never overwrites an earlier
		// key.
		queryStringBuilder.append(" GROUP BY");
		queryStringBuilder.append(" et.").append("detail");		
		// The descending order is lost once the rows go into a HashMap, which has no iteration
		// order.
		queryStringBuilder.append(" ORDER BY total DESC;");
		
		HashMap<String, Integer> appUsage = new HashMap<String, Integer>();
		GenericRawResults<Object[]> result;		
		try {
			result = super.queryRaw(queryStringBuilder.toString(), new DataType[]{DataType.INTEGER,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.STRING,
					DataType.INTEGER});
			List<Object[]> resultList = result.getResults();						
			if(resultList != null && resultList.size() > 0) {							
				for(Object[] resultRow: resultList) {
					appUsage.put((String)resultRow[5], (Integer)resultRow[6]);
				}
			}
			result.close();
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered getting events " + queryStringBuilder.toString(), e);
		}
		
		return appUsage;
	}

	/**
	 * Removes every event with a non-zero endDate and keeps the ones still open, whose endDate is
	 * 0.
	 */
	public void deleteFinished() throws PersistenceException {
		try {
			DeleteBuilder<EventEntity, Integer> deleteQueryBuilder = super.deleteBuilder();
			deleteQueryBuilder.where().ne("endDate", 0);
			PreparedDelete<EventEntity> deleteQuery = deleteQueryBuilder.prepare();
			delete(deleteQuery); 			
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}			
	}

	@Override
	public void deleteByEventTypeId(int typeId) throws PersistenceException {
		try {
			DeleteBuilder<EventEntity, Integer> deleteQueryBuilder = super.deleteBuilder();
			deleteQueryBuilder.where().eq("eventTypeId", typeId);
			PreparedDelete<EventEntity> deleteQuery = deleteQueryBuilder.prepare();
			delete(deleteQuery); 			
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}		
	}

	@Override
	public List<EventEntity> getMultipleAppEvents(List<String> appNames, String placeId)
			throws PersistenceException {
		// Returning early keeps the SQL builder from emitting an IN clause with no values and no
		// closing parenthesis.
		if(appNames.isEmpty()) {
			return Collections.emptyList();
		}		
		String query = buildGetMultipleAppEventsSqlQuery(appNames, placeId);		
		return useRawAndroidQuery(query);		
	}
	
	
	/**
	 * Runs the SQL through the database helper as an Android Cursor and converts each row until
	 * the cursor passes the last one.
	 */
	private List<EventEntity> useRawAndroidQuery(String query) {
		ImmutableList.Builder<EventEntity> builder = new ImmutableList.Builder<EventEntity>();
		Cursor c = database.getDbHelper().rawQuery(query);
		try {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				builder.add(cursorToEvent(c));	
				c.moveToNext();
			}
		} finally {
			c.close();
		}
		return builder.build();
	}
	
	/**
	 * Reads the columns by position, following the SELECT order in
	 * buildGetMultipleAppEventsSqlQuery. The type is fixed to APP because that query filters on
	 * it, and the phone number handed to buildEvent is an empty string.
	 */
	private static EventEntity cursorToEvent(Cursor c) {
		final int id = c.getInt(0);
		final long startDate = c.getLong(1);
		final long endDate = c.getLong(2);
		final long duration = c.getLong(3);
		final long eventPlaceId = c.getLong(4);
		final String detail = c.getString(5);
		final long count = c.getLong(6);
		final int startDateTz = c.getInt(7);
		final String phoneNumber = c.getString(8);
		
		return buildEvent(id, "APP", detail, 0, startDate, eventPlaceId, count, 0L, duration, 0L, 0L, 0, startDateTz, endDate, "");		
	}
	
	/**
	 * Builds SQL that selects APP events whose detail is in appNames, optionally for one place,
	 * ordered by app then by start time.
	 */
	private static String buildGetMultipleAppEventsSqlQuery(List<String> appNames, String placeId) {
		StringBuilder queryStringBuilder = new StringBuilder();
		queryStringBuilder.append("SELECT");
		queryStringBuilder.append(" ie.").append("id");
		queryStringBuilder.append(", ie.").append("startDate");
		queryStringBuilder.append(", ie.").append("endDate");
		queryStringBuilder.append(", ie.").append("duration");
		queryStringBuilder.append(", ie.").append("placeId");
		queryStringBuilder.append(", emd.").append("detail");
		queryStringBuilder.append(", ie.").append("count");
		queryStringBuilder.append(", ie.").append("startDateTz");
		queryStringBuilder.append(", ie.").append("phoneNumber").append(" FROM ");
		queryStringBuilder.append("Event").append(" ie, ");
		queryStringBuilder.append("EventType").append(" emd ");
		queryStringBuilder.append(" WHERE");
		queryStringBuilder.append(" ie.").append("eventTypeId");
		queryStringBuilder.append(" = ");
		queryStringBuilder.append(" emd.").append("id");
		queryStringBuilder.append(" AND emd.").append("type");
		queryStringBuilder.append(" = 'APP' ");				
		queryStringBuilder.append(" AND emd.").append("detail").append(" IN (");							
		// For ["a", "b"] the loop appends 'a', then ', ', then 'b', then ") ", giving IN ('a',
		// 'b'); each name is trimmed first.
		for(int i = 0; i < appNames.size(); i++) {
			// quotes are doubled so names are kept inside the SQL string literal
			queryStringBuilder.append("'").append(appNames.get(i).trim().replace("'", "''")).append("'");
			if(i < appNames.size() - 1) {
				queryStringBuilder.append(", ");
			} else {
				queryStringBuilder.append(") ");
			}
		}
		
		if(placeId != null && !placeId.isEmpty()) {
			queryStringBuilder.append(" AND ie.").append("placeId");
			// placeId is quoted with its own quotes doubled, in the same way as the app names.
			queryStringBuilder.append(" = '").append(placeId.replace("'", "''")).append("'");
		}
		queryStringBuilder.append(" ORDER BY emd.").append("detail");		
		queryStringBuilder.append(", ie.").append("startDate").append(" ASC;");		
		
		return queryStringBuilder.toString();
	}
	
	/**
	 * Creates an entity through the EventEntity constructor with an interned type and place, then
	 * sets id, endDate and phoneNumber, which the constructor does not take.
	 */
	private static EventEntity buildEvent(int id, String et, String ed,	int eventTypeId, long startDate, long eventPlaceId, 
			long count, long startWifiData, long duration, long startMobileData, long startCpuTime, int startCharge, 
			int startDateTz, long endDate, String phoneNumber) {
		
		EventTypeEntity eventType = getCachedEventTypeInstance(et, ed, eventTypeId);
		
		PlaceEntity place = getCachedPlaceInstance(eventPlaceId);
		
		EventEntity entity = new EventEntity(place, startDate, duration, count, eventType, startCharge, startWifiData, startMobileData, startDateTz, startCpuTime);
		entity.setId(id); 
		entity.setEndDate(endDate);
		entity.setPhoneNumber(phoneNumber);
		
		return entity;
	}
	
	/**
	 * Builds a candidate type with the given id and returns the interned instance. If an equal one
	 * is already stored, the caller gets that older object, with whatever id it carries.
	 */
	private static EventTypeEntity getCachedEventTypeInstance(String et, String ed, int eventTypeId) {
		EventTypeEntity eventType = new EventTypeEntity(et, ed);
		eventType.setId(eventTypeId);		
		eventType = eventTypeInterner.intern(eventType);
		return eventType;
	}
	
	/**
	 * Only the id varies here, so every event at a given place id shares one PlaceEntity, which is
	 * kept for the life of the process.
	 */
	private static PlaceEntity getCachedPlaceInstance(long eventPlaceId) {
		PlaceEntity place = new PlaceEntity(eventPlaceId, "", 0L);
		place = placeInterner.intern(place);
		return place;
	}

	/**
	 * Loads every event joined to its type in ascending id order, filling nearly all columns, and
	 * returns a mutable list.
	 */
	@Override
	public List<EventEntity> getAllEvents() throws PersistenceException {
		StringBuilder queryStringBuilder = new StringBuilder();
		queryStringBuilder.append("SELECT");

		queryStringBuilder.append(" ie.").append("id");
		queryStringBuilder.append(", ie.").append("eventTypeId");
        queryStringBuilder.append(", emd.").append("type");
        queryStringBuilder.append(", emd.").append("detail");

		queryStringBuilder.append(", ie.").append("startDate");
		queryStringBuilder.append(", ie.").append("endDate");		
		queryStringBuilder.append(", ie.").append("duration");
		queryStringBuilder.append(", ie.").append("placeId");
		queryStringBuilder.append(", ie.").append("network");		
		queryStringBuilder.append(", ie.").append("importance");		
		
		queryStringBuilder.append(", ie.").append("endDateTz");		
		
		queryStringBuilder.append(", ie.").append("endMobileData");
		queryStringBuilder.append(", ie.").append("endWifiData");
		queryStringBuilder.append(", ie.").append("wifiData");
		queryStringBuilder.append(", ie.").append("endCpuTime");
		queryStringBuilder.append(", ie.").append("mobileData");
		queryStringBuilder.append(", ie.").append("count");
		queryStringBuilder.append(", ie.").append("startWifiData");
		// duration is selected a second time; the copy at index 18 is the one passed to
		// buildEvent.
		queryStringBuilder.append(", ie.").append("duration");
		queryStringBuilder.append(", ie.").append("startMobileData");
		queryStringBuilder.append(", ie.").append("startCpuTime");
		queryStringBuilder.append(", ie.").append("startCharge");
		queryStringBuilder.append(", ie.").append("startDateTz");
		queryStringBuilder.append(", ie.").append("reasonPid");
		queryStringBuilder.append(", ie.").append("pid");
		queryStringBuilder.append(", ie.").append("endCharge");
		queryStringBuilder.append(", ie.").append("userId");

		queryStringBuilder.append(" FROM ");
		queryStringBuilder.append("Event").append(" ie, ");
		queryStringBuilder.append("EventType").append(" emd ");
		queryStringBuilder.append(" WHERE");
		queryStringBuilder.append(" ie.").append("eventTypeId");
		queryStringBuilder.append(" = ");
		queryStringBuilder.append(" emd.").append("id");		
		queryStringBuilder.append(" ORDER BY ie.").append("id");		
		queryStringBuilder.append(" ASC;");		

		String query = queryStringBuilder.toString();		
		List<EventEntity> entities = new ArrayList<EventEntity>();
		try {
			// 27 types matching the SELECT order; the row indexes below must follow any change to
			// either.
			GenericRawResults<Object[]> result = super.queryRaw(
					query,
					new DataType[]{
					DataType.INTEGER,
					DataType.INTEGER,
					DataType.STRING,
					DataType.STRING,
					DataType.LONG,
					DataType.LONG,
					DataType.INTEGER,
					DataType.LONG,
					DataType.STRING,
					DataType.STRING,
					DataType.INTEGER,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.INTEGER,
					DataType.INTEGER,
					DataType.INTEGER,
					DataType.INTEGER,
					DataType.INTEGER,
					DataType.INTEGER});
			Iterator<Object[]> it = result.iterator();

			while(it.hasNext()) {
				Object[] row = it.next();

				int id = (Integer)row[0];
				int eventTypeId = (Integer)row[1];
                String et = (String)row[2];
                String ed = (String)row[3];
				long startDate = (Long)row[4];
				long endDate = (Long)row[5];
				// The first duration column, read as INTEGER and not passed on.
				int unusedValue = (Integer)row[6];
				long eventPlaceId = (Long)row[7];
				String network = (String)row[8];
				String importance = (String)row[9];
				int endDateTz = (Integer)row[10];
				long endMobile = (Long)row[11];
				long endWifi = (Long)row[12];
				long wifi = (Long)row[13];
				long endCpu = (Long)row[14];
				long mobile = (Long)row[15];
				long count = (Long)row[16];
				long startWifi = (Long)row[17];
				long duration = (Long)row[18];
				long startMobile = (Long)row[19];
				long startCpu = (Long)row[20];
				int startCharge = (Integer)row[21];
				int startDateTz = (Integer)row[22];
                int reasonPid = (Integer)row[23];
                int pid = (Integer)row[24];
				int endCharge = (Integer)row[25];
				int userId = (Integer)row[26];

				// buildEvent sets the start-side values and the rest are applied with setters; the
				// phone number is set to an empty string.
				EventEntity event = buildEvent(id, et, ed, eventTypeId, startDate, eventPlaceId, count, startWifi, duration, startMobile, startCpu,
						startCharge, startDateTz, endDate, "");
				event.setNetwork(network);
				event.setImportance(importance);
				event.setEndDateTz(endDateTz);
				event.setEndMobileData(endMobile);
				event.setEndWifiData(endWifi);
				event.setWifiData(wifi);
				event.setEndCpuTime(endCpu);
				event.setMobileData(mobile);
                event.setReasonPid(reasonPid);
                event.setPid(pid);
				event.setEndCharge(endCharge);
				event.setUserId(userId);

				entities.add(event);
			}
			result.close();
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered getting events " + queryStringBuilder.toString(), e);
		}

		return entities;
	}

    @Override
    public int replaceEventsPlaceId(long newPlaceId, long... oldPlaceId) throws PersistenceException {
        int updateCount = 0;
        try {
            // newPlaceId is a long concatenated into the SQL, while each old id is bound as the
            // text argument of the placeholder.
            String updateQuery = "update Event set placeId = " + newPlaceId + " where placeId = ?";
            for (long id : oldPlaceId) {
                // An SQLException stops the loop; updates already run are not counted in a return
                // value, because the exception is thrown instead.
                updateCount += updateRaw(updateQuery, id + "");
            }
        } catch (SQLException e) {
            throw new PersistenceException("Exception encountered replacing events place ID", e);
        }
        return updateCount;
    }

    @Override
	public List<EventEntity> getEventsSince(long eventId, long daysToSync) throws PersistenceException {
		GenericRawResults<Object[]> result = null;
		try {
			// The time window is measured from the device clock at call time.
			long currentDate = (new Date()).getTime();
			String queryString = "SELECT ie.id, startDate, endDate, startDateTz, endDateTz," +
					" startCharge, endCharge, startWifiData, endWifiData, startMobileData, endMobileData," +
					" startCpuTime, endCpuTime, et.type, et.detail" +
					" FROM Event ie, EventType et" +
					" WHERE ie.eventTypeId = et.id " +
					" AND ie.id > " + eventId + 
					" AND ie.startDate <= " + (currentDate - 3600 * 1000) +
					" AND ie.startDate >= " + (currentDate - 86400000 * daysToSync) +
					" ORDER BY ie.id";
			List<EventEntity> entityList = new ArrayList<EventEntity>();
			result = super.queryRaw(queryString, new DataType[]{DataType.INTEGER,DataType.LONG,
					DataType.LONG,
					DataType.INTEGER,
					DataType.INTEGER,
					DataType.INTEGER,
					DataType.INTEGER,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.LONG,
					DataType.STRING,
					DataType.STRING});
			List<Object[]> resultList = result.getResults();	
			
			if(resultList != null && resultList.size() > 0) {							
				for(Object[] resultRow: resultList) {					
					int id = (Integer)resultRow[0];
					long startDate = (Long)resultRow[1];
					long endDate = (Long)resultRow[2];					
					int startDateTz = (Integer)resultRow[3];
					int endDateTz = (Integer)resultRow[4];
					int startCharge = (Integer)resultRow[5];
					int endCharge = (Integer)resultRow[6];					
					long startWifi = (Long)resultRow[7];					
					long endWifi = (Long)resultRow[8];
					long startMobile = (Long)resultRow[9];	
					long endMobile = (Long)resultRow[10];
					long startCpu = (Long)resultRow[11];
					long endCpu = (Long)resultRow[12];
					String type = (String)resultRow[13];
					String detail = (String)resultRow[14];
					
					// Place id, count and duration are passed as 0, so all these entities share
					// the interned place with id 0.
					EventEntity entity = buildEvent(id, type, detail, 0, 
							startDate, 0L, 0L, startWifi, 0L, 
							startMobile, startCpu, startCharge,
							startDateTz, endDate, "");
					entity.setEndDateTz(endDateTz);
					entity.setEndWifiData(endWifi);
					entity.setEndMobileData(endMobile);
					entity.setEndCpuTime(endCpu);
					entity.setEndCharge(endCharge);	
					entityList.add(entity); 		
				}
			}
			return entityList;			
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered getting events since " + eventId, e);			
		} finally {		
			if(result != null) {
				try {					
					result.close();
				} catch (Exception e) {	}
			}
		}
	}
}
