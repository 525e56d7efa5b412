/*
 * Contract for one call that downloads the videos file.
 */
package com.solmero.consia.battery.app.handlers.videofiledownload;

public interface VideoFileDownloadHandler {
	
    void downloadVideosFile();
}
