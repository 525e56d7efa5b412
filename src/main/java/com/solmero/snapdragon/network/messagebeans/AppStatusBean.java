/*
 * Holds a flat snapshot of app state values, one private field per value, each reached only
 * through a getter and setter pair, plus a toString that prints every field. It carries no logic:
 * nothing is validated, derived or cross-checked, and each setter simply overwrites its field. It
 * is Serializable, so instances can pass through Java object streams, and its accessors follow the
 * JavaBeans naming pattern.
 */
package com.solmero.snapdragon.network.messagebeans;

import java.io.Serializable;

/**
 * A new instance has every boolean false, every number zero and every String null until a setter
 * runs, so an unset value reads the same as a real false or zero.
 */
public class AppStatusBean implements Serializable {
  /**
   * Java serialization compares this value between writer and reader. If fields are added while it
   * stays 1, older streams still load and the new fields take their defaults; if the number
   * changes, those older streams fail with InvalidClassException.
   */
  private static final long serialVersionUID = 1L;
  private boolean mainAppOn;
  private boolean appRefreshOn;
  private boolean wifiOn;
  /**
   * benefit is an int and benefitTime a long. The class fixes no unit or range for either and
   * stores negative values as given.
   */
  private int benefit;
  private long benefitTime;
  /**
   * Free text: any string, including null or empty, is kept and printed as it is.
   */
  private String inactivityShutdownMode;
  private boolean ongoingNotificationOn;
  /**
   * The three discharge rates are floats, holding about seven significant digits.
   */
  private float benefitIlmDischargeRate;
  private float benefitActiveDischargeRate;
  private float benefitRecalibrateDischargeRate;
  private boolean lpmEnabled;
  /**
   * The setter accepts any int, including negative ones, without a check.
   */
  private int lpmPercentage;
  /**
   * arBgDataOffInactiveLongDuration and wifiUserOverrideMinDuration are longs with no unit fixed
   * in this class, so the code that writes them and the code that reads them have to agree on one.
   */
  private long arBgDataOffInactiveLongDuration;
  private boolean arSkipConnectedChargingRule;
  private long wifiUserOverrideMinDuration;
  private boolean wifiProximityCheck;
  private boolean arShowConnectedState;
  private boolean widgetInstalledBatteryLevel;
  private boolean widgetInstalledMobileData;
  private boolean widgetInstalledMulti;
  private boolean widgetInstalledLPM;
  private boolean inIlm;
  /**
   * numLaunches, numWifiUserChanges and videosLaunched are ints, stored exactly as the caller
   * passes them.
   */
  private int numLaunches;
  private int numWifiUserChanges;
  /**
   * crRegularEnabled and crExtraEnabled are Strings, not booleans, so they can also be null or
   * hold any text. The two show counts are longs, while the other counters are ints.
   */
  private String crRegularEnabled;
  private long crRegularTime;
  private String crExtraEnabled;
  private long crRegularShowCount;
  private long crExtraShowCount;
  private int videosLaunched;
  private boolean videosSubscribed;
  private String glancePromoResp;

  /**
   * Boolean accessors use the is prefix that JavaBeans expects for primitive booleans, so a
   * bean-based reader maps isMainAppOn to the property mainAppOn.
   */
  public boolean isMainAppOn() {
    return this.mainAppOn;
  }

  public void setMainAppOn(final boolean mainAppOn) {
    this.mainAppOn = mainAppOn;
  }

  public boolean isAppRefreshOn() {
    return this.appRefreshOn;
  }

  public void setAppRefreshOn(final boolean appRefreshOn) {
    this.appRefreshOn = appRefreshOn;
  }

  public boolean isWifiOn() {
    return this.wifiOn;
  }

  public void setWifiOn(final boolean wifiOn) {
    this.wifiOn = wifiOn;
  }

  public int getBenefit() {
    return this.benefit;
  }

  public void setBenefit(final int benefit) {
    this.benefit = benefit;
  }

  public long getBenefitTime() {
    return this.benefitTime;
  }

  public void setBenefitTime(final long benefitTime) {
    this.benefitTime = benefitTime;
  }

  public String getInactivityShutdownMode() {
    return this.inactivityShutdownMode;
  }

  public void setInactivityShutdownMode(final String inactivityShutdownMode) {
    this.inactivityShutdownMode = inactivityShutdownMode;
  }

  public boolean isOngoingNotificationOn() {
    return this.ongoingNotificationOn;
  }

  public void setOngoingNotificationOn(final boolean ongoingNotificationOn) {
    this.ongoingNotificationOn = ongoingNotificationOn;
  }

  public float getBenefitIlmDischargeRate() {
    return this.benefitIlmDischargeRate;
  }

  public void setBenefitIlmDischargeRate(final float benefitIlmDischargeRate) {
    this.benefitIlmDischargeRate = benefitIlmDischargeRate;
  }

