/*
 * Mutable holder for a charge prediction: a flag for whether a charge is expected, plus its start
 * and end values, with setters and a readable string form.
 */
package com.solmero.consia.client.queryapi;

/**
 * Battery charge response.
 */
public class BatteryChargeResult {
	
	protected boolean willCharge;

	protected long chargeStart;

	protected long chargeEnd;

    /**
     * Leaves willCharge false and both times at zero, so an unset result reads as no charge.
     */
    public BatteryChargeResult() {
    }

    public BatteryChargeResult(boolean willCharge, long chargeStart, long chargeEnd) {
        this.willCharge = willCharge;
        this.chargeStart = chargeStart;
        this.chargeEnd = chargeEnd;
    }

    /**
     * This accessor has no get or is prefix, unlike the other getters.
     */
    public boolean willCharge() {
        return willCharge;
    }

    public void setWillCharge(boolean willCharge) {
        this.willCharge = willCharge;
    }

    public long getChargeStart() {
        return chargeStart;
    }

    public void setChargeStart(long chargeStart) {
        this.chargeStart = chargeStart;
    }

    public long getChargeEnd() {
        return chargeEnd;
    }

    public void setChargeEnd(long chargeEnd) {
        this.chargeEnd = chargeEnd;
    }
    
    @Override
    public String toString() {
        // Output looks like "BatteryChargeResult [willCharge=true, chargeStart=100,
        // chargeEnd=200]".
        final StringBuilder builder = new StringBuilder();
        builder.append("BatteryChargeResult [willCharge=")
               .append(this.willCharge)
               .append(", chargeStart=")
               .append(this.chargeStart)
               .append(", chargeEnd=")
               .append(this.chargeEnd)
               .append("]");

        return builder.toString();
    }
}
