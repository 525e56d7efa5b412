package com.solmero.consia.battery.app.data.entities;

import com.solmero.consia.data.housekeep.HouseKeepingDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * <table border=1 cellspacing=0 cellpadding=3 align='center'>
 * <caption>Entity for TABLE BELog</caption>
 * <tr bgcolor='#000000'>
 * <th> <font color=#FFFFFF>Name</font></th>
 * <th><font color=#FFFFFF>Type</font></th>
 * <th> <font color=#FFFFFF>Description</font></th>
 * <th><font color=#FFFFFF>Additional</font></th>
 * </tr>
 * <tr>
 * <td> id</td><td> long</td> <td>System generated ID</td> <td>PK</td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td> <font color="red">userId</font> </td><td> int</td> <td>User identifier</td> <td></td>
 * </tr>
 * <tr>
 * <td> logDate</td><td> long</td> <td>Date when logging this call</td> <td>Housekeeping date</td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td>actor</td> <td> String</td><td> Actor or trigger that caused the event log update</td><td></td>
 * </tr>
 * <tr>
 * <td>action</td><td>String</td><td>Action as the trigger caused</td><td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td>detail</td><td> String</td> <td>Detail pertinent to this event log</td><td></td>
 * </tr>
 * <tr>
 * <td>firstVisit</td><td> boolean</td><td> Is this the first visit</td><td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td>lengthOfVisit</td><td>long</td><td>Length of the visit</td><td></td>
 * </tr>
 * <tr>
 * <td> wifiAvailable</td><td> boolean</td><td> Wifi / Cell available</td><td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td> actionRef</td><td> String</td> <td>In case the action was a List</td><td></td>
 * </tr>
 * <tr>
 * <td>packageName</td><td> String</td> <td>packageName</td><td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td>scope</td><td> String</td><td> scope - user/app/system</td><td></td>
 * </tr>
 * <tr>
 * <td>duration</td><td> int</td><td> duration</td><td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td> <font color="red">timezone</font></td> <td> int</td> <td>timezone which is not kept up to date b/w flushes of the grid</td><td></td>
 * </tr>
 * <tr>
 * <td> <font color="red">noVisit</font></td> <td> boolean</td><td> whether the location data latest entry was a no-visit in case of grid flush</td><td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 *<td><font color="red">gridRef</font></td><td> long</td><td> Date when the grid in which the counter entry was saved is flushed </td><td></td>
 * </tr>
 * </table>
 */
@Entity(name = "BELog")
public class BELogEntity {

    /**
     * Generated on first save. Neither constructor sets it.
     */
    @Id
    @GeneratedValue
    private long id;

    /**
     * No constructor sets the user id. It stays 0 unless setUserId is called before saving.
     */
    @Column
    private int userId;

    /**
     * Marked as the housekeeping date, matching the table's Additional column. Changing its
     * meaning or units affects every piece of code that reads that marker.
     */
    @HouseKeepingDate
    @Column
    private long logDate;

    @Column
    private String actor;

    @Column
    private String action;

    @Column
    private String detail;

    @Column
    private boolean firstVisit;

    @Column
    private long lengthOfVisit;

    /**
     * Per the table above, true and false stand for Wifi versus cell availability at the time of
     * the log.
     */
    @Column
    private boolean wifiAvailable;

    @Column
    private String actionRef;


    @Column
    private String packageName;

    @Column
    private String scope;

    @Column
    private int duration;

    /**
     * Per the table above, records whether the latest location entry was a no-visit when the grid
     * was flushed. The short constructor always sets it false.
     */
    @Column
    private boolean noVisit;

    /**
     * Per the table above, the time zone is not refreshed between grid flushes, so it can be stale
     * relative to logDate.
     */
    @Column
    private int timeZone;

    /**
     * Date the grid holding this entry was flushed. It is 0 when the eleven-argument constructor
     * is used.
     */
    @Column
    private long gridRef;

    public BELogEntity() {
    }

    /**
     * For entries outside a grid flush, this delegates with noVisit false, timeZone 0 and gridRef
     * 0. The user id is left at 0 as well.
     */
    public BELogEntity(long logDate, String actor, String action, String detail,
                       String actionRef, boolean firstVisit, long lengthOfVisit,
                       boolean wifiAvailable, String packageName,
                       String scope, int duration) {
        this(logDate, actor, action, detail, actionRef, firstVisit, lengthOfVisit, wifiAvailable, packageName, scope, duration, false, 0, 0L);
    }

    /**
     * The parameter order differs from the field order: actionRef comes before firstVisit. Several
     * String parameters are adjacent, so a misplaced argument compiles without error.
     */
    public BELogEntity(long logDate, String actor, String action, String detail,
                       String actionRef, boolean firstVisit, long lengthOfVisit,
                       boolean wifiAvailable, String packageName,
                       String scope, int duration, boolean noVisit, int timeZone, long gridRef) {
        this.logDate = logDate;
        this.actor = actor;
        this.action = action;
        this.detail = detail;
        this.firstVisit = firstVisit;
        this.lengthOfVisit = lengthOfVisit;
        this.wifiAvailable = wifiAvailable;
        this.actionRef = actionRef;
        this.packageName = packageName;
        this.scope = scope;
        this.duration = duration;
        this.noVisit = noVisit;
        this.timeZone = timeZone;
        this.gridRef = gridRef;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLogDate() {
        return logDate;
    }

    public void setLogDate(long logDate) {
        this.logDate = logDate;
    }

    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public boolean isFirstVisit() {
        return firstVisit;
    }

    public void setFirstVisit(boolean firstVisit) {
        this.firstVisit = firstVisit;
    }

    public long getLengthOfVisit() {
        return lengthOfVisit;
    }

    public void setLengthOfVisit(long lengthOfVisit) {
        this.lengthOfVisit = lengthOfVisit;
    }

    public boolean isWifiAvailable() {
        return wifiAvailable;
    }

    public void setWifiAvailable(boolean wifiAvailable) {
        this.wifiAvailable = wifiAvailable;
    }

    public String getActionRef() {
        return actionRef;
    }

    public void setActionRef(String actionRef) {
        this.actionRef = actionRef;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isNoVisit() {
        return noVisit;
    }

    public void setNoVisit(boolean noVisit) {
        this.noVisit = noVisit;
    }

    public long getGridRef() {
        return gridRef;
    }

    public void setGridRef(long gridRef) {
        this.gridRef = gridRef;
    }

    /**
     * Every value is quoted, including numbers and booleans. The user id is printed near the end
     * rather than after id.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("BELogEntity:");
        sb.append("{id='").append(id).append('\'');
        sb.append(", logDate='").append(logDate).append('\'');
        sb.append(", actor='").append(actor).append('\'');
        sb.append(", action='").append(action).append('\'');
        sb.append(", detail='").append(detail).append('\'');
        sb.append(", firstVisit='").append(firstVisit).append('\'');
        sb.append(", lengthOfVisit='").append(lengthOfVisit).append('\'');
        sb.append(", wifiAvailable='").append(wifiAvailable).append('\'');
           sb.append(", actionRef='").append(actionRef).append('\'');
           sb.append(", packageName='").append(packageName).append('\'');
           sb.append(", scope='").append(scope).append('\'');
        sb.append(", duration='").append(duration).append('\'');
           sb.append(", userId='").append(userId).append('\'');
        sb.append(", timeZone='").append(timeZone).append('\'');
        sb.append(", noVisit='").append(noVisit).append('\'');
        sb.append(", gridRef='").append(gridRef).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
