/*
 * Holds the fixed list of the twelve entity classes that make up the client database and runs
 * ORMLite's TableUtils over it. It can print the create statements, create the tables, or drop
 * them, and each operation walks the list in the order it was filled.
 */
package com.solmero.consia.data;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.data.jpa.entities.GridHistoryEntity;
import com.solmero.consia.data.jpa.entities.GridTransitionsEntity;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.data.jpa.entities.LogApiEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.data.jpa.entities.RawEventDataEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DatabaseManager {
	
	/**
	 * An ArrayList keeps the insertion order below, which is the order in which tables are
	 * scripted, created and dropped.
	 */
	private static final Collection<Class<?>> clientDatabaseTables = new ArrayList<Class<?>>();
	static {
		Collections.addAll(clientDatabaseTables, new Class<?>[] {
			RawEventEntity.class,
			RawEventDataEntity.class,
			GridEntity.class,
			GridTransitionsEntity.class,
			GridHistoryEntity.class,
			PlaceEntity.class,
			KeyValueEntity.class,
			EventEntity.class,
			EventTypeEntity.class,
			EventBlacklistEntity.class,
			PropertyEntity.class,
			LogApiEntity.class
		});
	}

	/**
	 * Only prints the SQL, one statement per line, without changing the database. The connection
	 * source is still needed because the statements are built for its database type.
	 */
	public static void generateDatabaseTableScripts(final ConnectionSource connectionSource, final PrintStream filePrintStream) throws SQLException {
		for (Class<?> clazz: clientDatabaseTables) {
			List<String> statements = TableUtils.getCreateTableStatements(connectionSource, clazz);
			for (String statement: statements) {
				filePrintStream.println(statement);
			}
		}		
	}

	/**
	 * Stops at the first SQLException and leaves the tables created so far in place. createTable
	 * does not skip tables that already exist.
	 */
	public static void createClientDatabaseTables(final ConnectionSource connectionSource) throws SQLException {
		for (Class<?> clazz: clientDatabaseTables) {
			TableUtils.createTable(connectionSource, clazz);
		}
	}

	/**
	 * The true argument tells ORMLite to ignore errors, so a missing table does not stop the loop.
	 */
	public static void dropClientDatabaseTables(final ConnectionSource connectionSource) throws SQLException {
		for (Class<?> clazz: clientDatabaseTables) {
			TableUtils.dropTable(connectionSource, clazz, true);
		}
	}
	
}
