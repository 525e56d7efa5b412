/*
 * Distance units, each with a scale relative to one kilometre.
 */
package com.solmero.consia.location;

public enum DistanceUnit {
  Mile("Mile","mi",0.6213712),
  Kilometre("Kilometre","km",1),
  Metre("Metre","m",1000);
  
  private final String unit;
  private final String unitAbbreviation;

  
  public double convert(final double distance, final DistanceUnit other) {
    // Divides by this unit's scale to get kilometres, then multiplies by the target's scale. For
    // example, 5 miles to metres is 5 / 0.6213712 × 1000 ≈ 8046.7.
    return distance / this.scale * other.scale;
  }
  
  private final double scale;
  private DistanceUnit(final String unit,final String unitAbbrevation,final double scale) {
    this.unit = unit;
    this.unitAbbreviation = unitAbbrevation;
    this.scale = scale;
  }
  
  @Override
  public String toString() {
    return unit;
  }
  
  public String getShortName() {
    return unitAbbreviation;
  }
}
