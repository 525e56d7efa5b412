/*
 * Keeps one process-wide factory that lazily opens a single shared BatteryAppDatabase and counts
 * how many callers hold it. initDb must run first: it creates the factory, which getInstance
 * otherwise returns as null, and records the context and optional path that getDb later uses to
 * open the database and load its cache settings. Each getDb call is meant to be paired with a
 * release. The database is closed only when the count returns to zero with forceClean set.
 */
package com.solmero.consia.battery.app.data;

import android.content.Context;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.DatabaseFactory;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.jpa.JpaPropertyDao;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;

public class BatteryAppDatabaseFactory implements DatabaseFactory<BatteryAppDatabase>{

	private static final Logger logger = LoggerFactory.getLogger();

    private static BatteryAppDatabaseFactory me = null;
    private static BatteryAppDatabase db = null;
    /**
     * Recorded by initDb only while no database is open; getDb reads them only when it has to
     * create one.
     */
    private static Context _context;
    private static String _path;
    private int instanceCount = 0;
    private final static Object aLock = new Object();
    
    private BatteryAppDatabaseFactory(){
    }

    public static BatteryAppDatabaseFactory getInstance(){
        synchronized (aLock){
            return me;
        }
    }

    public static void initDb(Context context, String path) {
        // Under Robolectric this drops the shared database regardless of instanceCount, so each
        // test starts from a new one.
        if(runningInTests(context)) {
            releaseDBForTestOnly();
        }

        synchronized (aLock){
            if (me == null) {
                    me = new BatteryAppDatabaseFactory();
            }

            // While a database exists, a repeated initDb leaves the stored context and path
            // unchanged, so a new path takes effect only after the database has been released.
            if (db == null) {
                if (context == null) {
                    throw new IllegalArgumentException("DatabaseFactoryImpl: context cannot be null");
                }
                
                _context = context;
                _path = path;
            }
        }
    }
    
    private static boolean runningInTests(Context context) {
        return context.getPackageManager().getClass().getName().contains("robolectric");
    }
    
    public synchronized BatteryAppDatabase getDb() {
        if(db == null) {
            if(_context == null) {
                throw new IllegalStateException("DatabaseFactoryImpl: context cannot be null. call initDb() first.");
            }

            if(_path == null) {
                db = new BatteryAppDatabase(_context);
            }
            else {
                db = new BatteryAppDatabase(_context, _path);
            }
            initCaches(db);
        }
        
        // Counted on every call, including calls that reuse an existing database.
        instanceCount++;
        return db;
    }
    
    /**
     * Reads the two cache properties through a JpaPropertyDao on the database's own connection
     * source. Any exception is logged and swallowed, so getDb still returns the database.
     */
    private static void initCaches(BatteryAppDatabase db) {
        ConnectionSource connSrc = null;
        try {
            connSrc = db.getConnectionSource();
            PropertyDao propertyDao = new JpaPropertyDao(connSrc);
            
            db.initialiseCache(propertyDao.getLongValue("CACHE_PROPERTY_SIZE"),
                    propertyDao.getLongValue("CACHE_PROPERTY_ENTRY_INVALIDATION_TIME"));
        } catch (Exception e) {
            logger.e("BatteryAppDatabaseFactory: Problem initialising caches: " + e.getMessage(), e);
        } finally {
            if(connSrc != null) {
                if(connSrc != null) {
                    try {connSrc.close();} catch(SQLException se){/*do nothing*/}
                }
            }
        }
    }
    
    public void release() {
        release(false);
    }

    /**
     * Example: two getDb calls leave the count at 2. A release(true) drops it to 1 and closes
     * nothing. A second release(true) reaches 0, closes and clears db, and the next getDb opens a
     * new one. With forceClean false the database stays open even at 0.
     */
    public synchronized void release(boolean forceClean) {
        instanceCount--;
        if(instanceCount == 0 && forceClean) {
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
                db = null;
            }
        }
    }

    private static void releaseDBForTestOnly() {
        if (db != null) {
            if (db.isOpen()) {
                db.close();
            }
            db = null;
        }
    }

    public synchronized int getInstanceCount() {
        return instanceCount;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
