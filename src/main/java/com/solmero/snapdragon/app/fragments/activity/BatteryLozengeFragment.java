/*
 * Fills the battery-level lozenge from the shared activity data: a percentage series on a 100
 * scale, a summary formatted as minutes, and pie values. It is enabled whenever the global
 * property is true; otherwise the feature-disabled error string applies.
 */
package com.solmero.snapdragon.app.fragments.activity;

import android.content.Context;
import android.view.LayoutInflater;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.data.property.SBGProperties;

public class BatteryLozengeFragment extends TimeCapsuleLozengeFragment {

	public BatteryLozengeFragment() {
	}

	@Override
	protected String getName() {
		return "BatteryLozengeFragment";
	}
	
	public BatteryLozengeFragment(Context c, LayoutInflater inflater) {
		super(c, inflater);	
	}

	@Override
	public TimeCapsuleValues setViewValues() {
		TimeCapsuleValues values = new TimeCapsuleValues();
		values.maxValue = 100;
		values.label1 = getString(R.string.activity_graph_legend_perc_of_chg);
		values.percent = true;
		values.data1 = activityData.getBattLevelSeries();
		// The summary value is treated as minutes out of a 1440-minute day; for example, 600 gives
		// 600 white and 840 red in the pie.
		int perc = (int) activityData.getBattLevelSummary();
		values.pieValueWhite = perc;
		values.pieValueRed = 1440 - perc;
        values.summary = getString(R.string.activity_battery_level_summary_text, getMinsString(perc));
		return values;
	}


	@Override
	protected String getTitle() {
		return context.getString(R.string.activity_battery_level_title);
	}


	@Override
	protected int getIcon() {
		return R.drawable.icon_battery;
	}


	@Override
	protected int getFrameLayoutId() {
		return R.id.battery_frag_container;
	}


	@Override
	public TimeCapsuleValues getDefaultValues() {
		TimeCapsuleValues values = new TimeCapsuleValues();
		values.maxValue = 100;
		// Strings are resolved only while the fragment is attached, since getString needs a host;
		// otherwise the label and summary stay unset.
		if (isAdded()) {
			values.label1 = getString(R.string.activity_graph_legend_perc_of_chg);
			values.summary = getString(R.string.activity_error_msg_unable_display_feature);
		}
		values.percent = true;
		values.data1 = EMPTY_VALUES;
		return values;
	}

	@Override
	protected boolean isFeatureEnabled() {
		boolean featureOn = false;
		boolean globalOn = SBGProperties.be().getPropertyValue("GLOBAL_ENABLED", Boolean.class);
		featureOn = globalOn;
		return featureOn;
	}

	@Override
	protected String getErrorString() {
		return context.getString(R.string.activity_error_msg_feature_disabled);
	}
}
