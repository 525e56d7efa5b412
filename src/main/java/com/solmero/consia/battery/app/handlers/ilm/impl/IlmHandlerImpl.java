/*
 * Runs the periodic initial-learning check. checkIlm logs a heartbeat, reads the ILM_ENABLED and
 * ILM_EXIT_TIME_CALC properties, and, once the exit time has passed, asks LearningModeAuthority
 * whether exit is allowed. A permitted exit writes the exit properties, shows a notification,
 * takes pre-EULA apps out of learning, reschedules services and then cancels the ILM alarm. Every
 * step writes to the BE log table through one database handle obtained at the start of checkIlm.
 */
package com.solmero.consia.battery.app.handlers.ilm.impl;

import android.app.AlarmManager;
import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.handlers.ilm.IlmHandler;
import com.solmero.consia.battery.app.handlers.ilm.IlmUtils;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.learning.LearningModeAuthority;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Collection;
import java.util.Date;

public class IlmHandlerImpl implements IlmHandler {

    private static final Logger logger = LoggerFactory.getLogger();
    private final Context context;
    private final Provider<LearningModeAuthority> learningModeAuthorityProvider;

    @Inject
    public IlmHandlerImpl(Context context, Provider<LearningModeAuthority> learningModeAuthorityProvider) {
        this.context = context;
        this.learningModeAuthorityProvider = learningModeAuthorityProvider;
    }

    /**
     * If user is out of learning mode, then the reminder alarms must be
     * canceled. Else, if the user should be taken out of learning
     * mode, the reminder is canceled and a learning mode exited message is
     * sent to the user.
     */
    @Override
    public void checkIlm(long timeNow) {
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try {
            insertBELog(db, timeNow, "IlmHandler", "checkIlm heartbeat","BE","");
            // Outside learning mode the periodic check has nothing left to do, so the else branch
            // cancels its alarm.
            if (IlmUtils.isInLearningMode(db)) {
                long lmExitTime = db.getPropertyDao().getLongValue("ILM_EXIT_TIME_CALC");
                logger.i("IlmHandler.checkIlm: in LM and lmExitTime:"+lmExitTime+" timeNow:"+timeNow);
                insertBELog(db, timeNow, "IlmHandler", "Still ILM","BE","lmExitTime:"+lmExitTime);

                // The -1 guard keeps an unset exit time from matching, since any timeNow is >= -1.
                // For example, lmExitTime 1000 with timeNow 1200 attempts an exit, while
                // lmExitTime -1 never does.
                if (timeNow >= lmExitTime && lmExitTime != -1) {
                    insertBELog(db, timeNow, "IlmHandler", "Time to exit ILM!","BE","Time to exit ILM:"+lmExitTime);
                    logger.i("IlmHandler.checkIlm: time to exit ILM!");
                    // The alarm is cancelled only after a permitted exit; a refused exit leaves it
                    // running so the next call checks again.
                    if (handleExitIlm(timeNow, db)) {
                        cancelILMService();
                    }
                }
            } else {
                logger.i("IlmHandler.checkIlm: Not ILM.");
                insertBELog(db, timeNow, "IlmHandler", "Not ILM","BE","Cancel IlmHandler.");
                cancelILMService();
            }
        } catch (Exception e) {
            // Any failure is recorded in both the logger and the BE log; insertBELog swallows its
            // own errors, so this catch cannot throw again.
            logger.e("IlmHandler.checkIlm error.", e);
            insertBELog(db, timeNow, "IlmHandler", "Exception:checkIlm", "BE", "E:"+e.getMessage());
        } finally {
            // Runs on every path, so the database is released even after an exception.
            BatteryAppDatabaseFactory.getInstance().release();
        }

    }

