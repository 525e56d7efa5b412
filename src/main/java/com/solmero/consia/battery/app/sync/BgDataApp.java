package com.solmero.consia.battery.app.sync;

import android.graphics.drawable.Drawable;

/**
 * An app (by uid) that has used background data, as the system service reports it.
 * Its label and icon are those of its package once that is known.
 */
public class BgDataApp {

	private final int uid;
	private String packageName;
	private String label;
	private Drawable icon;

	public BgDataApp(final int uid) {
		this.uid = uid;
	}

	public int getUid() {
		return uid;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(final String packageName) {
		this.packageName = packageName;
	}

	public String getLabel() {
		return label;
	}

	public Drawable getIcon() {
		return icon;
	}
}