  public float getBenefitActiveDischargeRate() {
    return this.benefitActiveDischargeRate;
  }

  public void setBenefitActiveDischargeRate(final float benefitActiveDischargeRate) {
    this.benefitActiveDischargeRate = benefitActiveDischargeRate;
  }

  public float getBenefitRecalibrateDischargeRate() {
    return this.benefitRecalibrateDischargeRate;
  }

  public void setBenefitRecalibrateDischargeRate(final float benefitRecalibrateDischargeRate) {
    this.benefitRecalibrateDischargeRate = benefitRecalibrateDischargeRate;
  }

  public boolean isLpmEnabled() {
    return this.lpmEnabled;
  }

  public void setLpmEnabled(final boolean lpmEnabled) {
    this.lpmEnabled = lpmEnabled;
  }

  public int getLpmPercentage() {
    return this.lpmPercentage;
  }

  public void setLpmPercentage(final int lpmPercentage) {
    this.lpmPercentage = lpmPercentage;
  }

  public long getArBgDataOffInactiveLongDuration() {
    return this.arBgDataOffInactiveLongDuration;
  }

  public void setArBgDataOffInactiveLongDuration(final long arBgDataOffInactiveLongDuration) {
    this.arBgDataOffInactiveLongDuration = arBgDataOffInactiveLongDuration;
  }

  public boolean isArSkipConnectedChargingRule() {
    return this.arSkipConnectedChargingRule;
  }

  public void setArSkipConnectedChargingRule(final boolean arSkipConnectedChargingRule) {
    this.arSkipConnectedChargingRule = arSkipConnectedChargingRule;
  }

  public long getWifiUserOverrideMinDuration() {
    return this.wifiUserOverrideMinDuration;
  }

  public void setWifiUserOverrideMinDuration(final long wifiUserOverrideMinDuration) {
    this.wifiUserOverrideMinDuration = wifiUserOverrideMinDuration;
  }

  public boolean isWifiProximityCheck() {
    return this.wifiProximityCheck;
  }

  public void setWifiProximityCheck(final boolean wifiProximityCheck) {
    this.wifiProximityCheck = wifiProximityCheck;
  }

  public boolean isWidgetInstalledBatteryLevel() {
    return this.widgetInstalledBatteryLevel;
  }

  public void setWidgetInstalledBatteryLevel(final boolean widgetInstalledBatteryLevel) {
    this.widgetInstalledBatteryLevel = widgetInstalledBatteryLevel;
  }

  public boolean isWidgetInstalledMobileData() {
    return this.widgetInstalledMobileData;
  }

  public void setWidgetInstalledMobileData(final boolean widgetInstalledMobileData) {
    this.widgetInstalledMobileData = widgetInstalledMobileData;
  }

  public boolean isWidgetInstalledMulti() {
    return this.widgetInstalledMulti;
  }

  public void setWidgetInstalledMulti(final boolean widgetInstalledMulti) {
    this.widgetInstalledMulti = widgetInstalledMulti;
  }

  /**
   * Under the JavaBeans decapitalising rule, only a single leading capital is lowered. So
   * isWidgetInstalledLPM maps to widgetInstalledLPM and isInIlm maps to inIlm, matching the field
   * names.
   */
  public boolean isWidgetInstalledLPM() {
    return this.widgetInstalledLPM;
  }

  public void setWidgetInstalledLPM(final boolean widgetInstalledLPM) {
    this.widgetInstalledLPM = widgetInstalledLPM;
  }

  /**
   * These accessors come after the widget ones, while the field list and toString put
   * arShowConnectedState before them. The order of accessors has no effect on behaviour.
   */
  public boolean isArShowConnectedState() {
    return this.arShowConnectedState;
  }

  public void setArShowConnectedState(final boolean arShowConnectedState) {
    this.arShowConnectedState = arShowConnectedState;
  }

  public boolean isInIlm() {
    return this.inIlm;
  }

  public void setInIlm(final boolean inIlm) {
    this.inIlm = inIlm;
  }

  public int getNumLaunches() {
    return this.numLaunches;
  }

  public void setNumLaunches(final int numLaunches) {
    this.numLaunches = numLaunches;
  }

  public int getNumWifiUserChanges() {
    return this.numWifiUserChanges;
  }

  public void setNumWifiUserChanges(final int numWifiUserChanges) {
    this.numWifiUserChanges = numWifiUserChanges;
  }

  /**
   * Returns the stored String itself, so an unset value comes back as null, not as an empty
   * string.
   */
  public String getCrRegularEnabled() {
    return this.crRegularEnabled;
  }

  public void setCrRegularEnabled(final String crRegularEnabled) {
    this.crRegularEnabled = crRegularEnabled;
  }

  public long getCrRegularTime() {
    return this.crRegularTime;
  }

  public void setCrRegularTime(final long crRegularTime) {
    this.crRegularTime = crRegularTime;
  }

