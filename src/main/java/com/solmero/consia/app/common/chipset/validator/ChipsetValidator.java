package com.solmero.consia.app.common.chipset.validator;

/**
 * The interface for chipset validators. 
 */
public interface ChipsetValidator {

  /**
   * Returns true when the chipset passes this validator's check.
   */
  public boolean validate();

}
