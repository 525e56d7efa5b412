/*
 * Groups the file, system, snapdragon and glance resource clients behind one accessor interface;
 * callers obtain every server resource through it.
 */
package com.solmero.consia.clientapi.network;

import com.solmero.consia.network.file.FileHandler;
import com.solmero.consia.network.system.SystemResource;
import com.solmero.snapdragon.network.GlanceResource;
import com.solmero.snapdragon.network.SnapdragonResource;

public interface NetworkApi {
    FileHandler getFileHandler();
    SystemResource getSystemResource();
    SnapdragonResource getSnapdragonResource();
    GlanceResource getGlanceResource();
}
