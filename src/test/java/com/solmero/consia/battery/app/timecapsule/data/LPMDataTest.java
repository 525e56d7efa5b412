package com.solmero.consia.battery.app.timecapsule.data;

import static org.junit.Assert.assertEquals;

import com.solmero.consia.battery.app.data.entities.BELogEntity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class LPMDataTest {

	private static final long END = 100L * 3600000L;

	private static BELogEntity lpm(String detail, long logDate) {
		return new BELogEntity(logDate, "BE", "LPM", detail, "LPM", false, 0L, false, "", "GLOBAL", 0);
	}

	@Test
	public void lowPowerModeOnSinceBeforeTheWindowCountsFromItsStartAndAnOpenEntryUntilItsEnd() {
		// exit 30 minutes into the window, entry 90 minutes before its end
		List<BELogEntity> logs = Arrays.asList(lpm("EXIT", END - 86400000L + 1800000L), lpm("ENTER", END - 5400000L));

		assertEquals(120L, new LPMDataSummary(END, logs).getDataSummary());
		List<Integer> series = new LPMDataSeries(END, logs).getDataSeries();
		assertEquals(24, series.size());
		assertEquals(Arrays.asList(30, 0), series.subList(0, 2));
		assertEquals(Arrays.asList(30, 60), series.subList(22, 24));
	}
}
