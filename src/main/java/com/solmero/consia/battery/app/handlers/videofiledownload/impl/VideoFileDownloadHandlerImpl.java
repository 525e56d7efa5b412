/*
 * Downloads a videos file over HTTP into the app's private files directory. The public no-argument
 * method looks up the source URL in the property table and passes it, with the files directory, to
 * the private overload, which streams the response body into videos.xml. Failures are logged, not
 * rethrown. The database handle is fetched before the try block, so it is assigned on every path
 * that reaches the release in finally.
 */
package com.solmero.consia.battery.app.handlers.videofiledownload.impl;

import android.content.Context;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.videofiledownload.VideoFileDownloadHandler;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VideoFileDownloadHandlerImpl implements VideoFileDownloadHandler{
	private static final Logger logger = LoggerFactory.getLogger();
	private Context context;
	
	public VideoFileDownloadHandlerImpl(Context context) {
		super();
		this.context = context;
	}

	public void downloadVideosFile(){
		
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		try{
			String fileUrl = db.getPropertyDao().getStringValue("UTUBE_VIDEOS_FILE_DOWNLOAD_URL");
			// A missing property only logs an error, and no request is made.
			if(fileUrl != null){
				downloadVideosFile(fileUrl, context.getFilesDir());
			}else{
				logger.e("VideosFileDownloadService.doWakefulWork: problem downloading videos file. %s property is undefined", "UTUBE_VIDEOS_FILE_DOWNLOAD_URL");
			}
		}catch(Exception exp){
			logger.e("VideosFileDownloadService.doWakefulWork: error downloading videos file", exp);
		}finally{					
			db.release();
		}
	}
	
	private void downloadVideosFile(String fileUrl, File dir) throws MalformedURLException, IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		HttpURLConnection urlConnection = null;
		
		try{
			URL url = new URL(fileUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream());
			
			// The file name is fixed, and FileOutputStream without append truncates the file, so
			// each download replaces the previous copy.
			File file = new File(dir, "videos.xml");
			out = new  BufferedOutputStream(new FileOutputStream(file), 1024);
			byte[] data = new byte[1024];
			int count;
			// read returns -1 at the end of the stream and otherwise at least one byte into the
			// 1024-byte buffer, so the loop stops only at the end.
			while (((count = in.read(data)) > 0)) {
				out.write(data, 0, count);
			}
			logger.i("VideosFileDownloadService.downloadVideosFile: downloaded videos file and saved in %s", dir.getAbsolutePath());
		}finally{
			if(out != null)	out.close();
			if(in != null)	in.close();
			if(urlConnection != null)	urlConnection.disconnect();
		}
	}

}
