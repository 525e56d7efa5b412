/*
 * Fills the low-power-mode lozenge: a minutes series on a 60 scale, a pie that splits the day's
 * 1440 minutes, and a summary in minutes. It is enabled only when both the global property and the
 * LPM_ENABLED flag from the battery app database are true.
 */
package com.solmero.snapdragon.app.fragments.activity;

import android.content.Context;
import android.view.LayoutInflater;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.data.property.SBGProperties;

public class LPMLozengeFragment extends TimeCapsuleLozengeFragment {

	public LPMLozengeFragment() {
	}

	@Override
	protected String getName() {
		return "LPMLozengeFragment";
	}
	
	public LPMLozengeFragment(Context c, LayoutInflater inflater) {
		super(c, inflater);	
	}

	@Override
	public TimeCapsuleValues setViewValues() {
		TimeCapsuleValues values = new TimeCapsuleValues();
		values.maxValue = 60;
		values.label1 = getString(R.string.activity_graph_legend_lpm_active);
		values.data1 = activityData.getLpmSeries();
		values.percent = false;
		// For example, a summary of 45.7 truncates to 45, giving 45 white and 1395 red.
		int perc = (int) activityData.getLpmSummary();
		values.pieValueWhite = (int) activityData.getLpmSummary();
		values.pieValueRed = 1440 - perc;
        values.summary = getString(R.string.activity_lpm_summary_text, getMinsString(perc));

		return values;
	}


	@Override
	protected String getTitle() {
		return context.getString(R.string.activity_lpm_title);
	}


	@Override
	protected int getIcon() {
		return R.drawable.icon_batterysaving;
	}


	@Override
	protected int getFrameLayoutId() {
		return R.id.lpm_frag_container;
	}


	@Override
	public TimeCapsuleValues getDefaultValues() {
		TimeCapsuleValues values = new TimeCapsuleValues();
		values.maxValue = 60;
		// Text is set only while attached; the series is empty and the summary carries the
		// unable-to-display message.
		if (isAdded()) {
			values.label1 = getString(R.string.activity_graph_legend_lpm_active);
			values.summary = getString(R.string.activity_error_msg_unable_display_feature);
		}
		values.data1 = EMPTY_VALUES;
		values.percent = false;
		return values;
	}

	@Override
	protected boolean isFeatureEnabled() {
		boolean featureOn = false;
		// Starts false, so a persistence failure, which is only logged, leaves the lozenge
		// disabled.
		boolean lpmOn = false;
		try {
			lpmOn = batteryAppDb.getPropertyDao().getBooleanValue("LPM_ENABLED");
		} catch (PersistenceException e) {
			logger.e("TimeCapsuleFragment: Error getting LPM enabled value", e);
		}
		// Both flags must be true; the global flag is read even when LPM is off.
		boolean globalOn = SBGProperties.be().getPropertyValue("GLOBAL_ENABLED", Boolean.class);
		featureOn = globalOn && lpmOn;
		return featureOn;
	}


	@Override
	protected String getErrorString() {
		return context.getString(R.string.activity_error_msg_feature_disabled);
	}
}
