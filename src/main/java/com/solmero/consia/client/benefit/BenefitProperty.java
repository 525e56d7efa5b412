/*
 * Reads battery-benefit tuning values through the database's property DAO, falling back to a
 * hard-coded default whenever the read throws PersistenceException. Each getter is static and
 * independent of the others. Some return the raw value, while others turn it into a cutoff time
 * counted back from a calculation time, or convert minutes to milliseconds.
 */
package com.solmero.consia.client.benefit;

import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.exception.PersistenceException;

import java.util.Calendar;
import java.util.Date;

public class BenefitProperty {
	
	/**
	 * no min
	 * 
	 * @param consiaDatabase
	 * @param dischargeMode
	 * 
	 * @return
	 */
	public static long getMinNumberOfIdleGaps(final ConsiaDatabase consiaDatabase,
			DischargeMode dischargeMode) {
		long res = 3;
		try {
			// Recalibration needs only one idle gap. The property is read only for other modes,
			// and the default of 3 stands if that read fails.
			if (dischargeMode.equals(DischargeMode.BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE)) {
				res = 1;
			} else {
				res = consiaDatabase.getPropertyDao().getLongValue("BATTERY_BENEFIT_MIN_NUM_IDLE_TIMES");
			}
		} catch (PersistenceException e) {
			
		}
		
		return res;
	}

	/**
	 * no min or max
	 * 
	 * @param consiaDatabase
	 * @param timeOfBenefitCalculation
	 * 
	 * @return
	 */
	public static Long getMaxTimeToGoBackInMs(final ConsiaDatabase consiaDatabase, final long timeOfBenefitCalculation) {
		Long maxSpanInMs = 4 * 60 * 60 * 1000L; // default 4 hours
		try {
			// The stored value is taken as milliseconds; the 4-hour default is 14,400,000 ms.
			maxSpanInMs = consiaDatabase.getPropertyDao().getLongValue("BATTERY_BENEFIT_MAX_RECALIBRATE_DURATION");
		} catch (PersistenceException pe) {
			
		}
		
		// Returns a cutoff time, not a duration: a calculation time of 20,000,000 with the default
		// gives 5,600,000.
		Long res = timeOfBenefitCalculation - maxSpanInMs;
		return res;
	}

	/**
	 * no min or max
	 * 
	 * @param consiaDatabase
	 * @param timeOfBenefitCalculation
	 * 
	 * @return
	 */
	public static Long getMaxToTime(final ConsiaDatabase consiaDatabase, final long timeOfBenefitCalculation) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(timeOfBenefitCalculation));
		Integer maxNumberDaysBackToCheck = 7; // default max 7 days
		try {
			maxNumberDaysBackToCheck = new Long(consiaDatabase.getPropertyDao()
				.getLongValue("BATTERY_BENEFIT_MAX_NUM_DAYS")).intValue();
		} catch (PersistenceException pe) {
			
		}
		
		// Calendar steps back whole calendar days in the default time zone, so a daylight-saving
		// change inside the span makes the result differ from a plain subtraction of 7 ×
		// 86,400,000 ms.
		cal.add(Calendar.DAY_OF_MONTH, -maxNumberDaysBackToCheck);
		final Long res = cal.getTime().getTime();
		return res;
	}
	
	/**
	 * no min or max
	 * 
	 * @param consiaDatabase
	 * 
	 * @return
	 */
	public static int getMaxNumDaysBack(final ConsiaDatabase consiaDatabase) {
		// Uses the same property and default as getMaxToTime, but returns the day count itself.
		Integer maxNumberDaysBackToCheck = 7; // default max 7 days
		try {
			maxNumberDaysBackToCheck = new Long(consiaDatabase.getPropertyDao()
					.getLongValue("BATTERY_BENEFIT_MAX_NUM_DAYS")).intValue();
		} catch (PersistenceException pe) {
			
		}
		
		return maxNumberDaysBackToCheck;
	}
	
	/**
	 * no min or max
	 * return 2
	 * 
	 * @param consiaDatabase
	 * 
	 * @return
	 */
	public static long getMinBatteryDrop(final ConsiaDatabase consiaDatabase) {
		long res = 2;
		try {
			res = consiaDatabase.getPropertyDao().getLongValue("BATTERY_BENEFIT_MIN_CHARGE_DROP");
		} catch (PersistenceException e) {
			
		}
		
		return res;
	}

	/**
	 * no min
	 * return 30
	 * 
	 * @param consiaDatabase
	 * 
	 * @return
	 */
	public static long getMinIdleTimeGap(final ConsiaDatabase consiaDatabase) {
		long res = 30;
		try {
			res = consiaDatabase.getPropertyDao().getLongValue("BATTERY_BENEFIT_MIN_TIME_IDLE_GAP_IN_MINS");
		} catch (PersistenceException e) {
			
		}
		
		return res;
	}

	/**
	 * Reads the same property and default as getMinNumberOfIdleGaps, but without the recalibration
	 * override.
	 */
	public static long getNumIdleTimeGaps(final ConsiaDatabase consiaDatabase) {
		long res = 3;
		try {
			res = consiaDatabase.getPropertyDao().getLongValue("BATTERY_BENEFIT_MIN_NUM_IDLE_TIMES");
		} catch (PersistenceException e) {
			
		}
		
		return res;
	}

	/**
	 * no min
	 * 
	 * @param consiaDatabase
	 * 
	 * @return
	 */
	public static long getScreenTerminateInterval(final ConsiaDatabase consiaDatabase) {
		long res = 1; // 1 min default
		try {
			res = consiaDatabase.getPropertyDao().getLongValue("BATTERY_BENEFIT_SCREEN_ON_TERMINATION_TIME");
		} catch (PersistenceException e) {
			
		}
		
		// The stored value is in minutes, so the default of 1 returns 60,000 ms.
		return res * 60 * 1000;
	}
	
	public static boolean shouldFilterWithMobileData(final ConsiaDatabase consiaDatabase) {
		// Defaults to true, so mobile-data filtering stays on when the property can't be read.
		boolean res = true;
		try {
			res = consiaDatabase.getPropertyDao().getBooleanValue("BATTERY_BENEFIT_FILTER_WITH_MOBILE_DATA");
		} catch (PersistenceException e) {
			
		}
		
		return res;
	}
}
