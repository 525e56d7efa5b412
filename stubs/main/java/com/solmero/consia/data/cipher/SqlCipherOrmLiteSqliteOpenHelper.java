/*
 * Stand-in for the ORMLite open helper over SQLCipher (an ORMLite OrmLiteSqliteOpenHelper ported to
 * net.sqlcipher), which no served package offers. It opens the encrypted database through SQLCipher's own
 * SQLiteOpenHelper, but it has no ORMLite ConnectionSource over SQLCipher: getConnectionSource() throws.
 * CryptoDbHelper is its only caller; it is chosen only when the system property DB_ENCRYPTION_ENABLED is
 * true, which nothing sets. SQLCipher's native library does not load on the JVM, so this path is not run.
 */
package com.solmero.consia.data.cipher;

import android.content.Context;

import com.j256.ormlite.support.ConnectionSource;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabase.CursorFactory;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class SqlCipherOrmLiteSqliteOpenHelper extends SQLiteOpenHelper {

	private volatile boolean isOpen = true;

	public SqlCipherOrmLiteSqliteOpenHelper(Context context, String databaseName, CursorFactory factory, int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
	}

	public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

	public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion);

	@Override
	public final void onCreate(SQLiteDatabase database) {
		onCreate(database, getConnectionSource());
	}

	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		onUpgrade(database, getConnectionSource(), oldVersion, newVersion);
	}

	public ConnectionSource getConnectionSource() {
		throw new UnsupportedOperationException("No ORMLite ConnectionSource over SQLCipher in this build");
	}

	public boolean isOpen() {
		return isOpen;
	}

	@Override
	public synchronized void close() {
		super.close();
		isOpen = false;
	}
}
