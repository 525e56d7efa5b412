/*
 * Shows an info card with a subtitle and body text that zooms in and out inside this layout. The
 * card is inflated once in init(), stays hidden until show() starts the zoom-in animation, and is
 * set to GONE after close() finishes the zoom-out, which then calls the closed listener. The field
 * currentAnim holds whichever animation is running so that show() and close() can cancel each
 * other. The close button's click handler is attached in show() and removed on the first tap, so
 * setContent() then show() is the expected order of calls.
 */
package com.solmero.snapdragon.app.wimd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.utils.SBGScrollView;

public final class WimdGeneralInfoDialog extends LinearLayout implements View.OnClickListener {
    /**
     * Interface definition for a callback to be invoked when a dialog is closed
     */
    public interface OnGeneralInfoDialogClosedListener {
        /**
         * Called when dialog is closed
         */
        void onOnGeneralInfoDialogClosed();
    }

    /**
     * Inflated card; it starts INVISIBLE and is made visible only when an animation starts.
     */
    private View dlgView;
    private Button closeButton;
    private TextView subTitleTxt;
    private TextView mainText;
    private Animation in;
    private Animation out;
    /**
     * Holds `in` or `out` while it runs and is null otherwise, so each show() or close() can
     * cancel the other's animation first.
     */
    private Animation currentAnim;
    /**
     * Goes true at the start of show() and false only when the zoom-out ends, so it still reads
     * true while the card is closing.
     */
    private boolean isShowing;
    private OnGeneralInfoDialogClosedListener onGeneralInfoDialogClosedListener;

    public WimdGeneralInfoDialog(Context context) {
        super(context);
        init();
    }

    public WimdGeneralInfoDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WimdGeneralInfoDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Passing this as the parent lets the layout params in the XML take effect, and false
        // defers attaching the card to the addView call below.
        dlgView = LayoutInflater.from(getContext()).inflate(R.layout.wimd_info_dlg, this, false);

        // Keeps the card's root from taking clicks or focus; the close button inside it still
        // handles its own clicks.
        dlgView.setEnabled(false);
        dlgView.setClickable(false);
        dlgView.setFocusable(false);
        dlgView.setOnClickListener(null);
        dlgView.setVisibility(View.INVISIBLE);

        closeButton = (Button)dlgView.findViewById(R.id.wimd_info_dlg_sub_close_btn);

        SBGScrollView scroller = (SBGScrollView)dlgView.findViewById(R.id.wimd_info_dlg_scroller);
        scroller.setEdgeEffectColor(getContext().getResources().getColor(R.color.module_desc_dialog_edge_effect_color));

        subTitleTxt = (TextView)dlgView.findViewById(R.id.wimd_info_dlg_sub_title);
        mainText = (TextView)dlgView.findViewById(R.id.wimd_info_dlg_main_txt);

        addView(dlgView);

        in = AnimationUtils.loadAnimation(getContext(), R.anim.wimd_info_dialog_zoom_in);
        out = AnimationUtils.loadAnimation(getContext(), R.anim.wimd_info_dialog_zoom_out);
    }

    public void setOnGeneralInfoDialogClosedListener(OnGeneralInfoDialogClosedListener onGeneralInfoDialogClosedListener) {
        this.onGeneralInfoDialogClosedListener = onGeneralInfoDialogClosedListener;
    }

    public void setContent(String subTitle, String text) {
        mainText.setText(text);
        subTitleTxt.setText(subTitle);
    }

    public void show() {
        isShowing = true;
        // Attached again on every show() because onClick removes it.
        closeButton.setOnClickListener(this);

        if (currentAnim != null) {
            currentAnim.cancel();
        }

        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible only when the zoom begins, so the card does not flash at full size
                // before the animation.
                dlgView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                currentAnim = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The animation runs on this container, so the whole layout zooms, not just the inflated
        // card.
        this.startAnimation(in);
        currentAnim = in;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wimd_info_dlg_sub_close_btn) {
            // Removed before closing so a second tap during the zoom-out cannot start another
            // close.
            closeButton.setOnClickListener(null);
            close();
        }
    }

    public void close() {
        if (currentAnim != null) {
            currentAnim.cancel();
        }

        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Keeps the card drawn during the zoom-out even if the zoom-in never got to its
                // start callback.
                dlgView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden only after the zoom-out finishes; the next show() makes it visible again
                // when its zoom-in starts.
                dlgView.setVisibility(View.GONE);
                isShowing = false;
                if (null != onGeneralInfoDialogClosedListener) {
                    onGeneralInfoDialogClosedListener.onOnGeneralInfoDialogClosed();
                }
                currentAnim = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        this.startAnimation(out);
        currentAnim = out;
    }

    public boolean isShowing() {
        return isShowing;
    }

}
