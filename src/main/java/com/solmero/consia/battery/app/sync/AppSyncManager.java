package com.solmero.consia.battery.app.sync;

import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Maps app refresh states to content providers and turns account sync on or off for them. It also
 * tracks which apps carry a user override.
 */
public interface AppSyncManager {

    //Following methods are used to handle End-users interactions.

    //Use this method to set managed AccountProviders for an application
    void setManagedAdapters(
            AppRefreshStateEntity appRefreshState
    );

    /**
     * This method returns a list of content providers for the current state of the
     * app
     */
    public Collection<String> getContentProviders(
            AppRefreshStateEntity appRefreshState);


    Collection<SyncableApp> getSyncableApps();

    /**
     * Returns the providers that belong to the given overridden apps.
     */
    public Collection<SyncableApp.Provider> getOverriddenProviders(Collection<AppRefreshStateEntity> overriddenApps);

    //Use this method to enable sync of the app
    // Parameters:
    //          app : App State for which to enable sync
    //          check : true to enable sync, otherwise disable.
    void enableSync(
            AppRefreshStateEntity app,
            boolean check
    )
            throws AppSyncException;

    void enableSyncForAll(boolean check) throws AppSyncException;

    boolean isAndroidSyncEnabled(
            AppRefreshStateEntity ars,
            boolean checkDisabled
    ) throws AppSyncException;

    //Following methods are used to handle internal state tracking so we can
    // identify actual user changes
    public List<AppRefreshStateEntity> getLinkedApps
    (AppRefreshStateEntity appRefreshStateEntity);

    public boolean isAppOverridden(
            AppRefreshStateEntity ars,
            Collection<AppRefreshStateEntity> possibleOverriden);

    /**
     * Clears the user override that manualSetUserOverride recorded for this app.
     */
    public void manualUndoUserOverride(
            AppRefreshStateEntity ars
    ) throws AppSyncException;

    /**
     * Widest enableSync overload. The other overloads take a subset of these parameters.
     */
    public void enableSync(
            AppRefreshStateEntity arsEntity,
            boolean check,
            Collection<String> additionalProviders,
            Collection<AppRefreshStateEntity> linkedAPps,
            boolean setForLinkedApp) throws AppSyncException;

    public void enableSync(
            AppRefreshStateEntity appRefreshStateEntity,
            boolean enabled,
            Collection<String> additionalProviders)
            throws AppSyncException;

    /**
     * Apps that cannot be synced, keyed by a string.
     */
    public Map<String, SyncableApp> getUnSyncableApps();

    public void manualSetUserOverride(
            AppRefreshStateEntity appRefreshState) throws AppSyncException;

    /**
     * Drops the cached provider info.
     */
    void clearCachedProvidersInfo();
}
