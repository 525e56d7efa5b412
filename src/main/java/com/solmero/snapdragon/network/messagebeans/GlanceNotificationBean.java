package com.solmero.snapdragon.network.messagebeans;

import java.io.Serializable;

/**
 * A notification shown by Glance, as listed in a Glance data upload.
 */
public class GlanceNotificationBean implements Serializable{

	private static final long serialVersionUID = 1L;
	private String packageName;
	private long time;
}
