package com.solmero.consia.battery.app.benefit;

/**
 * Benefit values that are not a benefit: negative, so that callers that add benefits count them as none.
 */
public enum BenefitResult {
    NO_BENEFIT_AVAILABLE(-1),
    CHARGING_TOO_LONG(-2);

    private final int result;

    private BenefitResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
