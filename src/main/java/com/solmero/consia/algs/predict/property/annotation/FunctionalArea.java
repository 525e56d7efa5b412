/*
 * Tags a type with the name of the functional area it belongs to; with SOURCE retention it never
 * reaches the class file.
 */
package com.solmero.consia.algs.predict.property.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.TYPE})
@Retention(value = RetentionPolicy.SOURCE)
public @interface FunctionalArea {
    String name();
}
