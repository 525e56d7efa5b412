/*
 * Wraps an SPBaseDao for RawEventEntity rows and offers reads, inserts, deletes and place-ID
 * rewrites on the RawEvent table. Simple reads and the full delete use ORMLite query and delete
 * builders. The paged and latest-event reads run hand-written SQL through queryRaw with a DataType
 * array whose order must match the SELECT list, then rebuild entities from row positions. Insert
 * and the two list deletes run inside TransactionManager.callInTransaction on a connection source
 * taken from the shared database handle and close it afterwards. SQL failures are rethrown as
 * PersistenceException.
 */
package com.solmero.consia.data.dao.jpa;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.RawEventDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * a JPA based raw events table DAO
 */
public class JpaRawEventDao implements RawEventDao {

	/**
	 * The wrapped generic DAO; its database field also supplies the connection sources used for
	 * the transactional methods below.
	 */
	private final SPBaseDao<RawEventEntity, Integer> rawEventDao;

	/**
	 * Builds the placeholder list for the IN clause in getRaw, separating entries with ", " and
	 * dropping nulls.
	 */
	private final Joiner joiner = Joiner.on(", ").skipNulls();

	public JpaRawEventDao(final ConnectionSource source, final ConsiaDatabase database)
			throws SQLException {
		// The three-argument constructor passes cached=false, so initialiseCaching installs no
		// default object cache for raw events.
		this.rawEventDao = new SPBaseDao<RawEventEntity, Integer>(source, RawEventEntity.class, database);
	}

	@Override 
	public int batchInsert(Collection<RawEventEntity> items) throws PersistenceException{
		return rawEventDao.batchInsert(items);
	}

	public Collection<RawEventEntity> get() throws PersistenceException {
		return rawEventDao.get();
	}

	@Override
	public List<RawEventEntity> get(String type) throws PersistenceException {
		List<RawEventEntity> rawEvents = null;
		try {
			QueryBuilder<RawEventEntity, Integer> qb = rawEventDao.queryBuilder();
			// Matches rows whose type column equals the argument exactly.
			qb.where().eq("type", type);
			PreparedQuery<RawEventEntity> query = qb.prepare();
			rawEvents = rawEventDao.query(query);
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered getting all raw App events of type: " + type, e);
		}
		return rawEvents;
	}

	@Override
    public List<RawEventEntity> get(String column, boolean ascending) throws PersistenceException {
        List<RawEventEntity> rawEvents = null;
        try {
            QueryBuilder<RawEventEntity, Integer> qb = rawEventDao.queryBuilder();
            // The column name goes to the builder as given, so callers must pass a real RawEvent
            // column name.
            qb.orderBy(column, ascending);
            PreparedQuery<RawEventEntity> query = qb.prepare();
            rawEvents = rawEventDao.query(query);
        } catch (SQLException e) {
            throw new PersistenceException("Exception encountered getting all raw App events sorted by: " + column, e);
        }
        return rawEvents;
    }

	@Override
	public int delete() throws PersistenceException {
		int affectedRows = 0;
		try {
			// No where clause is added, so the prepared delete removes every RawEvent row; the
			// count comes from the driver.
			DeleteBuilder<RawEventEntity, Integer> qb = rawEventDao.deleteBuilder();
			PreparedDelete<RawEventEntity> delete = qb.prepare();
			affectedRows = rawEventDao.delete(delete);
		} catch (SQLException e) {
			throw new PersistenceException(
					"Exception encountered deleting all RawEvent and RawEventData.",
					e);
		} 
		return affectedRows;
	}

