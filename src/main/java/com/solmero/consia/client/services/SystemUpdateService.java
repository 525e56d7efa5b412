package com.solmero.consia.client.services;

import android.content.Intent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.client.property.SystemUpdate;
import com.solmero.consia.client.property.impl.ConsiaSystemUpdateImpl;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.clientapi.network.NoOpImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.network.file.DeviceInfo;

/**
 * System update service - reads the settings file and, with a server, downloads properties and the event blacklist.
 */
public class SystemUpdateService extends RoboWakefulIntentService {

    private static final Logger logger = LoggerFactory.getLogger();

    @Inject
    private NetworkApi networkApi;

    @Inject
    private DeviceInfo deviceInfo;

    @Inject
    private EventBus eventBus;

    private SystemUpdate systemUpdate = new ConsiaSystemUpdateImpl();

    public SystemUpdateService() {
        super("SystemUpdateService");
    }

    @Override
    public void doWakefulWork(Intent intent, long startedId) {
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        try {
            // parse the settings file before any downloads
            systemUpdate.parseSettingsFileAndSave(getApplicationContext(), db.getPropertyDao(), db.getEventBlacklistDao());

            if (networkApi instanceof NoOpImpl) {
                logger.d("SystemUpdateService: networkApi was instanceof NoOpImpl so not doing any network touches");
            } else {
                logger.d("SystemUpdateService: start properties download");
                systemUpdate.downloadProps(getApplicationContext(), networkApi.getSystemResource(), db.getPropertyDao(), deviceInfo);
                logger.d("SystemUpdateService: start event blacklist download");
                systemUpdate.downloadEventBlacklist(getApplicationContext(), networkApi.getSystemResource(), db.getPropertyDao(),
                        db.getEventBlacklistDao());
            }

            db.getKeyValueDao().setValue("LAST_SYSTEM_UPDATE_TIME", startedId + "");
            eventBus.post(AppEnums.ContextChange.SYSTEM_UPDATE);
            logger.d("SystemUpdateService: finished.");
        } catch (Exception e) {
            logger.e("SystemUpdateService.doWakefulWork error:" + e.getMessage(), e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
    }
}
