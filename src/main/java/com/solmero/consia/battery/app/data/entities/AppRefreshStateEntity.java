package com.solmero.consia.battery.app.data.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * <table border=1 cellspacing=0 cellpadding=3 align='center'>
 * <caption>Entity for TABLE AppRefreshState</caption>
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
 * <td> name</td><td> String</td> <td>Name of corresponding Application</td> <td></td>
 * </tr>
 * <tr>
 * <td>pkg</td><td> String</td> <td>Package Name</td> <td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td>userControl</td> <td> boolean</td><td> indicates if user has overriden current state</td><td></td>
 * </tr>
 * <tr>
 * <td>userControlSinceDate</td><td>long</td><td> If user has override current state, since when</td><td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td>userControlUntilDate</td><td> long</td> <td>If user has override current staet, untill when</td><td></td>
 * </tr>
 * <tr>
 * <td>reprieveSinceDate</td><td> long</td><td> In reprieve period since date</td> <td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td> lastRanAction</td><td> String</td> <td>Action that was last performed</td><td></td>
 * </tr>
 * <tr>
 * <td>lastRanDate</td><td> long</td><td> Date when last action was performed</td><td></td>
 * </tr>
 * <tr>
 * <td>lastAllowedToSyncDate</td><td> long</td><td> Date when app was last allowed to sync</td><td></td>
 * </tr>
 * <tr>
 * <td> managedAccounts</td><td> String</td><td> List of accounts that are being managed for the app</td><td></td>
 * </tr>
 * <tr>
 * <td>mode</td><td> String</td><td> mode, user or direct!</td><td></td>
 * </tr>
 * <tr>
 * <td> installDate</td><td> long</td><td> Date app was installed</td><td></td>
 * </tr>
 * <tr bgcolor='#cccccc'>
 * <td>userRefreshOverride</td><td> boolean</td><td> Indicates if current state is impacted by a refresh action's override</td><td></td>
 * </tr>
 * <tr>
 * <td>predictSinceDate</td><td>long</td><td> since when we have been predicting for the app</td><td></td>
 * </tr>
 * <tr>
 * <td>learning</td><td> boolean</td><td>indicates if the app is in learning state (for further predictions)</td>
 * </tr>
 * <tr>
 * <td>learningExitDate</td><td> long</td><td>When learning ended for this app</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>numberMinsAllowedSync</td><td>int</td><td>Number of minutes allowed to sync</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>benefitGeneratedDate</td><td>long</td><td>When was the benefit generated</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>benefit</td><td>int</td><td>The benefit generated from the current prediction (if it was allowed to go through)</td>
 * <td></td>
 * </tr>
 * </table>
 */
@Entity(name = "AppRefreshState")
public class AppRefreshStateEntity {

    /**
     * Generated on first save. Every constructor leaves it at 0.
     */
    @Id
    @GeneratedValue
    private long id;

    /**
     * New objects start in learning mode. Neither argument constructor touches it, so only a
     * setter or a loaded row changes it.
     */
    @Column
    private boolean learning = true;

    /**
     * The date fields in this class are primitive longs. A value that was never set reads as 0,
     * not null.
     */
    @Column
    private long learningExitDate;

    /**
     * Like benefit and benefitGeneratedDate, no constructor sets this; it is only changed through
     * its setter.
     */
    @Column
    private int numberMinsAllowedSync;

    @Column
    private long benefitGeneratedDate;

    @Column
    private int benefit;

    @Column
    private String name;

    @Column
    private String pkg;

    /**
     * This flag and its since/until dates are independent columns. Nothing here keeps them
     * consistent, so callers must update them together.
     */
    @Column
    private boolean userControl;

    @Column
    private long userControlSinceDate;

    @Column
    private long userControlUntilDate;

    @Column
    private long reprieveSinceDate;

    @Column
    private String lastRanAction;

    @Column
    private long lastRanDate;

    @Column
    private long lastAllowedToSyncDate;

    /**
     * Held as a single string column. Any list structure inside it is up to the code that writes
     * and reads it.
     */
    @Column
    private String managedAccounts;

    /**
     * Only the fourteen-argument constructor sets mode, and it interns the value. The setter
     * stores whatever it is given.
     */
    @Column
    private String mode;

    @Column
    private long installDate;

    @Column
    private boolean userRefreshOverride;

    @Column
    private long predictSinceDate;

    public AppRefreshStateEntity() {
    }

    /**
     * Takes mode and installDate on top of the twelve-argument form. The parameter userOverride is
     * stored as userRefreshOverride.
     */
    public AppRefreshStateEntity(String name, String pkg, boolean userControl,
                                 long userControlSinceDate, long userControlUntilDate,
                                 long reprieveSinceDate, String lastRanAction, long lastRanDate,
                                 long lastAllowedToSyncDate, String managedAccounts, String mode,
                                 long installDate, boolean userOverride, long predictSinceDate) {
        // All shared fields are assigned by the other constructor first, and only mode and
        // installDate are added after it.
        this(name, pkg, userControl, userControlSinceDate, userControlUntilDate, reprieveSinceDate,
                lastRanAction, lastRanDate, lastAllowedToSyncDate, managedAccounts, userOverride,
                predictSinceDate);
        // Fails with NullPointerException when mode is null, so this constructor requires a
        // non-null mode. Interning makes equal mode strings share one instance.
        this.mode = mode.intern();
        this.installDate = installDate;
    }

