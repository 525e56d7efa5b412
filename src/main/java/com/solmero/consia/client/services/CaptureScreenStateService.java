package com.solmero.consia.client.services;

import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.client.capture.FeatureCapturer;
import com.solmero.consia.client.events.app.capture.AppCapturer;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.RawEventEntity;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.util.Calendar;

public class CaptureScreenStateService extends RoboWakefulIntentService {
  private static final Logger logger = LoggerFactory.getLogger();

  public static final String ACTION_CATCH_UP_MISSED_SCREEN_ON = "com.solmero.consia.ACTION_CATCH_UP_MISSED_SCREEN_ON";
  
  @Inject private DeviceStatus deviceStatus;
  @Inject private Supplier<Place> currentPlaceSupplier;
  @Inject private AppCapturer appCapturer;
  @Inject private FeatureCapturer featureCapturer;

  public CaptureScreenStateService() {
    super("CaptureScreenStateService");
  }


  @Override
  public void doWakefulWork(Intent inIntent, long startTimeMillis) {
    logger.d("CaptureScreenStateService::doWakefulWork");
    ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      PropertyInterface propertyDao = db.getPropertyDao();
      KeyValueInterface keyValueDao = db.getKeyValueDao();
      if (propertyDao.getBooleanValue("APP_ON")) {
        long timeMillis = System.currentTimeMillis();
        Bundle bundle = inIntent.getExtras();
        String action = bundle.getString("EXTRA_ACTION_SCREEN");
        
        featureCapturer.captureScreenFeatures(inIntent, timeMillis);
        

        if (Intent.ACTION_SCREEN_ON.equals(action)) {
          logger.d("CaptureScreenStateService::SCREEN ON");
          keyValueDao.setValue("ML_SCREEN_LAST_ON_TIME", String.valueOf(timeMillis));
        } else {
          long screenOnTime = keyValueDao.getLongValue("ML_SCREEN_LAST_ON_TIME");
          keyValueDao.setValue("ML_SCREEN_LAST_ON_TIME", String.valueOf(-1L));
          
          EventCaptureAlarmManager eventCaptureAlarmManager = new EventCaptureAlarmManager(getApplicationContext());
          
          if(Intent.ACTION_USER_PRESENT.equals(action)) {
              eventCaptureAlarmManager.setEventCaptureAlarmAsUserPresent(timeMillis);
              // screen on was already recorded; otherwise record the missed screen on now
              if(screenOnTime != -1) {
                  return;
              } else {
                  action = Intent.ACTION_SCREEN_ON;
                  timeMillis = bundle.getLong("EXTRA_SCREEN_ON_TIME", timeMillis);
              }
          } else if(Intent.ACTION_SCREEN_OFF.equals(action)) {
              if(EventCaptureAlarmManager.isScreenLocked(getApplicationContext())) {
                  eventCaptureAlarmManager.screenOffAndLocked();
              }
          }
        }
        insertScreenEvent(db, timeMillis, action);
        flushCaptureEventServiceRawEventQueue(action);
        keyValueDao.setValue("LAST_SCREEN_EVENT_TIME", (timeMillis + ""));
      }
    } catch (Exception e) {
      logger.e("CaptureScreenStateService: Error: " + e.getMessage(), e);
    } finally {
      ConsiaDatabaseFactory.getInstance().release();
    }
  }
  

  private void insertScreenEvent(ConsiaDatabase db, long timeMillis, String action) throws PersistenceException {
    if(SnapdragonSystemUtils.isBatteryGuru(this)) {
        Place place = currentPlaceSupplier.get();
        int offsetFromUTC = DateUtil.offsetFromUTC(Calendar.getInstance());
        RawEventEntity event = new RawEventEntity(AppEnums.EventType.SCREEN.toString(), action, timeMillis, place, offsetFromUTC);

        event.setMobileDataLevel(deviceStatus.getMobileLevel());
        event.setWifiDataLevel(deviceStatus.getWifiLevel());
        event.setBatteryCharge(deviceStatus.getBatteryStats().getPercentageLevel());
        
        db.getRawEventDao().insert(event);
        logger.d("inserted " + AppEnums.EventType.SCREEN.name() + " rawEvent" + "\tstatus: " +
                action + "\tplaceId:" + place.getId());
    }
  }
  
  private void flushCaptureEventServiceRawEventQueue(String action) {
      if(Intent.ACTION_SCREEN_OFF.equals(action)) {
          appCapturer.flushQueue();
      }
  }
}
