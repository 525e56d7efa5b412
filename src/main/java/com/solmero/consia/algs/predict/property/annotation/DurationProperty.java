/*
 * Declares a field as a duration property with a description, a required TimeUnit, a required long
 * default value and a localUpdate flag; SOURCE retention drops it at compile time.
 */
package com.solmero.consia.algs.predict.property.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.SOURCE)
public @interface DurationProperty {
    String description();
    TimeUnit timeUnit();
    long defaultValue();
    boolean localUpdate() default false;
}
