package com.solmero.consia.location;

import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.StatsDao;
import com.solmero.consia.data.dao.TimeLineDao;
import com.solmero.consia.data.jpa.entities.StatsEntity;
import com.solmero.consia.data.jpa.entities.TimeLineEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.util.Calendar;

/**
 * Updates/Inserts a new timeline entity.
 */
public class TimeLineManager {

    /*
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger();

    /*
     * The timezone offset
     */
    private final int zoneOffset = DateUtil.offsetFromUTC(Calendar.getInstance());

    /*
     * Tries to update the current timeline entry; If no current timeline found, or the found one
     * does not match the current Place, creates a new timeline row, and updates the current timeline
     * value in the Stats Table.
     * 
     * PreCondition: Place must not be null
     * PostCondition (only when TIMELINE_ENABLED is true):
     * if CURRENT_TIMELINE_ID is not set,
     * OR the current timeline ended before the system boot time or the last switch time,
     * OR the current timeline has no place,
     * OR the current timeline place does not equal the updated place,
     * THEN insert a new timeline at the given time and point CURRENT_TIMELINE_ID to it
     * ELSE
     * updates the exit date of the current timeline to the given time.
     */
    public void updateTimeLine(Place place, long time, long systemBootTime) {

        // The return comes before the database is obtained, so there is nothing to release.
        if (place == null) {
            logger.e("TimeLineManager.updateTimeLine: " + "Cannot update the timeline because Place is null!");
            return;
        }

        logger.d("TimeLineManager.updateTimeLine: Place:%d\ttime:%d\tsystemBootTime:%d",
                 place.getId(), time, systemBootTime);
        try {
            // Every path after this point, including the early exits, releases the database in the
            // finally block.
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

            if (!db.getPropertyDao().getBooleanValue("TIMELINE_ENABLED")) {
                logger.d("TimeLineManager.updateTimeLine: TIMELINE_ENABLED is false, exit without update.");
                return;
            }

            final int currentTimelineId = db.getStatsDao().getIntValue("CURRENT_TIMELINE_ID");
            // This is read before the id check; on the install branch it is not used.
            final TimeLineEntity currentTimeline = db.getTimeLineDao().getRaw(currentTimelineId);

            if (currentTimelineId < 1) {
                // i.e.: upon install, there'll be no current timeline, so CURRENT_TIMELINE_ID will be below 1
                logger.d("TimeLineManager.updateTimeLine: Upon install, there'll be no current timeline. CURRENT_TIMELINE_ID: %d",
                        currentTimelineId);
                insertNewTimeline(db.getTimeLineDao(), db.getStatsDao(), place, time, zoneOffset);
            }
            else {
                // Check for breakage in timeline
                final long lastSwitchModeTime =
                        db.getPropertyDao().getLongValue("LAST_SWITCH_TIME");
                // The checks run in order: boot gap, then capture gap, then place change. On a gap
                // the old timeline keeps its last exit date and is not closed at this time.
                if (currentTimeline.getExitDate() < systemBootTime) {
                    // The device booted since the currentTimeline was last extended
                    logger.d("TimeLineManager.updateTimeLine: Gap in timeline! Device was powered off for a period of time.");
                    insertNewTimeline(db.getTimeLineDao(), db.getStatsDao(), place, time, zoneOffset);
                }
                else if (currentTimeline.getExitDate() < lastSwitchModeTime) {
                    logger.d("TimeLineManager.updateTimeLine: Gap in timeline! Data capture was off for a period of time.");
                    insertNewTimeline(db.getTimeLineDao(), db.getStatsDao(), place, time, zoneOffset);
                }
                else if (currentTimeline.getPlace() != null
                        && currentTimeline.getPlace().getId() != place.getId()) {
                    // The timeline exists AND the places don't match, so close old timeline & make new one
                    currentTimeline.setExitDate(time - 1);
                    // Closing at time - 1 keeps the two ranges apart. For time 1000, the old
                    // timeline ends at 999 and the new one starts at 1000.
                    currentTimeline.setExitDateTz(zoneOffset);

                    // This moves CURRENT_TIMELINE_ID to the new row. The old timeline is still
                    // saved below through the id held in currentTimeline.
                    insertNewTimeline(db.getTimeLineDao(), db.getStatsDao(), place, time, zoneOffset);
                    logger.d("TimeLineManager.updateTimeLine: Closing off old timeLine and creating new one");
                }
                else if (currentTimeline.getPlace() == null) {
                    // Hey, the old one has no place, close it off and make new one
                    currentTimeline.setExitDate(time - 1);
                    currentTimeline.setExitDateTz(zoneOffset);

                    insertNewTimeline(db.getTimeLineDao(), db.getStatsDao(), place, time, zoneOffset);
                    logger.d("TimeLineManager.updateTimeLine: old timeline is broken and has no place, Closing off old timeLine and creating new one");
                }
                else {
                    // The places match, & the currentTimeline is un-broken, so update its exit time
                    currentTimeline.setExitDate(time);
                    currentTimeline.setExitDateTz(zoneOffset);

                    logger.d("TimeLineManager.updateTimeLine: updating timeLine to now");
                }
                // This runs on every branch except install and writes only the exit date and its
                // offset. After a gap it rewrites the unchanged values.
                db.getTimeLineDao().updateExitTimeRaw(
                        currentTimeline.getId(), currentTimeline.getExitDate(),
                        currentTimeline.getExitDateTz());
            }
        } catch (Exception e) {
            logger.e("TimeLineManager.updateTimeLine: Failed to save timeLine", e, new Object[0]);
        }
        finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
    }

    /*
     * Inserts a new timeline, updates CURRENT_TIMELINE_ID to point to this timeline.
     */
    private TimeLineEntity insertNewTimeline(TimeLineDao timelineDao, StatsDao statsDao, Place place,
            long time, int zoneOffset) throws Exception {
        TimeLineEntity newTimeline = new TimeLineEntity(place, time, zoneOffset);

        // The stat takes the id from the new timeline, so the insert must come first.
        timelineDao.insert(newTimeline);

        StatsEntity currentTimelineStat =
                new StatsEntity("CURRENT_TIMELINE_ID", newTimeline.getId());

        // If this fails, the new timeline row stays but is not current, and the exception reaches
        // the caller's catch.
        statsDao.updateEntity(currentTimelineStat);

        return newTimeline;
    }
}
