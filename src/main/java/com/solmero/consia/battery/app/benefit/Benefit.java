package com.solmero.consia.battery.app.benefit;

/**
 * Contract for a feature's battery benefit figure, for a single day.
 */
public interface Benefit {    
    /**
     * Get the amount that the device benefited for a single day from some feature
     *
     * @return the amount of the benefit
     */
    public int getBenefit();
}
