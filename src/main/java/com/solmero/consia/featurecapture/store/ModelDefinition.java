/*
 * Describes a model by its name, its attribute definitions and a multi-class flag;
 * BOOLEAN_DISCRETE_SET holds the two strings "true" and "false" as a ready-made value set for
 * boolean discrete attributes.
 */
package com.solmero.consia.featurecapture.store;

import com.google.common.collect.ImmutableSet;
import com.solmero.consia.featurecapture.store.attributes.definition.AttributesDefinition;

import java.util.Set;

public interface ModelDefinition {

  public static final Set<String> BOOLEAN_DISCRETE_SET = ImmutableSet.of("true", "false");

  public abstract String getName();

  public abstract AttributesDefinition attributes();

  public abstract boolean isMultiClass();

}
