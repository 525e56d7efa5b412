package com.solmero.consia.battery.app.data.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * <table border=1 cellspacing=0 cellpadding=3 align='center'>
 * <caption>Entity for TABLE BEConsiaApiLog</caption>
 * <tr bgcolor='#000000'>
 * <th> <font color=#FFFFFF>Name</font></th>
 * <th><font color=#FFFFFF>Type</font></th>
 *
 * <th> <font color=#FFFFFF>Description</font></th>
 * <th><font color=#FFFFFF>Additional</font></th>
 * </tr>
 * <tr>
 * <td> id</td><td> long</td> <td>System generated ID</td> <td>PK</td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td> callDate</td><td> long</td> <td>Date when logging this call</td><td></td>
 * </tr>
 * <tr>
 * <td> success</td><td> String</td> <td>OK or ERROR with details of the call</td><td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td> apiCalled</td><td> String</td> <td>Class and Method called</td><td></td>
 * </tr>
 * <tr>
 * <td> param1</td><td> String</td> <td>param1 passed, toString of param/null</td><td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td> param2</td><td> String</td> <td>param2 passed, toString of param/null</td><td></td>
 * </tr>
 * <tr>
 * <td> param3</td><td> String</td> <td>param3 passed, toString of param/null</td><td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td> response1</td><td> String</td> <td>response1, toString of response/exception</td><td></td>
 * </tr>
 * <tr>
 * <td> response2</td><td> String</td> <td>response2, toString of response/null</td><td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td> response3</td><td> String</td> <td>response3, toString of response/null</td><td></td>
 * </tr>
 * <tr>
 *<td>gridRef</td><td> long</td><td> UTC flush time of the grid in which the counter entry was logged </td>
 * </table>
 */

@Entity(name = "BEConsiaApiLog")
public class BEConsiaApiLogEntity {
    /**
     * Generated on first save. The constructors never set it, so it stays 0 until the row is
     * persisted.
     */
    @Id
    @GeneratedValue
    private long id;

    @Column
    private long callDate;

    /**
     * Kept as text rather than a boolean because, per the table above, it carries either OK or
     * ERROR plus details of the call.
     */
    @Column
    private String success;

    @Column
    private String apiCalled;

    @Column
    private String param1;

    @Column
    private String param2;

    @Column
    private String param3;

    /**
     * Per the table above, this column also carries the exception's string form when the call
     * failed; response2 and response3 may then be null.
     */
    @Column
    private String response1;

    @Column
    private String response2;

    @Column
    private String response3;

    /**
     * Per the table above, the UTC flush time of the grid the entry belongs to. It is a primitive
     * long, so an unset value reads as 0.
     */
    @Column
    private long gridRef;

    public BEConsiaApiLogEntity() {
    }

    /**
     * Nine adjacent String parameters sit between the two longs, so a swapped argument still
     * compiles. Keep call sites in this exact order: success, apiCalled, param1-3, response1-3.
     */
    public BEConsiaApiLogEntity(long callDate, String success, String apiCalled, String param1, String param2, String param3, String response1, String response2, String response3, long gridRef) {
        this.callDate = callDate;
        this.success = success;
        this.apiCalled = apiCalled;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.response1 = response1;
        this.response2 = response2;
        this.response3 = response3;
        this.gridRef = gridRef;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCallDate() {
        return callDate;
    }

    public void setCallDate(long callDate) {
        this.callDate = callDate;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getApiCalled() {
        return apiCalled;
    }

    public void setApiCalled(String apiCalled) {
        this.apiCalled = apiCalled;
    }

    public String getParam1() {
        return param1;
    }

    public void setParam1(String param1) {
        this.param1 = param1;
    }

    public String getParam2() {
        return param2;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    public String getParam3() {
        return param3;
    }

    public void setParam3(String param3) {
        this.param3 = param3;
    }

    public String getResponse1() {
        return response1;
    }

    public void setResponse1(String response1) {
        this.response1 = response1;
    }

    public String getResponse2() {
        return response2;
    }

    public void setResponse2(String response2) {
        this.response2 = response2;
    }

    public String getResponse3() {
        return response3;
    }

    public void setResponse3(String response3) {
        this.response3 = response3;
    }

    public long getGridRef() {
        return gridRef;
    }

    public void setGridRef(long gridRef) {
        this.gridRef = gridRef;
    }

    /**
     * Every value is wrapped in quotes, including id, callDate and gridRef, which are numbers.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("BEConsiaApiLogEntity:");
        sb.append("{id='").append(id).append('\'');
        sb.append(", callDate='").append(callDate).append('\'');
        sb.append(", success='").append(success).append('\'');
        sb.append(", apiCalled='").append(apiCalled).append('\'');
        sb.append(", param1='").append(param1).append('\'');
        sb.append(", param2='").append(param2).append('\'');
        sb.append(", param3='").append(param3).append('\'');
        sb.append(", response1='").append(response1).append('\'');
        sb.append(", response2='").append(response2).append('\'');
        sb.append(", response3='").append(response3).append('\'');
        sb.append(", gridRef='").append(gridRef).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
