package com.solmero.consia.battery.app.timecapsule.data;

import com.solmero.consia.battery.app.data.entities.BELogEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The periods a global BE state (low power mode, inactivity power boost) was on during the 24 hours
 * before the timeline end time, from the BELog rows that switch it on and off (ordered by log date).
 */
class BELogPeriods {

	private static final long DAY = 86400000L;
	private static final long HOUR = 3600000L;

	private final long timelineEndTime;
	private final List<long[]> periods = new ArrayList<long[]>();

	BELogPeriods(long timelineEndTime, List<BELogEntity> logs, String onDetail, String offDetail) {
		this.timelineEndTime = timelineEndTime;
		long start = -1;
		boolean first = true;
		for (BELogEntity log : logs) {
			if (onDetail.equals(log.getDetail()) && start < 0) {
				start = log.getLogDate();
			} else if (offDetail.equals(log.getDetail())) {
				// a switch off with no switch on before it in the window: on since the window started
				if (start >= 0 || first) {
					periods.add(new long[]{start >= 0 ? start : timelineEndTime - DAY, log.getLogDate()});
				}
				start = -1;
			}
			first = false;
		}
		if (start >= 0) {
			periods.add(new long[]{start, timelineEndTime});
		}
	}

	long getMinutes() {
		long total = 0;
		for (long[] period : periods) {
			total += period[1] - period[0];
		}
		return total / 60000L;
	}

	/**
	 * @return 24 values, the minutes on in each hour, the first for the hour the timeline starts
	 */
	List<Integer> getHourlyMinutes() {
		List<Integer> series = new ArrayList<Integer>();
		long hourStart = timelineEndTime - DAY;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(hourStart);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		hourStart = cal.getTimeInMillis();
		for (int i = 0; i < 24; i++, hourStart += HOUR) {
			long on = 0;
			for (long[] period : periods) {
				on += Math.max(0, Math.min(period[1], hourStart + HOUR) - Math.max(period[0], hourStart));
			}
			series.add((int) ((on + 30000L) / 60000L));
		}
		return series;
	}
}
