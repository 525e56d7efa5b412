/*
 * Records charger plug-in and plug-out events and, outside learning mode, adjusts the stored
 * per-app refresh states. Each handler logs a global B2 entry with detail ON or OFF. It then
 * selects refresh states that are in MANAGE mode, were last allowed to refresh, and are not
 * learning. On plug-in those states get their predict and reprieve dates reset to -1, and each
 * gets its own OFF log entry. On plug-out they are switched to BLOCK_REFRESH. Both handlers stamp
 * the chosen states with the instance's creation time and write them back in one batch.
 */
package com.solmero.consia.battery.app.handlers.apprefresh.impl;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.handlers.apprefresh.PlugInOutHandler;
import com.solmero.consia.battery.app.handlers.ilm.IlmUtils;
import com.solmero.consia.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class PlugInOutHandlerImpl implements PlugInOutHandler {
	/**
	 * Captured once when the handler is built, so every log entry and date this instance writes
	 * carries that same time, however late the handler methods run.
	 */
	private long timeNow = System.currentTimeMillis();
	private int timeZone = DateUtil.offsetFromUTC(Calendar.getInstance());
	/**
	 * A single global log entity shared by both handlers; each sets its detail before saving, so
	 * calls on one instance reuse and change the same object.
	 */
	private BELogEntity b2Log = new BELogEntity( //
			timeNow, "USER", "APP_REFRESH", "", "B2", false, 0, false, "", "GLOBAL", 0, false, timeZone, 0);

	@Override
	public void handlePlugIn(BatteryAppDatabase db) throws Exception {
		List<BELogEntity> beLogs = new ArrayList<BELogEntity>();

		b2Log.setDetail("ON");
		beLogs.add(b2Log);

		// In learning mode only the global ON entry is saved, and no refresh state changes.
		if (!IlmUtils.isInLearningMode(db)) {
			Collection<AppRefreshStateEntity> refreshStates = db.getAppRefreshStateDao().get();
			Collection<AppRefreshStateEntity> toUpdate = new ArrayList<AppRefreshStateEntity>();

			for (AppRefreshStateEntity refreshState : refreshStates) {
				if (isManagedAllowedSync(refreshState)) {
					// One OFF entry per matching app, tagged with its package and scope APP. It
					// joins the global entry in the same batch.
					beLogs.add(new BELogEntity( //
							timeNow, "BE", "APP_REFRESH", "OFF", "B2", false, 0, false, refreshState.getPkg(), "APP", 0, false, timeZone, 0));

					refreshState.setPredictSinceDate(-1);
					refreshState.setReprieveSinceDate(-1);
					refreshState.setLastAllowedToSyncDate(timeNow);
					refreshState.setLastRanDate(timeNow);

					toUpdate.add(refreshState);
				}

			}
			// The update runs even when no state matched, with an empty collection.
			db.getAppRefreshStateDao().update(toUpdate);
		}

		// The logs are saved only after the state update, so an exception from the update loses
		// all plug-in log entries.
		db.getBELogDao().create(beLogs);

	}

	/**
	 * All three conditions must hold. Comparing from the constant side means a null mode or last
	 * action yields false.
	 */
	private boolean isManagedAllowedSync(AppRefreshStateEntity currentRefreshState) {
		return BatteryAppConstants.AppRefreshMode.MANAGE.name().equals(currentRefreshState.getMode()) //
				&& BatteryAppConstants.AppRefreshAction.ALLOW_REFRESH.name().equals(currentRefreshState.getLastRanAction()) //
				&& !currentRefreshState.isLearning();
	}

	@Override
	public void handlePlugOut(BatteryAppDatabase db) throws Exception {
		b2Log.setDetail("OFF");
		// Unlike plug-in, the global OFF entry is saved first and on its own, so it persists even
		// if the state update below fails.
		db.getBELogDao().create(b2Log);

		if (!IlmUtils.isInLearningMode(db)) {
			Collection<AppRefreshStateEntity> refreshStates = db.getAppRefreshStateDao().get();
			Collection<AppRefreshStateEntity> toUpdate = new ArrayList<AppRefreshStateEntity>();

			for (AppRefreshStateEntity refreshState : refreshStates) {
				if (isManagedAllowedSync(refreshState)) {
					refreshState.setLastAllowedToSyncDate(timeNow);
					// After this change the state no longer matches isManagedAllowedSync until its
					// action is set back to ALLOW_REFRESH.
					refreshState.setLastRanAction(BatteryAppConstants.AppRefreshAction.BLOCK_REFRESH.name());
					refreshState.setLastRanDate(timeNow);

					toUpdate.add(refreshState);
				}

			}
			db.getAppRefreshStateDao().update(toUpdate);
		}

	}
}
