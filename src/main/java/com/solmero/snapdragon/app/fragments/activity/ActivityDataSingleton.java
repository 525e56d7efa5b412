/*
 * Hands out one shared, loaded ActivityData. It builds a new instance whenever the current hour of
 * day differs from the hour in which the last one was created.
 */
package com.solmero.snapdragon.app.fragments.activity;

import com.solmero.snapdragon.app.timecapsule.data.ActivityData;

import java.util.Calendar;

public class ActivityDataSingleton {

	private static ActivityData activityData;
	private static long lastTime = 0;
	private static boolean loaded;
	private static Calendar cal = Calendar.getInstance();
	
	public static synchronized ActivityData getLoadedInstance() throws Exception {
		if (activityData == null || !sameHour()) {
			loaded = false;
			lastTime = System.currentTimeMillis();
			activityData = new ActivityData();
		}
		synchronized(activityData) {
			if (!loaded) {
				activityData.loadData();
				loaded = true;
			}
		}
		
		return activityData;
		
	}

	private static boolean sameHour() {
		cal.setTimeInMillis(System.currentTimeMillis());
		int nowHour = cal.get(Calendar.HOUR_OF_DAY);
		// cal is reused for both readings, so the second setTimeInMillis must come after nowHour
		// has been read.
		cal.setTimeInMillis(lastTime);
		int lastHour = cal.get(Calendar.HOUR_OF_DAY);
		return nowHour == lastHour;
	}


	
}
