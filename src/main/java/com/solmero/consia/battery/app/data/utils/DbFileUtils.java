/*
 * Small stateless helpers for an OrmLite-managed SQLite database file, shared through one eagerly
 * created instance. getDbVersionInfo reports the schema version together with the SQLite library
 * version. compactDatabaseFile runs VACUUM and logs the file size before and after. generateCopy
 * first checks that external storage is mounted writable, then copies the raw database file to a
 * temporary file while a transaction is held open.
 */
package com.solmero.consia.battery.app.data.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.format.Formatter;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DbFileUtils {
        
    private static final Logger logger = LoggerFactory.getLogger();
    private static final DbFileUtils _instance = new DbFileUtils();

    
    private DbFileUtils() {
    }
    
    public static final DbFileUtils getInstance() {
        return _instance;
    }
    
    /**
     * Returns the empty string when the database reports version 0. Otherwise it returns the
     * schema version followed by the SQLite library version in brackets, for example version 3
     * with library 3.22.0 gives "3(3.22.0)".
     */
    public String getDbVersionInfo(OrmLiteSqliteOpenHelper sqliteHelper) {
        String rv = "";
        Cursor c = null;
        
        try {
            SQLiteDatabase db = sqliteHelper.getReadableDatabase();
            int dbVer = db.getVersion();
            if (dbVer == 0) {
                return rv;
            }
            c = db.rawQuery("select sqlite_version() AS sqlite_version", null);
            String sqliteVer = "";
            // The query yields a single row, so the loop appends one value. The finally block
            // closes the cursor even if the query throws.
            while (c.moveToNext()) {
              sqliteVer += c.getString(0);
            }
            rv = dbVer + "(" + sqliteVer + ")";
            
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rv;
    }
    
    
    public void compactDatabaseFile(final Context applicationContext,
            String dbFilePath, OrmLiteSqliteOpenHelper sqliteHelper) {

        File origFile = new File(dbFilePath);
        // Both sizes are read from the file path, so the second reading shows the file on disk
        // after VACUUM has rebuilt it.
        long dbSizeBefore = origFile.length();
        logger.d("About to compact DB file: " + origFile.getAbsolutePath()
                + "(" + Formatter.formatFileSize(applicationContext,
                    dbSizeBefore) + ").");
        SQLiteDatabase wDb = sqliteHelper.getWritableDatabase();
        wDb.execSQL("VACUUM;");
        long dbSizeAfter = origFile.length();

        logger.d("Compacted Database by running the VACUUM command. dbSizeBefore: "
            + Formatter.formatFileSize(applicationContext, dbSizeBefore)
            + ", dbSizeAfter: "
            + Formatter.formatFileSize(applicationContext,
                dbSizeAfter) + ".");
    }
    

    public File generateCopy(String dbFilePath,
            OrmLiteSqliteOpenHelper sqliteHelper)
    throws PersistenceException {
        // Any storage state other than mounted-writable stops the copy with an unchecked
        // RuntimeException rather than a PersistenceException.
        if (sdCardIsReadOnly()) {
            // We cannot upload the database if the SD card state is read-only.
            logger.e("We cannot upload the database if the SD card is not writable. "
            + "This may be because you have it connected to your PC via USB.");
            throw new RuntimeException(
            "We cannot upload the database if the SD card is not writable. "
                + "This may be because you have it connected to your PC via USB.");
        }
        
        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        File origFile = new File(dbFilePath);
        File copiedFile;
        try {
            // On Android, beginTransaction opens an exclusive transaction, which stays open for
            // the whole byte copy so that other connections cannot write to the file midway. The
            // finally block always ends it.
            db.beginTransaction();
            // The database file name becomes the temp-file prefix, so it must be at least three
            // characters or createTempFile throws. The empty suffix gives the copy no extension.
            copiedFile = File.createTempFile(origFile.getName(), "");
            logger.d("Copying db file: " + origFile.getAbsolutePath() + " to:"
            + copiedFile.getAbsolutePath() + ". ");
            InputStream input = new FileInputStream(origFile);
            OutputStream output = new FileOutputStream(copiedFile);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            input.close();
            output.close();

            db.setTransactionSuccessful();
            return copiedFile;
        } catch (IOException e) {
            logger.e("Problem generating copy of database: " + e.getMessage(),
                    e, new Object[]{});
            throw new PersistenceException(
                "Problem generating copy of database.", e);
        } finally {
            db.endTransaction();
        }
    }

    
    private boolean sdCardIsReadOnly() {
        String state = Environment.getExternalStorageState();
        boolean writable = state.equals(Environment.MEDIA_MOUNTED);
        return !writable;
    }
    
}
