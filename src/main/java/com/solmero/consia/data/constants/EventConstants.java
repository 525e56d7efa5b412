/*
 * Column names for the Event table: ids and pid, event type, place, importance, duration, count,
 * phone number, and start and end readings of time, CPU time, wifi and mobile data, and charge.
 */
package com.solmero.consia.data.constants;

public interface EventConstants {
    String ID = "id";
	  String USER_ID = "userId";
    String PID = "pid";
    String WIFI_DATA = "wifiData";
    String MOBILE_DATA = "mobileData";
    String TABLE_NAME = "Event";
    String EVENT_TYPE_ID = "eventTypeId";
    String START_TIME = "startTime";
    String END_TIME = "endTime";
    String START_DATE = "startDate";
    String END_DATE = "endDate";
    /**
     * Each date column has a sibling Tz column, so a date and its time zone are read from two
     * separate columns.
     */
    String START_DATE_TZ = "startDateTz";
    String END_DATE_TZ = "endDateTz";
    String START_TIME_READABLE = "startTimeReadable";
    String END_TIME_READABLE = "endTimeReadable";
    String IMPORTANCE = "importance";
    String PLACE_ID = "placeId";
    String DURATION = "duration";
    String REASON_PID = "reasonPid";
    String START_CPU_TIME = "startCpuTime";
    String NETWORK = "network";
    String START_WIFI_DATA = "startWifiData";
    String END_WIFI_DATA = "endWifiData";
    String START_MOBILE_DATA = "startMobileData";
    String END_MOBILE_DATA = "endMobileData";
    String END_CPU_TIME = "endCpuTime";
    String START_CHARGE = "startCharge";
    String END_CHARGE = "endCharge";
    String COUNT = "count";
    String PHONE_NUMBER = "phoneNumber";
}
