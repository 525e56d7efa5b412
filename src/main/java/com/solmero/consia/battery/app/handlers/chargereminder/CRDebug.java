/*
 * Writes charge-reminder diagnostics as rows in the app's BE log table, each tagged RCR, ECR or
 * BLR and filed under the class name CRHandler. logRCR and logECR take the state lists returned by
 * the regular and extra state machines' execute methods and record only the final transition,
 * meaning the last two states. logRCRPredict records the inputs and outcome of a regular-reminder
 * prediction. logBLR writes only when dev mode is on, and then also posts a visible notification.
 * Every write goes through insertBeLog, which gets and releases the shared database instance
 * itself.
 */
package com.solmero.consia.battery.app.handlers.chargereminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.handlers.chargereminder.CRExtraStateMachine.CRExtraState;
import com.solmero.consia.battery.app.handlers.chargereminder.CRRegularStateMachine.CRRegularState;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CRDebug {

    /**
     * Shared formatter for prediction times. It renders only hour, minute and second in the
     * device's default locale, so the date part of chargeStart and chargeEnd never reaches the
     * log.
     */
    private static SimpleDateFormat simpleDateFormat;

    static {
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    }

    public static void logRCR(long timestamp, List<CRRegularState> states, String methodName) {

        String paramState = "None";
        // A transition needs at least two entries, so a null or shorter list logs "None". For
        // example, [START, CHARGING_CURRENTLY, LPM_ACTIVE] logs "CHARGING_CURRENTLY, LPM_ACTIVE".
        if (states != null && states.size() > 1) {
            CRRegularState curState = states.get(states.size() - 2);
            CRRegularState nextState = states.get(states.size() - 1);

            paramState = curState.name() + ", " + nextState.name();
        }
        insertBeLog(timestamp, "RCR", paramState, methodName, "CRHandler");
    }

    public static void logRCRPredict(long timestamp, long timeForward,
                                     long timeBackward, boolean chargeDue,
                                     long chargeStart, long chargeEnd) {

        StringBuilder paramState = new StringBuilder();
        paramState.append("significantCharge")
                  .append("[")
                  .append("timeForward:")
                  .append(timeForward)
                  .append(", ")
                  .append("timeBackward:")
                  .append(timeBackward)
                  .append("] ");
        paramState.append("Result[");

        // Times are formatted as clock times only when a charge is due. Otherwise the raw
        // millisecond values are written, so chargeDue false with chargeStart 0 logs
        // "chargeStart:0".
        String sChargeStart = chargeDue ? simpleDateFormat.format(new Date(chargeStart)) : String.valueOf(chargeStart);
        String sChargeEnd = chargeDue ? simpleDateFormat.format(new Date(chargeEnd)) : String.valueOf(chargeEnd);

        paramState.append("chargeDue:")
                  .append(chargeDue)
                  .append(", ")
                  .append("chargeStart:")
                  .append(sChargeStart)
                  .append(", ")
                  .append("chargeEnd:")
                  .append(sChargeEnd)
                  .append("]");

        // The row is logged under the method name predictRegularCRDue whichever code calls this
        // method.
        insertBeLog(timestamp, "RCR", paramState.toString(), "predictRegularCRDue", "CRHandler");
    }

    public static void logECR(long timestamp, List<CRExtraState> states) {

        String paramState = "None";
        // As in logRCR, only the last transition is kept. A full extra pass logs
        // "EXTRA_CR_PREDICT, EXTRA_CR_SEND".
        if (states != null && states.size() > 1) {
            CRExtraState curState = states.get(states.size() - 2);
            CRExtraState nextState = states.get(states.size() - 1);

            paramState = curState.name() + ", " + nextState.name();
        }
        insertBeLog(timestamp, "ECR", paramState, "handle", "CRHandler");
    }

    public static void logBLR(BatteryAppDatabase db, Context context, long timestamp, String status) {
        // Dev mode is read through the given database's property DAO; when it is off, nothing is
        // logged or shown. The insert below takes its own handle from the factory rather than
        // using db.
        if (SnapdragonSystemUtils.isDevModeEnabled(db.getPropertyDao(), "STORAGE_DIRECTORY")) {
            insertBeLog(timestamp, "BLR", status, "updateBLRStat", "CRHandler");
            createNotification(context, "BLR issue", "BLR=" + status);
        }
    }

    /**
     * Inserts an entry into the be log table.
     *
     * @param timestamp
     * @param tag
     * @param message
     * @param method
     * @param className
     * @return id of the inserted entry, or -1 on failure
     */
    private static long insertBeLog(long timestamp, String tag, String message,
                                    String method, String className) {
        // The instance is acquired before the try and released in finally, so each getDb is
        // matched by one release even when create throws.
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try {
            // Combines the caller's fields with fixed values, including the category "CR" and the
            // local offset from UTC at the time of the call.
            BELogEntity beLog = new BELogEntity(timestamp, className, tag, message,
                                                method, false, 0, false, null, "CR", 0, false,
                                                DateUtil.offsetFromUTC(Calendar.getInstance()), 0);
            db.getBELogDao().create(beLog);
            // Returns the id read from the entity after create. On any exception the error is
            // logged and -1 is returned instead.
            return beLog.getId();
        } catch (Exception ex) {
            LoggerFactory.getLogger().e("CRDebug.insertBeLog: failed to insert BELog.", ex);
        } finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }
        return -1;
    }

    /**
     * Create a notification with the result field.
     *
     * @param context
     * @param result
     * @param status
     */
    private static void createNotification(Context context, String result, String status) {
        try {
            // Any failure here, such as a missing notification service, is logged and swallowed,
            // so this step never throws out of logBLR.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notif = new Notification.Builder(context)
                    .setContentTitle(result)
                    .setContentText(status)
                    .setSmallIcon(android.R.drawable.ic_menu_help)
                    .getNotification();

            // The id is the current time truncated to int, so notifications posted at different
            // moments usually get different ids and don't replace one another.
            nm.notify((int)System.currentTimeMillis(), notif);
        } catch (Exception ex) {
            LoggerFactory.getLogger().e("CRDebug.createNotification: error popping notification.");
        }
    }
}
