/*
 * Persists whether each action is enabled and the last state recorded for it. The action string
 * itself is the primary key, so there is at most one row per action.
 */
package com.solmero.consia.battery.app.data.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "LPMFeatures")
public class LPMFeaturesEntity {

    /**
     * Being the key, it must be non-null and unique across rows.
     */
    @Id
    @Column(nullable = false)
    private String action;

    @Column
    private boolean enabled;

    @Column
    private String lastState;

    public LPMFeaturesEntity() {
        super();
    }

    /**
     * Leaves lastState null; the three-argument form sets it at creation.
     */
    public LPMFeaturesEntity(String action, boolean enabled) {
        this.action = action;
        this.enabled = enabled;
    }

    public LPMFeaturesEntity(String action, boolean enabled, String lastState) {
        this.action = action;
        this.enabled = enabled;
        this.lastState = lastState;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLastState() {
        return lastState;
    }

    public void setLastState(String lastState) {
        this.lastState = lastState;
    }

    /**
     * Quotes each value, so a missing state prints as lastState='null'.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LPMFeaturesEntity:");
        sb.append("{action='").append(action).append('\'');
        sb.append(", enabled='").append(enabled).append('\'');
        sb.append(", lastState='").append(lastState).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
