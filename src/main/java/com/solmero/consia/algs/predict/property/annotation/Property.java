/*
 * Declares a field as a string property with a description, a required string default and a
 * localUpdate flag, kept in source only.
 */
package com.solmero.consia.algs.predict.property.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.SOURCE)
public @interface Property {
	String description();
	boolean localUpdate() default false;
	String defaultValue();
}
