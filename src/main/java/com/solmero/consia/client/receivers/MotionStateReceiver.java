package com.solmero.consia.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.solmero.consia.client.util.MLUtils;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.FileWriter;
import java.util.Date;

/**
 * Records each injected motion state in the key-value store and appends a line with the current
 * state and how long it has lasted to a text file.
 */
public class MotionStateReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {

        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        try {
            // Bail out before reading extras; the database handle taken above is still released in
            // finally.
            if (!MLUtils.isMLAllowedToRun())  // check if ML is allowed to run
                return;

            // The action is compared case-insensitively. A broadcast with no action throws here
            // and is caught by the catch block below.
            if (intent.getAction().equalsIgnoreCase("com.qualcomm.crad.aware.mmi.INJECT_MOTION_DATA")) {

                // Both extras default to 1, so a broadcast with no MOTION_STATE is treated as
                // Stationary.
                int mode = intent.getIntExtra("MOTION_STATE", 1);
                int subMode = intent.getIntExtra("MOTION_MODE", 1);

                String newState = "Error";
                String additionalState = "";
                // Any mode other than 0, 1 or 2 keeps the "Error" label.
                switch (mode) {
                    case 0:
                        newState = "Unknown Motion State";
                        break;
                    case 1:
                        newState = "Stationary";
                        break;
                    case 2:
                        newState = "Moving";
                        // The sub-mode only matters while moving. An unlisted sub-mode leaves the
                        // suffix empty and stores plain "Moving".
                        switch (subMode) {
                            case 200:
                                additionalState = ", - Unknown";
                                break;
                            case 201:
                                additionalState = ", - Walking";
                                break;
                            case 202:
                                additionalState = ", - Running";
                                break;
                            case 300:
                                additionalState = ", - Driving";
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                logger.d("MotionStateReceiver: got state: " + newState + additionalState);


                long currentTimeStamp = System.currentTimeMillis();
                String lastMotionState = db.getKeyValueDao().getStringValue("ML_LAST_MOTION_STATE");

                if (newState + additionalState == null || (newState + additionalState).length() <= 2) {
                    newState = "Broadcast Error";
                    db.getKeyValueDao().setValue("ML_LAST_MOTION_STATE", newState + additionalState);
                    db.getKeyValueDao().setValue("ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE", String.valueOf(currentTimeStamp));
                } else { // non-empty state: store it if no last motion state yet or if it changed
                    if (lastMotionState == null || lastMotionState.length() <= 2) { // See if its set yet
                        db.getKeyValueDao().setValue("ML_LAST_MOTION_STATE", newState + additionalState);
                        db.getKeyValueDao().setValue("ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE", String.valueOf(currentTimeStamp));
                    } else {
                        // Compared case-insensitively, so a state differing from the stored one
                        // only in letter case keeps the old timestamp.
                        if (!(newState + additionalState).equalsIgnoreCase(lastMotionState)) {
                            db.getKeyValueDao().setValue("ML_LAST_MOTION_STATE", newState + additionalState);
                            db.getKeyValueDao().setValue("ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE", String.valueOf(currentTimeStamp));
                        }
                    }
                }

                // Now that the state has been set...How long have we been in it?
                String startTimeStr = db.getKeyValueDao().getStringValue("ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE");
                // Example: entered at 1,000,000 ms and now 1,060,000 ms gives 60,000 ms. A missing
                // or non-numeric timestamp throws and lands in the catch block.
                long durationInMotionState = currentTimeStamp - Long.parseLong(startTimeStr);

                // record in a file
                String fullMotionState = db.getKeyValueDao().getStringValue("ML_LAST_MOTION_STATE");
                logToFile(fullMotionState, durationInMotionState);
            }
        } catch (Exception e) {
            logger.e("MotionStateReceiver: error writing motion state details to stats.", e);
        } finally {
            // Runs on every path, including the early return, to pair with getDb above.
            ConsiaDatabaseFactory.getInstance().release();
        }
    }

    /**
     * Appends one "date,state,seconds" line, because the writer is opened in append mode.
     */
    void logToFile(String motionState, long durationInMillis) {
        String motionStateFilePath = Environment.getExternalStorageDirectory().getPath();
        motionStateFilePath = motionStateFilePath + "/.consia/ml-data/MotionStates.txt";
        Date td;
        double dseconds = (double) durationInMillis / 1000;
        // Truncates toward zero: 59,999 ms becomes 59.999 and is written as 59.
        int iseconds = (int) dseconds;

        try {
            FileWriter fstream = new FileWriter(motionStateFilePath, true);
            td = new Date();
            fstream.write(td.toString() + "," + motionState + "," + iseconds + "\n");
            fstream.close();
        } catch (Exception e) {
            System.out.println("Problem logging to file:" + e);
        }
    }
}
