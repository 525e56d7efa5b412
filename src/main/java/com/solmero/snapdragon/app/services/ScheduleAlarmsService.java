/*
 * Decides whether the app's alarms are due to be rescheduled, and reschedules them when they are.
 * Each run first writes a heartbeat row to the BE log. It then stops if the EULA flag is false.
 * Otherwise it compares the run's start time with the last stored schedule time plus the
 * configured interval. When that interval has passed, it re-enables receivers, reschedules the BE
 * services and then the consia services, and stores the start time. Any failure is written to both
 * the logger and the BE log, and both database factories are released in the finally block.
 */
package com.solmero.snapdragon.app.services;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.app.common.Receivers;
import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.sql.SQLException;
import java.util.Calendar;

public class ScheduleAlarmsService extends WakeLockIntentService {

  /**
   * Optional intent extra whose value is passed to the BE scheduler as the action label; when it
   * is absent, "Charging plug-in" is used.
   */
  public static final String EXTRA_BELOG_ACTION_REF = "EXTRA_BELOG_ACTION_REF";
  Logger logger = LoggerFactory.getLogger();

  public ScheduleAlarmsService() {
    super("ScheduleAlarmsService");

  }

  @Override
  public void doWakefulWork(Intent intent, long startTime) {
    logger.i("ScheduleAlarmsService.doWakefulWork: starting checks to determine whether it is time to reschedule alarms");

    // The heartbeat is written before the EULA check, so every run leaves a row, including runs
    // that return early.
    insertBeLog("ScheduleAlarmsService.doWakefulWork", "ScheduleAlarmsService heartbeat", String.valueOf(startTime), "BE");

    BatteryAppDatabase beDb = BatteryAppDatabaseFactory.getInstance().getDb();
    ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
    boolean eulaAccepted = false;
    // Stays -1 if the stored time cannot be read, so the cutoff check below passes and a
    // reschedule is forced.
    long lastScheduled = -1;
    try {
      eulaAccepted = beDb.getPropertyDao().getBooleanValue("SDA_FIRST_INSTALL_EULA_ACCEPTED");
      if (!eulaAccepted) {
        logger.d("ScheduleAlarmsService.doWakefulWork: not rescheduling alarms - EULA not accepted");
        insertBeLog("ScheduleAlarmsService.doWakefulWork", "not rescheduling alarms - EULA not accepted", String.valueOf(startTime), "BE");
        return;
      }
      // defaults to 24 hours
      long rescheduleInt = 86400000L;

      //if EULA IS accepted, get the scheduled time and the reschedule interval
      try {
        // These reads have their own try block, so a failure falls back to the defaults instead of
        // aborting the run. If the first read throws, the interval is never read and keeps its
        // 24-hour default.
        lastScheduled = beDb.getKeyValueDao().getLongValue("SDA_LAST_SERVICES_SCHEDULE_TIME");
        rescheduleInt = beDb.getPropertyDao().getLongValue("SDA_SERVICES_RESCHEDULE_INTERVAL");
      } catch (Exception dbException) {
        logger.e("ScheduleAlarmsService.doWakefulWork: error determining whether schedule interval has elapsed", dbException);
      }
      // Example: with startTime 100,000,000 and an interval of 86,400,000, the cutoff is
      // 13,600,000. Rescheduling happens only if the last schedule was strictly earlier than that.
      long cutoff = startTime - rescheduleInt;

      if (cutoff > lastScheduled) {
        //re-enable receivers
        Receivers.enableReceivers(this);
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        boolean inAirplane = AndroidSystemUtils.isInAirplaneMode(getApplicationContext());

        String action = intent.getStringExtra(EXTRA_BELOG_ACTION_REF) != null ? intent.getStringExtra(EXTRA_BELOG_ACTION_REF) : "Charging plug-in";
        rescheduleBE(alarmManager, !inAirplane, action);
        // Consia is rescheduled even in airplane mode; the flag is passed through rather than used
        // to skip it.
        rescheduleConsia(alarmManager, !inAirplane, consiaDb);

        // The timestamp is stored only after both reschedules return. If either throws, it stays
        // unchanged and the next run tries again.
        beDb.getKeyValueDao().setValue("SDA_LAST_SERVICES_SCHEDULE_TIME", String.valueOf(startTime));
      } else {
        logger.d("ScheduleAlarmsService.doWakefulWork: not rescheduling alarms - 24 hrs has not elapsed");
        insertBeLog("ScheduleAlarmsService.doWakefulWork", "not rescheduling alarms - 24 hrs has not elapsed", String.valueOf(startTime), "BE");
      }
    } catch (Exception e) {
      logger.e("ScheduleAlarmsService.doWakefulWork: error scheduling services", e);
      // Records the state reached before the failure; the values are still -1 and false if the
      // failure came early.
      String logothercolumn = "lastScheduled:" + String.valueOf(lastScheduled) + " eulaAccepted:" + String.valueOf(eulaAccepted);
      insertBeLog("Exception:ScheduleAlarmsService", "E:" + e.getMessage(), logothercolumn, "BE");
    } finally {
      // This runs on every path, including the early EULA return, and pairs with the getDb calls
      // above.
      BatteryAppDatabaseFactory.getInstance().release();
      ConsiaDatabaseFactory.getInstance().release();
    }

  }

