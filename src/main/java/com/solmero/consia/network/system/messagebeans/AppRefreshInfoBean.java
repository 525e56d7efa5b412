/*
 * Carries one app's refresh settings as a mutable, serializable bean: a name, a package string, a
 * default refresh state and two reprieve integers. Setters do no checks, so unset strings and the
 * state stay null and the integers stay 0.
 */
package com.solmero.consia.network.system.messagebeans;

import com.solmero.consia.server.common.AppRefreshStateType;

import java.io.Serializable;

public class AppRefreshInfoBean implements Serializable {
    
    /**
     * Java serialization rejects a stream whose id differs, so change this value only when old
     * serialized forms should be refused.
     */
    private static final long serialVersionUID = 1L;
    
    private String name;
    private String pkg;
    private AppRefreshStateType defaultState;
    private int reprieveFrequency;
    private int reprieveDuration;
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getPkg() {
        return pkg;
    }
    public void setPkg(String pkg) {
        this.pkg = pkg;
    }
    public AppRefreshStateType getDefaultState() {
        return defaultState;
    }
    public void setDefaultState(AppRefreshStateType defaultState) {
        this.defaultState = defaultState;
    }
    public int getReprieveFrequency() {
        return reprieveFrequency;
    }
    public void setReprieveFrequency(int reprieveFrequency) {
        this.reprieveFrequency = reprieveFrequency;
    }
    public int getReprieveDuration() {
        return reprieveDuration;
    }
    public void setReprieveDuration(int reprieveDuration) {
        this.reprieveDuration = reprieveDuration;
    }
    
}
