/*
 * Builds the extras screen: a list whose header rows may include a Glance promotion and a WIMD
 * launcher, always end with a channel-subscribe row, and are followed by videos loaded off the
 * main thread. onCreate and onResume decide which optional headers to show from stored properties
 * and device checks. onCreateView inflates the list, adds the headers and starts the loader, whose
 * result becomes the list adapter. onResume detaches the previously added header views before
 * adding fresh ones, so the three header fields must always track the views currently attached.
 */
package com.solmero.snapdragon.app.fragments.extras;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.video.Video;
import com.solmero.consia.battery.app.video.VideoUtil;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.fragments.BaseFragment;
import com.solmero.snapdragon.app.utils.GlancePromotionUtils;
import com.solmero.snapdragon.app.utils.WhiteClickableSpan;
import com.solmero.snapdragon.app.wimd.WimdActivity;
import com.solmero.snapdragon.app.wimd.WimdToolBox;

import java.util.List;

public class ExtrasFragment extends BaseFragment {
    private static final Logger logger = LoggerFactory.getLogger();

    private ListView uTubeVideosList;

    private ProgressBar progressBar;

    private Context appContext;

    /**
     * Overwritten in onCreate and again in each onResume, before any header is built from it.
     */
    private boolean showWIMD = true;
    private boolean showGlancePromote = false;

    /**
     * Held only so onResume can detach these exact views; null means that header was never added.
     */
    private View promoteView = null;
    private View wimdView = null;
    private View headerView = null;