    /**
     * Leaves mode null and installDate at 0. Also leaves learning true and the learning exit date,
     * allowed-sync minutes, benefit and benefit date at their defaults.
     */
    public AppRefreshStateEntity(String name, String pkg, boolean userControl,
                                 long userControlSinceDate, long userControlUntilDate,
                                 long reprieveSinceDate, String lastRanAction, long lastRanDate,
                                 long lastAllowedToSyncDate, String managedAccounts,
                                 boolean userRefreshOverride, long predictSinceDate) {
        this.name = name;
        this.pkg = pkg;
        this.userControl = userControl;
        this.userControlSinceDate = userControlSinceDate;
        this.userControlUntilDate = userControlUntilDate;
        this.reprieveSinceDate = reprieveSinceDate;
        this.lastRanAction = lastRanAction;
        this.lastRanDate = lastRanDate;
        this.lastAllowedToSyncDate = lastAllowedToSyncDate;
        this.managedAccounts = managedAccounts;
        this.userRefreshOverride = userRefreshOverride;
        this.predictSinceDate = predictSinceDate;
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

    public boolean isUserControl() {
        return userControl;
    }

    public boolean isUserRefreshOverride() {
        return userRefreshOverride;
    }

    public void setUserRefreshOverride(boolean userRefreshOverride) {
        this.userRefreshOverride = userRefreshOverride;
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

    public long getReprieveSinceDate() {
        return reprieveSinceDate;
    }

    public void setReprieveSinceDate(long reprieveSinceDate) {
        this.reprieveSinceDate = reprieveSinceDate;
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

    public long getLastAllowedToSyncDate() {
        return lastAllowedToSyncDate;
    }

    public void setLastAllowedToSyncDate(long lastAllowedToSyncDate) {
        this.lastAllowedToSyncDate = lastAllowedToSyncDate;
    }

    public String getManagedAccounts() {
        return managedAccounts;
    }

    public void setManagedAccounts(String managedAccounts) {
        this.managedAccounts = managedAccounts;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Unlike the fourteen-argument constructor, the value is not interned here.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public long getInstallDate() {
        return installDate;
    }

    public void setInstallDate(long installDate) {
        this.installDate = installDate;
    }

    public long getPredictSinceDate() {
        return predictSinceDate;
    }

    public void setPredictSinceDate(long predictSinceDate) {
        this.predictSinceDate = predictSinceDate;
    }

    public boolean isLearning() {
        return learning;
    }

    public void setLearning(boolean learning) {
        this.learning = learning;
    }

    public long getLearningExitDate() {
        return learningExitDate;
    }

    public void setLearningExitDate(long learningExitDate) {
        this.learningExitDate = learningExitDate;
    }

    public int getNumberMinsAllowedSync() {
        return numberMinsAllowedSync;
    }

    public void setNumberMinsAllowedSync(int numberMinsAllowedSync) {
        this.numberMinsAllowedSync = numberMinsAllowedSync;
    }

    public long getBenefitGeneratedDate() {
        return benefitGeneratedDate;
    }

    public void setBenefitGeneratedDate(long benefitGeneratedDate) {
        this.benefitGeneratedDate = benefitGeneratedDate;
    }

    public int getBenefit() {
        return benefit;
    }

    public void setBenefit(int benefit) {
        this.benefit = benefit;
    }

    /**
     * Prints every column including id. Unlike the other entities' toString output, numeric and
     * boolean values appear without quotes.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AppRefreshStateEntity");
        sb.append("{id=").append(id);
        sb.append(", name='").append(name).append('\'');
        sb.append(", pkg='").append(pkg).append('\'');
        sb.append(", userControl=").append(userControl);
        sb.append(", userControlSinceDate=").append(userControlSinceDate);
        sb.append(", userControlUntilDate=").append(userControlUntilDate);
        sb.append(", reprieveSinceDate=").append(reprieveSinceDate);
        sb.append(", lastRanAction='").append(lastRanAction).append('\'');
        sb.append(", lastRanDate=").append(lastRanDate);
        sb.append(", lastAllowedToSyncDate=").append(lastAllowedToSyncDate);
        sb.append(", managedAccounts='").append(managedAccounts).append('\'');
        sb.append(", mode='").append(mode).append('\'');
        sb.append(", installDate=").append(installDate);
        sb.append(", userRefreshOverride=").append(userRefreshOverride);
        sb.append(", predictSinceDate=").append(predictSinceDate);
        sb.append(", learning=").append(learning);
        sb.append(", learningExitDate=").append(learningExitDate);
        sb.append(", numberMinsAllowedSync=").append(numberMinsAllowedSync);
        sb.append(", benefitGeneratedDate=").append(benefitGeneratedDate);
        sb.append(", benefit=").append(benefit);
        sb.append('}');
        return sb.toString();
    }
}
