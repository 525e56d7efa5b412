package com.solmero.consia.utils;

import java.util.Calendar;

public final class DateUtil {

  /**
   * @return the offset of the calendar's time zone from UTC at its time, daylight saving included, in milliseconds
   */
  public static int offsetFromUTC(Calendar calendar) {
    return calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
  }
}
