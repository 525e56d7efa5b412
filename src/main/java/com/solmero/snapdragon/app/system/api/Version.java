package com.solmero.snapdragon.app.system.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for API implementations.
 *
 * Declares which version is implemented in an implementation or interface.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Version {
  /**
   * -1 equals VersionUtils.VERSION_UNKNOWN, so an annotation without a value reads as unknown.
   */
  int value() default -1;
}
