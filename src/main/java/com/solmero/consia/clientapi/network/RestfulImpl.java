/*
 * Holds the four resource clients chosen by ConnectionFactory and returns them unchanged. The
 * fields are final and set once in the constructor, so one instance always returns the same
 * objects. Whether each client is single-server or fail-safe is decided before construction and is
 * invisible here.
 */
package com.solmero.consia.clientapi.network;

import com.solmero.consia.network.file.FileHandler;
import com.solmero.consia.network.system.SystemResource;
import com.solmero.snapdragon.network.GlanceResource;
import com.solmero.snapdragon.network.SnapdragonResource;

public class RestfulImpl implements NetworkApi {
    private final FileHandler fileHandler;
    private final SystemResource systemResource;
    /**
     * Stored under this name but returned by getSnapdragonResource.
     */
    private final SnapdragonResource dataUploadResource;
    private final GlanceResource glanceResource;
    /**
     * Arguments are not checked; a null passed here is returned as null by the matching getter.
     */
    public RestfulImpl(FileHandler fileHandler, SystemResource systemResource, SnapdragonResource dataUploadResource, GlanceResource glanceResource) {
        this.fileHandler = fileHandler;
        this.systemResource = systemResource;
        this.dataUploadResource = dataUploadResource;
        this.glanceResource = glanceResource;
    }

    @Override
    public FileHandler getFileHandler() {
        return fileHandler;
    }

    @Override
    public SystemResource getSystemResource() {
        return systemResource;
    }

    @Override
    public SnapdragonResource getSnapdragonResource() {
        return dataUploadResource;
    }

    @Override
    public GlanceResource getGlanceResource() {
        return glanceResource;
    }
}
