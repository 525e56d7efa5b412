/*
 * Wi-Fi variant of the time capsule lozenge: its hooks supply the name, title, icon, container id
 * and values. setViewValues copies the radio-on and connected series and summaries from
 * activityData into a TimeCapsuleValues and builds the pie and summary from them. getDefaultValues
 * gives an empty-series fallback with an error summary. isFeatureEnabled and getErrorString share
 * a Google services check, so the error text shown agrees with why the feature is off.
 */
package com.solmero.snapdragon.app.fragments.activity;

import android.content.Context;
import android.view.LayoutInflater;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.data.property.SBGProperties;
import com.solmero.snapdragon.app.utils.SystemUtil;

public class WifiLozengeFragment extends TimeCapsuleLozengeFragment {
  public WifiLozengeFragment() {
    super();
  }
  
  public WifiLozengeFragment(Context context, LayoutInflater inflater) {
    super(context, inflater);
  }

  @Override
  protected String getName() {
    return "WifiLozengeFragment";    
  }

  @Override
  public TimeCapsuleValues setViewValues() {
    TimeCapsuleValues values = new TimeCapsuleValues();
    values.maxValue = 60;
    values.label1 = getString(R.string.activity_graph_legend_wifi_on);
    values.label2 = getString(R.string.activity_graph_legend_wifi_connected);
    values.data1 = activityData.getWifiRadioOnSeries();
    values.data2 = activityData.getWifiConnectedSeries();
    values.percent = false;
    // The summaries are cast to int, so any fractional part is dropped before they feed the pie
    // and the summary text.
    int radioOn = (int) activityData.getWifiRadioOnSummary();
    int connected = (int) activityData.getWifiConnectedSummary();
    values.pieValueWhite = radioOn;
    // Red is the rest of a day's 1440 minutes. For example, radioOn 300 gives white 300 and red
    // 1140.
    values.pieValueRed = 24 * 60 - radioOn;
    values.summary = getString(R.string.activity_wifi_summary_text,
        getMinsString(radioOn), getMinsString(connected));
    return values;
  }

  @Override
  protected String getTitle() {
    return context.getString(R.string.activity_wifi_title);
  }

  @Override
  protected int getIcon() {
    return (R.drawable.icon_wifi);
  }

  @Override
  protected int getFrameLayoutId() {
    return (R.id.wifi_frag_container);
          
  }

  @Override
  public TimeCapsuleValues getDefaultValues() {
    TimeCapsuleValues values = new TimeCapsuleValues();
    values.maxValue = 60;
    // Fragment.getString needs an attached fragment, so labels and summary are set only when
    // added; otherwise they stay null. The pie values stay 0 either way.
    if (isAdded()) {
      values.label1 = getString(R.string.activity_graph_legend_wifi_on);
      values.label2 = getString(R.string.activity_graph_legend_wifi_connected);
      values.summary =
            getString(R.string.activity_error_msg_unable_display_feature);
    }
    values.data1 = EMPTY_VALUES;
    values.data2 = EMPTY_VALUES;
    values.percent = false;
    return values;
  }

  @Override
  protected boolean isFeatureEnabled() {
    boolean wifiState = SBGProperties.be().getPropertyValue("WIFI_MGMT_ENABLED", Boolean.class);
    boolean globalValue = SBGProperties.be().getPropertyValue("GLOBAL_ENABLED", Boolean.class);
    final boolean isGoogleServicesInstalled = SystemUtil
        .isGoogleServicesInstalled(context);
    // The feature shows only when both properties and Google services are all true.
    return globalValue && wifiState
        && isGoogleServicesInstalled;
  }

  @Override
  protected String getErrorString() {
    final boolean isGoogleServicesInstalled = SystemUtil.isGoogleServicesInstalled(context);
    // With Google services present, the feature must have been turned off, so the disabled message
    // is used; without them, the not-supported message is used.
    return isGoogleServicesInstalled
        ? context.getString(R.string.activity_error_msg_feature_disabled)
        : context.getString(R.string.activity_error_msg_wifi_feat_not_supported);
  }
}
