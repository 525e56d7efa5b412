/*
 * Wraps an ORMLite SQLite open helper so the rest of the app can run SQL, query, read the version
 * and path, and close a plain SQLite database through the DBHelper interface. Schema creation and
 * upgrades go to a DatabaseSchemaManager, which gets an executor bound to the SQLiteDatabase being
 * opened. Each data call opens the database lazily through the helper's getReadableDatabase or
 * getWritableDatabase. generateCopy copies the database file to a temp file and, if that throws
 * IOException, copies the file at a caller-given path into app-private storage instead.
 */
package com.solmero.consia.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public final class NoCryptoDbHelper implements DBHelper {
    private final static Logger logger = LoggerFactory.getLogger();
    private final OrmLiteSqliteOpenHelper ormLiteSqliteOpenHelper;
    /**
     * Used for the app-private files directory in the fallback copy and passed to the schema
     * manager on upgrade.
     */
    private final Context context;

    public NoCryptoDbHelper(final ConsiaDatabase db,
                            final DatabaseSchemaManager dbSchemaManager,
                            final Context context,
                            final String databaseName,
                            final int databaseVersion) {
        this.context = context;
        // Android calls onCreate when the file has no schema yet and onUpgrade when its stored
        // version is lower than databaseVersion. Both run during the first open. The null argument
        // selects the default cursor factory.
        this.ormLiteSqliteOpenHelper = new OrmLiteSqliteOpenHelper(context, databaseName, null, databaseVersion) {

            @Override
            public void onCreate(final SQLiteDatabase sqLiteDatabase,
                                 final ConnectionSource connectionSource) {
                dbSchemaManager.onCreate(db, NoCryptoSqlExecutor.create(sqLiteDatabase), connectionSource);
            }

            @Override
            public void onUpgrade(final SQLiteDatabase sqLiteDatabase,
                                  final ConnectionSource connectionSource,
                                  final int oldVersion,
                                  final int newVersion) {
                dbSchemaManager.onUpgrade(context,
                        NoCryptoSqlExecutor.create(sqLiteDatabase), db, connectionSource, oldVersion, newVersion);

            }
        };
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        ormLiteSqliteOpenHelper.getWritableDatabase().execSQL(sql);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) {
        ormLiteSqliteOpenHelper.getWritableDatabase().execSQL(sql, bindArgs);
    }

    @Override
    public Cursor rawQuery(String sql) {
       return ormLiteSqliteOpenHelper.getReadableDatabase().rawQuery(sql, null);
    }

    @Override
    public int getVersion() {
        // Opening writable lets any pending create or upgrade run first, so the version returned
        // is the one after upgrading.
        SQLiteDatabase db = ormLiteSqliteOpenHelper.getWritableDatabase();
        return db.getVersion();
    }

    @Override
    public boolean isOpen() {
        return ormLiteSqliteOpenHelper.isOpen();
    }

    @Override
    public ConnectionSource getConnectionSource() {
        return ormLiteSqliteOpenHelper.getConnectionSource();
    }

    @Override
    public void close() {
        ormLiteSqliteOpenHelper.close();
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return ormLiteSqliteOpenHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    @Override
    public String getDbPath() {
        return ormLiteSqliteOpenHelper.getReadableDatabase().getPath();
    }

    @Override
    public File generateCopy(final String dbDestinationPath) throws PersistenceException {

        InputStream inputStream = null;
        OutputStream outputStream = null;
        File newDb = null;

        try {
            // The writable open makes sure the file exists and its schema is current before its
            // bytes are copied.
            SQLiteDatabase db = ormLiteSqliteOpenHelper.getWritableDatabase();
            File file = new File(db.getPath());

            // using temp directory or app-private storage if we can't write to temp dir
            try {
                // The file name is used as the temp prefix with an empty suffix. A prefix shorter
                // than three characters throws IllegalArgumentException, which the IOException
                // handler below does not catch.
                newDb = File.createTempFile(file.getName(), "");
                logger.d("Copying db file: " + file.getAbsolutePath() + " size of DB: " + file.length() + " to:"
                        + newDb.getAbsolutePath() + ".");

                inputStream = new FileInputStream(file);
                outputStream = new FileOutputStream(newDb);

                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the loop; with a non-empty buffer it
                // never returns 0.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                logger.d("Copied Temp DB: " + newDb.getPath() + ". Size of temp DB: " + newDb.length() + ".");

            } catch (IOException e) {
                // The temp directory path is only read for the log message.
                String dbFilePath = System.getProperty("java.io.tmpdir");
                logger.e("Problem generating copy of database:" + file.getAbsolutePath() + " to:" + dbFilePath
                        + ". Will copy to app-private storage.", e);
                logger.e(e.getMessage(), e);
                // The fallback copies from dbDestinationPath, not from the live database path.
                // Streams already opened are still closed in the finally block.
                newDb = generateCopyOnSdCard(dbDestinationPath);
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // Do nothing
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
        // Holds the temp copy, or the app-private copy if the fallback ran. A PersistenceException
        // from the fallback propagates to the caller.
        return newDb;
    }

    /**
     * Copies the file at dbDestinationPath to filesDir/.consia/consia.db and returns that file. It
     * throws if the directory is not writable, the source is missing, or the lengths differ. For
     * example, a 4096-byte source copied in full gives equal lengths and succeeds, while a copy
     * cut short leaves a shorter file and throws.
     */
    private File generateCopyOnSdCard(final String dbDestinationPath) throws PersistenceException {
        File oldDbFile = null;
        File newDbFile;
        boolean canWrite = false;
        // copies to <app-private files dir>/.consia/consia.db
        File folder = context.getFilesDir();
        if (folder.canWrite()) {
            oldDbFile = new File(dbDestinationPath);
            File fileTemp = new File(folder, ".consia");
            if (!fileTemp.exists()) {
                // The result of mkdirs is not checked. If the folder is still missing, opening the
                // output fails inside swapFiles, and the length check then reports it.
                fileTemp.mkdirs();
            }
            newDbFile = new File(fileTemp, "consia.db");
            if (oldDbFile.exists()) {
                swapFiles(oldDbFile, newDbFile);
                canWrite = newDbFile.length() == oldDbFile.length();
                oldDbFile = newDbFile;
            }
        }

        // oldDbFile stays null only when the folder is not writable. A missing source leaves
        // canWrite false.
        if (!canWrite || oldDbFile == null) {
            throw new PersistenceException("Problem generating app-private copy of database at:"
                    + folder.getAbsolutePath() + ".consia");
        }

        return oldDbFile;
    }

    /**
     * Copies src into dest, one way. An IOException is logged and swallowed, so callers have to
     * verify the result themselves.
     */
    private void swapFiles(File src, File dest) {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        try {
            inputChannel = new FileInputStream(src).getChannel();
            // FileOutputStream truncates dest before writing. If this open fails, the already
            // opened input channel is still closed in finally.
            outputChannel = new FileOutputStream(dest).getChannel();
            // A single transferFrom call may move fewer bytes than requested. The caller's length
            // comparison catches a short copy.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());

        } catch (IOException e) {
            logger.e("problem copying DB to/from sd card", e);
        } finally {
            if (inputChannel != null) {
                try {
                    inputChannel.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Runs SQL on the exact SQLiteDatabase handed to onCreate/onUpgrade. Calling
     * getWritableDatabase from inside those callbacks would throw a recursive-open error.
     */
    private static final class NoCryptoSqlExecutor implements SQLExecutor {
        private final SQLiteDatabase database;
        private String dbPath;

        private NoCryptoSqlExecutor(final SQLiteDatabase database) {
            this.database = database;
            // The path is captured once, at construction.
            this.dbPath = database.getPath();
        }

        @Override
        public void execSQL(final String sql) {
            database.execSQL(sql);
        }

        @Override
        public void execSQL(final String sql, final Object[] args) {
            database.execSQL(sql, args);
        }

        @Override
        public Cursor rawQuery(final String sql, final String[] selectionArgs) {
            return database.rawQuery(sql, selectionArgs);
        }

        @Override
        public String getDbPath() {
            return dbPath;
        }

        public static SQLExecutor create(final SQLiteDatabase database) {
            return new NoCryptoSqlExecutor(database);
        }
    }



}
