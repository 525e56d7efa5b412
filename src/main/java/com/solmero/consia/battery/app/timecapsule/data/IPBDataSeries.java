package com.solmero.consia.battery.app.timecapsule.data;

import com.solmero.consia.battery.app.data.entities.BELogEntity;

import java.util.List;

/**
 * For the Activity tab: the minutes inactivity power boost held background sync off in each of the 24 hours before the timeline end time, from its BELog rows.
 */
public class IPBDataSeries {

	private final BELogPeriods periods;

	public IPBDataSeries(long timelineEndTime, List<BELogEntity> logs) {
		periods = new BELogPeriods(timelineEndTime, logs, "OFF", "ON");
	}

	public List<Integer> getDataSeries() {
		return periods.getHourlyMinutes();
	}
}
