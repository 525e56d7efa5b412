/*
 * Turns per-process samples into database work that is queued for later batch writing. Each
 * captureProcess call compares a sample with the earlier AppInfoEntity held for the same uid. It
 * sorts the new app record into one of three lists: new app, known app with a new pid, or known
 * app and pid. It also queues a PROC event when CPU time or data traffic grew past the injected
 * thresholds. The four lists persist across calls and are read through the getters, and each uid's
 * data traffic goes only on the first event queued for it.
 */
package com.solmero.consia.client.events.proc.capturer.impl;

import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.client.events.proc.capturer.ProcInfoCapturer;
import com.solmero.consia.data.dao.EventTypeDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.AppInfoEntity;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.data.jpa.entities.ProcessInfoEntity;
import com.solmero.consia.data.jpa.entities.TimeLineEntity;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcInfoCapturerImpl implements ProcInfoCapturer {

	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Apps with no earlier record for their uid, so their process info is new as well.
	 */
	private List<AppInfoEntity> appInfoToInsert = new ArrayList<AppInfoEntity>();
	private List<AppInfoEntity> appInfoToUpdateAndProcInfoToInsert = new ArrayList<AppInfoEntity>();
	private List<AppInfoEntity> appInfoToUpdateAndProcInfoToUpdate = new ArrayList<AppInfoEntity>();
	/**
	 * Also records which uids have already had data traffic attached, through
	 * hasDataTrafficBeenAssigned.
	 */
	private List<EventEntity> procEventsToInsert = new ArrayList<EventEntity>();
	private final EventTypeDao eventTypeDao;
	/**
	 * Minimum growth in CPU time, like dataThreshold below for traffic, that counts as activity;
	 * the test is strict, so growth equal to the threshold does not count.
	 */
	private final long cpuTimeThreshold;
	private final long dataThreshold;

	@Inject
	public ProcInfoCapturerImpl(final EventTypeDao eventTypeDao,
			final long cpuTimeThreshold, final long dataThreshold) {
		this.eventTypeDao = eventTypeDao;
		this.cpuTimeThreshold = cpuTimeThreshold;
		this.dataThreshold = dataThreshold;
	}

	/**
	 * Captures process data.
	 */
	@Override
	public void captureProcess(Map<Integer, AppInfoEntity> appInfos,
			long captureDate, Place place, boolean isWifi, int startCharge,
			int endCharge, long phoneDateDelta, int uid, int pid,
			String pkgName, long processStartDate, long cpuTime,
			long dataTrafficDelta, String importance, int reasonPid,
			TimeLineEntity timeLine) {
		logger.d("Capturing process information, uid:" + uid + ", pid:" + pid
				+ ", pkg:" + pkgName);
		try {
			PlaceEntity placeEntity = new PlaceEntity(place.getId(),
					place.getName(), place.getNumFixes());
			AppInfoEntity appInfoEntity = new AppInfoEntity(uid, captureDate,
					dataTrafficDelta);
			ProcessInfoEntity procInfoEntity = new ProcessInfoEntity(pid, pkgName,
					captureDate, cpuTime, processStartDate, importance,
					appInfoEntity);
			appInfoEntity.addProcessInfoEntity(procInfoEntity);
			// A null result means the uid was never seen; getProcInfo then returns null too.
			AppInfoEntity previousAppInfoEntity = appInfos.get(uid);
			ProcessInfoEntity previousProcInfoEntity = getProcInfo(pid,
					previousAppInfoEntity);
			if (previousAppInfoEntity != null) {
				// go this route and update if the app has done something
				appInfoEntity.setId(previousAppInfoEntity.getId());
				long previousDataTraffic = previousAppInfoEntity
						.getDataTraffic();
				long cpuTimeDelta = 0;
				if (previousProcInfoEntity != null) {
					procInfoEntity.setId(previousProcInfoEntity.getId());
					// This is the pid's previous cumulative CPU time, not a difference; it is the
					// baseline subtracted in hasAppDoneAnything and passed to the event as its
					// starting CPU value.
					cpuTimeDelta = previousProcInfoEntity.getCpuTime();
				}
				// Once one process of a uid has queued an event in this batch, each later process
				// of that uid with a previous record queues one too, whatever the thresholds.
				if (hasAppDoneAnything(cpuTime, cpuTimeDelta,
						dataTrafficDelta, previousDataTraffic)
						|| hasDataTrafficBeenAssigned(uid)) {
					long previousCaptureDate = previousAppInfoEntity
							.getCaptureDate();
					// Example: captureDate 10000 and phoneDateDelta 4000 give a boot time of 6000,
					// and a previous capture at 5000 predates it, so the phone restarted.
					long phoneBootDate = captureDate - phoneDateDelta;
					boolean phoneRestarted = previousCaptureDate < phoneBootDate;
					boolean processRestarted = previousCaptureDate < processStartDate;
					// A process started after the last capture counts CPU from zero, so the old
					// baseline would give a wrong difference.
					if (processRestarted) {
						logger.v("Process has restarted as startDate: "
								+ processStartDate
								+ " is greater then the previousCaptureDate:"
								+ previousCaptureDate);
						cpuTimeDelta = 0;
					}
					if (phoneRestarted) {
						logger.v("Phone has restarted as phoneBootDate: "
								+ phoneBootDate
								+ " is greater then the previousCaptureDate:"
								+ previousCaptureDate);
					} else {
						// The stored traffic counter is only comparable without a reboot; after
						// one, the raw counter is used as the delta.
						dataTrafficDelta = dataTrafficDelta
								- previousDataTraffic;
					}
					generateEvent(captureDate, pkgName, cpuTimeDelta, cpuTime,
							placeEntity, importance, pid, dataTrafficDelta,
							isWifi, uid, startCharge, endCharge, reasonPid,
							timeLine);
				}
				// The update list depends only on whether the pid was known, not on whether an
				// event was queued.
				if (previousProcInfoEntity == null) {
					appInfoToUpdateAndProcInfoToInsert.add(appInfoEntity);
				} else {
					appInfoToUpdateAndProcInfoToUpdate.add(appInfoEntity);
				}
			} else {
				appInfoToInsert.add(appInfoEntity);
			}
			logger.d("appInfo to batch insert or update later:\t"
					+ appInfoEntity.toString());
		} catch (PersistenceException e) {
			logger.e("Database problem capturing Process Info:"
					+ e.getMessage(), e);
		} catch (Exception e) {
			logger.e("Problem capturing Process Info:" + e.getMessage(), e);
		}
	}

	private ProcessInfoEntity getProcInfo(int pid,
			AppInfoEntity previousAppInfoEntity) {
		if (previousAppInfoEntity != null) {
			for (ProcessInfoEntity procInfo : previousAppInfoEntity
					.getProcessInfoEntities()) {
				if (procInfo.getPid() == pid) {
					return procInfo;
				}
			}
		}
		return null;
	}

	private boolean hasAppDoneAnything(long cpuTimeElapsed, long cpuTimeDelta,
			long dataTrafficElapsed, long dataTrafficDelta) {
		// Example: current CPU 500, baseline 300 and threshold 100 give 200 > 100, so overCpu is
		// true.
		boolean overCpu = ((cpuTimeElapsed - cpuTimeDelta) > cpuTimeThreshold);
		boolean overData = (dataTrafficElapsed - dataTrafficDelta) > dataThreshold;
		return overCpu || overData;
	}

	private void generateEvent(long captureDate, String pkgName,
			long cpuTimeDelta, long cpuTimeElapsed, PlaceEntity placeEntity,
			String importance, int pid, long wifiDataDelta, boolean isWifi,
			int userId, int startCharge, int endCharge, int reasonPid,
			TimeLineEntity timeLine) throws PersistenceException {
		// The event type is requested by the PROC name together with the package, so it differs
		// per package.
		EventTypeEntity eventType = eventTypeDao.getOrCreate(
				AppEnums.EventType.PROC.name(), pkgName);
		EventEntity evEntity = new EventEntity(placeEntity, captureDate, 0L,
				1L, eventType, startCharge, 0L, 0L,
				DateUtil.offsetFromUTC(Calendar.getInstance()), cpuTimeDelta);
		evEntity.setEndCharge(endCharge);
		evEntity.setEndCpuTime(cpuTimeElapsed);
		// This is checked before the event is added, so the first event of a uid carries the
		// traffic and later ones leave it unset.
		if (!hasDataTrafficBeenAssigned(userId)) {
			if (isWifi) {
				evEntity.setWifiData(wifiDataDelta);
			} else {
				evEntity.setMobileData(wifiDataDelta);
			}
		}
		evEntity.setImportance(importance);
		evEntity.setPid(pid);
		evEntity.setReasonPid(reasonPid);
		evEntity.setUserId(userId);
		evEntity.setTimeLine(timeLine);
		procEventsToInsert.add(evEntity);
	}

	/**
	 * Linear scan of the queued events, so each call costs time in proportion to the batch size.
	 */
	private boolean hasDataTrafficBeenAssigned(int userId) {
		Iterator<EventEntity> it = procEventsToInsert.iterator();
		while (it.hasNext()) {
			EventEntity eventEntity = it.next();
			if (eventEntity.getUserId() == userId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The getters return the internal lists themselves, so changes made by callers alter this
	 * capturer's state.
	 */
	public Collection<AppInfoEntity> getAppInfoToInsert() {
		return appInfoToInsert;
	}

	public Collection<AppInfoEntity> getAppInfoToUpdateAndProcInfoToInsert() {
		return appInfoToUpdateAndProcInfoToInsert;
	}

	public Collection<AppInfoEntity> getAppInfoToUpdateAndProcInfoToUpdate() {
		return appInfoToUpdateAndProcInfoToUpdate;
	}

	public Collection<EventEntity> getProcEventsToInsert() {
		return procEventsToInsert;
	}
}
