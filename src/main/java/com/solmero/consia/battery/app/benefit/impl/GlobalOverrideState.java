/*
 * Lists five global override states, each with a readable label that getName returns.
 */
package com.solmero.consia.battery.app.benefit.impl;

public enum GlobalOverrideState {

    NO_BLOCK("Global No Block"),
    BLOCK_ALLOW_IN_PERIOD("Block and Allow in period"),
    PARTIAL_BLOCK("Global Partial Block"),
    PARTIAL_ALLOW("Global Partial Allow"),
    FULL_BLOCK("Global Full Block");
    
    private String name;
    
    private GlobalOverrideState(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
