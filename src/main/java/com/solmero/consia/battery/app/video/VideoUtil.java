/*
 * Loads the video list once per process from videos.xml and caches it in a static list that later
 * calls return directly. A copy in the app's private files directory takes precedence over the
 * bundled asset, and parsing uses the SAX handler with the device's language code.
 */
package com.solmero.consia.battery.app.video;

import android.content.Context;
import android.util.Xml;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoUtil {
	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * An empty list means not loaded yet, so a file that yields no videos is read again on every
	 * call.
	 */
	private static List<Video> videos = new ArrayList<Video>();

	public static List<Video> getVideos(Context mainContext) {

		if (videos.size() > 0) {
			return videos;
		}

		try {
			File file = new File(mainContext.getFilesDir(), "videos.xml");
			if (file.exists()) {
				videos = parseInputStream(new FileInputStream(file));
			} else {
				videos = parseInputStream(mainContext.getAssets().open("videos.xml"));
			}
		} catch (Exception ex) {
			logger.e("VideoUtil.getVideos: error parsing xml file - %s", ex.getMessage(),
					ex);
		}
		
		return videos;
	}

	private static List<Video> parseInputStream(InputStream inputStream) throws Exception {
		VideoXmlSaxHandler xmlHandler = new VideoXmlSaxHandler(Locale.getDefault()
				.getLanguage());

		// Parsing is synchronous, so the handler's list is complete when this returns.
		Xml.parse(new InputStreamReader(inputStream), xmlHandler);

		return xmlHandler.getVideos();
	}
}
