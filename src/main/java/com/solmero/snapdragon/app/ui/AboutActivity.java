package com.solmero.snapdragon.app.ui;

import com.solmero.snapdragon.app.activities.BaseActivity;
import com.solmero.snapdragon.app.activities.EulaActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.utils.FileUtil;
import com.solmero.snapdragon.app.utils.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AboutActivity extends BaseActivity {

    /**
     * Taps left before debug logging is enabled; NUM_CLICKS is a compile-time constant, so using
     * it before its declaration is legal, and onResume resets the count.
     */
    private int enableDebugLoggingCountdown = NUM_CLICKS;
    /**
     * Replaced each time the feedback dialog is built; sendFeedback reads it, so it is null until
     * that dialog has been created at least once.
     */
    private CheckBox feedbackInclDataCheckbox;
    /**
     * Indeterminate spinner owned by the async task: shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    private ProgressDialog emailingWithDataDialog;

    /** Click this many times on the text_copyright text view to enable Debug logging **/
    private static final int NUM_CLICKS = 5;

    /**
     * Keyed by package name; getAppVersion asks it for this app's own package.
     */
    @Inject
    private LoadingCache<String, Optional<PackageInfo>> appPackageInfoCache;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about);

        // Set Version
        final TextView versionBuildNumber = (TextView) findViewById(R.id.act_about_version_number);
        versionBuildNumber.setText(getAppVersion());

        // Set Copyright
        final TextView copyrightYear = (TextView) findViewById(R.id.text_copyright);
        copyrightYear.setText(String.format(getString(R.string.message_about_copyright),
                Calendar.getInstance().get(Calendar.YEAR)));

        // if the user taps this 5 times - enable debug logging
        copyrightYear.setOnClickListener(changeLoggingLevel);

        // A new dialog, and with it a new checkbox, is built on every press of the feedback
        // button.
        findViewById(R.id.act_about_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSendFeedbackDialog().show();
            }
        });
    }

    private Dialog getSendFeedbackDialog() {
        final View feedbackDlgView = getLayoutInflater().inflate(R.layout.view_feedback_dlg_checkbox, null);
        feedbackInclDataCheckbox = (CheckBox) feedbackDlgView.findViewById(R.id.feedback_dlg_checkbox);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancelable, so back or outside taps leave it open; only OK or Cancel dismisses it.
        builder.setTitle(R.string.send_feedback_dlg_title).setMessage(R.string.send_feedback_dlg_txt)
                .setView(feedbackDlgView).setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // This checkbox is the same object sendFeedback reads later, so both see
                        // the same choice; the ticked path reaches sendFeedback from the task with
                        // zipped files, the unticked path sends at once with none.
                        if (feedbackInclDataCheckbox.isChecked()) {
                            // must run this in async task
                            // and send zipped up file attachment
                            new EmailAttachmentsAsyncTask().execute();
                        } else {
                            sendFeedback();
                        }
                        // Dismissing does not stop the task, and the checkbox stays reachable
                        // through the field for sendFeedback.
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    private String getAppVersion() {
        // getUnchecked loads the entry on a miss; if the cache yields an absent Optional, get()
        // throws IllegalStateException and onCreate fails.
        PackageInfo packageInfo = appPackageInfoCache.getUnchecked(this.getPackageName()).get();
        return packageInfo.versionName;
    }

    /**
     * Takes a View, the signature Android requires of a layout onClick handler; the view itself is
     * not used.
     */
    public void showOSL(final View amb) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View oslView = getLayoutInflater().inflate(R.layout.act_osl, null);
        builder.setView(oslView);
        final Dialog d = builder.create();
        d.setOwnerActivity(this);
        TextView scrollable_osl_text = (TextView) oslView.findViewById(R.id.osl_content);
        // The licence text is read synchronously on the UI thread and is empty if reading failed.
        scrollable_osl_text.setText(getOSLicensesText());
        Button btn = (Button)oslView.findViewById(R.id.button_osl_ok);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                d.dismiss();

            }

        });
        d.show();
    }

    public void showEula(final View amb) {
        final Intent eulaIntent = new Intent(AboutActivity.this, EulaActivity.class);
        startActivity(eulaIntent);
    }


    public void showPrivacy(final View amb) {
        final Intent eulaIntent = new Intent(AboutActivity.this, EulaActivity.class);
        // Differs from showEula only by the showprivacy extra set to true.
        eulaIntent.putExtra("showprivacy", true);
        startActivity(eulaIntent);
    }


    /**
     * Called with no arguments from the dialog and with the zipped attachments from
     * EmailAttachmentsAsyncTask, in which case it runs on the task's background thread.
     */
    public void sendFeedback(File... files) {
        final String emailTo = getString(R.string.send_feedback_email);
        final String subject = getString(R.string.send_feedback_subject);
        String messageBody = "";

        // The device-info block is added only when the checkbox is ticked, so a plain feedback
        // mail has an empty body.
        if (feedbackInclDataCheckbox.isChecked()) {
            // append debug info
            messageBody = "------------------------------------\n" + "SBG Version: " + getAppVersion() + "\n" + "Model: "
                    + Build.MANUFACTURER + " " + Build.MODEL + "\n" + "Android Version: " + Build.VERSION.RELEASE
                    + " (" + Build.ID + ")\n" + "------------------------------------\n";
        }

        // No files, whether from the plain path or because both exports returned null, falls back
        // to the plain email helper.
        if (files.length > 0) {
            Util.sendEmailWithAttachments(this, emailTo, subject, messageBody, files);
        } else {
            Util.sendEmail(this, emailTo, subject, messageBody);
        }
    }

    private String getOSLicensesText() {
        String oslText = "";
        try {
            // Any failure is logged and an empty string is returned, so the licence dialog still
            // opens.
            oslText = FileUtil.rawResourceAsString(this, R.raw.oslicenses);
        } catch (Exception e) {
            logger.e("Error Reading EULA: " + e.getMessage(), e);
        }

        return oslText;
    }

    /**
     * Runs in three steps: onPreExecute on the UI thread shows the spinner, doInBackground builds
     * and sends the attachments, and onPostExecute back on the UI thread dismisses the spinner
     * whatever the result.
     */
    private class EmailAttachmentsAsyncTask extends AsyncTask<Object, Object, Boolean> {

        /** Prefix for the BELogs file name **/
        private static final String BELOGS_FILENAME = "BE_logs_";

        /** suffix for csv file created by exporting BE Logs **/
        private static final String FILE_EXTN_CSV = ".csv";

        @Override
        protected void onPreExecute() {
            emailingWithDataDialog = ProgressDialog.show(AboutActivity.this, null, null, true);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Checking both null and showing means a spinner that is already gone is not dismissed
            // again.
            if (emailingWithDataDialog != null && emailingWithDataDialog.isShowing()) {
                emailingWithDataDialog.dismiss();
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Stays false on every exception path and becomes true only after sendFeedback
            // returns.
            Boolean emailSendSuccess = false;

            // Obtained before the try so the finally block releases it on every path, including
            // exceptions.
            BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
            // If the storage directory is not writable, nothing is exported and no email is sent;
            // an error is only logged.
            try {
                // get sd card directory
                File sdCardDir = com.solmero.consia.app.common.file.FileUtil.getStorageDirectory(db.getPropertyDao(),
                        "STORAGE_DIRECTORY");

                //Check if we can write to the storage directory
                if(sdCardDir.canWrite()) {
                    // make logging directory on sd card
                    File exportDirectory = new File(sdCardDir,".consia");
                    // The export folder is created on first use; if creation fails, the later file
                    // writes inside it throw and are caught.
                    if (!exportDirectory.exists()) {
                        exportDirectory.mkdirs();
                    }

                    //Get the additional attachments
                    List<File> attachments = new ArrayList<File>();
                    File belogs;
                    // Each attachment is optional: null means there was nothing to export or its
                    // export failed, and the mail goes out with whatever remains.
                    belogs = getBeLogsAttachment(exportDirectory, db);
                    if (belogs != null) {
                        attachments.add(belogs);
                    }
                    File logcat = getLogCatAttachment(exportDirectory, db);
                    if (logcat != null) {
                        attachments.add(logcat);
                    }
                    // An empty array here leads sendFeedback to the plain email helper.
                    sendFeedback(attachments.toArray(new File[attachments.size()]));
                    emailSendSuccess = true;
                }
                else {
                    logger.e("EmailAttachmentsAsyncTask: problem exporting BE Logs. Cannot write to directory:"
                            + sdCardDir.getAbsolutePath());
                    emailSendSuccess = false;
                }
            } catch (PersistenceException e) {
                // A PersistenceException from reading BE logs skips the whole email and is logged
                // at debug level without the exception; any other exception is logged as an error
                // with it.
                logger.d("EmailAttachmentsAsyncTask: problem sending email with attachments");
            } catch (Exception e) {
                logger.e("EmailAttachmentsAsyncTask: problem sending email with attachments" + e.getMessage(), e);
            } finally {
                if (db != null) {
                    db.release();
                }
            }

            return emailSendSuccess;
        }

        private String createBELogNameWithDate() {
            // 24-hour timestamp to the second in the form yyyy-MM-dd-HH-mm-ss, so the names sort
            // by time.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            return BELOGS_FILENAME + sdf.format(new Date());
        }

        private File getBeLogsAttachment(File exportDirectory,BatteryAppDatabase db) throws PersistenceException, IOException {
            final String beLogFileName = createBELogNameWithDate();

            // Read outside the try, so a PersistenceException here propagates to doInBackground
            // and cancels the whole email, not just this attachment.
            Collection<BELogEntity> belogs = db.getBELogDao().get();
            logger.d("EmailAttachmentsAsyncTask BELogs size: " + belogs.size());
            File csvfile = null;

            try {
                // An empty table returns null rather than a CSV holding only the header.
                if (belogs.size() > 0) {
                    // construct a file object
                    csvfile = new File(exportDirectory, beLogFileName + FILE_EXTN_CSV);

                    // Opened in append mode, so a file with the same second-resolution name would
                    // gain more rows rather than be replaced.
                    final BufferedWriter bw = new BufferedWriter(new FileWriter(csvfile, true));
                    bw.write(getHeader());
                    for (BELogEntity belog : belogs) {
                        bw.write(logToString(belog));
                    }
                    bw.flush();
                    bw.close();

                } else {
                    return null;
                }
                // Zip up the exported csv
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                // The timestamp is taken again, so the zip name can be a second later than the CSV
                // name inside it.
                String backupFileName = "BE_logs_" + sdf.format(new Date()) + ".zip";
                File zipfile = null;
                if (null != csvfile) {
                    // After a successful zip, zipUpFile deletes the CSV and leaves only the zip in
                    // the export folder.
                    zipfile = zipUpFile(exportDirectory,backupFileName,csvfile);
                }
                return zipfile;

            } catch (Exception e) {
                // Any write or zip failure drops this attachment by returning null.
                logger.e("EmailAttachmentsAsyncTask: problem exporting BE Logs to sd card and creating zip", e);
                return null;
            }
        }

        /**
         * Each field is wrapped in double quotes and separated by commas, in the same order as
         * getHeader, and the row ends with CRLF.
         */
        public String logToString(BELogEntity le) {
            final StringBuilder sb = new StringBuilder();
            // The single s prints seconds unpadded, for example 7 instead of 07, and zzz adds the
            // time zone name.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:s zzz");
            // getLogDate is read as milliseconds since the epoch, which is what the Date
            // constructor expects.
            sb.append("\"").append(sdf.format(new Date(le.getLogDate())));
            sb.append("\",\"").append(le.getAction());
            sb.append("\",\"").append(le.getPackageName());
            sb.append("\",\"").append(le.getDetail());
            sb.append("\",\"").append(le.getActionRef());
            sb.append("\",\"").append(le.getActor());
            sb.append("\",\"").append(le.isFirstVisit());
            sb.append("\",\"").append(le.getLengthOfVisit());
            sb.append("\",\"").append(le.getScope());
            sb.append("\",\"").append(le.isNoVisit());
            sb.append("\",\"").append(le.getId());
            sb.append("\"\r\n");
            return sb.toString();
        }

        /**
         * Eleven quoted column names ending in CRLF, matching logToString field for field.
         */
        public String getHeader() {
            return "\"LOG_DATE\"," + "\"ACTION\"," + "\"PACKAGE_NAME\"," + "\"DETAIL\"," + "\"ACTION_REF\","
                    + "\"ACTOR\"," + "\"FIRST_VISIT\"," + "\"LENGTH_OF_VISIT\"," + "\"SCOPE\"," + "\"NO_VISIT\","
                    + "\"ID\"\r\n";
        }

        private File getLogCatAttachment(File exportDirectory, BatteryAppDatabase db) throws IOException {
            Process process = null;
            BufferedReader br = null;
            File zipfile = null;
            // -d dumps the current log buffer and exits instead of following it, so the read loop
            // ends; -v time prefixes each line with its timestamp.
            String cmd = "logcat -v time -d";
            try {
                process = Runtime.getRuntime().exec(cmd);

                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                // The text file and its zip get separate timestamps, taken a moment apart.
                File file = new File(exportDirectory, "BatteryGuru_logs_" + sdf.format(new Date()) + ".txt");
                br = new BufferedReader(new InputStreamReader(process.getInputStream()));

                final BufferedWriter textfilebw = new BufferedWriter(new FileWriter(file, true));
                String feedmeLog;

                // Copies the process output line by line until the process closes its stdout.
                while ((feedmeLog = br.readLine()) != null) {
                    textfilebw.write(feedmeLog);
                    textfilebw.newLine();
                }
                textfilebw.flush();
                textfilebw.close();

                String backupFileName = "BatteryGuru_logs_" + sdf.format(new Date()) + ".zip";
                zipfile = zipUpFile(exportDirectory,backupFileName,file);

            } catch (Exception e) {
                logger.e("EmailAttachmentsAsyncTask: problem dumping logs to sd card and creating zip", e);
            } finally {
                // Closing the reader can throw IOException, which leaves this method and reaches
                // the generic catch in doInBackground, ending the whole send.
                if (br != null) {
                    br.close();
                }
            }
            return zipfile;
        }


        /**
         * Writes one zip entry named after the source file into exportDirectory, copying in 1 KB
         * chunks, then deletes the source. On a caught failure the source is kept and the File for
         * the zip path is still returned, though its content may be incomplete.
         */
        private File zipUpFile(File exportDirectory, String backupFileName,File fileToZip) throws IOException {
            final byte[] buffer = new byte[1024];
            File exportFile = null;
            FileOutputStream fos = null;
            ZipOutputStream zos = null;
            FileInputStream in = null;
                try {
                    exportFile = new File(exportDirectory, backupFileName);

                    fos = new FileOutputStream(exportFile);
                    zos = new ZipOutputStream(fos);
                    in = new FileInputStream(fileToZip);
                    ZipEntry ze = new ZipEntry(fileToZip.getName());
                    zos.putNextEntry(ze);

                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.flush();
                    zos.closeEntry();
                    in.close();
                    // The source is deleted only after all its bytes have been written into the
                    // entry.
                    fileToZip.delete();
                } catch (Exception e) {
                    logger.e("EmailAttachmentsAsyncTask: problem creating zip file", e);
                } finally {
                    // Closing the ZipOutputStream writes the zip's central directory and also
                    // closes the underlying FileOutputStream.
                    if (null != zos) {
                        zos.close();
                    }
                    if (null != in) {
                        in.close();
                    }
                }
                return exportFile;
            }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting on every resume means all the taps must happen during one visit to the screen.
        enableDebugLoggingCountdown = NUM_CLICKS;
    }

    /**
     * An OnClickListener which changes the logging level to {@link Logger.Level#Debug} after the user clicks on the
     * copyright text view a few times
     */
    private final View.OnClickListener changeLoggingLevel = new View.OnClickListener() {
        // Decrements on each tap and acts only at exactly zero, so with NUM_CLICKS 5 the fifth tap
        // enables debug logging; later taps push the count negative and do nothing until onResume
        // resets it.
        @Override
        public void onClick(final View v) {
            enableDebugLoggingCountdown -= 1;
            if (enableDebugLoggingCountdown == 0) {
                Toast.makeText(AboutActivity.this, getString(R.string.app_name), Toast.LENGTH_SHORT).show();
                // Shows the app name as a toast, then passes the Debug level and the activity's
                // database to Util.changeLoggingLevel.
                Util.changeLoggingLevel(Logger.Level.Debug, getDb(), AboutActivity.this);

                // This re-gets the logger instance so the new level takes effect
                logger = LoggerFactory.getLogger();
                logger.d("*DEBUG LOGGING IS NOW ENABLED*");
            }

        }
    };
}
