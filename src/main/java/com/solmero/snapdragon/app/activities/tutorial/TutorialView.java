/*
 * A Fragment that fills the shared tutorial page layout with strings and an image whose resource
 * ids come from attributes on its XML tag; onInflate reads the ids and onCreateView applies them.
 */
package com.solmero.snapdragon.app.activities.tutorial;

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

/**
 * View Flipper child for the tutorial activity
 */
public class TutorialView
    extends Fragment
{

  private int titleResId;
  private int text1ResId;
  private int title2ResId;
  private int text2ResId;
  private int imageResId;
  private int nextButtonTextResId;

  @Override
  public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
  {
    super.onInflate(activity, attrs, savedInstanceState);

    // Attributes are read without a namespace; a missing text falls back to app_name, a missing
    // image to sg_icon and a missing button label to button_next.
    titleResId = attrs.getAttributeResourceValue(null, "title", R.string.app_name);
    text1ResId = attrs.getAttributeResourceValue(null, "text1", R.string.app_name);
    title2ResId = attrs.getAttributeResourceValue(null, "title2", R.string.app_name);
    text2ResId = attrs.getAttributeResourceValue(null, "text2", R.string.app_name);
    imageResId = attrs.getAttributeResourceValue(null, "image", R.drawable.sg_icon);
    nextButtonTextResId = attrs.getAttributeResourceValue(null, "nextButtonText", R.string.button_next);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflated without a parent, so the container is not used for layout parameters.
    View view = inflater.inflate(R.layout.view_tutorial, null);

    ((TextView) view.findViewById(R.id.title)).setText(titleResId);
    ((TextView) view.findViewById(R.id.textView1)).setText(text1ResId);
    TextView title2 = (TextView) view.findViewById(R.id.title2);
    // app_name also marks the second title as unset, so a missing title2, or one set to app_name,
    // hides it with GONE; text2 has no such check and shows app_name when missing.
    if (title2ResId != R.string.app_name)
    {
      title2.setVisibility(View.VISIBLE);
      title2.setText(title2ResId);
    }
    else
    {
      title2.setVisibility(View.GONE);
    }
    ((TextView) view.findViewById(R.id.textView2)).setText(text2ResId);
    ((ImageView) view.findViewById(R.id.image)).setImageResource(imageResId);
    ((Button) view.findViewById(R.id.button_next)).setText(nextButtonTextResId);
    return view;
  }
}
