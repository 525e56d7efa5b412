/*
 * Declares a collector that receives one process sample per captureProcess call and afterwards
 * exposes the app-info and PROC event entities it has sorted into batches for insert or update.
 */
package com.solmero.consia.client.events.proc.capturer;

import com.solmero.consia.data.jpa.entities.AppInfoEntity;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.TimeLineEntity;
import com.solmero.consia.location.Place;

import java.util.Collection;
import java.util.Map;

public interface ProcInfoCapturer {

	/**
	 * appInfos holds the previous snapshot keyed by uid; a uid missing from it is treated as a
	 * first sighting.
	 */
	public void captureProcess(Map<Integer, AppInfoEntity> appInfos,
			long captureDate, Place place, boolean isWifi, int startCharge,
			int endCharge, long phoneDateDelta, int uid, int pid,
			String pkgName, long processStartDate, long cpuTime,
			long dataTrafficDelta, String importance, int reasonPid,
			TimeLineEntity timeLine);

	/**
	 * The getters are meant to be read after a capture pass has fed every sample.
	 */
	public Collection<AppInfoEntity> getAppInfoToInsert();

	public Collection<AppInfoEntity> getAppInfoToUpdateAndProcInfoToInsert();

	public Collection<AppInfoEntity> getAppInfoToUpdateAndProcInfoToUpdate();

	public Collection<EventEntity> getProcEventsToInsert();
}
