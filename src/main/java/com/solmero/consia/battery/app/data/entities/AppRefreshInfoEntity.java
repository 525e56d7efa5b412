package com.solmero.consia.battery.app.data.entities;

import com.solmero.consia.server.common.AppRefreshStateType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * <table border=1 cellspacing=0 cellpadding=3 align='center'>
 * <caption>Entity for TABLE AppRefreshInfo</caption>
 * <tr bgcolor='#000000'>
 * <th> <font color=#FFFFFF>Name</font></th>
 * <th><font color=#FFFFFF>Type</font></th>
 * <th> <font color=#FFFFFF>Description</font></th>
 * <th><font color=#FFFFFF>Additional</font></th>
 * </tr>
 * <tr>
 * <td> id</td><td> long</td> <td>System generated ID</td> <td>PK</td>
 * </tr>
 * *<tr bgcolor='#cccccc'>
 * <td>name</td><td>String</td><td>Name of corresponding Application</td><td></td>
 * </tr>
 * <tr>
 * <td>pkg</td><td>String</td><td>Package Name</td><td></td>
 * </tr>
 * *<tr bgcolor='#cccccc'>
 * <td>defaultState</td><td>AppRefreshStateType</td><td>Default refresh state of the app</td><td></td>
 * </tr>
 * <tr>
 * <td>reprieveFrequency</td><td>int</td><td>How often to check for reprieve</td><td></td>
 * </tr>
 * *<tr bgcolor='#cccccc'>
 * <td>reprieveDuration</td><td>int</td><td>How long reprieve is good for</td><td></td>
 * </tr>
 * </table>
 */
@Entity(name="AppRefreshInfo")
public class AppRefreshInfoEntity {

    /**
     * Filled in by the persistence provider when the row is first saved. A new instance reads 0
     * until then, and the constructors never set it.
     */
    @Id @GeneratedValue
    private long id;

    @Column
    private String name;

    @Column
    private String pkg;

    /**
     * Stored as the enum constant's name, not its position. Renaming a constant in
     * AppRefreshStateType leaves existing rows unreadable, while reordering constants is harmless.
     * Saving with a null state fails because the column is non-nullable.
     */
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private AppRefreshStateType defaultState;

    /**
     * Primitive int, so an unset value is 0 and a null column value cannot be represented.
     */
    @Column
    private int reprieveFrequency;

    @Column
    private int reprieveDuration;

    /**
     * No-argument constructor used by the persistence provider when it loads rows. Fields stay at
     * defaults until populated, so defaultState is null here.
     */
    public AppRefreshInfoEntity() {
    }

    /**
     * The id is left for the provider to generate. The default state is not checked for null here;
     * a null only surfaces when the row is saved.
     */
    public AppRefreshInfoEntity(String name, String pkg, AppRefreshStateType defaultState,
                                int reprieveFrequency, int reprieveDuration) {
        this.name = name;
        this.pkg = pkg;
        this.defaultState = defaultState;
        this.reprieveFrequency = reprieveFrequency;
        this.reprieveDuration = reprieveDuration;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    /**
     * The output leaves out id and prints reprieveDuration before reprieveFrequency, unlike the
     * field order.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AppRefreshInfoEntity:");
        sb.append("{name='").append(name).append('\'');
        sb.append(", pkg='").append(pkg).append('\'');
        sb.append(", defaultState='").append(defaultState).append('\'');
        sb.append(", reprieveDuration='").append(reprieveDuration).append('\'');
        sb.append(", reprieveFrequency='").append(reprieveFrequency).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
