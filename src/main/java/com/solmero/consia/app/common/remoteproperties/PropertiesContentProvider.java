/*
 * Serves named string properties to other apps through a read-only content provider. A query
 * returns one row whose columns are exactly the requested projection names, each value taken from
 * the subclass's getValue. The uri, selection and sort order are ignored. Insert, update and
 * delete always throw UnsupportedOperationException, so callers can only read.
 */
package com.solmero.consia.app.common.remoteproperties;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public abstract class PropertiesContentProvider extends ContentProvider {
  protected static final Logger logger = LoggerFactory.getLogger();

  public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  public String getType(final Uri uri) {
    // The MIME type is built from the hosting app's package name, so a package "com.example"
    // reports "vnd.android.cursor.item/vnd.com.example.properties".
    return "vnd.android.cursor.item/vnd." + getContext().getPackageName() + ".properties";
  }

  public Uri insert(final Uri uri, final ContentValues values) {
    throw new UnsupportedOperationException();
  }

  public boolean onCreate() {
    return true;
  }

  public Cursor query(
      final Uri uri,
      final String[] projection,
      final String selection,
      final String[] selectionArgs,
      final String sortOrder) {
    Cursor result = null;
    // With no column names there is nothing to look up, so a null cursor is returned instead of an
    // empty one, and callers must handle null.
    if (projection == null || projection.length == 0) {
      result = null;
    } else {
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] data = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        // Values follow projection order, so projection {"a", "b"} yields the single row
        // [getValue("a"), getValue("b")].
        data[i] = getValue(projection[i]);
        logger.d("SNAPDRAGON", "PropertiesContentProvider.add value " + projection[i] + " " + data[i]);
      }
      cursor.addRow(data);
      result = cursor;
    }

    return result;
  }

  public int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {
    throw new UnsupportedOperationException();
  }

  protected abstract String getValue(String propertyName);
}
