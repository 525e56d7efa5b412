/*
 * Caches a branding logo as brand_logo.png in the app's files directory and shows it in an
 * ImageView. retrieve fetches the bitmap from the preload API on a background AsyncTask, but only
 * when the file is absent, and then saves it from onPostExecute on the main thread. display
 * decodes the cached file in the background and sets it on the view. Until a retrieve has written
 * the file, display shows nothing.
 */
package com.solmero.snapdragon.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.system.api.client.BatteryGuruSystemAPIFactory;
import com.solmero.snapdragon.app.system.api.preload.PreLoadAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BrandingLogo {

    private static final Logger logger = LoggerFactory.getLogger();
    private static final String logoName = "brand_logo.png";
    private String logoDir;
    private Context context;

    public BrandingLogo(Context context) {
        this.context = context;
        logoDir = context.getFilesDir().getPath();
    }

    public void retrieve() {
        File logoFile = new File(logoDir, logoName);
        // Once the file exists, retrieval is never repeated, even if the preloaded logo changes.
        if (!logoFile.exists()) {
            new RetrieveTask().execute((Void) null);
        }
    }

    private Bitmap retrieveFromPreload() {
        Bitmap logoImage = null;

        try {
            PreLoadAPI preLoad = BatteryGuruSystemAPIFactory.newPreLoadAPI(context);

            // Yields null when the preload API is absent or unavailable; exceptions are logged at
            // debug level and also yield null.
            if (preLoad != null && preLoad.isAvailable()) {
                logoImage = preLoad.getLogo();
            }
        } catch (Exception ex) {
            logger.d("BrandingLogo.retrieveFromPreload(): Failed to retrieve logo from preloaded SBG");
        }

        return logoImage;
    }

    public void save(Bitmap bitmap) {

        File logoFile = new File(logoDir, logoName);
        try {
            OutputStream fOutputStream = new FileOutputStream(logoFile);

            if (fOutputStream != null) {
                // The quality value is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, fOutputStream);
                fOutputStream.flush();
                fOutputStream.close();
            }
        } catch (Exception ex) {
            logger.e("BrandingLogo.save(): Exception generated saving logo to: " + logoDir, ex);
        }
    }

    public void display(ImageView imageView) {
        // The existence check runs on the calling thread; without a cached file the view is left
        // untouched.
        if (new File(logoDir, logoName).exists()) {
            new DisplayTask(imageView).execute((Void) null);
        }
    }

    private Bitmap getFromLocal() {
        Bitmap logoImage = null;

        try {
            // decodeFile returns null for an undecodable file, and that null then reaches
            // setImageBitmap.
            logoImage = BitmapFactory.decodeFile(logoDir + File.separatorChar + logoName);

        } catch (Exception ex) {
            logger.e("BrandingLogo.getFromLocal(): Exception generated retrieving logo: " + logoDir + File.separatorChar + logoName, ex);
        }

        return logoImage;
    }

    private class DisplayTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Held until onPostExecute sets the decoded bitmap on the main thread.
         */
        ImageView bmImage;

        public DisplayTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return getFromLocal();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    private class RetrieveTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            return retrieveFromPreload();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result writes nothing, so the next retrieve call tries the preload again.
            if (result != null) {
                save(result);
            }
        }

    }
}
