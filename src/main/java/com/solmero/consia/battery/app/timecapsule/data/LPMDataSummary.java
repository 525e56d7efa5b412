package com.solmero.consia.battery.app.timecapsule.data;

import com.solmero.consia.battery.app.data.entities.BELogEntity;

import java.util.List;

/**
 * For the Activity tab: the minutes low power mode was on in the 24 hours before the timeline end time, from its BELog rows.
 */
public class LPMDataSummary {

	private final BELogPeriods periods;

	public LPMDataSummary(long timelineEndTime, List<BELogEntity> logs) {
		periods = new BELogPeriods(timelineEndTime, logs, "ENTER", "EXIT");
	}

	public long getDataSummary() {
		return periods.getMinutes();
	}
}
