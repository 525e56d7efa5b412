/*
 * Five per-app override states, each holding a readable label; getName returns that label, not the
 * constant's name().
 */
package com.solmero.consia.battery.app.benefit.impl;

public enum AppOverrideState {
    NO_BLOCK("App No Block"),
    BLOCK_ALLOW_IN_PERIOD("App Block and Allow in period"),
    PARTIAL_BLOCK("App Partial Block"),
    PARTIAL_ALLOW("App Partial Allow"),
    FULL_BLOCK("App Full Block");

    private String name;

    private AppOverrideState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
