/*
 * Writes action log rows (BELogEntity) and reads them back through raw SQL on the BELog table.
 * Inserts happen only while the LOG_BE_ACTIONS property is true, and bulk deletes spare rows whose
 * action is VERSION. Housekeeping goes to the houseKeeper that BaseDao builds for this DAO, with
 * retention values read as long properties. getMostRecent finds the newest matching id first and
 * then loads the whole entity by that id. getGlobalBELogsWithinRange instead builds each entity
 * directly from the selected columns.
 */
package com.solmero.consia.battery.app.data.dao;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.housekeep.HouseKeeping;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BELogDao extends BaseDao<BELogEntity, Long> implements HouseKeeping {

    public BELogDao(ConnectionSource connectionSource, BatteryAppDatabase batteryAppDatabase) throws SQLException {
        super(connectionSource, BELogEntity.class, batteryAppDatabase);
    }

    /**
     * If the property lookup fails, the value stays false and the row is dropped instead of the
     * insert failing.
     */
    @Override
    public int create(BELogEntity data) throws SQLException {
        boolean logBEActions = false;
        try {
            logBEActions = batteryAppDatabase.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS");
        } catch (PersistenceException e) {
            e.printStackTrace();
        }
        return logBEActions ? super.create(data) : 0;
    }

    /**
     * Both housekeeping calls delegate to the DatabaseTableHouseKeeper created in BaseDao with
     * this DAO and a provider that reads long values from the property DAO.
     */
    @Override
    public void performTableHouseKeeping() throws Exception {
        houseKeeper.performTableHouseKeeping();
    }

    @Override
    public List<Object> performTableHouseKeepingAndReturnDeletedIds() throws Exception {
        return houseKeeper.performTableHouseKeepingAndReturnDeletedIds();
    }

    /**
     * Overrides BaseDao's delete-all so that VERSION entries survive a table clear.
     */
    @Override
    public void delete() throws PersistenceException {
        try {
            DeleteBuilder<BELogEntity, Long> deleteBuilder = super.deleteBuilder();
            Where<BELogEntity, Long> where = deleteBuilder.where();
            where.ne("action", "VERSION");
            super.delete(deleteBuilder.prepare());
        } catch (final SQLException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
    }



    /**
     * Returns null when no row matches all three values; a null argument becomes the text "null"
     * through String.valueOf, so it only matches that literal.
     */
    public BELogEntity getMostRecent(String action, String actionRef, String scope) throws Exception {
        StringBuilder statement = new StringBuilder();
        statement.append("SELECT id FROM ");
        statement.append("BELog");
        statement.append(" WHERE action = ?");
        statement.append(" AND actionRef = ?");
        statement.append(" AND scope = ?");
        statement.append(" ORDER BY logDate DESC");
        statement.append(" LIMIT 1");

        BELogEntity belog = null;

        // Only the id is selected here, and queryForId then loads the full row, so every mapped
        // column is filled in.
        try {
            GenericRawResults<Object[]> rawResults =
                    queryRaw(statement.toString(), new DataType[] {DataType.LONG},
                            String.valueOf(action), String.valueOf(actionRef), String.valueOf(scope));

            // there should only be one result, since we are limiting it to 1
            List<Object[]> results = rawResults.getResults();
            if ((results != null) && (results.size() > 0)) {
                // The column is typed as DataType.LONG, so the first cell of the single row can be
                // cast to Long.
                long id = (Long)results.get(0)[0];
                belog = queryForId(id);
            }

            // The raw results are only closed on success; if an SQLException is thrown, it is
            // wrapped and rethrown with the three filter values.
            rawResults.close();

            return belog;
        } catch (SQLException e) {
            throw new PersistenceException("Exception encountered getting last belog by "
                + action + " " + actionRef + " " + scope, e);
        }
    }

    /**
     * Method to retrieve all global BELog entities of the given action and actionRefs whose logDate lies
     * within the range (logDate >= lower bound and logDate < upper bound), ordered by logDate.
     *
     * @param lowerBound     Unix epoch long value for start window
     * @param upperBound     Unix epoch long value for end window
     * @param action         action to collect the belog history for
     * @param actionRefs     Variable (one or many) actionRefs to collect the belog history for
     * @throws PersistenceException wrapper to give more meaningful exception feedback
     */
    public List<BELogEntity> getGlobalBELogsWithinRange(long lowerBound, long upperBound, String action, String... actionRefs)
            throws Exception {

        // query arguments in the order of their placeholders
        List<String> arguments = new ArrayList<String>();
        // Arguments must follow the placeholder order: action first, then one per actionRef, then
        // the scope.
        arguments.add(String.valueOf(action));

        // Each actionRef adds one "?," placeholder; for example, two refs produce " AND actionRef
        // IN (?,?,".
        StringBuilder builder = new StringBuilder(" AND actionRef IN (");
        for (String actionRef : actionRefs) {
            builder.append("?,");
            arguments.add(String.valueOf(actionRef));
        }
        // Drops the trailing comma, giving " AND actionRef IN (?,?)". With no refs it removes the
        // "(" instead, which is harmless because the clause is then left out.
        builder.deleteCharAt(builder.length() - 1);
        String actionRefInClause = builder.append(")").toString();

        StringBuilder statement = new StringBuilder();
        statement.append("SELECT id, logDate, actor, detail, scope, actionRef FROM ");
        statement.append("BELog");
        statement.append(" WHERE action = ?");

        // With no actionRefs the query matches every actionRef for the action; no arguments were
        // added for them, so the placeholders stay aligned.
        if (actionRefs.length > 0) {
            statement.append(actionRefInClause);
        }

        statement.append(" AND scope = ?");
        arguments.add("GLOBAL");

        // The bounds are longs appended straight into the SQL, giving a half-open window: a row at
        // exactly upperBound is excluded.
        statement.append(" AND logDate >= ")
                .append(lowerBound)
                .append(" AND logDate < ")
                .append(upperBound)
                .append(" ORDER BY logDate");

        List<BELogEntity> belist = new ArrayList<BELogEntity>();

        try {
            // These types must match the SELECT column order: id, logDate, actor, detail, scope,
            // actionRef.
            DataType[] columnTypes = new DataType[]{DataType.LONG, DataType.LONG, DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING};
            GenericRawResults<Object[]> rawResults = queryRaw(statement.toString(), columnTypes,
                    arguments.toArray(new String[arguments.size()]));

            List<Object[]> results = rawResults.getResults();

            // Only the selected columns are copied into each new entity; the other fields keep
            // their defaults.
            for (Object[] rowValues : results) {
                BELogEntity belog = new BELogEntity();
                belog.setId((Long)rowValues[0]);
                belog.setLogDate((Long)rowValues[1]);
                belog.setActor((String)rowValues[2]);
                belog.setDetail((String)rowValues[3]);
                belog.setScope((String)rowValues[4]);
                belog.setActionRef((String)rowValues[5]);
                belist.add(belog);
            }

            rawResults.close();

            return belist;

        } catch (Exception e) {
            throw new PersistenceException("Exception encountered getting belogs within range", e);
        }
    }


}
