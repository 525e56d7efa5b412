package com.solmero.consia.data.manager.impl;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.CubeDao;
import com.solmero.consia.data.dao.CubeEventDao;
import com.solmero.consia.data.dao.PODDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.CubeEntity;
import com.solmero.consia.data.jpa.entities.CubeEventEntity;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.PODEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.data.jpa.entities.TimeLineEntity;
import com.solmero.consia.data.manager.EventCubePersistenceManager;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The database implementation for the EventCubePersistenceManager. Supports insertion and update of events
 * in the event table.
 *
 * This class also handles the insertion of a matching cubeevent records for each event inserted.
 */
public class EventCubePersistenceManagerImpl implements EventCubePersistenceManager {

    /*
     * Logger for class
     */
    private static final Logger logger = LoggerFactory.getLogger();

    /*
     * Calendar for use
     */
    private static final Calendar calendar = Calendar.getInstance();

    /*
     * The database
     */
    protected ConsiaDatabase database;

    /**
     * Default constructor
     */
    public EventCubePersistenceManagerImpl(ConnectionSource source, ConsiaDatabase database) {
        this.database = database;
    }

    @Override
    public void insert(EventEntity eventRawEntity) {
        try {
            eventRawEntity.setTimeLine(getCurrentTimeLine());

            database.getEventDao().insert(eventRawEntity);
            insertCubeEvent(eventRawEntity);
        }
        catch (PersistenceException e) {
            logger.e("Problem inserting event: " + eventRawEntity, e, new Object[0]);
        }
    }

    @Override
    public int insert(List<EventEntity> eventRawEntities) {
        try {
            TimeLineEntity currentTimeline = getCurrentTimeLine();

            for (EventEntity eventRawEntity : eventRawEntities) {
                eventRawEntity.setTimeLine(currentTimeline);
            }

            int inserted = database.getEventDao().batchInsert(eventRawEntities);

            for (EventEntity eventRawEntity : eventRawEntities) {
                insertCubeEvent(eventRawEntity);
            }

            return inserted;
        }
        catch (PersistenceException e) {
            logger.e("Problem inserting events", e, new Object[0]);
        }
        return 0;
    }

    @Override
    public void update(EventEntity event) {
        try {
            event.setTimeLine(getCurrentTimeLine());

            database.getEventDao().update(event);

            insertCubeEvent(event);
        }
        catch (Exception e) {
            logger.e("Problem updating event: " + event, e, new Object[0]);
        }
    }

    /*
     * Returns the current timeline in the database
     */
    private TimeLineEntity getCurrentTimeLine() throws PersistenceException {
        /*
         * If no timeline is set, fall back to a timeline at the unknown place
         */
        int currentTimeLineId = database.getStatsDao().getIntValue("CURRENT_TIMELINE_ID");

        // When no timeline row matches the stored id, a new TimeLineEntity at Place.UNKNOWN with
        // time 0 and offset 0 is built and returned. It is not inserted here.
        TimeLineEntity currentTimeline = database.getTimeLineDao().get(currentTimeLineId);

        return currentTimeline != null ? currentTimeline
                : new TimeLineEntity(new PlaceEntity(Place.UNKNOWN.getId(), Place.UNKNOWN.getName(), Place.UNKNOWN.getNumFixes()), 0L, 0);
    }

    /*
     * Insert a cubeEventEntity for the given event and it's place
     */
    private void insertCubeEvent(EventEntity eventRawEntity) {
        try {
            // With cubes disabled the event row is still saved; only its cube events are skipped.
            if (!database.getPropertyDao().getBooleanValue("CUBE_SERVICE_ENABLED")) {
                logger.d("Configured to generate no cubes");
                return;
            }

            // Cubes are keyed by place, so events without a place get no cube events.
            if (eventRawEntity.getPlace() == null) {
                return;
            }

            // Splits the event into one window per calendar day, each given as day of week and
            // seconds since midnight.
            final List<DayAndTimes> dowAndTimesBetween =
                    getDOWAndTimesBetween(eventRawEntity.getStartDate(), eventRawEntity.getEndDate(), eventRawEntity.getId());

            final PODDao podDao = database.getPodDao();
            final CubeDao cubeDao = database.getCubeDao();
            final CubeEventDao cubeEventDao = database.getCubeEventDao();

            for (DayAndTimes dayAndtime : dowAndTimesBetween) {
                for (PODEntity podEntity : podDao.getPODBetween(dayAndtime.getStartTime(), dayAndtime.getEndTime())) {
                    int DOW = dayAndtime.getDOW();
                    // At most one cube exists per (day of week, POD, place); it is created the
                    // first time it is needed.
                    CubeEntity cube = cubeDao.get(DOW, podEntity.getId(), eventRawEntity.getPlace().getId());

                    if (cube == null) {
                        cube = new CubeEntity(DOW, podEntity, eventRawEntity.getPlace());
                        cubeDao.insert(cube);
                    }

                    // Time window is the intersection of the cube, and the event
                    int startTime = getLaterTime(podEntity.getStartTime(), dayAndtime.getStartTime());
                    // For example, a POD of 28800–43199 and a window of 36000–86399 give a cube
                    // event of 36000–43199.
                    int endTime = getEarlierTime(podEntity.getEndTime(), dayAndtime.getEndTime());
                    CubeEventEntity cubeEventEntity = new CubeEventEntity(cube, eventRawEntity, startTime, endTime);
                    cubeEventDao.insert(cubeEventEntity);
                }
            }
        }
        catch (PersistenceException e) {
            // Cube events written before the failure are kept.
            logger.e("Problem inserting cube event", e, new Object[0]);
        }
    }

