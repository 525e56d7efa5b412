/*
 * A value that is either numeric, holding a double, or text, holding a String. create(boolean)
 * stores "true" or "false" as text, and create(long) widens the long to a double. Calling the
 * numeric accessors on a text value throws IllegalStateException.
 */
package com.solmero.consia.featurecapture.store.attributes;

import javax.annotation.concurrent.Immutable;

@Immutable
public abstract class AttributeValue {

  public abstract boolean isNumeric();

  public abstract String getValue();

  public abstract long getNumbericValue();

  public abstract double getFloatValue();

  public static AttributeValue create(String rawValue) {
    return new StringAttributeValue(rawValue);
  }

  public static AttributeValue create(boolean rawValue) {
    return new StringAttributeValue(Boolean.toString(rawValue));
  }

  public static AttributeValue create(double rawValue) {
    return new NumericAttributeValue(rawValue);
  }

  public static AttributeValue create(long rawValue) {
    // Widening to double loses precision above 2^53.
    return new NumericAttributeValue(rawValue);
  }

  private static class NumericAttributeValue extends AttributeValue {

    private final double value;

    private NumericAttributeValue(double value) {
      this.value = value;
    }

    @Override
    public boolean isNumeric() {
      return true;
    }

    @Override
    public String getValue() {
      // Double.toString turns 3 into "3.0", unlike toString, which prints "3".
      return Double.toString(value);
    }

    @Override
    public long getNumbericValue() {
      // The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
      return (long) value;
    }

    @Override
    public double getFloatValue() {
      return value;
    }

  }

  private static class StringAttributeValue extends AttributeValue {

    private final String value;

    private StringAttributeValue(String rawValue) {
      value = rawValue;
    }

    @Override
    public boolean isNumeric() {
      return false;
    }

    @Override
    public String getValue() {
      return value;
    }

    @Override
    public long getNumbericValue() {
      throw new IllegalStateException("This is not a numeric attribute");
    }

    @Override
    public double getFloatValue() {
      throw new IllegalStateException("This is not a numeric attribute");
    }

  }

  @Override
  public String toString() {
    return isNumeric() ? fmt(getFloatValue()) : getValue();
  }

  private static String fmt(double d) {
    // Whole numbers print with no decimals and others with three: 3.0 gives "3" and 2.71828 gives
    // "2.718". String.format uses the default locale, so the decimal separator can vary.
    String formatted = (d == (long) d) ? String.format("%d", (long) d) : String.format("%.3f", d);
    return formatted;
  }
}
