/*
 * Ties one database handle to Android activity and service lifecycle events delivered through
 * RoboGuice. A create or start event fetches a db from the injected DatabaseFactory if none is
 * held. A destroy event releases the factory and drops the handle, so getDb works only between the
 * two.
 */
package com.solmero.consia.data;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import roboguice.activity.event.OnCreateEvent;
import roboguice.activity.event.OnDestroyEvent;
import roboguice.activity.event.OnStartEvent;
import roboguice.event.Observes;

public class DatabaseHelper<DB extends DatabaseBase> implements Provider<DatabaseHelper> {
	
	private static final Logger logger = LoggerFactory.getLogger();
	
	private DB db;
	
	@Inject
	private DatabaseFactory<DB> databaseFactory;
	
	/**
	 * created is set on the first fetch and destroyed on the first cleanup, and neither is ever
	 * reset. Once one cleanup has run, later destroy events release nothing, even if a create
	 * event has since fetched a new db.
	 */
	private volatile boolean created;
	private volatile boolean destroyed;
	
	public DatabaseHelper() {
	}

	/**
	 * Throws instead of returning null, choosing the message from the flags: no create event yet,
	 * a destroy already done, or neither.
	 */
	public DB getDb() {
		if (db == null) {
			if (!created) {
				throw new IllegalStateException("DatabaseHelper: A call has not yet been made to onCreate() or onStart()");
			} else if (destroyed) {
				throw new IllegalStateException("DatabaseHelper: A call to onDestroy() has already been made therefore the db cannot be used");
			} else {
				throw new IllegalStateException("DatabaseHelper. db is null for some unknown reason");
			}
		}
		return db;
	}
	
	public void onCreateActivity(@Observes final OnCreateEvent event) {
		createDb();
	}
	
	public void onCreateService(@Observes final roboguice.service.event.OnCreateEvent event) {
		createDb();
	}
	
	public void onStartActivity(@Observes final OnStartEvent event) {
		createDb();
	}
	
	public void onStartService(@Observes final roboguice.service.event.OnStartEvent event) {
		createDb();
	}
	
	public void onDestroyActivity(@Observes OnDestroyEvent event) {
		cleanUp();
	}

	public void onDestroyService(@Observes roboguice.service.event.OnDestroyEvent event) {
		cleanUp();
	}
	
	/**
	 * Repeated create and start events are harmless because a db that is already held is kept.
	 */
	private void createDb() {
		if (db == null) {
			logger.d("DatabaseHelper: init db resources");
			db = databaseFactory.getDb();
			created = true;
		}
	}
	
	private void cleanUp() {
		if (db != null && !destroyed) {
			logger.d("DatabaseHelper: cleaning up db resources");
			
			databaseFactory.release();
			
			// drop the released db; a later create event fetches a new one
			this.db = null;
			destroyed = true;			
		}
	}

	@Override
	public DatabaseHelper get() {
		return this;
	}
	
}