    /*
     * Returns the later time in the pair.
     *
     * i.e. getLaterTime(1, 2) -> 2; getLaterTime(2, 1) -> 2
     */
    private int getLaterTime(int timeA, int timeB) {
        return timeA <= timeB ? timeB : timeA;
    }

    /*
     * Returns the earlier time in the pair.
     *
     * i.e. getEarlierTime(1, 2) -> 1; getEarlierTime(2, 1) -> 1
     */
    private int getEarlierTime(int timeA, int timeB) {
        return timeA >= timeB ? timeB : timeA;
    }

    /*
     * Returns the DOWtime for the given event
     */
    private List<DayAndTimes> getDOWAndTimesBetween(long startDate, long endDate, int id) throws PersistenceException {
        // Reversed dates are only logged; the windows are still built from them.
        if (startDate > endDate) {
            logger.d("Invalid startTime(" + startDate + ") greater than endTime(" + endDate + ") for eventId: " + id);
        }

        List<DayAndTimes> dowTimes = new ArrayList<DayAndTimes>();

        // Find beginning and end times
        calendar.setTimeInMillis(startDate);
        int startDOW = calendar.get(Calendar.DAY_OF_WEEK);
        int startTime = getTimeOfDay(calendar);

        // This reuses the same calendar, so the start fields above must be read before this call.
        calendar.setTimeInMillis(endDate);
        int endDOW = calendar.get(Calendar.DAY_OF_WEEK);
        int endTime = getTimeOfDay(calendar);

        int daysBetween = getDaysBetween(startDate, endDate);

        // Happy Path: startedDOW = endDOW --> only one cube, else complicated logic
        if (daysBetween == 0 && startDOW == endDOW) {
            dowTimes.add(new DayAndTimes(startDOW, startTime, endTime));
        }
        else {
            // We cross the midnight boundary. We take the time from starttime to the end
            // of that day. The day we finish take from 0:00:00 to endtime. Everything in
            // between is a whole day

            // Add starttime --> from startDate to end of that day == 86399
            dowTimes.add(new DayAndTimes(startDOW, startTime, 86399));

            // Add _whole_days_ between startDOW and endDOW
            for (int i = 1; i < daysBetween; i++) {
                // This wraps the day back into 1..7. For example, startDOW 6 (Friday) with i = 2
                // gives ((6 - 1 + 2) % 7) + 1 = 1 (Sunday). An event from Friday 22:00 to Monday
                // 01:30 gives Fri 79200–86399, Sat and Sun 0–86399, and Mon 0–5400.
                int dow = ((startDOW - 1 + i) % 7) + 1;
                // add all times
                dowTimes.add(new DayAndTimes(dow, 0, 86399));
            }
            // Add endTime --> From beginning of day to endTime
            dowTimes.add(new DayAndTimes(endDOW, 0, endTime));
        }

        return dowTimes;
    }

    /*
     * Returns the number of calendar days from the start date to the end date
     */
    private int getDaysBetween(long startDate, long endDate) {
        // Counts midnights crossed in the default time zone by stepping one day at a time. It
        // returns 0 when start is on or after end.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startDate);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endDate);
        int days = 0;
        while (start.get(Calendar.YEAR) < end.get(Calendar.YEAR)
                || (start.get(Calendar.YEAR) == end.get(Calendar.YEAR)
                    && start.get(Calendar.DAY_OF_YEAR) < end.get(Calendar.DAY_OF_YEAR))) {
            start.add(Calendar.DAY_OF_YEAR, 1);
            days++;
        }
        return days;
    }

    /*
     * Returns a discrete number of the TOD from the calendar instance
     */
    private int getTimeOfDay(Calendar calendar) {
        // The result has minute resolution and drops the seconds, so it ranges from 0 to 86340.
        // For example, 14:35 gives 52500.
        return getTimeFromHourAndMinutes(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /*
     * Returns the TOD coordinate for the given hour/minutes
     */
    private int getTimeFromHourAndMinutes(int hours, int minutes) {
        return hours * 60 * 60 + minutes * 60;
    }

    /*
     * Inner class to store a dow with its start and end times.
     */
    private class DayAndTimes {
        private int DOW;

        private int startTime;

        private int endTime;

        private DayAndTimes(int DOW, int startTime, int endTime) {
            this.DOW = DOW;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public int getDOW() {
            return DOW;
        }

        public int getStartTime() {
            return startTime;
        }

        public int getEndTime() {
            return endTime;
        }
    }
}
