package com.solmero.consia.client.services;

import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.client.events.call.capture.CallCapturer;
import com.solmero.consia.client.events.call.capture.SmsCallFeature;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.DatabaseHelper;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class CallEventService extends RoboWakefulIntentService {

    static final Logger logger = LoggerFactory.getLogger();
    public static final String EXTRA_CALL_SMS = "EXTRA_CALL_SMS";
    public static final int CALL = 0;
    public static final int SMS = 1;
    public static final String PHONE_NUMBER_DELIMITER = ":";
    
    public static final int ALARM_TYPE = 0;
    
    @Inject protected DatabaseHelper<ConsiaDatabase> dbHelper;
    @Inject private CallCapturer callCapturer;
    @Inject private PropertyManager propertyManager;


    public CallEventService() {
        super("CallEventService");
    }


    @Override
    public void doWakefulWork(Intent intent, long startTimeMillis) {
        try {
            if (!propertyManager.getBooleanProperty("CALL_EVENT_SERVICE_ENABLED")) {
                logger.d("Call event service is disabled");
                return;
            }

            captureSmsCall(intent, startTimeMillis);

            logger.d("CallEventService completed, took " + (System.currentTimeMillis() - startTimeMillis) + " ms.");
        } catch (Exception e) {
            logger.e("Failed to CallEventService.processIntent" + e.getMessage(), e);
        }
    }


    private void captureSmsCall(Intent intent, long timestampMillis) throws PersistenceException,
            Exception {
        int callSmsExtra = getEventExtra(intent.getExtras());
        logger.d("Call Event Service Starting %d", callSmsExtra);
        KeyValueDao keyValueDao = dbHelper.getDb().getKeyValueDao();
        long virtualHourLog = 3600L * 24L * 1000L * propertyManager.getLongProperty("CALL_EVENT_HISTORY_LOG_LIMIT");
        long defaultSmsCallLimit = virtualHourLog > 0L ? virtualHourLog : 60000L + propertyManager.getLongProperty("CALL_EVENT_DELAY");
        handleCallEvent(timestampMillis, keyValueDao, defaultSmsCallLimit);
    }
    
    
    private void handleCallEvent(long timestampMillis, KeyValueInterface keyValueDao, long defaultSmsCallLimit) 
            throws PersistenceException, Exception {
        List<SmsCallFeature> callEvents = captureCall(timestampMillis, keyValueDao, defaultSmsCallLimit);
        List<SmsCallFeature> smsEvents = captureSms(timestampMillis, keyValueDao, defaultSmsCallLimit);

        callCapturer.writeEvents(Iterables.concat(smsEvents, callEvents));
        
        Set<ClassifierConstants.PredictionType> toBuild = getModelsToBuild(keyValueDao);
        if (!toBuild.isEmpty()) {
            StringBuilder modelsToBuild = new StringBuilder();
            Joiner.on(";").appendTo(modelsToBuild, toBuild);
            MLModelBuilderService.startService(getApplicationContext(), modelsToBuild.toString());
        }

        keyValueDao.setValue("LAST_SMS_CAPTURE_TIMESTAMP", String.valueOf(timestampMillis));
        keyValueDao.setValue("LAST_CALL_CAPTURE_TIMESTAMP", String.valueOf(timestampMillis));
    }


    private Set<ClassifierConstants.PredictionType> getModelsToBuild(
            KeyValueInterface keyValueDao) throws PersistenceException {
        if(keyValueDao.getLongValue("LAST_CALL_CAPTURE_TIMESTAMP") == -1) {
            return EnumSet.of(ClassifierConstants.PredictionType.CONTACTS);
        }
        return FrequentlyBuiltsModelsScheduler.getModelsToBuildOnEvent(getPackageManager(), keyValueDao, propertyManager, EnumSet.of(ClassifierConstants.PredictionType.CONTACTS));
    }


    /**
     * Returns the call/SMS extra sent with the event, or -1 if it is absent.
     * 
     * @param bundle
     * @return
     */
    private static int getEventExtra(Bundle bundle) {
        return bundle != null ? bundle.getInt(EXTRA_CALL_SMS, -1) : -1;
    }


    private List<SmsCallFeature> captureSms(long timestamp, KeyValueInterface keyValueDao,
            long defaultLimit) throws PersistenceException {
        long lastTimestamp = keyValueDao.getLongValue("LAST_SMS_CAPTURE_TIMESTAMP");
        long startTimestamp = lastTimestamp > 0 ? lastTimestamp : timestamp - defaultLimit;
        return callCapturer.captureSMS(startTimestamp, timestamp);
    }


    private List<SmsCallFeature> captureCall(long timestamp, KeyValueInterface keyValueDao,
            long defaultLimit) throws PersistenceException {
        long lastCallTimestamp = keyValueDao.getLongValue("LAST_CALL_CAPTURE_TIMESTAMP");
        long startTimestamp = lastCallTimestamp > 0 ? lastCallTimestamp : timestamp - defaultLimit;
        return callCapturer.captureCall(startTimestamp, timestamp);
    }
}
