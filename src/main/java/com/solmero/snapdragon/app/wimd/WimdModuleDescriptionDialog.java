/*
 * Shows a module description card with a title, an image, body text and, optionally, one video
 * item and a CPU graph that share one container. setContent() fills the card and adds the optional
 * views. show(startView) grows the card from the centre of the tapped view to its own on-screen
 * position with an AnimatorSet. close() shrinks it back to that centre, then removes the video and
 * graph views and calls the closed listener. startBounds and endBounds are shared by show() and
 * close(), so close() animates to wherever the last show() started. zoomAnimator lets each call
 * cancel the other's animation. The video listener is called with true when the play control is
 * tapped and with false whenever close() runs.
 */
package com.solmero.snapdragon.app.wimd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmero.consia.battery.app.video.Video;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.fragments.extras.VideoListAdapter;
import com.solmero.snapdragon.app.utils.SBGScrollView;

import java.util.ArrayList;

public final class WimdModuleDescriptionDialog extends LinearLayout implements View.OnClickListener {
    /**
     * Interface definition for a callback to be invoked when a dialog is closed
     */
    public interface OnModuleDescriptionDialogClosedListener {
        /**
         * Called when dialog is closed
         */
        void onModuleDescriptionDialogClosed();
    }

    /**
     * Interface definition for a callback to be invoked when a video is clicked
     */
    public interface OnModuleDescriptionDialogVideoClickedListener {
        /**
         * Called when a video is clicked
         */
        void onModuleDescriptionDialogVideoClickedListener(boolean show);
    }

    private TextView title;
    private TextView subTitle;
    private ImageView titleImage;
    private TextView mainText;
    private ViewGroup videoContainer;

    /**
     * Item view built for the single video, kept so the close animation can remove it from the
     * container.
     */
    private View videoView;
    /**
     * The running show or close AnimatorSet, or null when neither is running.
     */
    private Animator zoomAnimator;
    private boolean isShowing;
    /**
     * Read from an integer resource and used as the duration of both the zoom-in and the zoom-out.
     */
    private long animationTime;
    private View dlgView;
    private Button closeButton;

    private OnModuleDescriptionDialogClosedListener onModuleDescriptionDialogClosedListener;
    private OnModuleDescriptionDialogVideoClickedListener onModuleDescriptionDialogVideoClickedListener;
    /**
     * Created anew by each setContent() call whose interval is above zero, and dropped when the
     * close animation ends.
     */
    private WimdCpuGraph cpuStateView;
    private boolean showCPUState;
    private int graphUpdateInterval;

    // Bounds of the view the dialog zooms out of,
    // and the final bounds of the dialog itself.
    private final Rect startBounds = new Rect();
    /**
     * Filled only while it is empty, so it records the card's position from the first show() and
     * reuses it for every later one.
     */
    private final Rect endBounds = new Rect();

    public WimdModuleDescriptionDialog(Context context) {
        super(context);
        init();
    }

    public WimdModuleDescriptionDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WimdModuleDescriptionDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        dlgView = LayoutInflater.from(getContext()).inflate(R.layout.wimd_module_description, this, false);

        dlgView.setEnabled(false);
        dlgView.setClickable(false);
        dlgView.setFocusable(false);
        dlgView.setOnClickListener(null);
        dlgView.setVisibility(View.INVISIBLE);

        closeButton = (Button)dlgView.findViewById(R.id.wimd_module_desc_close_btn);

        SBGScrollView scroller = (SBGScrollView)dlgView.findViewById(R.id.wimd_module_desc_main_txt_scroller);
        scroller.setEdgeEffectColor(getContext().getResources().getColor(R.color.module_desc_dialog_edge_effect_color));

        title = (TextView)dlgView.findViewById(R.id.wimd_module_desc_title);
        subTitle = (TextView)dlgView.findViewById(R.id.wimd_module_desc_sub_title);
        titleImage = (ImageView)dlgView.findViewById(R.id.wimd_module_desc_title_img);
        mainText = (TextView)dlgView.findViewById(R.id.wimd_module_desc_main_txt);

