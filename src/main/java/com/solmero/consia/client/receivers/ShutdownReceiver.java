package com.solmero.consia.client.receivers;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.client.events.app.capture.AppCapturer;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.RawEventDao;
import com.solmero.consia.data.jpa.entities.RawEventEntity;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.util.Calendar;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * On shutdown, writes closing connection and screen events so the event log does not end with the
 * radio or screen still on.
 */
public class ShutdownReceiver extends RoboBroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Inject
    private Supplier<Place> currentPlaceSupplier;

    @Inject
    private AppCapturer appCapturer;

    @Override
    public void handleReceive(Context context, Intent intent) {
        // Taken outside the try, so a failure here skips both the finally and the queue flush.
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

        try {
            // Nothing is recorded while the app is switched off, but queued app events are still
            // flushed below.
            if (db.getPropertyDao().getBooleanValue("APP_ON")) {
                logger.d("ShutdownReceiver: started");

                DeviceStatus devStatus = new DeviceStatus(context);

                Calendar calendar = Calendar.getInstance();
                int offsetFromUTC = DateUtil.offsetFromUTC(calendar);

                // All three events share this timestamp, place and UTC offset, so they describe
                // the same moment.
                long now = System.currentTimeMillis();

                Place currentLoc = currentPlaceSupplier.get();

                // connection events
                RawEventEntity evtDisconnect = new RawEventEntity(AppEnums.EventType.WIFI.name(),
                        AppEnums.ConnectionStatus.DISCONNECTED.name(), now, currentLoc, offsetFromUTC);
                // Battery level is read once and reused for both events that carry device levels.
                int batteryLevel = devStatus.getBatteryStats().getPercentageLevel();
                evtDisconnect.setBatteryCharge(batteryLevel);
                evtDisconnect.setWifiDataLevel(devStatus.getWifiLevel());
                evtDisconnect.setMobileDataLevel(devStatus.getMobileLevel());

                // This event gets no battery or data levels.
                RawEventEntity evtRadioOff = new RawEventEntity(AppEnums.EventType.WIFI.name(),
                        AppEnums.ConnectionStatus.RADIO_OFF.name(), now, currentLoc, offsetFromUTC);

                // screen event
                RawEventEntity evtScreenOff = new RawEventEntity(AppEnums.EventType.SCREEN.name(),
                        Intent.ACTION_SCREEN_OFF, now, currentLoc, offsetFromUTC);
                evtScreenOff.setBatteryCharge(batteryLevel);
                evtScreenOff.setWifiDataLevel(devStatus.getWifiLevel());
                evtScreenOff.setMobileDataLevel(devStatus.getMobileLevel());

                RawEventDao rawEventDao = db.getRawEventDao();

                // Inserted in this order: disconnect, radio off, screen off.
                rawEventDao.insert(evtDisconnect);
                rawEventDao.insert(evtRadioOff);
                rawEventDao.insert(evtScreenOff);

                logger.d("ShutdownReceiver: finished");
            }
        } catch (Exception e) {
            logger.e("ShutdownReceiver: Error: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.release();
            }
        }

        // flush queued app events
        appCapturer.flushQueue();
    }
}
