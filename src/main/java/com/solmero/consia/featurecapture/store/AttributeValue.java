/*
 * Wraps one cell value as either a string or a boxed number. Booleans are stored as the strings
 * "true" or "false", so only the double and long factories produce values that report as numeric.
 */
package com.solmero.consia.featurecapture.store;

import javax.annotation.concurrent.Immutable;

@Immutable
public class AttributeValue {
  
  private final Object value;
  
  private AttributeValue(Object value) {
    super();
    this.value = value;
  }

  public static AttributeValue create(final String value) {
    return new AttributeValue(value);
  }
  
  public static AttributeValue create(final double value) {
    return new AttributeValue(value);
  }
  
  public static AttributeValue create(final long value) {
    return new AttributeValue(value);
  }
  
  public static AttributeValue create(final boolean value) {
    return new AttributeValue(Boolean.toString(value));
  }
  
  public boolean isNumberic() {
    return value instanceof Number;
  }
  
  public String getValue() {
    return value.toString();
  }
  
  public long getNumbericValue() {
    // Conversion goes through the string form, so 2.9 becomes 2 by truncation and a non-numeric
    // string throws NumberFormatException.
    return Double.valueOf(value.toString()).longValue();
  }
  
  public double getFloatValue() {
    return Double.valueOf(value.toString());
  }
  
  @Override
  public String toString() {
    // A long 7 prints as "7" and 0.12345 as "0.123".
    return isNumberic() ? fmt(getFloatValue()) : (String)value;
  }
  
  // whole numbers without decimals, others with three decimal places
  private static String fmt(double d) {
    return d == (long) d ? String.format("%d", Long.valueOf((long)d)) : String
        .format("%.3f", Double.valueOf(d));
  }
  
}