    private boolean handleExitIlm(long timeNow, BatteryAppDatabase db) throws Exception {
        // The authority has the final say; reaching the computed exit time alone does not end
        // learning mode.
        boolean canExit = learningModeAuthorityProvider.get().canExitInitialLearningMode();
        if (canExit) {
            // Writes ILM_ENABLED false and ILM_EXIT_TIME_ACTUAL timeNow, the pair
            // IlmUtils.isOutOfLearningMode tests. setIlmExit swallows write errors, so the steps
            // below still run.
            setIlmExit(timeNow, db, false);
            BeNotificationManager.displayNotification(context, 4443);
            setAppsToActiveMode(db);
            scheduleServices(context);
            return true;
        } else {
            logger.d(
                    "IlmHandler.handleExitIlm(): Not permitted to exit learning mode yet.");          
            return false;
            
        }
    }
    
    /**
     * Builds a Scheduler on the system AlarmManager and reschedules the regular services, tagging
     * the run as the end of ILM.
     */
    private void scheduleServices(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        Scheduler scheduler = new Scheduler(alarmManager);
        scheduler.scheduleServices(context, "SCHEDULED", "Rescheduled, end ILM","BE");
        logger.i("IlmHandler.scheduleServices: rescheduled all services.");
    }

    /**
     * Communicates to the rest of Consia that initial learning mode has been
     * exited.
     */
    private void setIlmExit(long timeNow, BatteryAppDatabase db, boolean exited) {
        try {
            // The exited argument is stored as given; the only caller passes false, which turns
            // learning mode off.
            db.getPropertyDao().setUserValue("ILM_ENABLED", String.valueOf(exited));
            db.getPropertyDao().setUserValue("ILM_EXIT_TIME_ACTUAL", String.valueOf(timeNow));
        } catch (Exception e) {
            logger.e("IlmHandler.setIlmExit: Error.", e);
        }

    }


    /**
     * Takes all apps that were installed before the EULA was accepted out of
     * the learning mode on exit.
     */
    private void setAppsToActiveMode(BatteryAppDatabase db) throws PersistenceException {
        logger.i("IlmHandler.setAppsToActiveMode(): Taking apps out of learning");
        // The learning exit date comes from the current wall clock, not from the timeNow passed to
        // checkIlm.
        final long timeNow = new Date().getTime();
        final long eulaAcceptedTime = db.getPropertyDao().getLongValue("EULA_ACCEPTED_TIME");
        
        Collection<AppRefreshStateEntity> appStates =  db.getAppRefreshStateDao().get();        
        
        for (AppRefreshStateEntity appState : appStates) {            
            
            long installDateConsia = appState.getInstallDate();
            // The test is inclusive. With the EULA accepted at 500, an app installed at 500 or
            // earlier leaves learning, and one installed at 600 stays in it.
            if(installDateConsia <= eulaAcceptedTime) {
                appState.setLearning(false);
                appState.setLearningExitDate(timeNow);
            }           
        }
        // Every fetched state is written back, whether or not it changed.
        db.getAppRefreshStateDao().update(appStates);
        logger.d("IlmHandler.setAppsToActiveMode(): %d apps taken out of learning", appStates.size());
    }

    /**
     * Cancels alarm to periodically check whether user should be taken out of
     * the initial learning mode. This is required only during initial learning
     * phase.
     */
    private void cancelILMService() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        Scheduler scheduler = new Scheduler(alarmManager);
        scheduler.cancelILMService(context);
    }

    /**
     * Failures are caught and logged so BE logging never interrupts checkIlm, including when it is
     * called from checkIlm's own catch block.
     */
    private void insertBELog(BatteryAppDatabase db, long now, String action, String actionRef, String actor, String detail) {

        try {
            BELogEntity entity = new BELogEntity();
            entity.setAction(action);
            entity.setActionRef(actionRef);
            entity.setActor(actor);
            entity.setDetail(detail);
            entity.setLogDate(now);
            
            db.getBELogDao().create(entity);

        } catch (Exception e) {
            logger.e("IlmHandler.insertBELog error.", e);
        }

    }
    

}
