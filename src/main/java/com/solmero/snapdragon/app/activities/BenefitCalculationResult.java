package com.solmero.snapdragon.app.activities;

import android.content.Context;

import com.solmero.consia.battery.app.benefit.BenefitFactory;
import com.solmero.consia.battery.app.benefit.BenefitUtils;
import com.solmero.consia.client.benefit.Result;
import com.solmero.consia.client.benefit.Status;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.data.property.SBGProperties;
import com.solmero.snapdragon.app.utils.SystemUtil;

/**
 * Wraps the BackEnd API Result object to use with the activities.
 * 
 */
class BenefitCalculationResult {
  private Context context;
  private Result result = null;
  private ResultDisplayMode displayMode;
  private String benefitUIDescription = "";        /* Text for benefit UI fragment in home screen*/
  private String dlgMessage = "";                  /* Dialog message to be displayed */

  private String txtSavings = "";                 /* Savings text */
  
  private float actualSavings = 0.0f;
  private float savings = 0.0f;
  private Status status = Status.FAIL;

  /**
   * Defines the line item display mode of the txtSavings field
   */
  public enum ResultDisplayMode {
    RECALIBRATING, ERROR, WITH_SAVINGS, CALCULATING, CALCULATING_WITH_IDR;
  }

  /**
   * A null result counts as FAIL. All text and the mode are worked out here, so the getters need
   * no further call.
   */
  public BenefitCalculationResult(Context context, Result result) {
    this.context = context;
    if (result != null) {
      this.result = result;
      this.status = this.result.getStatus();
    } else {
      this.status = Status.FAIL;
    }

    generateResults();
  }

  /**
   * Null after the learning-mode branch of generateResults, which sets no display mode.
   */
  public ResultDisplayMode getDisplayMode() {
    return this.displayMode;
  }
  
  public String getUIDescription() {
    return this.benefitUIDescription;
  }

  public String getDialogMessage() {
    return this.dlgMessage;
  }

  public String getSavingsText() {
    return this.txtSavings;
  }

  /**
   * Fills in the display mode and texts depending on recalibration, learning mode and the result status.
   */
  private void generateResults() {
    // Recalibration is checked first and wins over both the learning-mode wait and the result
    // status.
    if (SystemUtil.isInReCalibrationMode()) {
      this.displayMode = ResultDisplayMode.RECALIBRATING;
      this.dlgMessage = this.context.getString(R.string.message_benefit_dlg_recal_in_progress);
      this.benefitUIDescription = this.context.getString(R.string.message_benefit_recal_in_progress);
    } else if (!BenefitUtils.isOutOfLearningModeLongEnough()) {
      /* Not out of learning mode long enough yet; display mode stays unset */
      this.dlgMessage = this.context.getString(R.string.message_benefit_dlg_no_active_data);
      this.benefitUIDescription = this.context.getString(R.string.message_benefit_awaiting_calculation); 
    } else if (status != Status.SUCCESS) {
      generateFailedResult();
    } else {
      
      if(result != null)
        this.actualSavings = result.getValue();
      
      generateSuccessResult();
    }
  }

  /**
   * Generates the results based on the available savings data. Stores the values into member variables to be consumed by the
   * activity.
   */
  private void generateSuccessResult() {
    this.savings = 0;
    /* Ensure it's not a negative value */
    if (actualSavings < 0.0f)
      savings = Math.round(Math.abs(actualSavings));
    
    /*
     * Values below 1 are treated as a fraction and multiplied by 100 to get the percent
     */
    if (savings < 1) {
      savings *= 100.0f;
    }

    /* Read limit values from the properties */
    int lowerLimit = SBGProperties.consia().getPropertyValue("BATTERY_BENEFIT_SAVINGS_LOWER_LIMIT", Integer.class);
    int firstUpperLimit = SBGProperties.consia().getPropertyValue("BATTERY_BENEFIT_SAVINGS_FIRST_UPPER_LIMIT", Integer.class);
    int secondUpperLimit = SBGProperties.consia().getPropertyValue("BATTERY_BENEFIT_SAVINGS_SECOND_UPPER_LIMIT",
        Integer.class);

    // Every savings value ends up in exactly one range. With lower 5, first 30 and second 50: 3 or
    // 60 gives ERROR, 20 shows "20%", and 40 is capped to "30%".
    if (savings < lowerLimit) {
      generateBelowLowLimit();
    } else if (savings >= lowerLimit && savings <= firstUpperLimit) {
      generateBetweenLowerAndFirstUpper();
    } else if (savings > firstUpperLimit && savings <= secondUpperLimit) {
      generateBetweenFirstAndSecondUpper(firstUpperLimit);
    } else if (savings > secondUpperLimit) {
      generateAboveSecondUpper();
    }
  }

