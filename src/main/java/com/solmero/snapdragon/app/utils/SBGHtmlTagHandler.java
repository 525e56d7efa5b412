package com.solmero.snapdragon.app.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import org.xml.sax.XMLReader;

/**
 * Makes the text of an {@code <sbg>} tag clickable: a click hands the tag's text to the listener.
 */
public class SBGHtmlTagHandler implements Html.TagHandler {
    private static final String TAG = "sbg";

    public interface SBGHtmlTagClickedListener {
        void htmlTagClicked(View widget, String tagValue);
    }

    private final SBGHtmlTagClickedListener listener;
    private int tagStart;

    public SBGHtmlTagHandler(SBGHtmlTagClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (!tag.equalsIgnoreCase(TAG)) {
            return;
        }
        if (opening) {
            tagStart = output.length();
        } else {
            final String tagValue = output.subSequence(tagStart, output.length()).toString();
            output.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.htmlTagClicked(widget, tagValue);
                }
            }, tagStart, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
