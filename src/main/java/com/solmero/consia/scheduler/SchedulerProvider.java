/*
 * Lets Guice build a new Scheduler on each get call, using the AlarmManager injected into the
 * field.
 */
package com.solmero.consia.scheduler;

import android.app.AlarmManager;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class SchedulerProvider implements Provider<Scheduler> {
    @Inject private AlarmManager alarmManager;
    
    @Override
    public Scheduler get() {
        return new Scheduler(alarmManager);
    }

}
