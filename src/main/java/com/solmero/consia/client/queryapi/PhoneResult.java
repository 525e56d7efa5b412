package com.solmero.consia.client.queryapi;

/**
 * Represents whether a user will be using their phone in a specified timeframe.
 * 
 * The usage boolean denotes whether they are likely or unlikely to use their
 * phone in the specified timeframe.
 * 
 * The probability is phone usage is also provided as a raw double value between
 * 0.0 and 1.0.
 */
public class PhoneResult {

    /**
     * Whether the user will use their phone in a specified timeframe as a boolean.
     * 
     * Note that if this value is true, then the user will be using his or her phone, if it is false then the user will not be using his or her
     * phone. 
     */
    protected boolean use;

    /**
     * The probability that a user will be using their phone on the specified timeframe provided as a required parameter. The probability is of
     * the range of 0.0 to 1.0.
     * 
     * Please note that a value of 1.0 means that the user will certainly be on his phone during the specified time frame, whereas a value of 0.0
     * suggests that the user will not use their phone during this time frame.
     */
    protected double probabilityOfUse;

    /**
     * Instantiates a new phone result.
     *
     * @param use the use state.
     * @param probabilityOfUse the probability of use.
     */
    public PhoneResult(boolean use, double probabilityOfUse) {
        // The 0.0 to 1.0 range in the field docs is not enforced. use is not derived from the
        // probability, so use can be false with a probability of 0.9.
        super();
        this.use = use;
        this.probabilityOfUse = probabilityOfUse;
    }

    /**
     * Gets whether the phone will be used.
     *
     * @return the use state.
     */
    public boolean getUse() {
        return this.use;
    }

    /**
     * Sets whether the phone will be used.
     *
     * @param use the new use state.
     */
    public void setUse(boolean use) {
        // Changing use does not update probabilityOfUse. Set both if they must stay consistent.
        this.use = use;
    }

    /**
     * Gets the probability that the user will be using his phone.
     *
     * @return the probability of phone use for the requested time frame.
     */
    public double getProbabilityOfUse() {
        return this.probabilityOfUse;
    }

    /**
     * Sets the probability of phone use.
     *
     * @param probabilityOfUse the new probability of use.
     */
    public void setProbabilityOfUse(double probabilityOfUse) {
        // No range check. A value such as 1.5 or NaN is kept as given.
        this.probabilityOfUse = probabilityOfUse;
    }

    /* (non-Javadoc)
     * 
     * Provide a String representation of this phone result object in the format 'PhoneResult [...]'
     */
    @Override
    public String toString() {
        return "PhoneResult [use=" + use + ", probabilityOfUse=" + probabilityOfUse + "]";
    }

}
