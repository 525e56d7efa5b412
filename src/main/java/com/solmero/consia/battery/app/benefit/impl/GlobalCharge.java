package com.solmero.consia.battery.app.benefit.impl;

import java.util.List;

/**
 * When the phone was put on charge and taken off it over the benefit period.
 */
public class GlobalCharge {

    private List<Long> onTimes;
    private List<Long> offTimes;

    public List<Long> getOnTimes() {
        return onTimes;
    }

    public void setOnTimes(List<Long> onTimes) {
        this.onTimes = onTimes;
    }

    public List<Long> getOffTimes() {
        return offTimes;
    }

    public void setOffTimes(List<Long> offTimes) {
        this.offTimes = offTimes;
    }
}
