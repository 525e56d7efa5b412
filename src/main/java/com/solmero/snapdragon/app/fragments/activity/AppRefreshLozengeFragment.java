/*
 * Supplies the app-refresh lozenge's chart and pie values from the shared activity data.
 * itemSelected picks one of two modes: per-app minutes synced and used on a 60 scale, or an
 * overall percentage series on a 100 scale. The app list shown alongside is read once from the
 * battery app database, sorted by name with a null entry placed first, and cached. The feature
 * counts as on only when both the global property and the refresh-management property are true.
 */
package com.solmero.snapdragon.app.fragments.activity;

import android.content.Context;
import android.view.LayoutInflater;

import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.data.property.SBGProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppRefreshLozengeFragment extends TimeCapsuleLozengeFragment {

	/**
	 * Cached sorted list; it stays null if the database read fails, so the next call retries the
	 * read.
	 */
	private List<AppRefreshStateEntity> appList;

	public AppRefreshLozengeFragment() {
	}

	@Override
	protected String getName() {
		return "AppRefreshLozengeFragment";
	}
	
	public AppRefreshLozengeFragment(Context c, LayoutInflater inflater) {
		super(c, inflater);	
	}

	@Override
	public TimeCapsuleValues setViewValues() throws Exception {
		TimeCapsuleValues values = new TimeCapsuleValues();
		// A selected app switches to two per-app series in minutes. With none selected, only the
		// overall series is shown and the second series and its label are cleared.
		if (itemSelected != null) {
			values.maxValue = 60;
			values.percent = false;
			if (isAdded()) {
				values.label1 = getString(R.string.activity_graph_legend_mins_time_syncd);
				values.label2 = getString(R.string.activity_graph_legend_mins_app_used);
			}
			values.data1 = activityData.getAppRefreshAppSyncSeries(itemSelected);
			values.data2 = activityData.getAppRefreshAppUseSeries(itemSelected);
		} else {
			values.maxValue = 100;
			values.percent = true;
			if (isAdded()) {
				values.label1 = getString(R.string.activity_graph_legend_mins_time_syncd);
			}
			values.data1 = activityData.getAppRefreshSeries();
			values.label2 = null;
			values.data2 = null;				
		}
		// The summary is a percentage, so the pie splits into perc and its complement; for
		// example, 70 gives 70 white and 30 red.
		int perc = (int) activityData.getAppRefreshSummary();
		values.pieValueWhite = perc;
		values.pieValueRed = 100 - perc;

		if (isAdded()) {
			values.summary = getString(R.string.activity_app_refresh_summary_text, getString(R.string.percentage_level, perc));
		}
		values.items = getAppList();
		return values;
	}


	@Override
	protected String getTitle() {
		return context.getString(R.string.activity_app_refresh_title);
	}


	@Override
	protected int getIcon() {
		return R.drawable.icon_apprefresh;
	}
	
	private List<AppRefreshStateEntity> getAppList()
	{
		if (appList == null) {
			try {
				Collection<AppRefreshStateEntity> appRefreshCollection = batteryAppDb.getAppRefreshStateDao().get();
				List<AppRefreshStateEntity> arList = new ArrayList<AppRefreshStateEntity>(appRefreshCollection);
				// The null inserted at index 0 stays first after sorting, because the comparator
				// ranks null below everything.
				arList.add(0, null);
				Collections.sort(arList, new AppRefreshEntitySorter());
				appList = arList;
			} catch (Exception e) {
				logger.e("TimeCapsuleFragment.getAppList ", e);
			}
		}
		return appList;
	}
	
    private class AppRefreshEntitySorter implements Comparator<AppRefreshStateEntity> {
		@Override
		public int compare(AppRefreshStateEntity lhs, AppRefreshStateEntity rhs) {
			// Null sorts first, and when both sides are null the result is -1. Non-null entries
			// are ordered by name with String.compareTo, which is case-sensitive.
			if (lhs == null) {
				return -1;
			} else if (rhs == null){
				return 1;
			}
			return lhs.getName().compareTo(rhs.getName());
		}
    }


	@Override
	protected int getFrameLayoutId() {
		return R.id.ar_frag_container;
	}


	@Override
	public TimeCapsuleValues getDefaultValues() {
		TimeCapsuleValues values = new TimeCapsuleValues();
		if (itemSelected != null) {
			values.maxValue = 60;
			values.percent = false;
			if (isAdded()) {
				values.label1 = getString(R.string.activity_graph_legend_mins_time_syncd);
				values.label2 = getString(R.string.activity_graph_legend_mins_app_used);
			}
			// Default values keep the same mode and labels as setViewValues, but with empty series
			// and an unable-to-display summary.
			values.data1 = EMPTY_VALUES;
			values.data2 = EMPTY_VALUES;
		} else {
			values.maxValue = 100;
			values.percent = true;
			if (isAdded()) {
				values.label1 = getString(R.string.activity_graph_legend_mins_time_syncd);
			}
			values.data1 = EMPTY_VALUES;
			values.label2 = null;
			values.data2 = null;
		}

		if (isAdded()) {
			values.summary = getString(R.string.activity_error_msg_unable_display_feature);
		}
		values.items = getAppList();
		return values;
	}

	@Override
	protected boolean isFeatureEnabled() {
		boolean featureOn = false;
		boolean globalOn = SBGProperties.be().getPropertyValue("GLOBAL_ENABLED", Boolean.class);
		boolean appRefreshOn = (SBGProperties.be().getPropertyValue("REFRESH_MGMT_ENABLED",
               Boolean.class)).booleanValue();
		featureOn = globalOn && appRefreshOn;
		return featureOn;
	}


	@Override
	protected String getErrorString() {
		return context.getString(R.string.activity_error_msg_feature_disabled);
	}
}
