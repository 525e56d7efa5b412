/*
 * Downloads the videos file on each wakeful run by handing the work to a
 * VideoFileDownloadHandlerImpl built from the application context.
 */
package com.solmero.consia.battery.app.services;

import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.handlers.videofiledownload.impl.VideoFileDownloadHandlerImpl;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Videos file download service.
 */
public class VideosFileDownloadService extends WakeLockIntentService {

    /**
     * The logger object for the service.
     */
    private static final Logger logger = LoggerFactory.getLogger();

    /**
	 * Constructor.
	 */
	public VideosFileDownloadService() {
		super("VideosFileDownloadService");
	}

	/**
	 * The main service driver. Downloads the videos file.
	 */
	@Override
	public void doWakefulWork(Intent intent, long startedId) 
	{
		
		logger.d("VideosFileDownloadService: start downloading video xml file");
		
		VideoFileDownloadHandlerImpl handler = new VideoFileDownloadHandlerImpl(getApplicationContext());		
		
		// No exception is caught here, so the finish message is logged only when
		// downloadVideosFile returns normally.
		handler.downloadVideosFile();
		
		logger.d("VideosFileDownloadService: finish downloading video xml file");
	}
}
