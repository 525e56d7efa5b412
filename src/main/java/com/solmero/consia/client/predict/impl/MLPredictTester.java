/*
 * Drives the prediction manager by hand. Each public method takes the current time, calls one
 * PredictManager query, and logs how long the call took; usePhoneInNext logs its result, and the
 * void methods log any failure. The constructor reads the app install date once from the property
 * table, falling back to the current time, and usePhoneInNext passes it on. useAppsInNext builds
 * matching lists of managed package names and their install dates from the PackageManager. The
 * void methods catch and log any exception, while the three battery methods let exceptions from
 * the manager reach the caller and return its result.
 */
package com.solmero.consia.client.predict.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.algs.predict.result.AppResult;
import com.solmero.consia.algs.predict.result.BatteryChargeResult;
import com.solmero.consia.client.predict.PredictManager;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.builder.ManagedAppRegister;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Prediction Algorithm tester and driver.
 * Inject and call methods to test out prediction.
 */
public class MLPredictTester {

	private static final Logger logger = LoggerFactory.getLogger();

	private final PredictManager predictManager;

	private final PackageManager packageManager;
    private final ManagedAppRegister managedAppRegister;

	/**
	 * Epoch milliseconds fixed at construction; later calls never reread the property, so a value
	 * stored after construction is not seen.
	 */
	private final long installDate;

    /**
	 * Constructs prediction algorithm test driver.
	 * @param appContext
	 *        App context.
	 * @param predictManager
	 *        Predict manager.
	 * @param rootDirectory
	 *        Data root directory.
	 * @param propertyManager
	 *        Property manager.
	 * @param managedAppRegister
	 *        Register of the managed apps.
	 */
	@Inject
	public MLPredictTester(Context appContext,
			PredictManager predictManager,
			@Named("RootDir")File rootDirectory,
			PropertyManager propertyManager,
            ManagedAppRegister managedAppRegister) {
		packageManager = appContext.getPackageManager();
		this.managedAppRegister = managedAppRegister;
		this.predictManager = predictManager;
		final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		// Assigned before the lookup so that if getLongValue throws, the construction time stands
		// as the install date.
		long installDate = System.currentTimeMillis();
		try{
			installDate = db.getPropertyDao().getLongValue("APP_INSTALL_DATE");
		} catch(Exception e){
			// not set yet. This is the last resort, ok to default to system current time
			logger.i("MLPredictTester:: APP_INSTALL_DATE not set in properties");
		} finally{
			// If getDb returned null, the lookup above throws, the catch keeps the fallback time,
			// and this check skips release; otherwise the handle is released whether or not the
			// lookup failed.
			if(db != null){
				db.release();
			}
		}
		// The local shadows the final field and is copied in only once the lookup has settled.
		this.installDate = installDate;
	}

	/**
	 * Simulates usePhone over the next hour using the current time.
	 */
	public void usePhoneInNext() {
		logger.d("MLPredictTester::usePhoneInNext");
		long startTime = System.currentTimeMillis();
		try {
			long currTime = System.currentTimeMillis();
			// 3600 * 1000 = 3,600,000 ms, a one-hour window; the product fits in an int.
			AppResult predAppData = predictManager.usePhone(3600 * 1000,
					currTime, installDate);
			logger.d("MLPredictTester::Use phone result: " + predAppData);
		} catch (Exception e) {
			logger.e(
					"MLPredictTester::Problem encountered while calling usePhoneInNext",
					e);
		}
		// Taken after the catch, so the logged duration also covers calls that failed.
		long endTime = System.currentTimeMillis();
		logger.d("MLPredictTester::usePhoneInNext took " + (endTime - startTime)
				+ "ms");
	}