  private void generateAboveSecondUpper() {
    // Gives the same output as generateBelowLowLimit: both out-of-range cases look identical to
    // the user.
    int benefit = BenefitFactory.getInstance().getBenefit();
    dlgMessage = String.format(context.getString(R.string.message_benefit_dlg_outside_range), benefit);
    benefitUIDescription = context.getString(R.string.message_benefit_outside_range);
    txtSavings = "";
    displayMode = ResultDisplayMode.ERROR;
  }

  private void generateBetweenFirstAndSecondUpper(int firstUpperLimit) {
    dlgMessage = String.format(context.getString(R.string.message_benefit_dlg_high), firstUpperLimit);
    // Shows the first upper limit, not the measured savings. For example, a limit of 30 gives
    // "30%".
    txtSavings = String.format("%.0f", (float) firstUpperLimit) + "%";
    benefitUIDescription = context.getString(R.string.message_benefit_high);
    displayMode = ResultDisplayMode.WITH_SAVINGS;
  }

  private void generateBetweenLowerAndFirstUpper() {
    dlgMessage = String.format(context.getString(R.string.message_benefit_dlg_normal), (int) savings);
    // "%.0f" prints no decimals, so the savings text is a whole percent.
    txtSavings = String.format("%.0f", savings) + "%";
    benefitUIDescription = context.getString(R.string.message_benefit_normal);
    displayMode = ResultDisplayMode.WITH_SAVINGS;
  }

  private void generateBelowLowLimit() {
    int benefit = BenefitFactory.getInstance().getBenefit();
    dlgMessage = String.format(context.getString(R.string.message_benefit_dlg_outside_range), benefit);
    benefitUIDescription = context.getString(R.string.message_benefit_outside_range);
    txtSavings = "";
    displayMode = ResultDisplayMode.ERROR;
  }

  // Either of the IDR or ILM or both are unavailable.
  private void generateFailedResult() {
    // All three rates are read on every call; a rate equal to Float.MAX_VALUE counts as
    // unavailable.
    float ilmDischargeRate = SBGProperties.consia().getPropertyValue("BATTERY_BENEFIT_ILM_DISCHARGE_RATE", Float.class);
    float activeDischargeRate = SBGProperties.consia().getPropertyValue("BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE", Float.class);
    float recalibrateDischargeRate = SBGProperties.consia().getPropertyValue("BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE",
        Float.class);

    // Stays CALCULATING in every branch except the one where the ILM rate is known and the active
    // rate is not.
    displayMode = ResultDisplayMode.CALCULATING; // this is default

    /* Float.MAX_VALUE marks an unavailable discharge rate */
    if (ilmDischargeRate == Float.MAX_VALUE && recalibrateDischargeRate == Float.MAX_VALUE && activeDischargeRate != Float.MAX_VALUE) {
      /* Both ILM and recal DR are not available */
      dlgMessage = context.getString(R.string.message_benefit_dlg_no_ilm_recal_data);
      // This branch and the next give the same texts, so when ILM and recal rates are both missing
      // the active rate changes nothing.
      benefitUIDescription = context.getString(R.string.message_benefit_awaiting_calculation);
    } else if (ilmDischargeRate == Float.MAX_VALUE && recalibrateDischargeRate == Float.MAX_VALUE
        && activeDischargeRate == Float.MAX_VALUE) {
      /* ILM, Active and recal DR are not available */
      dlgMessage = context.getString(R.string.message_benefit_dlg_no_ilm_recal_data);
      benefitUIDescription = context.getString(R.string.message_benefit_awaiting_calculation);
    } else if (ilmDischargeRate != Float.MAX_VALUE && activeDischargeRate == Float.MAX_VALUE) {
      // ILM DR is available but active DR is not.
      dlgMessage = context.getString(R.string.message_benefit_dlg_no_active_data);
      benefitUIDescription = context.getString(R.string.message_benefit_awaiting_calculation);
      // This is the only place that sets CALCULATING_WITH_IDR.
      displayMode = ResultDisplayMode.CALCULATING_WITH_IDR;
    } else { // Default
      dlgMessage = context.getString(R.string.message_benefit_dlg_no_ilm_recal_data);
      benefitUIDescription = context.getString(R.string.message_benefit_awaiting_calculation);
    }

  }
}
