/*
 * Runtime field annotation that DatabaseTableHouseKeeper looks for to choose its date column;
 * timeUnit defaults to milliseconds.
 */
package com.solmero.consia.data.housekeep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface HouseKeepingDate {

    public TimeUnit timeUnit() default TimeUnit.MILLISECONDS;
}
