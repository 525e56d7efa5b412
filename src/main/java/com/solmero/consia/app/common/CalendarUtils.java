package com.solmero.consia.app.common;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Utility class for calendar related utilities 
 */
public class CalendarUtils {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static long MILLIS_IN_1_HR = 60 * 60 * 1000;
    /**
     * Checks if the given date is a week day or week end
     * @param day
     * @return true for week day or false for weekend
     */
    public static boolean isWeekday(Calendar day) {
        // Judged in the calendar's own time zone. Only Saturday and Sunday count as weekend.
        return  (day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) && 
                (day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY); 
        
    }
    
    /**
     * Given the current date, returns the actual date after given number of week days (w/o considering weekends)
     * @param date
     * @param days
     */
    public static Calendar getActualDateAfter(long date, int days) {
        // Uses the default time zone and locale.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(date);
        
        // A weekend start is moved to 23:59:59. A weekday start keeps its time of day, e.g. Friday
        // 09:00 with days=1 gives Monday 09:00.
        if (! isWeekday(calendar)) {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
        }
        
        // Counts only weekdays reached. Saturday 10:00 with days=1 gives Monday 23:59:59. days <=
        // 0 returns the start time, adjusted if it falls on a weekend.
        for (int dayCount = 0; dayCount < days;) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            if (isWeekday(calendar)) {
                dayCount++;
            }
        }
        
        return calendar;
    }
    
    public static int getHoursTo(long targetDate) {
    	Calendar now = Calendar.getInstance();
    	
    	// Partial hours round up: 90 minutes ahead gives 2. A past target gives zero or less: 90
    	// minutes ago gives -1.
    	return ((Double)Math.ceil((targetDate - now.getTimeInMillis()) * 1f / MILLIS_IN_1_HR)).intValue();
    }
}
