/*
 * Describes one column of a feature table: its name, whether it holds numbers, and a set of
 * allowed values. Instances come only from the static factories, and each of them rejects a null
 * value set before construction.
 */
package com.solmero.consia.featurecapture.store;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

@Immutable
public class Attribute {
  
  static final String numeric = "numeric";
  
  static final String discrete = "discrete";
  
  private final String name;
  private final Set<String> possibleValues;
  private final boolean isNum;
  
  private Attribute(final String name, final String type, final Set<String> possibleValues) {
    this.name = name;
    this.possibleValues = possibleValues;
    // Only the exact type string "numeric" makes the attribute numeric; "discrete", "string" or
    // any other text is treated as non-numeric, and a null type throws NullPointerException here.
    this.isNum = type.equals(numeric);
  }
  
  static Attribute create(String name, String type, Set<String> possibleValues) {
    Preconditions.checkNotNull(possibleValues);
    
    return new Attribute(name, type, possibleValues);
  }
  
  static Attribute createNumeric(String name) {
    return create(name, "numeric", Collections.<String>emptySet());
  }
  
  public static Attribute createDiscrete(String name, Set<String> values) {
    return create(name, discrete, values);
  }
  
  /**
   * The set is returned as it was passed in, so whether callers can change it depends on the set
   * the factory received.
   */
  public Set<String> getPossibleValues() {
    return possibleValues;
  }
  
  String getName() {
    return name;
  }
  
  boolean isNum() {
    return isNum;
  }
  
  @Override
  public String toString() {
    return "Attribute [name=" + name + ", isNum=" + isNum + ", possibleValues=" + possibleValues + "]";
  }
}
