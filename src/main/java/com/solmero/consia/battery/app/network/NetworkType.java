/*
 * Preferred-network modes, each paired with the integer code exchanged with the network service.
 */
package com.solmero.consia.battery.app.network;

public enum NetworkType {

    UNKNOWN(-1),
    GSM_WDCMA_AUTO(0),
    WCDMA_ONLY(2),
    GSM_ONLY(1),
    LTE_GSM_WCDMA_AUTO(9),
    LTE_ONLY(11);

    private int type;

    private NetworkType(final int type) {
        this.type = type;
    }

    public int asInt() {
        return this.type;
    }

    /**
     * Linear search; any unmatched code, such as 5, yields UNKNOWN instead of an exception.
     */
    public static NetworkType from(final int type) {
        for (NetworkType item : NetworkType.values()) {
            if (item.asInt() == type) {
                return item;
            }
        }

        return UNKNOWN;
    }

}
