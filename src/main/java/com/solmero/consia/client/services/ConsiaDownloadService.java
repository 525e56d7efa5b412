/*
 * Queues a download of a new app installer with the system DownloadManager, using the URL and
 * version passed as intent extras. The file goes to the public Downloads folder under a name built
 * from the version, and that folder is created first if it is absent.
 */
package com.solmero.consia.client.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;

/**
 *
 * Service to download a new version of consia.
 *
 */
public class ConsiaDownloadService extends IntentService {

    public final static String EXTRA_CONSIA_DOWNLOAD_URL = "CONSIA_DOWNLOAD_URL";
    public final static String EXTRA_CONSIA_NEW_VERSION = "CONSIA_NEW_VERSION";
    public final static String CONSIA_INSTALLER_TITILE = "ConsiaInstaller-";
    private static final Logger logger = LoggerFactory.getLogger();


    public ConsiaDownloadService() {
        super("ConsiaDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logger.d("Start downloading new versia of Consia");
        String downloadUrl = intent.getExtras().getString(EXTRA_CONSIA_DOWNLOAD_URL);
        String newVersion = intent.getExtras().getString(EXTRA_CONSIA_NEW_VERSION);
        Uri myUri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(myUri);
        request.setDescription(myUri.getHost());
        // For version "3.1", both the title and the saved file name are "ConsiaInstaller-3.1.apk".
        request.setTitle(CONSIA_INSTALLER_TITILE + newVersion + ".apk");
        request.setMimeType("application/vnd.android.package-archive");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, CONSIA_INSTALLER_TITILE + newVersion + ".apk");

        // These two request methods exist only from API level 11, so older devices get a plain
        // request with no media scanning and no completion notification.
        if (Build.VERSION.SDK_INT >= 11) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        // Creates the downloads directory if missing
        createDownloadDirIfNeeded();

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    private void createDownloadDirIfNeeded() {
        File appsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!appsFolder.isDirectory()) {
            // mkdir creates only the last folder level and its result is not checked; enqueue runs
            // either way.
            appsFolder.mkdir();
        }
    }
}
