package com.solmero.consia.server.common;

/**
 * Rule operator
 * 
 */
public enum RuleOperator {
  // Increment something
  INCREMENT,
  // Decrement something
  DECREMENT;
}
