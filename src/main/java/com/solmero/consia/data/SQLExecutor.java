package com.solmero.consia.data;

import android.database.Cursor;

/**
 * The SQL access given to schema creation and upgrade code.
 */
public interface SQLExecutor {
    void execSQL(String sql);

    void execSQL(String sql, Object[] args);

    Cursor rawQuery(String sql, String[] selectionArgs);

    String getDbPath();
}
