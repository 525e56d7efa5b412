/*
 * Holds one persisted record of refresh state for a feature. It records whether the user has taken
 * control and over which time window, whether polling is active and its window, the last action
 * run and when, an action reference, and two inactivity-shutdown timestamps. All times are plain
 * long values, so a time never set on a new instance is 0 rather than null. The class has no logic
 * of its own: callers fill it through a constructor or the setters, and a JPA provider loads and
 * stores it field by field.
 */
package com.solmero.consia.battery.app.data.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * The entity name GlobalRefreshState, not the class name, is what JPQL queries must use to refer
 * to this type.
 */
@Entity(name="GlobalRefreshState")
public class GlobalRefreshStateEntity {

    /**
     * The provider assigns the key when the row is first persisted. Until then the primitive field
     * holds 0, unless setId is called.
     */
    @GeneratedValue
	@Id
	private long id;
	
	@Column
	private String feature;
	
	@Column
	private boolean userControl;
	
	@Column
	private long userControlSinceDate;
	
	@Column
	private long userControlUntilDate;
	
	@Column
	private boolean userControlUntilMove;
	
	@Column
	private long pollingSinceDate;
	
    @Column
    private String lastRanAction;
    
    @Column
    private long lastRanDate;
    
    /**
     * Mapping annotations sit on fields, so the column name comes from this field name, while the
     * accessors are isPolling and setPolling.
     */
    @Column
    private boolean isPolling;
    
    @Column
    private String actionRef;
    
    @Column
    private long pollingUntilDate;
    
    @Column
    private long stopInactivityShutdownSinceDate;
    
    @Column
    private long enterInactivityShutdownSinceDate;

	/**
	 * No-argument constructor that JPA needs to create instances on load; actionRef and every
	 * other reference field start null here.
	 */
	public GlobalRefreshStateEntity(){}
	
	/**
	 * Builds a record without the polling end or the two inactivity-shutdown times, which stay 0.
	 * actionRef is set to an empty string, so it is not null on this path, unlike after the
	 * no-argument constructor.
	 */
	public GlobalRefreshStateEntity(String feature, boolean userControl, long userControlSinceDate, long userControlUntilDate,
			boolean userControlUntilMove, long pollingSinceDate, String lastRanAction, long lastRanDate,
			boolean isPolling) {
		super();
		this.feature = feature;
		this.userControl = userControl;
		this.userControlSinceDate = userControlSinceDate;
		this.userControlUntilDate = userControlUntilDate;
		this.userControlUntilMove = userControlUntilMove;
		this.pollingSinceDate = pollingSinceDate;
		this.lastRanAction = lastRanAction;
		this.lastRanDate = lastRanDate;
		this.isPolling = isPolling;
		this.actionRef = "";
	}
	
	/**
	 * Delegates the first nine values to the shorter constructor, so actionRef is also initialised
	 * empty here, then fills in the three remaining times.
	 */
	public GlobalRefreshStateEntity(String feature, boolean userControl, long userControlSinceDate,
                                    long userControlUntilDate, boolean userControlUntilMove, long pollingSinceDate,
                                    String lastRanAction, long lastRanDate, boolean isPolling, long pollingUntilDate,
                                    long stopInactivityShutdownSinceDate, long enterInactivityShutdownSinceDate) {
        this(feature, userControl, userControlSinceDate, userControlUntilDate, userControlUntilMove, pollingSinceDate,
                lastRanAction, lastRanDate, isPolling);
        this.pollingUntilDate = pollingUntilDate;
        this.stopInactivityShutdownSinceDate = stopInactivityShutdownSinceDate;
        this.enterInactivityShutdownSinceDate = enterInactivityShutdownSinceDate;
    }

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getFeature() {
		return feature;
	}
	public void setFeature(String feature) {
		this.feature = feature;
	}
	public boolean isUserControl() {
		return userControl;
	}
	public void setUserControl(boolean userControl) {
		this.userControl = userControl;
	}
	public long getUserControlSinceDate() {
		return userControlSinceDate;
	}
	public void setUserControlSinceDate(long userControlSinceDate) {
		this.userControlSinceDate = userControlSinceDate;
	}
	public long getUserControlUntilDate() {
		return userControlUntilDate;
	}
	public void setUserControlUntilDate(long userControlUntilDate) {
		this.userControlUntilDate = userControlUntilDate;
	}
	public boolean isUserControlUntilMove() {
		return userControlUntilMove;
	}
	public void setUserControlUntilMove(boolean userControlUntilMove) {
		this.userControlUntilMove = userControlUntilMove;
	}
	public long getPollingSinceDate() {
		return pollingSinceDate;
	}
	public void setPollingSinceDate(long pollingSinceDate) {
		this.pollingSinceDate = pollingSinceDate;
	}
	public boolean isPolling() {
		return isPolling;
	}
	public void setPolling(boolean isPolling) {
		this.isPolling = isPolling;
	}
	public String getLastRanAction() {
		return lastRanAction;
	}
	public void setLastRanAction(String lastRanAction) {
		this.lastRanAction = lastRanAction;
	}
	public long getLastRanDate() {
		return lastRanDate;
	}
	public void setLastRanDate(long lastRanDate) {
		this.lastRanDate = lastRanDate;
	}
	public String getActionRef() {
		return actionRef;
	}
	public void setActionRef(String actionRef) {
		this.actionRef = actionRef;
	}

    public long getPollingUntilDate() {
        return pollingUntilDate;
    }

    public void setPollingUntilDate(long pollingUntilDate) {
        this.pollingUntilDate = pollingUntilDate;
    }

    public long getStopInactivityShutdownSinceDate() {
        return stopInactivityShutdownSinceDate;
    }

    public void setStopInactivityShutdownSinceDate(long stopInactivityShutdownSinceDate) {
        this.stopInactivityShutdownSinceDate = stopInactivityShutdownSinceDate;
    }

    public long getEnterInactivityShutdownSinceDate() {
        return enterInactivityShutdownSinceDate;
    }

    public void setEnterInactivityShutdownSinceDate(long enterInactivityShutdownSinceDate) {
        this.enterInactivityShutdownSinceDate = enterInactivityShutdownSinceDate;
    }

    /**
     * Lists all fields in a fixed order that differs from declaration order and wraps every value
     * in single quotes, numbers and booleans included. A null string prints as, for example,
     * feature='null'.
     */
    @Override
	public String toString() {
        final StringBuilder sb = new StringBuilder();
		sb.append("GlobalRefreshStateEntity:");
		sb.append("{id='").append(id).append('\'');
        sb.append(", feature='").append(feature).append('\'');
        sb.append(", lastRanAction='").append(lastRanAction).append('\'');
		sb.append(", lastRanDate='").append(lastRanDate).append('\'');
        sb.append(", userControl='").append(userControl).append('\'');
        sb.append(", userControlSinceDate='").append(userControlSinceDate).append('\'');
        sb.append(", userControlUntilDate='").append(userControlUntilDate).append('\'');
        sb.append(", userControlUntilMove='").append(userControlUntilMove).append('\'');
        sb.append(", pollingSinceDate='").append(pollingSinceDate).append('\'');
        sb.append(", isPolling='").append(isPolling).append('\'');
        sb.append(", actionRef='").append(actionRef).append('\'');
        sb.append(", pollingUntilDate='").append(pollingUntilDate).append('\'');
        sb.append(", stopInactivityShutdownSinceDate='").append(stopInactivityShutdownSinceDate).append('\'');
        sb.append(", enterInactivityShutdownSinceDate='").append(enterInactivityShutdownSinceDate).append('\'');
        sb.append('}');
        return sb.toString();
	}
}
