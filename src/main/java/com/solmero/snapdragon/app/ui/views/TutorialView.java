/*
 * Fragment configured from the attributes of its XML tag. onInflate stores five resource ids, and
 * onCreateView later puts them into the title, the two texts, the image and the next button of
 * view_tutorial. onInflate has to run before onCreateView for these ids to be set.
 */
package com.solmero.snapdragon.app.ui.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmero.snapdragon.app.R;

public class TutorialView extends Fragment{
  
  private int titleResId;
  private int text1ResId;
  private int tex2tResId;
  private int imageResId;
  private int nextButtonTextResId;

  public TutorialView() {
    // Required empty public constructor
  }

  @Override
  public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
    super.onInflate(activity, attrs, savedInstanceState);
    // A null namespace reads unprefixed attributes on the fragment tag, and each missing one falls
    // back to app_name, sg_icon or button_next.
    titleResId =
        attrs.getAttributeResourceValue(null, "title", R.string.app_name);
    text1ResId =
        attrs.getAttributeResourceValue(null, "text1", R.string.app_name);
    tex2tResId =
        attrs.getAttributeResourceValue(null, "text2", R.string.app_name);
    imageResId =
        attrs.getAttributeResourceValue(null, "image", R.drawable.sg_icon);
    nextButtonTextResId =
        attrs.getAttributeResourceValue(null, "nextButtonText", R.string.button_next);
  }

  /**
   * Inflates with no parent, so the root's XML layout params are not applied and the container
   * argument is unused.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View tutorialView = inflater.inflate(R.layout.view_tutorial, null);
    ((TextView) tutorialView.findViewById(R.id.title)).setText(titleResId);
    ((TextView) tutorialView.findViewById(R.id.textView1)).setText(text1ResId);
    ((TextView) tutorialView.findViewById(R.id.textView2)).setText(tex2tResId);
    ((ImageView) tutorialView.findViewById(R.id.image)).setImageResource(imageResId);
    ((Button) tutorialView.findViewById(R.id.button_next)).setText(nextButtonTextResId);
    return tutorialView;
  }

}