        videoContainer = (ViewGroup)dlgView.findViewById(R.id.wimd_module_desc_video_container);

        addView(dlgView);

        animationTime = getResources().getInteger(R.integer.dialog_animation_length);
    }

    public void setOnModuleDescriptionDialogClosedListener(OnModuleDescriptionDialogClosedListener onModuleDescriptionDialogClosedListener) {
        this.onModuleDescriptionDialogClosedListener = onModuleDescriptionDialogClosedListener;
    }

    public void setOnModuleDescriptionDialogVideoClickedListener(OnModuleDescriptionDialogVideoClickedListener onModuleDescriptionDialogVideoClickedListener) {
        this.onModuleDescriptionDialogVideoClickedListener = onModuleDescriptionDialogVideoClickedListener;
    }

    /**
     * The container is shown when there is a video, a positive interval, or both. For example, a
     * null video with interval 0 hides it, and a null video with interval 500 shows only the
     * graph. Views added here are removed only when a close animation ends, so each call should be
     * matched by one show and close cycle, or the container gains extra children.
     */
    public void setContent(String titleTxt, String subTitleTxt, String mainTxt, int imageId, final Video youTubevideo, int graphUpdateInterval) {
        title.setText(titleTxt);
        subTitle.setText(subTitleTxt);
        titleImage.setImageResource(imageId);
        mainText.setText(mainTxt);

        showCPUState = graphUpdateInterval > 0;
        this.graphUpdateInterval = graphUpdateInterval;

        if (youTubevideo == null && !showCPUState) {
            videoContainer.setVisibility(GONE);
        } else {
            videoContainer.setVisibility(VISIBLE);
            if (youTubevideo != null) {
                final VideoListAdapter vla = new VideoListAdapter(getContext());
                // A one-element list so the adapter can build the item view for position 0.
                ArrayList<Video> videos = new ArrayList<Video>() {{
                    add(youTubevideo);
                }};
                vla.setVideos(videos);
                // No convertView or parent is passed, so the adapter builds a new view that is not
                // attached anywhere.
                videoView = vla.getView(0, null, null);

                videoView.findViewById(R.id.video_list_item_left_divider).setVisibility(View.GONE);

                // Tapping play tells the listener a video is showing, updates the adapter's
                // watched count, and plays the video named by the tapped view's tag.
                videoView.findViewById(R.id.vid_play).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != onModuleDescriptionDialogVideoClickedListener) {
                            onModuleDescriptionDialogVideoClickedListener.onModuleDescriptionDialogVideoClickedListener(true);
                        }
                        vla.incrementVideoWatchedCount();
                        vla.playVideo((String)v.getTag());
                    }
                });

                videoContainer.addView(videoView);
            } else {
                // Clears the reference from an earlier call so close() does not remove a view that
                // was never added this time.
                videoView = null;
            }

            if (showCPUState) {
                getCPUStateView();
                videoContainer.addView(cpuStateView);
            } else {
                cpuStateView = null;
            }
        }
    }


    /**
     * startView should already be laid out, because its global visible rect gives the point the
     * card grows from.
     */
    public void show(View startView) {

        // Step 1. Add listener to close it.
        closeButton.setOnClickListener(this);

        // Step 2. Remember that the Info Dialog is showing.
        isShowing = true;

        // Step 3. Cancel any pending animations.
        if (zoomAnimator != null) {
            // If a close is cancelled here, AnimatorSet calls its cancel and end callbacks, and
            // these clear zoomAnimator and hide the card; step 5 below makes it visible again.
            zoomAnimator.cancel();
        }

        // Step 4. Calculate the starting bounds from the view that was tapped.
        startView.getGlobalVisibleRect(startBounds);

        // Step 5. Make the hidden view visible .
        dlgView.setVisibility(View.VISIBLE);

        // Step 6. Calculate the ending bounds of the dialog.
        if (endBounds.isEmpty()) {
            dlgView.getGlobalVisibleRect(endBounds);
        }

        // The end bounds are for the dialog view will always be what was set in
        // the layout, so using the current value from the dlgView will work here correctly.

        // Step 7. Scale this view for the animation.
        dlgView.setPivotX(0.5f);
        dlgView.setPivotY(0.5f);

        // Step 8. Construct and run the parallel animation of the four
        // translation and scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        // Position moves from the centre of the tapped view to the card's top-left corner, while
        // the scale grows from 0 to 1, all at the same time.
        set
                .play(ObjectAnimator.ofFloat(dlgView, View.X, startBounds.centerX(), endBounds.left))
                .with(ObjectAnimator.ofFloat(dlgView, View.Y, startBounds.centerY(), endBounds.top))
                .with(ObjectAnimator.ofFloat(dlgView, View.SCALE_X, 0f, 1f))
                .with(ObjectAnimator.ofFloat(dlgView, View.SCALE_Y, 0f, 1f));
        set.setDuration(animationTime);
        // A tension just under 1 gives the card a slight overshoot past full size before it
        // settles.
        set.setInterpolator(new OvershootInterpolator(0.97f));
        // Clearing the field on both end and cancel means a later close() never cancels a set that
        // has already finished.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                zoomAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                zoomAnimator = null;
            }
        });
        set.start();
        zoomAnimator = set;

        if (showCPUState) {
            // The graph starts updating as the zoom begins, using the interval passed to
            // setContent().
            cpuStateView.startUpdate(0, graphUpdateInterval);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wimd_module_desc_close_btn) {
            closeButton.setOnClickListener(this);
            close();
        }
    }

    /**
     * Can be called directly as well as from the close button. It always tells the video listener
     * false, even if no video was played.
     */
    public void close() {
        if (null != onModuleDescriptionDialogVideoClickedListener) {
            onModuleDescriptionDialogVideoClickedListener.onModuleDescriptionDialogVideoClickedListener(false);
        }

        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }

        AnimatorSet set = new AnimatorSet();
        // Each animator is given only an end value, so it starts from the current value, and a
        // zoom-in stopped partway reverses from where it stopped.
        set
                .play(ObjectAnimator.ofFloat(dlgView, View.X, startBounds.centerX()))
                .with(ObjectAnimator.ofFloat(dlgView, View.Y, startBounds.centerY()))
                .with(ObjectAnimator.ofFloat(dlgView, View.SCALE_X, 0))
                .with(ObjectAnimator.ofFloat(dlgView, View.SCALE_Y, 0));
        set.setDuration(animationTime);
        // The anticipate curve pulls the card back slightly before it shrinks to the tapped view's
        // centre.
        set.setInterpolator(new AnticipateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Teardown runs only after the card has fully shrunk, so the video and graph stay
                // visible during the animation.
                dlgView.setVisibility(GONE);
                isShowing = false;
                if (null != onModuleDescriptionDialogClosedListener) {
                    onModuleDescriptionDialogClosedListener.onModuleDescriptionDialogClosed();
                }
                if (videoView != null) {
                    videoContainer.removeView(videoView);
                    videoView = null;
                    videoContainer.setVisibility(GONE);
                }
                if (cpuStateView != null) {
                    // The graph's callbacks were started in show() only when showCPUState was set,
                    // so they are removed only in that case.
                    if (showCPUState) {
                        cpuStateView.removeCallbacks();
                    }
                    videoContainer.removeView(cpuStateView);
                    cpuStateView = null;
                    videoContainer.setVisibility(GONE);
                }
                zoomAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Hides the card when the zoom-out is cancelled. show() cancels first and sets the
                // card visible afterwards, so that order keeps a reopened card on screen.
                dlgView.setVisibility(GONE);
                zoomAnimator = null;
            }
        });
        set.start();
        zoomAnimator = set;
    }

    public boolean isShowing() {
        return isShowing;
    }

    private void getCPUStateView() {
        // Each call builds a new graph bound to this dialog; the caller adds it to the container.
        cpuStateView = new WimdCpuGraph(getContext(), this);
    }
}