  public String getCrExtraEnabled() {
    return this.crExtraEnabled;
  }

  public void setCrExtraEnabled(final String crExtraEnabled) {
    this.crExtraEnabled = crExtraEnabled;
  }

  public long getCrRegularShowCount() {
    return this.crRegularShowCount;
  }

  public void setCrRegularShowCount(final long crRegularShowCount) {
    this.crRegularShowCount = crRegularShowCount;
  }

  public long getCrExtraShowCount() {
    return this.crExtraShowCount;
  }

  public void setCrExtraShowCount(final long crExtraShowCount) {
    this.crExtraShowCount = crExtraShowCount;
  }

  public int getVideosLaunched() {
    return this.videosLaunched;
  }

  public void setVideosLaunched(final int videosLaunched) {
    this.videosLaunched = videosLaunched;
  }

  public boolean isVideosSubscribed() {
    return this.videosSubscribed;
  }

  public void setVideosSubscribed(final boolean videosSubscribed) {
    this.videosSubscribed = videosSubscribed;
  }

  public String getGlancePromoResp() {
    return this.glancePromoResp;
  }

  public void setGlancePromoResp(final String glancePromoResp) {
    this.glancePromoResp = glancePromoResp;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Appends every field in declaration order as name=value, separated by commas, inside
    // AppStatusBean [ ... ]. For an unset instance the output begins AppStatusBean
    // [mainAppOn=false, appRefreshOn=false, and the String fields show null.
    final StringBuilder builder = new StringBuilder();
    builder.append("AppStatusBean [mainAppOn=");
    builder.append(this.mainAppOn);
    builder.append(", appRefreshOn=");
    builder.append(this.appRefreshOn);
    builder.append(", wifiOn=");
    builder.append(this.wifiOn);
    builder.append(", benefit=");
    builder.append(this.benefit);
    builder.append(", benefitTime=");
    builder.append(this.benefitTime);
    builder.append(", inactivityShutdownMode=");
    // StringBuilder.append writes a null String as the four letters null, so unset text fields
    // never throw here.
    builder.append(this.inactivityShutdownMode);
    builder.append(", ongoingNotificationOn=");
    builder.append(this.ongoingNotificationOn);
    builder.append(", benefitIlmDischargeRate=");
    // Floats use the float overload, so an unset rate prints as 0.0 and a very small one, such as
    // 1.5E-4, in scientific notation.
    builder.append(this.benefitIlmDischargeRate);
    builder.append(", benefitActiveDischargeRate=");
    builder.append(this.benefitActiveDischargeRate);
    builder.append(", benefitRecalibrateDischargeRate=");
    builder.append(this.benefitRecalibrateDischargeRate);
    builder.append(", lpmEnabled=");
    builder.append(this.lpmEnabled);
    builder.append(", lpmPercentage=");
    builder.append(this.lpmPercentage);
    builder.append(", arBgDataOffInactiveLongDuration=");
    builder.append(this.arBgDataOffInactiveLongDuration);
    builder.append(", arSkipConnectedChargingRule=");
    builder.append(this.arSkipConnectedChargingRule);
    builder.append(", wifiUserOverrideMinDuration=");
    builder.append(this.wifiUserOverrideMinDuration);
    builder.append(", wifiProximityCheck=");
    builder.append(this.wifiProximityCheck);
    builder.append(", arShowConnectedState=");
    builder.append(this.arShowConnectedState);
    builder.append(", widgetInstalledBatteryLevel=");
    builder.append(this.widgetInstalledBatteryLevel);
    builder.append(", widgetInstalledMobileData=");
    builder.append(this.widgetInstalledMobileData);
    builder.append(", widgetInstalledMulti=");
    builder.append(this.widgetInstalledMulti);
    builder.append(", widgetInstalledLPM=");
    builder.append(this.widgetInstalledLPM);
    builder.append(", inIlm=");
    builder.append(this.inIlm);
    builder.append(", numLaunches=");
    builder.append(this.numLaunches);
    builder.append(", numWifiUserChanges=");
    builder.append(this.numWifiUserChanges);
    builder.append(", crRegularEnabled=");
    builder.append(this.crRegularEnabled);
    builder.append(", crRegularTime=");
    builder.append(this.crRegularTime);
    builder.append(", crExtraEnabled=");
    builder.append(this.crExtraEnabled);
    builder.append(", crRegularShowCount=");
    builder.append(this.crRegularShowCount);
    builder.append(", crExtraShowCount=");
    builder.append(this.crExtraShowCount);
    builder.append(", videosLaunched=");
    builder.append(this.videosLaunched);
    builder.append(", videosSubscribed=");
    builder.append(this.videosSubscribed);
    builder.append(", glancePromoResp=");
    builder.append(this.glancePromoResp);
    // toString reads each field by name, so any new field must also be appended here or it is left
    // out of the output.
    builder.append("]");
    return builder.toString();
  }

}