  /**
   * Schedule battery engine services if required
   *
   * @param alarmManager
   * @param notInAirplane true when the device is not in airplane mode
   * @param action
   */
  private void rescheduleBE(AlarmManager alarmManager, boolean notInAirplane, String action) {
    // In airplane mode the BE services are not scheduled at all; only a log entry is written.
    if (notInAirplane) {
      new Scheduler(alarmManager).scheduleServices(this, "SCHEDULED", action, "BE");
    } else {
      logger.d("ScheduleAlarmsService.rescheduleBE: not rescheduling BE alarms because in airplane mode");
      insertBeLog("ScheduleAlarmsService.rescheduleBE", "not rescheduling alarms - in airplane mode", "", "BE");
    }
  }

  /**
   * Schedule consia schedulers if required.
   *
   * @param alarmManager
   * @param notInAirplane true when the device is not in airplane mode
   * @param consiaDb
   * @throws PersistenceException
   */
  private void rescheduleConsia(AlarmManager alarmManager, boolean notInAirplane, ConsiaDatabase consiaDb) throws PersistenceException {
    // A PersistenceException from this read reaches the outer catch in doWakefulWork, so the
    // schedule time is not updated.
    boolean consiaOn = consiaDb.getPropertyDao().getBooleanValue("APP_ON");
    if (consiaOn) {
      new com.solmero.consia.scheduler.Scheduler(alarmManager).scheduleCoreServices(this, notInAirplane);
    } else {
      logger.d("ScheduleAlarmsService.rescheduleConsia: not rescheduling data capture alarms - APP_ON is false");
    }

  }

  /**
   * Builds a BE log row from the current time, the caller's strings, fixed defaults and the local
   * UTC offset. Only SQLException is caught here, so a logging failure of that kind does not stop
   * the caller.
   */
  private void insertBeLog(String logmessage, String message, String otherColumn, String projectref) {
    BatteryAppDatabase beDb = BatteryAppDatabaseFactory.getInstance().getDb();

    try {
      BELogEntity logBE = new BELogEntity(System.currentTimeMillis(),
              projectref, logmessage, message, otherColumn, false, 0L, false, null, "GLOBAL",
              0, false, DateUtil.offsetFromUTC(Calendar.getInstance()), 0L);
      beDb.getBELogDao().create(logBE);
    } catch (SQLException e) {
      logger.e("ScheduleAlarmsService.insertBeLog: failed to insert BE log.", e);
    } finally {
      BatteryAppDatabaseFactory.getInstance().release();
    }
  }
}
