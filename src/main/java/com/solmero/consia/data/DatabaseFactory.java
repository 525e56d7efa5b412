/*
 * Creates the database handle of type DB and releases the resources behind it.
 */
package com.solmero.consia.data;

public interface DatabaseFactory<DB extends DatabaseBase> {

    public DB getDb();
    
    public void release();
    
}
