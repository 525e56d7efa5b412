/*
 * Holds a progress dialog on a transparent screen while a background task polls
 * Util.isValidEulaTime every 500 ms. Once the polling ends, it opens MainActivity, dismisses the
 * dialog and finishes. SplashActivity sends users here when that check fails at launch.
 */
package com.solmero.snapdragon.app.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.main.MainActivity;
import com.solmero.snapdragon.app.utils.Util;

public class WaitStartupCompleteActivity extends BaseActivity {

    /**
     * Polling interval while waiting for the startup sequence to complete
     */
    private final static long MIN_PROGRESS_DLG_WAIT = 500;
    /**
     * Set in onPreExecute and dismissed in onPostExecute. It stays null if showing the dialog
     * threw, which dismissProgressDialog allows for.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_transparent);

        new WaitStartupCompleteTask(this).execute();
    }

    private void dismissProgressDialog() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    private final class WaitStartupCompleteTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public WaitStartupCompleteTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            try {
                // A failure to show the dialog is swallowed, so the wait still runs without it.
                showProgressDialog(context);
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(Void... arg) {
            try {
                // Loops until the check passes. Any exception, including an interrupt during
                // sleep, ends the loop, and onPostExecute still opens MainActivity.
                while (!Util.isValidEulaTime()) {
                    Thread.sleep(MIN_PROGRESS_DLG_WAIT);
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread once polling ends, so the activity start and the dialog
            // dismissal happen on the UI thread.
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);

            dismissProgressDialog();
            finish();
        }
    }

    public void showProgressDialog(Context context) {
        progress = ProgressDialog.show(context, "", context.getString(R.string.message_starting_app));
    }
}
