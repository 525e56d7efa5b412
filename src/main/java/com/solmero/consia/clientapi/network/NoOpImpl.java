/*
 * Used when no main server URL is configured. Every getter returns null rather than a dummy
 * resource, so a caller that uses a returned resource without checking it gets a
 * NullPointerException.
 */
package com.solmero.consia.clientapi.network;

import com.solmero.consia.network.file.FileHandler;
import com.solmero.consia.network.system.SystemResource;
import com.solmero.snapdragon.network.GlanceResource;
import com.solmero.snapdragon.network.SnapdragonResource;

public class NoOpImpl implements NetworkApi {
    public NoOpImpl() {
    }

    @Override
    public FileHandler getFileHandler() {
        return null;
    }

    @Override
    public SystemResource getSystemResource() {
        return null;
    }

    @Override
    public SnapdragonResource getSnapdragonResource() {
        return null;
    }

    @Override
    public GlanceResource getGlanceResource() {
        return null;
    }
}
