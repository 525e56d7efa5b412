package com.solmero.consia.battery.app.benefit.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's user overrides over the benefit period: when they started and ended, and the block they amount to.
 */
public class AppOverride {

    private AppOverrideState type;
    private final List<Long> startTimes = new ArrayList<Long>();
    private final List<Long> endTimes = new ArrayList<Long>();

    public AppOverrideState getType() {
        return type;
    }

    public void setType(AppOverrideState type) {
        this.type = type;
    }

    public List<Long> getStartTimes() {
        return startTimes;
    }

    public List<Long> getEndTimes() {
        return endTimes;
    }

    public void addStartTimes(List<Long> times) {
        startTimes.addAll(times);
    }

    public void addEndTimes(List<Long> times) {
        endTimes.addAll(times);
    }
}
