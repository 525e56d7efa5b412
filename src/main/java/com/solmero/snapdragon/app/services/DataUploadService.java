package com.solmero.snapdragon.app.services;

import android.content.Intent;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.snapdragon.app.data.upload.DataUpload;
import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;

import roboguice.RoboGuice;

/**
 * Uploads the usage data and the ML data when the user opted in and the upload interval (shorter on wifi)
 * has passed since the last upload (started by ChargingReceiver).
 */
public class DataUploadService extends WakeLockIntentService {

  public DataUploadService() {
    super("DataUploadService");
  }

  @Override
  public void doWakefulWork(Intent intent, long startTime) {
    BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
    try {
      if (!db.getPropertyDao().getBooleanValue("SDA_DATA_UPLOAD_ENABLED")
          || !db.getPropertyDao().getBooleanValue("SDA_DATA_UPLOAD_USER_OPT_IN")) {
        logger.d("DataUploadService: data upload disabled or not opted in");
        return;
      }
      if (!AndroidSystemUtils.isConnected(this, false)) {
        logger.d("DataUploadService: no wifi or mobile connection");
        return;
      }
      long interval = db.getPropertyDao().getLongValue(AndroidSystemUtils.isConnected(this, true)
          ? "SDA_DATA_UPLOAD_INTERVAL_WIFI" : "SDA_DATA_UPLOAD_INTERVAL_MOBILE");
      if (startTime - db.getKeyValueDao().getLongValue("SDA_LAST_DATA_UPLOAD_TIME") < interval) {
        logger.d("DataUploadService: upload interval has not passed");
        return;
      }
      DataUpload dataUpload = RoboGuice.getInjector(this).getInstance(DataUpload.class);
      DataUploadResultBean result = dataUpload.uploadData(db, this);
      dataUpload.uploadMlData(db, this);
      if ("success".equals(result.getResult())) {
        db.getKeyValueDao().setValue("SDA_LAST_DATA_UPLOAD_TIME", String.valueOf(startTime));
      }
    } catch (Exception e) {
      logger.e("DataUploadService: error uploading data", e);
    } finally {
      db.release();
    }
  }
}
