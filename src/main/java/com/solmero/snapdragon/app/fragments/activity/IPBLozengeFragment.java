/*
 * Fills the inactivity lozenge with a minutes series on a 60 scale, a pie over the 1440 minutes of
 * a day, and a summary in minutes. It is enabled only when the global property is on and the
 * inactivity shutdown mode is anything other than OFF.
 */
package com.solmero.snapdragon.app.fragments.activity;

import android.content.Context;
import android.view.LayoutInflater;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.data.property.SBGProperties;

public class IPBLozengeFragment extends TimeCapsuleLozengeFragment {

	public IPBLozengeFragment() {
	}

	@Override
	protected String getName() {
		return "IPBLozengeFragment";
	}
	
	public IPBLozengeFragment(Context c, LayoutInflater inflater) {
		super(c, inflater);	
	}

	@Override
	public TimeCapsuleValues setViewValues() {
		TimeCapsuleValues values = new TimeCapsuleValues();
		values.maxValue = 60;
		values.label1 = getString(R.string.activity_graph_legend_ipb_active);
		values.data1 = activityData.getIpbSeries();
		values.percent = false;
		// The summary is cast to whole minutes; for example, 90 puts 90 in white and 1350 in red.
		int perc = (int) activityData.getIpbSummary();
		values.pieValueWhite = perc;
		values.pieValueRed = 1440 - perc;
        values.summary = getString(R.string.activity_ipb_summary_text, getMinsString(perc));

		return values;
	}


	@Override
	protected String getTitle() {
		return context.getString(R.string.activity_ipb_title);
	}


	@Override
	protected int getIcon() {
		return R.drawable.icon_zzz;
	}

	@Override
	protected int getFrameLayoutId() {
		return R.id.ipb_frag_container;
	}


	@Override
	public TimeCapsuleValues getDefaultValues() {
		TimeCapsuleValues values = new TimeCapsuleValues();
		values.maxValue = 60;
		// The label and summary are resolved only while the fragment is attached to a host.
		if (isAdded()) {
			values.label1 = getString(R.string.activity_graph_legend_ipb_active);
			values.summary = getString(R.string.activity_error_msg_unable_display_feature);
		}
		values.data1 = EMPTY_VALUES;
		values.percent = false;
		return values;
	}

	@Override
	protected boolean isFeatureEnabled() {
		boolean featureOn = false;
		// The mode name is compared ignoring case, so "off" and "OFF" both disable the lozenge.
		// Any other string, and also a null value, counts as on.
		boolean ipbOn = !BatteryAppConstants.InactivityShutdownMode.OFF.name().equalsIgnoreCase(
                (String)SBGProperties.be().getPropertyValue("INACTIVITY_SHUTDOWN",
                String.class));
		boolean globalOn = SBGProperties.be().getPropertyValue("GLOBAL_ENABLED", Boolean.class);
		featureOn = globalOn && ipbOn;
		return featureOn;
	}


	@Override
	protected String getErrorString() {
		return context.getString(R.string.activity_error_msg_feature_disabled);
	}
}