	/**
	 * Simulates realtime prediction.
	 * Simulates useApps for all managed apps using timestamp = NOW.
	 */
	public void useAppsInNext() {
		logger.d("MLPredictTester::useAppsInNext");
		long startTime = System.currentTimeMillis();
		try {
			// Both lists are filled in the same loop pass, so entry i of appInstallDates belongs
			// to entry i of appNames; useApps then gets startTime as its timestamp and a 1,800,000
			// ms (30-minute) window.
			List<String> appNames = new ArrayList<String>();
			List<Long> appInstallDates = new ArrayList<Long>();
			for (String packageName : managedAppRegister.getPackageNames()) {
				logger.d("MLPredictTester::useAppsInNext: checking app: "
						+ packageName);
				// getAppInstallDate catches its own lookup errors, so an unknown package yields
				// the current time rather than aborting the loop.
				appInstallDates.add(getAppInstallDate(packageName));	
				appNames.add(packageName);
			}

			// predict
			predictManager.useApps(startTime, appNames, 1800000,
					appInstallDates);
		} catch (Exception e) {
			logger.e(
					"MLPredictTester::Problem encountered while calling usePhoneInNext",
					e);
		}
		long endTime = System.currentTimeMillis();
		logger.d("MLPredictTester::useAppsInNext took "
				+ (endTime - startTime) + "ms");
	}

	/**
	 * Simulates nextLocation using the current time.
	 */
	public void nextMove() {
		logger.d("MLPredictTester::nextMove");
		long startTime = System.currentTimeMillis();
		try {
			long currTime = System.currentTimeMillis();
			predictManager.nextLocation(currTime, 0.0, 0.0, false);
		} catch (Exception e) {
			logger.e("nextMove::Problem encountered while calling nextMove", e);
		}
		long endTime = System.currentTimeMillis();
		logger.d("MLPredictTester::nextMove took " + (endTime - startTime)
				+ "ms");
	}

	public void haveWifi() {
		logger.d("MLPredictTester::haveWifi");
		long startTime = System.currentTimeMillis();
		try {
			long currTime = System.currentTimeMillis();
			// 1,800,000 ms is a 30-minute window starting at currTime.
			predictManager.haveWifi(currTime, 1800000);
		} catch (Exception e) {
			logger.e("haveWifi::Problem encountered while calling haveWifi", e);
		}
		long endTime = System.currentTimeMillis();
		logger.d("MLPredictTester::haveWifi took " + (endTime - startTime)
				+ "ms");
	}

	/**
	 * Returns the package's firstInstallTime in epoch ms; if getPackageInfo throws, for example
	 * NameNotFoundException for a package not installed, the current time is returned instead.
	 */
	private long getAppInstallDate(String packageName) throws Exception {
		long installDate = System.currentTimeMillis();
		try {
			PackageInfo info = this.packageManager.getPackageInfo(packageName,
					0);
			installDate = info.firstInstallTime;
		} catch (Exception e) {
			// no install date, just default to now
			logger.d("MLPredictTester: Problem getting install date for: "
					+ packageName);
		}
		return installDate;
	}

	public BatteryChargeResult significantCharge(long startSearchMillis, long endSearchMillis) {
		long startTime = System.currentTimeMillis();
		logger.d("MLPredictTester::significantCharge");
		// The current time is passed as the reference point along with the caller's search range;
		// with no catch here, an exception skips the timing log and reaches the caller.
		BatteryChargeResult predictedSignificantCharge = predictManager.significantCharge(System.currentTimeMillis(), startSearchMillis, endSearchMillis);
		long endTime = System.currentTimeMillis();
		logger.d("MLPredictTester::significantCharge took " + (endTime - startTime) + "ms");

		return predictedSignificantCharge;
	}

	public long timeUntilBatteryAtPercent(int batteryPercent) {
		long startTime = System.currentTimeMillis();
		logger.d("MLPredictTester::timeUntilBatteryAtPercent");
		// Any exception from the manager propagates, so the timing line below is logged only on
		// success.
		long timeUntil = predictManager.timeUntilBatteryAtPercent(batteryPercent);
		long endTime = System.currentTimeMillis();
		logger.d("MLPredictTester::timeUntilBatteryAtPercent took " + (endTime - startTime) + "ms");

		return timeUntil;
	}

	public boolean batteryLifeWarning(long maxWindow) {
		long startTime = System.currentTimeMillis();
		logger.d("MLPredictTester::batteryLifeWarning");
		// maxWindow is forwarded unchanged; as above, failures propagate without a timing log.
		boolean warning = predictManager.batteryLifeWarning(maxWindow);
		long endTime = System.currentTimeMillis();
		logger.d("MLPredictTester::batteryLifeWarning took " + (endTime - startTime) + "ms");

		return warning;
	}
}
