/*
 * Reads and writes app-usage rows and their process rows through ORMLite, reaching the process and
 * event DAOs through the database field from SPBaseDao. getByUserIdRaw joins the two tables in one
 * raw query and rebuilds the entity graph grouped by user id. cleanUpOldRecordsRaw and
 * batchInsertAndUpdate run their work inside callBatchTasks, so app rows and their process rows
 * are written or removed in the same batch. Failures are rethrown as PersistenceException with the
 * original exception as cause.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.AppInfoDao;
import com.solmero.consia.data.dao.EventDao;
import com.solmero.consia.data.dao.ProcessInfoDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.AppInfoEntity;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.ProcessInfoEntity;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class JpaAppInfoDao extends SPBaseDao<AppInfoEntity, Integer> implements
		AppInfoDao {

	public JpaAppInfoDao(ConnectionSource connectionSource,
			ConsiaDatabase database) throws SQLException {
		super(connectionSource, AppInfoEntity.class, database, false);
	}

	public Map<Integer, AppInfoEntity> getByUserIdRaw() throws PersistenceException {
		Map<Integer, AppInfoEntity> results = new HashMap<Integer, AppInfoEntity>();
		GenericRawResults<Object[]> rawResults = null;
		try {
			// One type per selected column, in select order; entry i must match column i of the
			// query below, because each row comes back as an Object[] converted by these types.
			DataType[] types = {DataType.INTEGER, DataType.INTEGER, DataType.LONG, 
					DataType.LONG, DataType.INTEGER, DataType.INTEGER, DataType.STRING, 
					DataType.LONG, DataType.LONG, DataType.LONG, DataType.STRING, DataType.LONG};
			StringBuilder sb = new StringBuilder();
			// Inner join, so an app row with no process rows is not returned at all.
			sb.append("select a.id, a.userId, a.captureDate, a.dataTraffic, p.id as proc_id, p.pid, p.packageName, p.captureDate as proc_cdate, p.cpuTime, p.startDate, p.importance, p.appInfoId")
			.append(" from appinfo a")
			.append(" inner join processinfo p on a.id = p.appInfoId");
			rawResults = this.queryRaw(sb.toString(), types);
			List<Object[]> l = rawResults.getResults();
			if (l != null && l.size() > 0) {
				for (Object[] objects : l) {
					// Columns by index: 0 app id, 1 userId, 2 captureDate (held here as batchId),
					// 3 dataTraffic, 4 process row id, 5 pid, 6 packageName, 7 process
					// captureDate, 8 cpuTime, 9 startDate, 10 importance.
					int userId = (Integer) objects[1];
					long batchId = (Long)objects[2];
					long dataTraffic = (Long)objects[3];
					
					AppInfoEntity appInfo = new AppInfoEntity(userId, batchId, dataTraffic);
					appInfo.setId((Integer)objects[0]);
					
					// Results are keyed by userId, so once a user is in the map, later rows attach
					// their process to that first entity even when their app id differs. For
					// example, rows (app 1, user 7, pid 10) and (app 2, user 7, pid 11) give one
					// entry for user 7 with app id 1 holding both processes.
					if(results.containsKey(userId)) {
						appInfo = results.get(userId);
					}
					
					int processId = (Integer)objects[5];
					String packageName = (String)objects[6];
					long captureDate = (Long)objects[7];
					long cpuTime = (Long)objects[8];
					long startDate = (Long)objects[9];
					String importance = (String)objects[10];
					
					ProcessInfoEntity procInfo = new ProcessInfoEntity(processId, 
							packageName, captureDate, cpuTime, startDate, importance, appInfo);
					
					procInfo.setId((Integer)objects[4]);
					
					appInfo.addProcessInfoEntity(procInfo);
					
					results.put(userId, appInfo);
				}
			} 
			
			return results;
		} catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}finally{
			// The finally block closes the raw results on both the success and the failure path;
			// an error while closing is dropped so it cannot replace the result or the original
			// exception.
			if (rawResults != null) {
				try {
					rawResults.close();
				} catch (Exception e) {
				}
			}
		}
	}
	

	public void cleanUpOldRecordsRaw(final long date)
			throws PersistenceException {
		try {
			// ORMLite runs the callable as one batch, so both deletes happen together; an
			// exception inside propagates out of callBatchTasks and is wrapped below.
			callBatchTasks(new Callable<Integer>() {
				public Integer call() throws Exception {
					StringBuilder sb = new StringBuilder();
					// The long date is appended as a numeric literal; app rows with captureDate
					// strictly less than it are removed, then ProcessInfo rows are cut at the same
					// value.
					sb.append("DELETE FROM AppInfo WHERE captureDate < ")
							.append(date);
					executeRaw(sb.toString());
					database.getProcessInfoDao().cleanUpOldRecordsRaw(date);
					return null;
				}
			});
		} catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	public void batchInsertAndUpdate(
			final Collection<AppInfoEntity> insert,
			final Collection<AppInfoEntity> appInfoToUpdateAndProcInfoToInsert,
			final Collection<AppInfoEntity> appInfoToUpdateAndProcInfoToUpdate,
			final Collection<EventEntity> events) throws PersistenceException {
		try {
			callBatchTasks(new Callable<Integer>() {
				public Integer call() throws Exception {
					ProcessInfoDao processInfoDao = database
							.getProcessInfoDao();

					// The four collections are handled in this fixed order, and a null collection
					// is skipped. Each app row is created before its process rows are inserted.
					if (insert != null) {
						for (AppInfoEntity appInfo : insert) {
							create(appInfo);

							// Save corresponding process info
							if (appInfo.getProcessInfoEntities() != null
									&& appInfo.getProcessInfoEntities().size() > 0) {
								for (ProcessInfoEntity procInfo : appInfo
										.getProcessInfoEntities()) {
									processInfoDao.insert(procInfo);
								}
							}
						}
					}

					if (appInfoToUpdateAndProcInfoToInsert != null) {
						for (AppInfoEntity appInfo : appInfoToUpdateAndProcInfoToInsert) {
							update(appInfo);
							if (appInfo.getProcessInfoEntities() != null
									&& appInfo.getProcessInfoEntities().size() > 0) {
								for (ProcessInfoEntity procInfo : appInfo
										.getProcessInfoEntities()) {
									processInfoDao.insert(procInfo);
								}
							}
						}
					}

					if (appInfoToUpdateAndProcInfoToUpdate != null) {
						// Only this third group updates process rows in place; the second group
						// inserts new process rows under an updated app row.
						for (AppInfoEntity appInfo : appInfoToUpdateAndProcInfoToUpdate) {
							update(appInfo);
							if (appInfo.getProcessInfoEntities() != null
									&& appInfo.getProcessInfoEntities().size() > 0) {
								for (ProcessInfoEntity procInfo : appInfo
										.getProcessInfoEntities()) {
									processInfoDao.updateEntity(procInfo);
								}
							}
						}
					}

					if (events != null) {
						EventDao eventDao = database.getEventDao();
						for (EventEntity eventEntity : events) {
							eventDao.insert(eventEntity);
						}
					}
					return null;
				}
			});
		} catch (Exception e) {
			throw new PersistenceException("Exception batchInsertOrUpdate:"
					+ e.getMessage(), e);
		}
	}

	/**
	 * A delete builder with no where clause prepares a statement that removes every AppInfo row;
	 * process rows are not touched here.
	 */
	public void delete() throws PersistenceException {
		try {
			this.delete(super.deleteBuilder().prepare());
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
