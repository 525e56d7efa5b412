/*
 * Persists one row per sync provider, keyed by the provider string, holding that provider's app
 * packages as a single string column; the class itself never splits or joins that string.
 */
package com.solmero.consia.battery.app.data.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "AppRefreshSyncProviderToApp")
public class AppRefreshSyncProviderToAppEntity {

    public static final String PACKAGE_DELIMITER = ",";

    /**
     * The id is not generated, so a caller must set syncProvider before persisting, and a second
     * entity with the same provider maps to the same row.
     */
    @Id
    @Column(nullable = false)
    private String syncProvider;

    @Column
    private String appPackages;

    /**
     * JPA needs this no-argument constructor to build instances when loading rows.
     */
    public AppRefreshSyncProviderToAppEntity() {

    }

    public AppRefreshSyncProviderToAppEntity(String syncProvider, String appPackages) {
        this.syncProvider = syncProvider;
        this.appPackages = appPackages;
    }

    public String getSyncProvider() {
        return syncProvider;
    }

    public void setSyncProvider(String syncProvider) {
        this.syncProvider = syncProvider;
    }

    public String getAppPackages() {
        return appPackages;
    }

    public void setAppPackages(String appPackages) {
        this.appPackages = appPackages;
    }
}