    public static ExtrasFragment newInstance()  { return new ExtrasFragment(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // restores fragment state
        // WIMD header visibility follows the compatibility check made with the stored properties.
        showWIMD = WimdToolBox.get(getActivity(), batteryAppDb.getPropertyDao()).isCompatible();
        showGlancePromote = willShowGlancePromote();
        // The video loader and the adapter use this application context rather than the activity.
        appContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View displayView = inflater.inflate(R.layout.frag_extras, container, false);
        uTubeVideosList = (ListView) displayView.findViewById(R.id.vid_list);

        // Headers are attached here, before any adapter; the adapter is only set when the loader
        // finishes.
        addHeaders();

        progressBar = (ProgressBar) displayView.findViewById(R.id.progress_bar);

        // The task is started with no arguments; doInBackground reads appContext instead.
        new LoadVideosAsyncTask().execute();
        return displayView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showWIMD = WimdToolBox.get(getActivity(), batteryAppDb.getPropertyDao()).isCompatible();
        showGlancePromote = willShowGlancePromote();
        // The list is null if the view has not been created yet, and then there is nothing to
        // detach.
        boolean viewInitialized = uTubeVideosList != null;
        if (viewInitialized) {
            if (promoteView != null) {
                uTubeVideosList.removeHeaderView(promoteView);
            }
            if (wimdView != null) {
                uTubeVideosList.removeHeaderView(wimdView);
            }
            if (headerView != null) {
                uTubeVideosList.removeHeaderView(headerView);
            }
        }
        // Re-adding after removal rebuilds the headers from the freshly read flags, e.g. the WIMD
        // row disappears once isCompatible turns false.
        addHeaders();
    }

    /**
     * Turns the whole subscribe text into a link to the stored channel URL and records each tap in
     * the key-value store.
     */
    private void subscribeTextToLink(TextView textView) {
        String subscribeLink = null;
        try {
            subscribeLink = batteryAppDb.getPropertyDao().getStringValue("UTUBE_CHANNEL_SUBSCRIBE_URL");
        } catch (PersistenceException e) { /* use original subscribe text */ }
        // With no stored URL the text stays plain, but the tap listener below is still attached.
        if (subscribeLink != null) {
            Intent subscribeIntent = new Intent(android.content.Intent.ACTION_VIEW);
            subscribeIntent.setData(Uri.parse(subscribeLink));

            WhiteClickableSpan span = new WhiteClickableSpan(getActivity(), subscribeIntent);

            Spannable newText = new SpannableString(textView.getText());
            // The span runs from 0 to the text length, so a tap anywhere on the text fires it.
            newText.setSpan(span, 0, newText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // LinkMovementMethod is what routes touches to the clickable span; without it the span
            // does nothing.
            textView.setMovementMethod(new LinkMovementMethod());
            textView.setText(newText, TextView.BufferType.SPANNABLE);
        }

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Stores the string "true" under SDA_SUBSCRIBE_CLICKED; any failure is only
                    // logged.
                    batteryAppDb.getKeyValueDao().setValue("SDA_SUBSCRIBE_CLICKED", String.valueOf(true));

                } catch (Exception e) {
                    logger.e("ExtrasFragment.subscribeTextToLink$View.OnClickListener.onClick: ", e);
                }
            }
        });
    }

    private void launchWIMD() {
        Intent launchWIMDIntent = new Intent(getActivity(), WimdActivity.class);
        startActivity(launchWIMDIntent);
        // Replaces the default transition with a fade; it has to come right after startActivity to
        // apply to that launch.
        getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * Adds header rows top to bottom in this order: Glance promotion, WIMD, subscribe. Each call
     * inflates new views and overwrites the fields, so the previous views must be detached first,
     * as onResume does.
     */
    private void addHeaders() {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        if (showGlancePromote){
            promoteView = (View) inflater.inflate(R.layout.list_item_promote_glance, null);
            TextView title = (TextView)promoteView.findViewById(R.id.txt_title);
            title.setText(R.string.promote_glance_extras_title);

            TextView tap = (TextView)promoteView.findViewById(R.id.txt_message);
            String tapText = getResources().getString(R.string.promote_glance_extras_tap_msg);
            SpannableString spannableString = new SpannableString(tapText);
            // Bold and underline cover the whole tap phrase, which is appended after a space to
            // the text already in the layout.
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, tapText.length(), 0);
            spannableString.setSpan(new UnderlineSpan(), 0, tapText.length(), 0);
            tap.append(" ");
            tap.append(spannableString);
            promoteView.findViewById(R.id.holder).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showGlanceInPlayStore();
                }
            });
            // Passing false makes this header not selectable as a list item; taps go to the
            // holder's own listener instead.
            uTubeVideosList.addHeaderView(promoteView, null, false);
        }

        if (showWIMD) {
            wimdView = (View) inflater.inflate(R.layout.list_item_wimd, null);
            TextView tap = (TextView)wimdView.findViewById(R.id.wimd_message);
            String tapText = getResources().getString(R.string.wimd_message_tap);
            SpannableString spannableString = new SpannableString(tapText);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, tapText.length(), 0);
            spannableString.setSpan(new UnderlineSpan(), 0, tapText.length(), 0);
            tap.append(" ");
            tap.append(spannableString);
            wimdView.findViewById(R.id.wimd_row).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    launchWIMD();
                }
            });
            uTubeVideosList.addHeaderView(wimdView, null, false);
        }

        // The subscribe header is added on every call, unlike the two flag-controlled ones, and
        // uses the one-argument form, so it stays selectable.
        headerView = (View) inflater.inflate(R.layout.list_item_video_header, null);
        TextView subscribeView = ((TextView)headerView.findViewById(R.id.utube_subscribe));
        subscribeTextToLink(subscribeView);
        uTubeVideosList.addHeaderView(headerView);
    }

    /**
     * Records a YES_EXTRA response and marks the promotion notification as shown before opening
     * the store URL, so both are stored even when the URL is missing.
     */
    private void showGlanceInPlayStore() {
        try {
            String promoteGlanceResponse = BatteryAppConstants.PromoteGlanceResponse.YES_EXTRA.toString();
            batteryAppDb.getKeyValueDao().setValue("PROMOTE_GLANCE_PROMOTION_RESPONSE", promoteGlanceResponse);
            batteryAppDb.getKeyValueDao().setValue("PROMOTE_GLANCE_NOTIFICATION_SHOWN", String.valueOf(true));

            String getGlanceURL = batteryAppDb.getPropertyDao().getStringValue("GET_GLANCE_URL");
            if (!TextUtils.isEmpty(getGlanceURL)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getGlanceURL)));
            } else {
                logger.e("ExtrasFragment.showGlanceInPlayStore() : unable to open play store - GET_GLANCE_URL not set");
            }
        }catch(Exception e){
            // Any failure, including having no app that can open the URL, ends here and is only
            // logged.
            logger.e("ExtrasFragment.showGlanceInPlayStore() :  ",  e);
        }
    }

    /**
     * True when PROMOTE_GLANCE_COMPATIBILITY is exactly "YES" (a null value compares false);
     * otherwise only when the device is a Glance candidate without Glance installed. Any exception
     * yields false.
     */
    private boolean willShowGlancePromote() {
        boolean showGlancePromote = false;
        try {
            boolean setCompatible = "YES".equals(batteryAppDb.getPropertyDao().getStringValue("PROMOTE_GLANCE_COMPATIBILITY"));
            showGlancePromote = setCompatible ||
                    (GlancePromotionUtils.isGlanceCandidate(getActivity()) &&
                            !GlancePromotionUtils.isGlanceInstalled(getActivity()));
        } catch (Exception e) {
            logger.e("ExtrasFragment.willShowGlancePromote() : error determining whether to promote Glance", e);
        }
        return showGlancePromote;
    }

    /**
     * Fetches the videos on a background thread, then installs them as the list adapter on the
     * main thread.
     */
    private class LoadVideosAsyncTask extends AsyncTask<Context, Void, List<Video>> {
        @Override
        protected List<Video> doInBackground(Context... videoContext) {
            return VideoUtil.getVideos(appContext);
        }

        @Override
        protected void onPostExecute(List<Video> vidsList) {
            // The progress bar is hidden and the list shown only here; an empty result gives an
            // adapter with zero rows below the headers.
            if(appContext!=null) {
                progressBar.setVisibility(View.GONE);
                VideoListAdapter vidAdapter = new VideoListAdapter(appContext);
                vidAdapter.setVideos(vidsList);
                uTubeVideosList.setAdapter(vidAdapter);
                uTubeVideosList.setVisibility(View.VISIBLE);
            }
        }
    }
}
