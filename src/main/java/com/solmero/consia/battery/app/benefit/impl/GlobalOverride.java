package com.solmero.consia.battery.app.benefit.impl;

import java.util.List;

/**
 * The user's global overrides over the benefit period: when they started and ended, and the block they amount to.
 */
public class GlobalOverride {

    private GlobalOverrideState type;
    private List<Long> startTimes;
    private List<Long> endTimes;

    public GlobalOverrideState getType() {
        return type;
    }

    public void setType(GlobalOverrideState type) {
        this.type = type;
    }

    public List<Long> getStartTimes() {
        return startTimes;
    }

    public void setStartTimes(List<Long> startTimes) {
        this.startTimes = startTimes;
    }

    public List<Long> getEndTimes() {
        return endTimes;
    }

    public void setEndTimes(List<Long> endTimes) {
        this.endTimes = endTimes;
    }
}
