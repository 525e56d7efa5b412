/*
 * Describes one input column: its name, whether it is numeric, and, for discrete columns, the set
 * of values it may take. The constructor is private, so the two nested subclasses are the only
 * kinds, and the factory methods are the only way to create an attribute.
 */
package com.solmero.consia.featurecapture.store.attributes;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

@Immutable
public abstract class Attribute {

  public static final String numeric = "numeric";

  public static final String discrete = "discrete";

  private final String name;

  private final Set<String> possibleValues;

  public abstract boolean isNum();

  private Attribute(String name, Set<String> possibleValues) {
    this.name = name;
    this.possibleValues = possibleValues;
  }

  public static Attribute create(String name, String type, Set<String> possibleValues) {
    // Only the exact, case-sensitive string "numeric" gives a numeric attribute. Any other type
    // string, including a misspelling, gives a discrete attribute, which then needs a non-null
    // value set.
    return type.equals(numeric) ? createNumeric(name) : createDiscrete(name, possibleValues);
  }

  public static Attribute createNumeric(String name) {
    return new NumericAttribute(name);
  }

  public static Attribute createDiscrete(String name, Set<String> possibleValues) {
    // Numeric attributes ignore the value set, but discrete ones fail here with
    // NullPointerException when it is null.
    Preconditions.checkNotNull(possibleValues);
    return new DiscreteAttribute(name, possibleValues);
  }

  public Set<String> getPossibleValues() {
    return possibleValues;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "Attribute [name=" + name + ", isNum=" + isNum() + ", possibleValues=" + possibleValues + "]";
  }

  private static class NumericAttribute extends Attribute {

    protected NumericAttribute(String name) {
      // Numeric attributes get an empty set, so getPossibleValues never returns null.
      super(name, Collections.<String> emptySet());
    }

    @Override
    public boolean isNum() {
      return true;
    }
  }

  private static class DiscreteAttribute extends Attribute {

    protected DiscreteAttribute(String name, Set<String> possibleValues) {
      super(name, possibleValues);
    }

    @Override
    public boolean isNum() {
      return false;
    }
  }

}
