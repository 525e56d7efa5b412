/*
 * Clickable text span drawn as white, bold, underlined text. On click it shows a dialog or starts
 * an activity, depending on which constructor built it.
 */
package com.solmero.snapdragon.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class WhiteClickableSpan extends ClickableSpan {

	/**
	 * A span built with no arguments has none of these set and does nothing on click.
	 */
	private AlertDialog alertDlg = null;
	private Intent intents = null;
	private Context context = null;
	
	public WhiteClickableSpan(){
		super();
	}
	
	public WhiteClickableSpan(AlertDialog dialog){
		super();
		alertDlg = dialog;
	}
	
	public WhiteClickableSpan(Context cont, Intent i){
		super();
		intents = i;
		context = cont;
	}
	
	@Override
	public void updateDrawState(TextPaint  ds){
		super.updateDrawState(ds);
		// Applied after super, so white replaces the link colour the base span sets.
		ds.setColor(Color.WHITE);
		ds.setTypeface(Typeface.DEFAULT_BOLD);
		ds.setUnderlineText(true);
	}
	
	@Override
	public void onClick(View widget) {
		// The dialog wins; the intent starts only when both context and intent were given.
		if(alertDlg != null){
			alertDlg.show();
		}else if(context != null && intents != null){
			context.startActivity(intents);
		}
	}

}
