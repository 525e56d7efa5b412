package com.solmero.consia.battery.app.timecapsule.data;

import com.solmero.consia.battery.app.data.entities.BELogEntity;

import java.util.List;

/**
 * For the Activity tab: the minutes low power mode was on in each of the 24 hours before the timeline end time, from its BELog rows.
 */
public class LPMDataSeries {

	private final BELogPeriods periods;

	public LPMDataSeries(long timelineEndTime, List<BELogEntity> logs) {
		periods = new BELogPeriods(timelineEndTime, logs, "ENTER", "EXIT");
	}

	public List<Integer> getDataSeries() {
		return periods.getHourlyMinutes();
	}
}
