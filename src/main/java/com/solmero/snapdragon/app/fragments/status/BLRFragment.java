/*
 * Shows the battery-life-remaining figure as an hour row and a minute row, plus a hint line whose
 * link opens an explanatory dialog. Each resume starts a background task. When the
 * ONGOING_NOTIFICATION property is off, that task asks CRHandlerImpl to update the stored figure,
 * and then updateUI runs on the main thread. updateUI picks one of three displays: a
 * learning-period hint when MLUtils.isMLWithinIlp holds, a negative-value hint when BLR_TIME is
 * below zero, or the time itself. All three end in setText, which binds the hint's links to a
 * freshly built dialog.
 */
package com.solmero.snapdragon.app.fragments.status;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.chargereminder.impl.CRHandlerImpl;
import com.solmero.consia.client.util.MLUtils;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.fragments.BaseFragment;
import com.solmero.snapdragon.app.notifications.OnGoingNotification;
import com.solmero.snapdragon.app.utils.WhiteClickableSpan;

public class BLRFragment extends BaseFragment {
    private static Logger logger = LoggerFactory.getLogger();

    private View rootView;
    /**
     * Latest dialog built by setDialog; reset to null once that dialog is dismissed.
     */
    private AlertDialog blrDialog = null;
    private TextView blrHint;
    /**
     * appContext serves string lookups and the background task, while context is the Activity
     * itself, which AlertDialog.Builder needs to show a dialog window.
     */
    private Context appContext;
    private Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the framework attaches the returned view to the container.
        rootView = inflater.inflate(R.layout.frag_blr, container, false);
        blrHint = (TextView) rootView.findViewById(R.id.blr_hint);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task on every resume, so the figure is recomputed each time the fragment is shown;
        // the views are filled only after the task finishes.
        new BLRStatReloaderAsyncTask().execute();
    }

    @Override
    public void onAttach(Activity activity) {
        // Both contexts are set here, so they exist before any later lifecycle callback or task
        // completion reads them.
        appContext = activity.getApplicationContext();
        context = activity;
        super.onAttach(activity);
    }

    private void updateUI() {
        try {
            // When isMLWithinIlp is true, no time is shown, even if BLR_TIME holds a value.
            if (MLUtils.isMLWithinIlp(consiaDb.getPropertyDao())) {
                displayFirstTime();
            } else {
                displayLifeRemaining();
            }
        } catch (Exception e) {
            logger.e("BLRFragment: Failed to create BLR fragment", e);
        }
    }

    private void displayLifeRemaining() throws Exception {
        // Milliseconds, as displayNormal divides by 3,600,000 per hour; zero still counts as a
        // normal reading.
        long batteryLifeRemainingTime = batteryAppDb.getKeyValueDao().getLongValue("BLR_TIME");
        if (batteryLifeRemainingTime >= 0) {
            displayNormal(batteryLifeRemainingTime);
        } else {
            logger.d("BLRFragment: BLR_Time value is negative " + batteryLifeRemainingTime);
            displayNegative();
        }
    }

    private void displayNegative() {
        rootView.findViewById(R.id.normal_container).setVisibility(View.GONE);
        String dialogTitle = appContext.getString(R.string.blr_title_text);
        String negativeHint = appContext.getString(R.string.blr_hint_negative);
        String negativeShortHint = appContext.getString(R.string.blr_hint_negative_short_text);
        setText(negativeShortHint, dialogTitle, negativeHint);
    }

    private void displayNormal(Long batteryLifeRemainingTime) throws PersistenceException {
        rootView.findViewById(R.id.normal_container).setVisibility(View.VISIBLE);

        // Example: 5,400,000 ms gives hourTime 1 with a remainder of 1,800,000, i.e. 30 minutes
        // before roundToNearest is applied.
        long hourTime = batteryLifeRemainingTime / 3600000L;
        // Above ceilingValue hours, the exact figure is replaced by the ceiling text formatted
        // with ceilingShowValue.
        int ceilingValue = batteryAppDb.getPropertyDao().getIntValue("BLR_CEILING_VALUE");
        int ceilingShowValue = batteryAppDb.getPropertyDao().getIntValue("BLR_CEILING_SHOW");

        long minuteTimeTemp =  batteryLifeRemainingTime % 3600000L;
        int minutes = Long.valueOf(minuteTimeTemp / 60000L).intValue();
        long minuteTime = OnGoingNotification.roundToNearest(minutes);

        // The hour row is decided first, because a shown ceiling hides the minute row.
        boolean ceilingShown = showHourRow(hourTime, minuteTime, ceilingValue, ceilingShowValue);
        showMinuteRow(minuteTime,ceilingShown);

        String dialogTitle = appContext.getString(R.string.blr_title_text);
        String linkText = appContext.getString(R.string.blr_hint_normal_short_text);
        String dialogText = appContext.getString(R.string.blr_hint_normal);
        setText(linkText, dialogTitle, dialogText);
    }

    private void showMinuteRow(long minuteTime, boolean ceilingShown) {
        View minuteRow = rootView.findViewById(R.id.minute_row);
        // Hidden when the ceiling text already stands for the time, or when the rounded minutes
        // are zero or less, so exactly 2 hours shows only "2" in the hour row.
        if(ceilingShown || minuteTime<=0){
            minuteRow.setVisibility(View.GONE);
            return;
        }
        minuteRow.setVisibility(View.VISIBLE);

        TextView blrMinuteTextView = (TextView) rootView.findViewById(R.id.blr_minute);
        blrMinuteTextView.setText(String.valueOf(minuteTime));
    }

    private boolean showHourRow(long hourTime, long minuteTime, int ceilingValue, int ceilingShowValue) {
        boolean ceilingShown;
        View hourRow = rootView.findViewById(R.id.hour_row);
        // Under one hour, only the minute row can appear.
        if(hourTime<=0){
            hourRow.setVisibility(View.GONE);
            ceilingShown=false;
        } else
        if(hourTime>ceilingValue || (hourTime==ceilingValue && minuteTime>0)){
            hourRow.setVisibility(View.VISIBLE);
            TextView blrHourTextView = (TextView) rootView.findViewById(R.id.blr_hour);
            blrHourTextView.setText(getString(R.string.blr_ceiling_text,ceilingShowValue));
            ceilingShown=true;
        } else {
            hourRow.setVisibility(View.VISIBLE);
            TextView blrHourTextView = (TextView) rootView.findViewById(R.id.blr_hour);
            blrHourTextView.setText(String.valueOf(hourTime));
            ceilingShown=false;
        }
        return ceilingShown;
    }

    private void displayFirstTime() throws PersistenceException {
        rootView.findViewById(R.id.normal_container).setVisibility(View.GONE);
        // The day count is inserted into the hint string through String.format.
        long learningPeriod = consiaDb.getPropertyDao().getLongValue("PREDICT_ML_INITIAL_LEARNING_PERIOD_DAYS");
        String firstTimeHint = appContext.getString(R.string.blr_hint_first_time);
        String firstTimeHintNew = String.format(firstTimeHint, learningPeriod);
        String linkText = appContext.getString(R.string.blr_hint_first_time_short_text);
        String dialogTitle = appContext.getString(R.string.blr_title_text);
        setText(linkText, dialogTitle, firstTimeHintNew);
    }


    private void setText(String linkText, String dialogTitle, String dialogText) {
        // linkText is HTML, and each anchor becomes a URLSpan after parsing; the loop swaps every
        // URLSpan for a clickable span with the same range and flags.
        CharSequence textToSet = Html.fromHtml(linkText);
        SpannableStringBuilder ssb = new SpannableStringBuilder(textToSet);
        URLSpan[] urls = ssb.getSpans(0, textToSet.length(), URLSpan.class);
        for (URLSpan url : urls) {

            int start = ssb.getSpanStart(url);
            int end = ssb.getSpanEnd(url);
            int flags = ssb.getSpanFlags(url);
            // A dialog is rebuilt for each link, and the span captures blrDialog as it stands now;
            // if context is null, blrDialog is left unchanged and the span gets the previous
            // dialog or null.
            setDialog(dialogTitle, dialogText);
            WhiteClickableSpan clickableSpan = new WhiteClickableSpan(blrDialog);
            ssb.setSpan(clickableSpan, start, end, flags);
            // The URLSpan is removed so that only the clickable span reacts to a tap.
            ssb.removeSpan(url);
        }
        // A transparent highlight hides the tap colouring; LinkMovementMethod is what routes taps
        // on the TextView to its clickable spans.
        blrHint.setHighlightColor(Color.TRANSPARENT);
        blrHint.setText(ssb);
        blrHint.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setDialog(String title, String message) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            // The listener is empty; pressing an AlertDialog button still dismisses the dialog,
            // which fires the dismiss listener below.
            builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            blrDialog = builder.create();
            blrDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only the field is cleared; spans already built keep their own reference to
                    // this dialog.
                    blrDialog = null;
                }
            });
        }
    }


    /**
     * Refreshes the stored figure off the main thread, then redraws the fragment's views.
     */
    private class BLRStatReloaderAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Taken from the factory singleton; the release in finally pairs with this call
            // whether or not the update succeeds.
            BatteryAppDatabase batteryAppDatabase = BatteryAppDatabaseFactory.getInstance().getDb();
            try {
                // A null property value would throw on unboxing here and be logged by the catch
                // below.
                Boolean isOngoingEnabled = batteryAppDatabase.getPropertyDao().getBooleanValue("ONGOING_NOTIFICATION");
                if(!isOngoingEnabled){
                    // The handler is given the current time in milliseconds.
                    CRHandlerImpl crHandler = new CRHandlerImpl(appContext, System.currentTimeMillis());
                    crHandler.updateBLRStat();
                }
            } catch (Exception e) {
                logger.e("BLRFragment$BLRStatReloaderAsyncTask.doInBackground: error refreshing battery time remaining", e);
            } finally {
                BatteryAppDatabaseFactory.getInstance().release();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // appContext is never cleared, so null means onAttach has not run and there are no
            // contexts for updateUI.
            if (appContext != null)
                updateUI();
            super.onPostExecute(aVoid);
        }
    }
}
