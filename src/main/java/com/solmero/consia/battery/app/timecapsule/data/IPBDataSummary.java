package com.solmero.consia.battery.app.timecapsule.data;

import com.solmero.consia.battery.app.data.entities.BELogEntity;

import java.util.List;

/**
 * For the Activity tab: the minutes inactivity power boost held background sync off in the 24 hours before the timeline end time, from its BELog rows.
 */
public class IPBDataSummary {

	private final BELogPeriods periods;

	public IPBDataSummary(long timelineEndTime, List<BELogEntity> logs) {
		periods = new BELogPeriods(timelineEndTime, logs, "OFF", "ON");
	}

	public long getDataSummary() {
		return periods.getMinutes();
	}
}
