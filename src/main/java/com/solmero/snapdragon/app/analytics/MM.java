/*
 * Sends conversion pings as plain HTTP GET requests built from a fixed base URL plus query
 * parameters. The device's ANDROID_ID is read once in the constructor, and getMMHashedID turns it
 * into an identifier of the form mmh_<MD5 hex>_<SHA1 hex>. directPing adds first-launch and
 * install-time fields, while pingUsingStoSMethod sends only the goal id and hashed id. Both ping
 * methods catch every exception and only log it.
 */
package com.solmero.snapdragon.app.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class MM {
	
	private static final Logger logger = LoggerFactory.getLogger();
	private static final String MILLENIAL_MEDIA_GOAL_ID = "YOUR_MM_GOAL_ID";
	private static final String MILLENIAL_MEDIA_CONVERSION_URL = "http://cvt.mydas.mobi/handleConversion?";
	
	private boolean debug;
	private final Context context;
	/**
	 * Read once from secure settings; every hashed id is derived from this value.
	 */
	private final String androidID;
	
	MM(Context context, boolean debug) {
		this.context = context;
		this.debug = debug;
		this.androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Parameters go in fixed order: firstlaunch, goalId, hdid, installtime. If the package record
	 * cannot be found, getInstallTime throws and the ping is skipped with a log line.
	 */
	public void directPing() {
		logger.d("Analytics(): Pinging MM directly");
		
		try {
			final StringBuilder conversionPing = new StringBuilder();
			conversionPing.append(MILLENIAL_MEDIA_CONVERSION_URL);
			conversionPing.append("firstlaunch=1").append('&');
			conversionPing.append("goalId=").append(MILLENIAL_MEDIA_GOAL_ID).append('&');
			conversionPing.append("hdid=").append(getMMHashedID()).append('&');
			conversionPing.append("installtime=").append(getInstallTime());
			sendRequest(conversionPing.toString());
		} catch(Exception e) {
			logger.d("Analytics(): Failed to ping MM", e, new Object[0]);
		}
	}
	
	/**
	 * Unlike directPing, sends the hashed id under mmdid and no install data, so no package lookup
	 * is needed.
	 */
	public void pingUsingStoSMethod() {
		logger.d("Analytics(): Pinging MM using their Server-to-Server method");
		
		try {
			final StringBuilder conversionPing = new StringBuilder();
			conversionPing.append(MILLENIAL_MEDIA_CONVERSION_URL);
			conversionPing.append("goalId=").append(MILLENIAL_MEDIA_GOAL_ID).append('&');
			conversionPing.append("mmdid=").append(getMMHashedID());
			sendRequest(conversionPing.toString());
		} catch(Exception e) {
			logger.d("Analytics(): Failed to ping MM", e, new Object[0]);
		}
	}

	/**
	 * The response body is read only in debug mode, and the status code is never checked, so an
	 * error response passes without notice.
	 */
	private void sendRequest(String url) throws IOException {
		final HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		if(this.debug) {
			final HttpEntity entity = response.getEntity();
			if(entity!=null) {
				logger.v("Analytics(): MM response: %s", EntityUtils.toString(entity));
			}
		}
	}
	
	/**
	 * Yields "mmh_" + 32 hex digits of MD5 + "_" + 40 hex digits of SHA1, both computed over the
	 * platform-default bytes of androidID.
	 */
	private String getMMHashedID() {
		final StringBuilder sb = new StringBuilder();
		sb.append("mmh").append("_");
		try {
			final MessageDigest md5 = MessageDigest.getInstance("MD5");
			final byte[] md5Bytes = md5.digest(this.androidID.getBytes());
			final String hash1 = bytesToHex(md5Bytes);
			sb.append(hash1).append("_");
			
			final MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			final byte[] sha1Bytes = sha1.digest(this.androidID.getBytes());
			final String hash2 = bytesToHex(sha1Bytes);
			sb.append(hash2);
		} catch(NoSuchAlgorithmException e) {
			// ignored; the id is returned with whatever was hashed so far
		}
		return sb.toString();
	}
	
	/**
	 * Each byte becomes two uppercase hex digits read as unsigned: -1 → "FF", 10 → "0A".
	 */
	private static String bytesToHex(final byte[] b) {
		final StringBuilder result = new StringBuilder();
		for (final byte element : b) {
			result.append(String.format("%02X", element));
		}
		return result.toString();
	}
	
	/**
	 * Converts the first-install timestamp from milliseconds to whole seconds by truncating
	 * division, e.g. 5999 ms → "5".
	 */
	private String getInstallTime() throws PackageManager.NameNotFoundException {
		PackageManager pm = this.context.getPackageManager();
		PackageInfo packageInfo = 
			pm.getPackageInfo(this.context.getPackageName(), 
					Context.MODE_PRIVATE);
		
		return String.valueOf(packageInfo.firstInstallTime/1000);
	}
}