	@Override
	public void insert(RawEventEntity rawEvent) throws PersistenceException {
		// A final copy is needed because the anonymous Callable can only capture final or
		// effectively final locals.
		final RawEventEntity event = rawEvent;
		ConnectionSource connectionSource = null;
		try {
			connectionSource = rawEventDao.database.getConnectionSource();
			// Call the TransactionManager callInTransaction method
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				public Void call() throws Exception {
					rawEventDao.create(event);
					return null;
				}
			});
		} catch (SQLException e) {
			throw new PersistenceException(
					"Exception encountered inserting RawEvent and RawEventData.",
					e);
		} 
		finally {
			if(connectionSource != null) {
				// Close errors are swallowed so they cannot replace the result or the exception
				// already being thrown.
				try {connectionSource.close();} catch (SQLException e){}
			}
		}
	}

	@Override 
	public List<RawEventEntity> getRaw(int size, String ... events) throws PersistenceException {
		// Size feeds both the LIMIT and the list capacity; zero or negative is rejected before any
		// SQL is built.
		if (size <= 0) {
			throw new IllegalArgumentException("Invalid page size " + size);		
		}

		GenericRawResults<Object[]> eventRaw = null;

		// one bound parameter per non-null event type
		List<String> eventArgs = new ArrayList<String>();
		for (String event : events) {
			// Null types are skipped, e.g. ("APP", null, "WIFI") leaves [APP, WIFI] and produces
			// "IN (?, ?)".
			if (event != null) eventArgs.add(event);
		}
		// Keeps at least one bound argument so the IN list never ends up as "IN ()".
		if (eventArgs.isEmpty()) eventArgs.add("");

		// Only the event types are bound; size is an int and is appended directly into the LIMIT.
		String sql = "SELECT re.id, re.detail, re.captureDate, re.captureDateTz, re.placeId, re.type, re.mobileDataLevel, re.wifiDataLevel, re.batteryCharge, re.cpuTime " +
				"FROM RawEvent re " +
				"WHERE re.type IN (" + joiner.join(Collections.nCopies(eventArgs.size(), "?")) +") " + 
				"LIMIT " + size;
		try {
			// Entry i gives the type of SELECT column i; the casts in the loop below depend on
			// this order, and a mismatch fails there and is wrapped by the catch.
			DataType[] types = new DataType[] {
					DataType.INTEGER,	// id
					DataType.STRING,	// detail
					DataType.LONG,		// captureDate
					DataType.INTEGER,	// captureDateTz
					DataType.LONG,		// placeId
					DataType.STRING,	// type
					DataType.LONG,		// mobileDataLevel
					DataType.LONG,		// wifiDataLevel
					DataType.INTEGER,	// batteryCharge
					DataType.LONG		// cpuTime
			};

			// The strings are bound to the ? placeholders in order, one per entry in eventArgs.
			eventRaw = rawEventDao.queryRaw(sql, types, eventArgs.toArray(new String[eventArgs.size()]));

			// The LIMIT means size is an upper bound on the rows returned.
			List<RawEventEntity> list = new ArrayList<RawEventEntity>(size);
			for (Object[] row: eventRaw) {		
				RawEventEntity entity = new RawEventEntity();
				entity.setId((Integer)row[0]);
				entity.setDetail((String)row[1]);
				entity.setCaptureDate((Long)row[2]);
				entity.setCaptureDateTz((Integer)row[3]);
				// Only the place id is read here, so each entity gets a stub PlaceEntity holding
				// that id, null and 0L.
				entity.setPlace(new PlaceEntity((Long) row[4], null, 0L));
				entity.setType((String)row[5]);
				entity.setMobileDataLevel((Long)row[6]);
				entity.setWifiDataLevel((Long)row[7]);
				entity.setBatteryCharge((Integer)row[8]);
				entity.setCpuTime((Long)row[9]);
				list.add(entity);
			}
			return list;
		} catch (Exception e) {
			throw new PersistenceException("Exception encountered get(" + events +", " + size + ")", e);
		} finally {
			// Runs on every path, including the normal return, so the raw result cursor is always
			// released.
			if (eventRaw != null) {
				try {eventRaw.close();} catch (Exception e) {}
			}
		}
	}

	@Override 
	public int delete(List<RawEventEntity> entities) throws PersistenceException {
		final List<RawEventEntity> rawEvents = entities;
		// A mutable holder is needed because the anonymous Callable cannot increment a captured
		// local int.
		final InnerSum sum =  new InnerSum();
		ConnectionSource connectionSource = null;
		try {
			connectionSource = rawEventDao.database.getConnectionSource();
			// Call the TransactionManager callInTransaction method
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				public Void call() throws Exception {
					// A null list deletes nothing and returns 0.
					if (rawEvents != null) {
						for (RawEventEntity entity : rawEvents) {
							// Entities are deleted one statement at a time; the counter counts
							// entities processed, not the row counts the driver reports.
							rawEventDao.delete(entity);
							sum.increment();
						}
					} 
					return null;
				}
			});

		} catch (SQLException e) {
			throw new PersistenceException(
					"Exception encountered inserting RawEvent and RawEventData.",
					e);
		} 
		finally {
			if(connectionSource != null) {
				try {connectionSource.close();} catch (SQLException e){}
			}
		}
		// Reached only when the transaction completed, so the count covers every entity in the
		// list.
		return sum.counter;
	}

	/**
	 * Counter shared between a method and its anonymous Callable; it is not synchronized and is
	 * used within one call.
	 */
	static private class InnerSum {
		int counter = 0;
		void increment() {
			counter++;
		}
		void increment(int value) {
			counter += value;
		}		
	}

	/**
	 * Maximum number of ids placed in one IN list by deleteRaw.
	 */
	private static final int RAWEVENT_BATCH_OPERATION_SIZE = 200;

	@Override 
	public int deleteRaw(List<RawEventEntity> entities) throws PersistenceException {
		final List<RawEventEntity> rawEvents = entities;
		final InnerSum sum =  new InnerSum();
		ConnectionSource connectionSource = null;
		try {
			connectionSource = rawEventDao.database.getConnectionSource();
			// Call the TransactionManager callInTransaction method
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				public Void call() throws Exception {
					// A null or empty list issues no statements and yields 0.
					if (rawEvents == null || rawEvents.size() <= 0) return null;
					// Splits into consecutive sublists, the last possibly shorter: 450 entities
					// give batches of 200, 200 and 50, each running two DELETEs.
					List<List<RawEventEntity>> lists = Lists.partition(rawEvents, RAWEVENT_BATCH_OPERATION_SIZE);
					for (List<RawEventEntity> oneList : lists) sum.increment(deleteBatch(oneList));
					return null;
				}

				// Removes the RawEventData rows before their RawEvent rows, within the same
				// transaction, so no data row is left referring to a deleted event id.
				private int deleteBatch(List<RawEventEntity> rawEvents) throws Exception {
					String ids = generateInIdList(rawEvents);
					rawEventDao.executeRaw("DELETE FROM RawEventData WHERE rawEventId IN (" + ids + ")");
					rawEventDao.executeRaw("DELETE FROM RawEvent WHERE id IN (" + ids + ")");
					// Returns the batch size, not the number of rows the statements affected.
					return rawEvents.size();
				}
			});

		} catch (SQLException e) {
			throw new PersistenceException(
					"Exception encountered inserting RawEvent and RawEventData.",
					e);
		} 
		finally {
			if(connectionSource != null) {
				try {connectionSource.close();} catch (SQLException e){}
			}
		}
		return sum.counter;
	}

	/**
	 * Joins entity ids with ", " for use in an IN list, e.g. ids 3, 7, 9 give "3, 7, 9"; an empty
	 * list gives an empty string, which deleteRaw never passes because it returns early on empty
	 * input.
	 */
	public static final String generateInIdList(List<RawEventEntity> rawEvents) {
		Iterator<RawEventEntity> it = rawEvents.iterator();
		StringBuilder sb = new StringBuilder();
		if (it.hasNext()) sb.append(it.next().getId());
		while (it.hasNext()) sb.append(", " + it.next().getId());
		return sb.toString();
	}

	/**
	 * return all records for a raw event type without data
	 * @param event
	 * @param size
	 * @return
	 * @throws PersistenceException
	 */
	public List<RawEventEntity> getRawEventOnly(String event, int size) throws PersistenceException {
		// Same rule as getRaw: size goes into the LIMIT, so it must be positive.
		if (size <= 0) {
			throw new IllegalArgumentException("Invalid page size " + size);		
		}

		GenericRawResults<Object[]> eventRaw = null;

		// Reads only five columns; the returned entities keep defaults for the data-level, battery
		// and CPU fields.
		String sql = "SELECT re.id, re.detail, re.captureDate, re.captureDateTz, re.placeId " +
				"FROM RawEvent re " +
				"WHERE re.type = ? " + 
				"LIMIT " + size;
		try {
			DataType[] types = new DataType[] {
					DataType.INTEGER,	// id
					DataType.STRING,	// detail
					DataType.LONG,		// captureDate
					DataType.INTEGER,	// captureDateTz
					DataType.LONG,		// placeId
			};

			// String.valueOf turns a null event into the text "null", which is then bound as the
			// type to match.
			eventRaw = rawEventDao.queryRaw(sql, types, String.valueOf(event));

			List<RawEventEntity> list = new ArrayList<RawEventEntity>(size);
			for (Object[] row: eventRaw) {		
				RawEventEntity entity = new RawEventEntity();
				entity.setId((Integer)row[0]);
				// Type is not selected, so it is copied from the argument, which every returned
				// row matched.
				entity.setType(event);
				entity.setDetail((String)row[1]);
				entity.setCaptureDate((Long)row[2]);
				entity.setCaptureDateTz((Integer)row[3]);
				entity.setPlace(new PlaceEntity((Long) row[4], null, 0L));
				list.add(entity);
			}
			return list;
		} catch (Exception e) {
			throw new PersistenceException("Exception encountered get(" + event +", " + size + ")", e);
		} finally {
			if (eventRaw != null) {
				try {eventRaw.close();} catch (Exception e) {}
			}
		}
	}

	@Override
	public RawEventEntity getLatestEvent(String type, String detail) throws PersistenceException {

		RawEventEntity entity = null;
		GenericRawResults<Object[]> eventRaw = null;

		// Only APP events, in any letter case, also filter on detail; type must be non-null
		// because it is dereferenced before the try block.
		final boolean appevent = type.equalsIgnoreCase("APP");

		final String sql = appevent ?
				// app event
				"SELECT re.id, re.detail, re.captureDate, re.captureDateTz, re.placeId " +
						"FROM RawEvent re " +
						"WHERE re.type = ? " +
						"AND re.detail = ? " +
						"ORDER BY re.captureDate DESC " +
						"LIMIT 1"
						:
							// non-app event
							"SELECT re.id, re.detail, re.captureDate, re.captureDateTz, re.placeId " +
									"FROM RawEvent re " +
									"WHERE re.type = ? " + 
									"ORDER BY re.captureDate DESC " +
									"LIMIT 1";

		// The argument count matches the placeholders in the chosen SQL: two for APP events, one
		// for the rest.
		final String[] args = appevent ?
				new String[] { type, String.valueOf(detail) }
				: new String[] { type };

									try {
										DataType[] types = new DataType[] {
												DataType.INTEGER,	// id
												DataType.STRING,	// detail
												DataType.LONG,		// captureDate
												DataType.INTEGER,	// captureDateTz
												DataType.LONG,		// placeId
										};

										eventRaw = rawEventDao.queryRaw(sql, types, args);
										// Created before the loop, so when no row matches the
										// caller gets an empty entity rather than null; LIMIT 1
										// means the loop runs at most once.
										entity = new RawEventEntity();
										for (Object[] row: eventRaw) {		
											entity.setId((Integer)row[0]);
											entity.setDetail((String)row[1]);
											entity.setCaptureDate((Long)row[2]);
											entity.setCaptureDateTz((Integer)row[3]);
											entity.setPlace(new PlaceEntity((Long) row[4], null, 0L));
										}
										return entity;
									} catch(Exception e) {
										throw new PersistenceException("Exception encountered getLatestEvent(" + type + ", " + detail+ ")", e);
									} finally {
										if (eventRaw != null) {
											try { eventRaw.close(); } catch (Exception e) {}
										}
									}

	}

	@Override
	public int replaceRawEventsPlaceId(long newPlaceId, long... oldPlaceIds)
			throws PersistenceException {
		// newPlaceId is a long appended to the SQL text; each old id is bound separately to the
		// placeholder.
		final String query = "update RawEvent set placeId = " + newPlaceId + " where placeId = ?";
		try {
			int updateCount = 0;
			// One UPDATE per old id, summing the affected rows; with no old ids the result is 0.
			for (long oldPlaceId: oldPlaceIds) {
				updateCount += rawEventDao.updateRaw(query, "" + oldPlaceId);
			}
			return updateCount;
		} catch (SQLException e) {
			throw new PersistenceException(
					"Exception encountered replacing raw events place ID", e);
		} 
	}

}
