/*
 * Describes a queried event by its id and its time in milliseconds, and at construction splits
 * that time with a GregorianCalendar in the default time zone into day of week, hour, minute,
 * second and a seconds-of-day value. A second constructor also takes a start time and keeps its
 * seconds-of-day value separately. The setters store values as given and do not recompute the
 * derived fields, so changing eventTimeMillis leaves day, hour and minute as they were.
 */
package com.solmero.consia.algs.predict;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Contains information about an event that is used for querying
 */
public class QueryEvent {

  private String eventName=null;
  private String eventId = null;
  /**
   * -1 marks a value not given; the two-argument constructor leaves both start fields at -1.
   */
  private long eventTimeMillis = -1,eventStartTimeMillis = -1;
  private int eventDay=-1;
  
  int eventSeconds = -1;
  
  int eventHour=-1,eventMinute=-1;
  int eventTimeInSeconds = -1,eventStartTimeInSeconds = -1;
  /**
   * Constructor takes eventId,eventTime
   * derived info:eventDay,eventHour and eventMinute
   * 
   * @param id
   * @param eventTimeInMillis
   */
  public QueryEvent(String id, long eventTimeInMillis)
  {
	this.eventId=id;
	this.eventTimeMillis = eventTimeInMillis;
	
	//set the derived data
	Calendar calEvent = new GregorianCalendar();
	calEvent.setTimeInMillis(eventTimeInMillis);
	// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
	this.eventDay=calEvent.get(Calendar.DAY_OF_WEEK);
	this.eventHour=calEvent.get(Calendar.HOUR_OF_DAY);
	this.eventMinute=calEvent.get(Calendar.MINUTE);
	this.eventSeconds=calEvent.get(Calendar.SECOND);
	
	// Seconds of the day from hour and minute only, so the seconds are dropped: 14:35:50 gives
	// 14*3600 + 35*60 = 52500.
	this.eventTimeInSeconds=eventHour*60*60+eventMinute*60;
  }
  
  public QueryEvent(String id, long eventTimeInMillis,long eventStartTimeMillis)
  {
	this.eventId=id;
	this.eventTimeMillis = eventTimeInMillis;
	this.eventStartTimeMillis = eventStartTimeMillis;

	Calendar calEvent = new GregorianCalendar();
	calEvent.setTimeInMillis(eventStartTimeMillis);
	// A local variable, not the field; this value goes to eventStartTimeInSeconds, and the field
	// of the same name is set from the event time below.
	int eventTimeInSeconds = calEvent.get(Calendar.HOUR_OF_DAY)*60*60+calEvent.get(Calendar.MINUTE)*60;
	this.eventStartTimeInSeconds = eventTimeInSeconds;  

    //set the derived data
	calEvent = new GregorianCalendar();
	calEvent.setTimeInMillis(eventTimeInMillis);
	this.eventDay=calEvent.get(Calendar.DAY_OF_WEEK);
	this.eventHour=calEvent.get(Calendar.HOUR_OF_DAY);
	this.eventMinute=calEvent.get(Calendar.MINUTE);
	this.eventSeconds=calEvent.get(Calendar.SECOND);
	
	this.eventTimeInSeconds=eventHour*60*60+eventMinute*60;
  }
  
  public String getEventName() {
    return eventName;
  }
  public void setEventName(String placeName) {
    this.eventName = placeName;
  }
  public String getEventId() {
    return eventId;
  }
  public void setEventId(String placeId) {
    this.eventId = placeId;
  }
  public long getEventTimeMillis() {
    return eventTimeMillis;
  }
  public void setEventTimeMillis(long eventTimeMillis) {
    this.eventTimeMillis = eventTimeMillis;
  }
  public int getEventDay() {
    return eventDay;
  }
  public void setEventDay(int eventDay) {
    this.eventDay = eventDay;
  }
  public int getEventHour() {
    return eventHour;
  }
  public void setEventHour(int eventHour) {
    this.eventHour = eventHour;
  }
  public int getEventMinute() {
    return eventMinute;
  }
  public void setEventMinute(int eventMinute) {
    this.eventMinute = eventMinute;
  }
  public int getEventTimeInSeconds() {
    return eventTimeInSeconds;
  }
  public void setEventTimeInSeconds(int eventTimeInSeconds) {
    this.eventTimeInSeconds = eventTimeInSeconds;
  }

  public long getEventStartTimeMillis() {
    return eventStartTimeMillis;
  }

  public void setEventStartTimeMillis(long eventStartTimeMillis) {
    this.eventStartTimeMillis = eventStartTimeMillis;
  }

  public int getEventStartTimeInSeconds() {
    return eventStartTimeInSeconds;
  }

  public void setEventStartTimeInSeconds(int eventStartTimeInSeconds) {
    this.eventStartTimeInSeconds = eventStartTimeInSeconds;
  }

  public int getEventSeconds() {
    return eventSeconds;
  }

  public void setEventSeconds(int eventSeconds) {
    this.eventSeconds = eventSeconds;
  }

  @Override
  public String toString() {
    return "[placeId=" + eventId
        + ", day=" + eventDay
        + ", hour=" + eventHour
        + ", minute=" + eventMinute+"]";
  }
}
