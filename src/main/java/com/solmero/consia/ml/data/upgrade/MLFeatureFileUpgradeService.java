/*
 * Runs the ML feature file upgrade as wakeful background work. It takes the shared database,
 * checks that the app is on and that ML may run, reads ML_QFF_VERSION, and passes it to the
 * injected modifier. Any exception is logged and not rethrown. The finally block releases the
 * database and counts down the feature-files-available signal on every path, including skipped
 * runs and failures.
 */
package com.solmero.consia.ml.data.upgrade;

import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.client.util.MLUtils;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.attribute.AttributeConstants;

public class MLFeatureFileUpgradeService extends RoboWakefulIntentService {
	private static final Logger logger = LoggerFactory.getLogger();

	@Inject
	private MLFeatureFileModifier featureFileModifier;

	public MLFeatureFileUpgradeService() {
		super("MLFeatureFileUpgradeService");
	}

	@Override
	public void doWakefulWork(Intent intent, long startId) {
		logger.d("MLFeatureFileUpgradeService: start service ...");
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {

			if (!shouldRunUpgrade(db.getPropertyDao())) {
				return; // db is still released and signal counted down in finally
			}
			long oldVersion = db.getPropertyDao().getLongValue(
					"ML_QFF_VERSION");
			logger.d("MLFeatureFileUpgradeService: upgrade from ver %d",
					oldVersion);
			featureFileModifier.onUpgrade(this.getApplicationContext(), db,
					oldVersion);
		} catch (Exception e) {
			logger.e(
					"MLFeatureFileUpgradeService: failed to upgrade ML sample files",
					e);
		} finally {
			if (db != null) {
				db.release();
			}
			logger.d("MLFeatureFileUpgradeService: feature file available signal count down");
			AttributeConstants.featureUpgradeSignals
					.getFeatureFilesAvailableSignal().countDown();
		}
	}

	/**
	 * Returns true only when APP_ON is true and MLUtils allows ML to run; otherwise it logs which
	 * check failed first.
	 */
	private boolean shouldRunUpgrade(PropertyInterface propertyDao)
			throws PersistenceException {
		boolean appOnRightNow = propertyDao.getBooleanValue("APP_ON");
		boolean mlIsAllowedToRun = false;

		if (!appOnRightNow) {
			logger.d("MLFeatureFileUpgradeService: app not on.");
		} else if (!MLUtils.isMLAllowedToRun()) {
			logger.d("MLFeatureFileUpgradeService: MLModelBuilderService not allowed to run.");
		} else {
			mlIsAllowedToRun = true;
		}

		return mlIsAllowedToRun;
	}
}
