/*
 * Deletes rows from one ORMLite table in two passes: first rows whose housekeeping date is older
 * than a per-table age limit, then the oldest rows that push the table past a row limit scaled by
 * a margin percentage. Both limits come from the LoggingPropertyProvider under names built from
 * the upper-cased table name, and a limit of zero or less skips its pass. The constructor resolves
 * the date column and the reflective id field once. Ids of removed rows build up in one list,
 * which each public call replaces at its start and can hand back to the caller.
 */
package com.solmero.consia.data.housekeep;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableInfo;
import com.solmero.consia.data.dao.jpa.LoggingPropertyProvider;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseTableHouseKeeper<T, ID> {

    public static final String LAST_PURGE_TIMESTAMP = "LAST_PURGE_TIMESTAMP";
    public static final String PURGE_ENABLED = "PURGE_ENABLED";
    public static final String PP_PURGE_MAX_ROWS_MARGIN = "PURGE_MAX_ROWS_MARGIN";
    public static final String PURGE_MIN_INTERVAL = "PURGE_MIN_INTERVAL";
    private final BaseDaoImpl<T,ID> spBaseDao;
    private final String tableName;
    private final String houseKeepingDateColumnName;
    private final LoggingPropertyProvider loggingPropertyProvider;
    private static final Logger logger = LoggerFactory.getLogger();
    private String recordIdColumnName;
    /**
     * Reflective handle on the entity's id field, made accessible in the constructor; it stays
     * null when the table has no id field, and then the age pass deletes without recording ids.
     */
    private Field idField;
    /**
     * Each public housekeeping call assigns a new list here, so a list already returned to a
     * caller is not changed by later runs.
     */
    private List<Object> deletedTimelineIds = new ArrayList<Object>();
    
    public DatabaseTableHouseKeeper(BaseDaoImpl<T, ID> spBaseDao, LoggingPropertyProvider loggingPropertyProvider ) {
        this.spBaseDao = spBaseDao;
        this.loggingPropertyProvider = loggingPropertyProvider;
        // Resolved from the data class's declared fields before the table info is read, so it
        // never depends on the id column.
        this.houseKeepingDateColumnName = initDefaultHouseKeepingDateColumnName();
        
        TableInfo<T, ID> tableInfo = this.spBaseDao.getTableInfo();
        tableName = tableInfo.getTableName();
        FieldType fieldType = tableInfo.getIdField();
        if( fieldType != null ) {
            recordIdColumnName = fieldType.getColumnName();
            idField = fieldType.getField();
            // Needed so that extractIdsFromResult can read private id fields with Field.get.
            idField.setAccessible(true);
        }
    }

    /**
     * Perform housekeeping on the table, removing data that is older than a certain amount and/or
     * reducing number of rows to keep the database file a reasonable size.
     * 
     * @throws Exception
     */
    public void performTableHouseKeeping() throws Exception {
        deletedTimelineIds = new ArrayList<Object>();
        // clean up records by date
        long maxRecordLifetimeInDays = getMaxRecordLifeTimeInDays();
        // The age pass runs first, so the size pass counts only the rows that survived it.
        deleteRowsOlderThan(maxRecordLifetimeInDays);
        // clean up records by overall rows
        //     PURGE_<TABLE_NAME>_MAX_ROWS
        //     PURGE_MAX_ROWS_MARGIN
        long maxNumberRecords = getMaxNumberRecords();
        deleteRowsIfTableTooLarge(maxNumberRecords);
    }

    public List<Object> performTableHouseKeepingAndReturnDeletedIds() throws Exception {
        deletedTimelineIds = new ArrayList<Object>();
        // clean up records by date
        long maxRecordLifetimeInDays = getMaxRecordLifeTimeInDays();
        deleteRowsOlderThan(maxRecordLifetimeInDays);
        // clean up records by overall rows
        //     PURGE_<TABLE_NAME>_MAX_ROWS
        //     PURGE_MAX_ROWS_MARGIN
        long maxNumberRecords = getMaxNumberRecords();
        deleteRowsIfTableTooLarge(maxNumberRecords);
        return deletedTimelineIds;
    }

    private void deleteRowsOlderThan(long maxRecordLifetimeInDays) throws Exception {
        if (maxRecordLifetimeInDays > 0) {  // at least 1 day
            try {
                // The int day length 86,400,000 is widened to long by the multiplication, so large
                // ages do not overflow; for 7 days the cutoff is now minus 604,800,000 ms,
                // compared against the date column as epoch milliseconds.
                long timestamp = System.currentTimeMillis() - (maxRecordLifetimeInDays * (24*60*60*1000));
                // The ids are read with the same condition before the delete, because they can no
                // longer be queried once the rows are gone.
                if (idField != null) {
                    QueryBuilder<T, ID> oldQueryBuilder = spBaseDao.queryBuilder();
                    oldQueryBuilder.where().lt(getHouseKeepingDateColumnName(), timestamp);
                    for (Object id : extractIdsFromResult(spBaseDao.query(oldQueryBuilder.prepare()))) {
                        deletedTimelineIds.add(id);
                    }
                }
                DeleteBuilder<T, ID> deleteBuilder = spBaseDao.deleteBuilder();
                deleteBuilder.where().lt(getHouseKeepingDateColumnName(), timestamp);
                final int deletedRecords = spBaseDao.delete(deleteBuilder.prepare());
                logger.d("" + deletedRecords + " rows deleted as part of record age housekeeping on table " + tableName);
            } catch (SQLException e) {
                throw new Exception(e.getMessage(), e);
            }
        }
    }

    private void deleteRowsIfTableTooLarge(long maxNumberRecords) throws Exception {
        if (maxNumberRecords > 0 ) {
            long maxRowsMargin = getMaxRowsMargin();
            // The margin is a percentage of the row limit: with a limit of 1000 and a margin of
            // 80, round(0.8 × 1000) gives 800 rows to keep.
            Long recordsToKeep = Math.round((double) (maxRowsMargin / 100.0f) * maxNumberRecords);
            // only delete rows if the table holds more rows than the margin-adjusted maximum
            try {
                if (spBaseDao.countOf() > recordsToKeep) {
                    // find the oldest records in the table (as determined by houseKeepingDateColumnName column)
                    QueryBuilder<T, ID> queryBuilder = spBaseDao.queryBuilder();
                    // Sorting ascending by date and limiting to count minus keep selects the
                    // oldest surplus, e.g. 950 rows with 800 kept gives the 150 oldest.
                    List<T> result = spBaseDao.query(queryBuilder
                            .orderBy(getHouseKeepingDateColumnName(), true)
                            .limit(spBaseDao.countOf() - recordsToKeep)
                            .prepare());

                    // delete the oldest records, using recordIdColumnName
                    final Iterable<?> idsToDelete = extractIdsFromResult(result);
                    DeleteBuilder<T, ID> deleteBuilder = spBaseDao.deleteBuilder();
                    // Deleting by id IN the selected list removes exactly those rows, even when
                    // other rows share the boundary date.
                    deleteBuilder.where().in(getHouseKeepingRecordIdColumnName(), idsToDelete);
                    final int deletedRecords = spBaseDao.delete(deleteBuilder.prepare());
                    logger.d("" + deletedRecords + " rows deleted as part of table-size housekeeping on table " + tableName);
                    for (Object id : idsToDelete) {
                        deletedTimelineIds.add(id);
                    }
                }
            } catch (Exception e) {
                // This broad catch also wraps reflection errors raised while reading ids.
                throw new Exception(e.getMessage(), e);
            }
        }
    }

    /**
     * Reads each entity's id through the reflective idField and keeps the order of the query
     * result.
     */
    private Iterable<?> extractIdsFromResult(List<T> records) throws IllegalArgumentException, IllegalAccessException {
        List<Object> ids = new ArrayList<Object>(records.size());
        for (T record : records) {
            ids.add(idField.get(record));
        }
        return ids;
    }

    private String getHouseKeepingDateColumnName() {
        return houseKeepingDateColumnName;
    }

    private String getHouseKeepingRecordIdColumnName() {
        return recordIdColumnName;
    }

    private long getMaxNumberRecords() throws Exception {
        // E.g. table "timeline" looks up PURGE_TIMELINE_MAX_ROWS; the age pass uses the same
        // pattern with the suffix _MAX_AGE.
        String propertyName = "PURGE_" + tableName.toUpperCase() + "_MAX_ROWS";
        return lookupPropertyValue(propertyName);
    }

    private long getMaxRecordLifeTimeInDays() throws Exception {
        String propertyName = "PURGE_" + tableName.toUpperCase() + "_MAX_AGE";
        return lookupPropertyValue(propertyName);
    }

    private long getMaxRowsMargin() throws Exception {
        return lookupPropertyValue(PP_PURGE_MAX_ROWS_MARGIN);
    }

    private long lookupPropertyValue(String propertyName) throws Exception {
        return loggingPropertyProvider.lookupPropertyValue(propertyName);
    }

    private String initDefaultHouseKeepingDateColumnName() {
        
        // Only fields declared on the data class itself are scanned, and the first one annotated
        // with HouseKeepingDate wins; its Java field name is then used as the column name in the
        // queries.
        String houseKeepingDateName = "endDate"; //default keep for Timeline Entities
        for( Field f : this.spBaseDao.getDataClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(HouseKeepingDate.class )) {
                HouseKeepingDate loggableAnnotation = f.getAnnotation(HouseKeepingDate.class);
                logger.d( "HouseKeepingDate for entity: " + this.spBaseDao.getDataClass().getSimpleName() + " is " + f.getName());
                houseKeepingDateName = f.getName();
            	break;
            }
        }
        return houseKeepingDateName;
    }
}
