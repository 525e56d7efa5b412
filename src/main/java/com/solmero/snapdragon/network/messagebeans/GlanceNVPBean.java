package com.solmero.snapdragon.network.messagebeans;

import java.io.Serializable;

/**
 * A name-value pair of a Glance data upload.
 */
public class GlanceNVPBean implements Serializable{

	private static final long serialVersionUID = 1L;
	private String name;
	private String value;
}
